/*
 * Exercises the app's screens in Robolectric against a small news store that every test starts
 * from. The setup method writes three items through NewsRepo: two read and unread items in section
 * 15/183 on consecutive days, and one item in section 9/453 on an earlier day. The tests build
 * MainActivity, newslistview and ChildActivity with the same intent extras the app passes between
 * them. They assert on list rows, started intents, toasts, notifications and WebView content. The
 * helper methods inflate one adapter row at a time and create an options menu on a MenuBuilder so
 * that search and share can be driven directly.
 */
package nordebex.nordebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.ShareActionProvider;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The screens, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Section names come from this resource array, so the expected action bar titles follow the
	 * resources rather than fixed strings.
	 */
	Application app = RuntimeEnvironment.getApplication();
	String[] titles = app.getResources().getStringArray(R.array.titles);

	/**
	 * Builds an item whose creation time is ten past ten on the given day of a fixed month, stored
	 * in cdate as whole epoch seconds in decimal text.
	 */
	static News news(int id, int sid, int pgid, int day, String title, String body, int read) {
		News n = new News();
		n.id = id;
		n.sid = sid;
		n.pgid = pgid;
		n.title = title;
		n.body = body;
		n.read = read;
		n.cdate = Long.toString(new GregorianCalendar(2026, Calendar.DECEMBER, day, 10, 5).getTimeInMillis() / 1000);
		return n;
	}

	/**
	 * Runs before every test, so each test sees these same three rows: ids 1 and 2 in section
	 * 15/183 and id 3 in section 9/453.
	 */
	@Before
	public void store() {
		NewsRepo nr = new NewsRepo(app);
		nr.insert(news(1, 15, 183, 16, "older news", "<p>seen</p>", 1));
		// The body has relative image and link paths plus a literal percent sign and hash, which
		// the detail screen must rewrite or keep unchanged.
		nr.insert(news(2, 15, 183, 17, "newer news", "<img src=\"img/a.jpg\"><a href=\"page.php\">more</a> 100% #1", 0));
		nr.insert(news(3, 9, 453, 15, "sports news", "<p>newer football</p>", 0));
	}

	/**
	 * Gives the three extras that newslistview reads to pick a section: id is the position in the
	 * titles array, and sid and pgid select the rows.
	 */
	static Intent section(int id, int sid, int pgid) {
		return new Intent(RuntimeEnvironment.getApplication(), newslistview.class).putExtra("id", id).putExtra("sid", sid).putExtra("pgid", pgid);
	}

	/**
	 * Passing null as the convertView makes the adapter inflate a fresh row, so every call checks
	 * that position's own binding.
	 */
	static String rowText(ListView lv, int position, int viewId) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(viewId)).getText().toString();
	}

	/**
	 * Inflates the activity's menu into the given builder and returns the search widget, so a test
	 * can submit queries without a real action bar.
	 */
	static SearchView searchView(android.app.Activity activity, MenuBuilder menu) {
		activity.onCreateOptionsMenu(menu);
		return (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
	}

	@Test
	public void startListsSectionsStartsSyncAndOffersSearchAndSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(DataService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		ListView lv = (ListView) main.findViewById(R.id.listView1);
		// There are eighteen sections. The item at position 3 is titles[4], so the list does not
		// follow the array order one to one.
		assertEquals(18, lv.getCount());
		assertEquals(titles[0], lv.getAdapter().getItem(0));
		assertEquals(titles[4], lv.getAdapter().getItem(3));
		lv.performItemClick(null, 3, 3);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(newslistview.class.getName(), opened.getComponent().getClassName());
		assertEquals(4, opened.getIntExtra("id", 0));
		assertEquals(9, opened.getIntExtra("sid", 0));
		// Clicking position 3 opens section 9/453 with id 4. This is the section the setup stored
		// "sports news" in.
		assertEquals(453, opened.getIntExtra("pgid", 0));

		MenuBuilder menu = new MenuBuilder(main);
		searchView(main, menu).setQuery("news", true);
		opened = shadowOf(main).getNextStartedActivity();
		// A submitted query from the start screen opens the list with id -1, which means a search
		// across all sections with the text passed in txt.
		assertEquals(-1, opened.getIntExtra("id", 0));
		assertEquals("news", opened.getStringExtra("txt"));
		// The second menu entry opens the settings screen.
		menu.performItemAction(menu.getItem(1), 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sectionShowsRowsNewestFirstWithJalaliDatesUnreadTintAndUpToMain() {
		newslistview list = Robolectric.buildActivity(newslistview.class, section(0, 15, 183)).setup().get();
		assertEquals(titles[0], list.getSupportActionBar().getTitle());
		ListView lv = (ListView) list.findViewById(R.id.listView1);
		// Only items 1 and 2 are in section 15/183. Item 3 belongs to 9/453 and is left out.
		assertEquals(2, lv.getCount());
		assertEquals("newer news", rowText(lv, 0, R.id.title1));
		// The newer item (day 17) comes first. Its date is shown in the Jalali calendar, as
		// year/month/day followed by the hour and unpadded minute.
		assertEquals("1405/9/26 10:5", rowText(lv, 0, R.id.date1));
		assertEquals("1405/9/25 10:5", rowText(lv, 1, R.id.date1));
		View unread = lv.getAdapter().getView(0, null, lv);
		assertEquals(app.getResources().getColor(R.color.notreadbkcolor),
				((ColorDrawable) unread.findViewById(R.id.MainlinearLayout).getBackground()).getColor());
		// The read row keeps a plain white background, while the unread row above uses the
		// notreadbkcolor resource.
		assertEquals(0xFFFFFFFF, ((ColorDrawable) lv.getAdapter().getView(1, null, lv).findViewById(R.id.MainlinearLayout).getBackground()).getColor());
		assertEquals(R.drawable.default_news, shadowOf(((ImageView) unread.findViewById(R.id.Image)).getDrawable()).getCreatedFromResId());

		assertTrue(list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(list).getComponent().getClassName());
	}

	@Test
	public void emptySectionShowsNoNewsToast() {
		// Section 8/284 has no stored items, so the activity shows the nonews toast on its own
		// while being set up.
		Robolectric.buildActivity(newslistview.class, section(5, 8, 284)).setup();
		assertEquals(app.getString(R.string.nonews), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchInSectionFiltersAndClosingShowsTheSectionAgain() {
		newslistview list = Robolectric.buildActivity(newslistview.class, section(0, 15, 183)).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listView1);
		SearchView search = searchView(list, new MenuBuilder(list));
		// Typing without submitting already filters the list. "more" matches only item 2's body,
		// inside its link text.
		search.setQuery("more", false);
		assertEquals(1, lv.getCount());
		assertEquals("newer news", rowText(lv, 0, R.id.title1));
		// "football" appears only in item 3, which is outside this section, so the filter leaves
		// nothing and a noresualt toast is shown.
		search.setQuery("football", true);
		assertEquals(0, lv.getCount());
		assertEquals(app.getString(R.string.noresualt), ShadowToast.getTextOfLatestToast());
		search.setQuery("", false);
		// After the query is cleared and the widget is collapsed, the full two-row section is
		// back.
		search.setIconified(true);
		assertEquals(2, lv.getCount());
	}

	@Test
	public void searchAllNewsListsMatchesOfEverySection() {
		Intent intent = new Intent(app, newslistview.class).putExtra("id", -1).putExtra("txt", "news");
		newslistview list = Robolectric.buildActivity(newslistview.class, intent).setup().get();
		assertEquals("news", list.getSupportActionBar().getSubtitle());
		ListView lv = (ListView) list.findViewById(R.id.listView1);
		// "news" matches all three titles across both sections. The oldest item, sports news on
		// day 15, sorts last.
		assertEquals(3, lv.getCount());
		assertEquals("sports news", rowText(lv, 2, R.id.title1));
	}

	@Test
	public void tappingRowMarksItReadAndOpensTheItem() {
		newslistview list = Robolectric.buildActivity(newslistview.class, section(0, 15, 183)).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listView1);
		// The row id passed here is the news id 2. The tap marks it read in the store and forwards
		// it as nid.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 2);
		assertEquals(1, new NewsRepo(app).getNewsById(2).read);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(2, opened.getIntExtra("nid", 0));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted under the same id as the news item lets the test check that
		// opening the item cancels it.
		nm.notify(2, new Notification());
		ChildActivity child = Robolectric.buildActivity(ChildActivity.class, opened).setup().get();
		assertEquals("newer news", child.getSupportActionBar().getSubtitle());
		String shown = shadowOf((android.webkit.WebView) child.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		// The page shows the title as a heading and the Jalali date. Relative src and href values
		// are prefixed with the portal host, and the percent sign and hash stay as written.
		assertTrue(shown, shown.contains("<h3>newer news</h3>") && shown.contains("1405/9/26 10:5")
				&& shown.contains("src=\"http://www.news-portal.example/img/a.jpg\"")
				&& shown.contains("href=\"http://www.news-portal.example/page.php\">more</a> 100% #1"));
		assertNull(shadowOf(nm).getNotification(2));

		assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(newslistview.class.getName(), NavUtils.getParentActivityIntent(child).getComponent().getClassName());
	}

	@Test
	public void shareSendsTitleAndLink() {
		Intent intent = new Intent(app, ChildActivity.class).putExtra("nid", 3).putExtra("id", 4).putExtra("sid", 9).putExtra("pgid", 453);
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "mail";
		mail.activityInfo.name = "mail.Send";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		// A single resolvable ACTION_SEND text/plain target gives the share provider exactly one
		// entry to choose at index 0.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		ChildActivity child = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
		MenuBuilder menu = new MenuBuilder(child);
		child.onCreateOptionsMenu(menu);
		ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
		SubMenu apps = menu.addSubMenu("share");
		share.onPrepareSubMenu(apps);
		menu.performItemAction(apps.getItem(0), 0);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is the title, a CRLF, and a link that names the item as sid.pgid.nid
		// (9.453.3) followed by fa.
		assertEquals("sports news\r\nhttp://www.news-portal.example/find.php?item=9.453.3.fa", sent.getStringExtra(Intent.EXTRA_TEXT));

		// When nid 0 matches no stored item, creating the menu still succeeds.
		ChildActivity empty = Robolectric.buildActivity(ChildActivity.class, new Intent(app, ChildActivity.class).putExtra("nid", 0)).setup().get();
		assertTrue(empty.onCreateOptionsMenu(new MenuBuilder(empty)));
	}
}
