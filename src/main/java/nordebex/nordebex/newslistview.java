/*
 * Shows a list of news items, either for one section (the sid and pgid extras) or as search
 * results for the txt extra, with all rows loaded from NewsRepo. Tapping a row marks it read and
 * opens ChildActivity. In section mode, a search view in the action bar refilters the same
 * section's list. The activity's fields (newslist, bundle, nr, lv) are shared by the click
 * listener, the search callbacks and the inner NewsAdapter, which reads newslist directly. bundle
 * is assigned in onCreate before any of these callbacks can run.
 */
package nordebex.nordebex;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("deprecation")
@SuppressLint({ "NewApi", "InlinedApi", "SimpleDateFormat", "RtlHardcoded" })
public class newslistview extends AppCompatActivity  {
	// Holds the rows currently shown. It stays null in section mode when sid or pgid is zero, and
	// every handler replaces it wholesale instead of changing it in place.
	ArrayList<News> newslist;
	Context context;
	Bundle bundle;
	ListView lv;
	NewsRepo nr;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		nr = new NewsRepo(this);
		lv = (ListView) findViewById(R.id.listView1);
		// The listener is attached before bundle is assigned below. This works because bundle is
		// only read when a row is clicked, which happens after onCreate has finished.
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is marked read in the repository and in the list before ChildActivity
				// opens. The extras are passed on so the child has the same section context.
				nr.updateread(newslist.get(position).id);
				// The in-memory flag is updated as well, so the row can be redrawn with the read
				// background without querying the repository again.
				newslist.get(position).read = 1;
				((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
				Intent intent = new Intent(view.getContext(), ChildActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("nid", newslist.get(position).id);
				intent.putExtra("id", bundle.getInt("id"));
				intent.putExtra("sid", bundle.getInt("sid"));
				intent.putExtra("pgid", bundle.getInt("pgid"));
				startActivity(intent);

			}
		});
		bundle = getIntent().getExtras();
		String[] menuArray;
		// An id of -1 selects search mode. Any other id is an index into the titles string array.
		if (bundle.getInt("id") != -1) {
			menuArray = getResources().getStringArray(R.array.titles);
			// Ids 0 to 2 use their array entry as the title. For any other id, such as 5,
			// menuArray[5] becomes the subtitle and a fixed string becomes the title.
			switch (bundle.getInt("id")) {
			case 0:
				getSupportActionBar().setTitle(menuArray[0]);
				break;
			case 1:
				getSupportActionBar().setTitle(menuArray[1]);
				break;
			case 2:
				getSupportActionBar().setTitle(menuArray[2]);
				break;
			default:
				getSupportActionBar().setSubtitle(menuArray[bundle.getInt("id")]);			
				getSupportActionBar().setTitle(R.string.newslist_title);

			}
			getSupportActionBar().show();
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			context = this;
			// The list is loaded only when both sid and pgid are non-zero. Otherwise newslist
			// stays null and no adapter is set.
			if (bundle.getInt("sid") != 0 && bundle.getInt("pgid") != 0) {
				newslist = nr.getwithsidandpgid(bundle.getInt("sid"), bundle.getInt("pgid"));

				// When the result is empty, no adapter is set, so the list stays blank and only
				// the toast appears.
				if (newslist.size() != 0) {
					lv.setAdapter(new NewsAdapter());
				} else {
					Toast.makeText(getApplicationContext(), R.string.nonews, Toast.LENGTH_LONG).show();
				}
			}

		} else {
			getSupportActionBar().setTitle(R.string.menu_search);
			getSupportActionBar().setSubtitle(bundle.getString("txt"));
			getSupportActionBar().show();
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			newslist = nr.getsearch(bundle.getString("txt"));
			if (newslist.size() != 0) {
				lv.setAdapter(new NewsAdapter());
			} else {
				Toast.makeText(getApplicationContext(), R.string.noresualt, Toast.LENGTH_LONG).show();
			}

		}
		// Bundle.getInt returns 0 for a missing key, so in search mode without a pgid extra this
		// cancels notification id 0.
		removeNotification(bundle.getInt("pgid"));
	}

	// Removes the notification posted under the page id, so opening the list clears its alert.
	private void removeNotification(int pgid) {
		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(pgid);

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// FLAG_ACTIVITY_CLEAR_TOP brings back an existing parent instance and finishes the
			// activities above it, instead of stacking a new parent.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			NavUtils.navigateUpTo(this, upIntent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// In search mode no menu is inflated, so a search list cannot be searched again.
		if (bundle.getInt("id") != -1) { // no search
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu1, menu);
			MenuItem myActionMenuItem = menu.findItem(R.id.menu_search);
			SearchView searchView = (SearchView) MenuItemCompat
					.getActionView(myActionMenuItem);
			searchView.setOnQueryTextListener(new OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {

					// This uses the same sid and pgid guard as onCreate. Without valid ids the
					// submitted query is ignored and the current list stays.
					if (bundle.getInt("sid") != 0 && bundle.getInt("pgid") != 0) {
						newslist = nr.getwithsidandpgid(bundle.getInt("sid"),bundle.getInt("pgid"), query);
						if (newslist.size() != 0) {

							lv.setAdapter(new NewsAdapter());
						}

						else {
							// An adapter is set even on an empty result, so the list is cleared
							// rather than keeping rows from the previous query.
							lv.setAdapter(new NewsAdapter());
							Toast.makeText(getApplicationContext(),R.string.noresualt, Toast.LENGTH_LONG).show();

						}
					}

					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {

					if (bundle.getInt("sid") != 0 && bundle.getInt("pgid") != 0) {
						// This runs on every keystroke, so each character typed means one
						// repository query and a new adapter.
						newslist = nr.getwithsidandpgid(bundle.getInt("sid"),bundle.getInt("pgid"), newText);

						if (newslist.size() != 0) {

							lv.setAdapter(new NewsAdapter());
						}

						else {
							Toast toast = Toast.makeText(getApplicationContext(),R.string.noresualt, Toast.LENGTH_LONG);
							// The toast is anchored to the top-right corner of the screen.
							toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
							toast.show();
							lv.setAdapter(new NewsAdapter());

						}
					}

					return true;
				}
			});

			searchView.setOnCloseListener(new OnCloseListener() {
				@Override
				public boolean onClose() {
					// Closing the search view reloads the unfiltered section list. Unlike the
					// query callbacks, this step does not check that sid and pgid are non-zero.
					newslist = nr.getwithsidandpgid(bundle.getInt("sid"), bundle.getInt("pgid"));
					lv = (ListView) findViewById(R.id.listView1);

					if (newslist.size() != 0) {
						lv.setAdapter(new NewsAdapter());
					} else {
						lv.setAdapter(new NewsAdapter());
						Toast.makeText(getApplicationContext(),
								R.string.noresualt, Toast.LENGTH_LONG).show();

					}
					return true;

				}
			});
		}
		return true;

	}

	// The adapter reads the outer newslist directly, so every reassignment of newslist is followed
	// by a fresh adapter.
	public class NewsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private RelativeLayout.LayoutParams mImageViewLayoutParams;

		public NewsAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			return newslist.size();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}

		public void setItemHeight(int height) {
			// Returning early when the height is unchanged avoids rebuilding the layout params and
			// redrawing every row.
			if (height == mItemHeight) {
				return;
			}

			mItemHeight = height;

			mImageViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight);
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			
			return newslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// The stable id is the news id from the repository, not the row position.
			return newslist.get(position).id;
		}

		 @SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			News news = newslist.get(position);

			// Recycled rows are reused as they are, so every field below must be set on each call
			// or it would keep the previous item's values.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.newsitem, null);
			}

			ImageView cover = (ImageView) convertView.findViewById(R.id.Image);
			TextView title = (TextView) convertView.findViewById(R.id.title1);
			TextView cdate = (TextView) convertView.findViewById(R.id.date1);

			try {
				
				if (news.image != null) {
					
					// decodeByteArray returns null for bytes it cannot decode, and
					// createScaledBitmap then throws. The catch turns that case into the default
					// image. Valid images are stretched to 200 by 200 pixels without filtering.
					Bitmap bitMap = BitmapFactory.decodeByteArray(news.image, 0,
							news.image.length);
					Bitmap bitmapScale = Bitmap.createScaledBitmap(bitMap, 200,
							200, false);
					cover.setImageBitmap(bitmapScale);
					
				} else {
					
					cover.setImageResource(R.drawable.default_news);
				}
			} catch (Exception e) {
				cover.setImageResource(R.drawable.default_news);
		
			}
			title.setText(news.title);
			// cdate holds Unix seconds as text. Multiplying by 1000L gives milliseconds in long
			// arithmetic, so "1500000000" becomes 1500000000000 without int overflow. A
			// non-numeric cdate throws here, because this step is outside the try.
			Date dt = new Date(Integer.parseInt(news.cdate) * 1000L);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(dt);
			// Calendar months count from zero, so one is added to the month number before the date
			// is converted.
			cdate.setText(nr.GregorianToJalali(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH) + 1, cal1.get(Calendar.DATE)) + " "+ cal1.get(Calendar.HOUR_OF_DAY) + ":"+ cal1.get(Calendar.MINUTE));
			LinearLayout mainlay = (LinearLayout) convertView
					.findViewById(R.id.MainlinearLayout);
			// Both branches set the colour, because a recycled row would otherwise keep the
			// background of the item it last showed.
			if (news.read == 1) {
				mainlay.setBackgroundColor(Color.WHITE);
			} else {
				mainlay.setBackgroundColor(getResources().getColor(
						R.color.notreadbkcolor));
			}
			return convertView;
		}

	}
}
