/*
 * Runs the app once in this JVM. MainActivity is started, and the service intent it sent is handed
 * to a DataService built by hand. onHandleIntent then runs on this thread, so the sync ends before
 * anything prints. It then prints the latest toast, every notification, the section list and each
 * section's news list. print reads rows through the adapter and tells the two row layouts apart by
 * whether R.id.date1 exists.
 */
package nordebex.nordebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, not a test (surefire's default includes leave it out): launches MainActivity under
 * Robolectric as Android would, runs the service that it started, and prints what the screens show.
 * mvn -q test -Dtest=StartApp [-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT of stubs/newsservice]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
		Intent started = shadowOf(main).getNextStartedService();
		ServiceController<DataService> service = Robolectric.buildService(DataService.class, started).create();
		service.get().onHandleIntent(started);
		service.destroy();
		// Only the latest toast can be read back, so at most one is printed.
		if (ShadowToast.getLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Grouped notifications carry their lines in EXTRA_TEXT_LINES; others carry a single
		// EXTRA_TEXT.
		for (Notification notification : shadowOf(notifications).getAllNotifications())
			System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": "
					+ (notification.extras.containsKey(Notification.EXTRA_TEXT_LINES)
							? java.util.Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
							: notification.extras.get(Notification.EXTRA_TEXT)));
		ListView sections = print(main);
		for (int i = 0; i < sections.getCount(); i++) {
			sections.performItemClick(sections.getChildAt(i), i, i);
			Intent opened = shadowOf(main).getNextStartedActivity();
			// The toasts are cleared before each list is built, so a toast afterwards comes from
			// that list. Such a toast marks a section with no news, and that section is not
			// printed.
			ShadowToast.reset();
			newslistview list = Robolectric.buildActivity(newslistview.class, opened).setup().get();
			if (ShadowToast.getLatestToast() == null)
				print(list);
		}
	}

	static ListView print(AppCompatActivity activity) {
		CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
		System.out.println("== " + activity.getSupportActionBar().getTitle() + (subtitle == null ? "" : " / " + subtitle));
		ListView lv = (ListView) activity.findViewById(R.id.listView1);
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView date = (TextView) row.findViewById(R.id.date1);
			// Main's rows use simple_list_item_1, which has no date1, so the title comes from
			// text1.
			TextView title = (TextView) row.findViewById(date == null ? android.R.id.text1 : R.id.title1);
			System.out.println("  " + title.getText() + (date == null ? "" : "  " + date.getText()));
		}
		return lv;
	}
}
