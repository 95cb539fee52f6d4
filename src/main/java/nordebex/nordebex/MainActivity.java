/*
 * Shows one row per section: the three fixed rows, then one per DataService.sidlist entry. Each
 * row is kept in sections as a triple of titles index, sid and pgid, in the same order as the
 * names shown. A tap passes the row's triple to newslistview; a submitted search passes id -1 and
 * the query instead. Each onCreate also starts DataService.
 */
package nordebex.nordebex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The launcher: lists the sections that have a sid/pgid pair, searches all news and starts the sync.
 */
public class MainActivity extends AppCompatActivity {
	// R.array.titles index, sid and pgid of the sections that DataService fills outside its table
	static final int[][] FIXED_SECTIONS = {{0, 15, 183}, {2, 15, 2575}, {3, 15, 15}};
	ArrayList<int[]> sections = new ArrayList<int[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		for (int[] section : FIXED_SECTIONS)
			sections.add(section);
		// sidlist and pgidlist are read as parallel arrays, so pgidlist must be at least as long.
		// Entry p gets titles index p + 4, so index 1 is never shown, and p = 0 lands at list
		// position 3.
		for (int p = 0; p < DataService.sidlist.length; p++)
			sections.add(new int[]{p + 4, DataService.sidlist[p], DataService.pgidlist[p]});
		String[] menuArray = getResources().getStringArray(R.array.titles);
		ArrayList<String> names = new ArrayList<String>();
		for (int[] section : sections)
			names.add(menuArray[section[0]]);
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds the names in the same order as sections, so the list position
				// indexes sections directly.
				int[] section = sections.get(position);
				startActivity(new Intent(MainActivity.this, newslistview.class).putExtra("id", section[0])
						.putExtra("sid", section[1]).putExtra("pgid", section[2]));
			}
		});
		startService(new Intent(this, DataService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu1, menu);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A search across all sections sends no sid or pgid, only id -1 and the query.
				startActivity(new Intent(MainActivity.this, newslistview.class).putExtra("id", -1).putExtra("txt", query));
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		// This is added after menu1 is inflated, so it comes after the search item.
		menu.add(R.string.settings).setIntent(new Intent(this, SettingsActivity.class));
		return true;
	}
}
