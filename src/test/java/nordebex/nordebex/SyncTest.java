/*
 * Runs DataService's sync pass against a separate HTTP process whose response items come from a
 * temporary tab-separated file. The class setup launches that process and routes HTTP through it
 * by setting the JVM proxy properties. Each test then writes items with serve, runs one
 * synchronous onHandleIntent pass through sync, and checks the stored rows, the posted
 * notifications, the scheduled alarm, or how the pass behaves offline. Because sync calls the
 * handler directly, all effects can be asserted as soon as it returns.
 */
package nordebex.nordebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** DataService against the news service stand-in, started as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * A base64 image payload that the service is expected to store as decoded bytes.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	static Process server;
	static File data;

	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@BeforeClass
	public static void startServer() throws Exception {
		data = File.createTempFile("news", ".tsv");
		data.deleteOnExit();
		// Port 0 lets the spawned process choose a free port. It is also given the data file path,
		// which serve rewrites before each sync.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/newsservice/NewsService.java", "0",
				data.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the process prints its first line. The text after the last colon of that
		// line is taken as the port.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(':') + 1));
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * One item per line, tab-separated: id, important flag, sid, pgid, last update in epoch
	 * seconds, title, body (the title wrapped in a paragraph), and the image. For example,
	 * minutesAgo 10 sets the timestamp 600 seconds before now.
	 */
	static String item(int id, int important, int sid, int pgid, long minutesAgo, String title, String image) {
		long lastupdate = System.currentTimeMillis() / 1000 - minutesAgo * 60;
		return id + "\t" + important + "\t" + sid + "\t" + pgid + "\t" + lastupdate + "\t" + title + "\t<p>" + title + "</p>\t" + image;
	}

	static void serve(String... items) throws Exception {
		Files.write(data.toPath(), Arrays.asList(items), StandardCharsets.UTF_8);
	}

	void sync() {
		// The service is created and destroyed around a direct handler call, so the pass runs on
		// the test thread.
		ServiceController<DataService> service = Robolectric.buildService(DataService.class).create();
		service.get().onHandleIntent(new Intent(app, DataService.class));
		service.destroy();
	}

	@Test
	public void syncStoresNewItemsUpdatesKnownOnesAndDeletesGoneOnes() throws Exception {
		serve(item(11, 0, 15, 183, 10, "خبر تازه", PNG), item(12, 1, 4, 190, 5, "important", ""));
		sync();
		NewsRepo nr = new NewsRepo(app);
		News stored = nr.getNewsById(11);
		assertEquals("خبر تازه", stored.title);
		assertEquals("<p>خبر تازه</p>", stored.body);
		assertArrayEquals(android.util.Base64.decode(PNG, 0), stored.image);
		News important = nr.getNewsById(12);
		// The item flagged important is stored under section 15/15, whatever sid and pgid it was
		// served with, and its empty image is stored as null.
		assertEquals(15, important.sid);
		assertEquals(15, important.pgid);
		assertNull(important.image);

		serve(item(11, 0, 15, 183, 2, "خبر ویرایش‌شده", PNG));
		sync();
		assertEquals("خبر ویرایش‌شده", nr.getNewsById(11).title);
		// Item 12 is missing from the second response, so the second sync removes it.
		assertFalse(nr.getCheckNewsById(12));
		// Checks that any worker thread the IntentService started has ended within five seconds
		// after the sync.
		for (Thread worker : Thread.getAllStackTraces().keySet())
			if (worker.getName().equals("IntentService[" + DataService.class.getName() + "]")) {
				worker.join(5000);
				assertFalse(worker.isAlive());
			}
	}

	@Test
	public void oneNewItemOpensItselfSeveralOpenTheirSection() throws Exception {
		serve(item(21, 0, 15, 2575, 10, "note", ""), item(22, 0, 15, 183, 8, "first", ""), item(23, 0, 15, 183, 6, "second", ""));
		sync();
		// Item 21 is the only new item in its section, so its notification uses the item id, the
		// title of that section, and an intent that opens the item itself.
		Notification single = shadowOf(notifications).getNotification(21);
		assertEquals(app.getResources().getStringArray(R.array.titles)[2], single.extras.getString(Notification.EXTRA_TITLE));
		Intent[] opens = shadowOf(single.contentIntent).getSavedIntents();
		assertEquals(ChildActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
		assertEquals(21, opens[opens.length - 1].getIntExtra("nid", 0));

		Notification inbox = shadowOf(notifications).getNotification(183);
		// Items 22 and 23 share section 183. They are combined into one two-line notification
		// keyed by the pgid, which opens the section list, so there is no notification under 22.
		assertEquals(2, inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		opens = shadowOf(inbox.contentIntent).getSavedIntents();
		Intent list = opens[opens.length - 1];
		assertEquals(newslistview.class.getName(), list.getComponent().getClassName());
		assertEquals(0, list.getIntExtra("id", -1));
		assertEquals(183, list.getIntExtra("pgid", 0));
		assertNull(shadowOf(notifications).getNotification(22));
	}

	@Test
	public void settingsMuteNotificationsAndSetTheSyncInterval() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference("prefsendreport")).setChecked(true);
		((ListPreference) settings.findPreference("prefsyncfrequency")).setValue("30");
		serve(item(31, 0, 15, 183, 10, "muted", ""), item(32, 0, 9, 453, 5, "section", ""));
		long before = System.currentTimeMillis();
		sync();
		// With prefsendreport checked, the item in 15/183 gets no notification while the item in
		// 9/453 still gets one.
		assertNull(shadowOf(notifications).getNotification(31));
		assertNotNull(shadowOf(notifications).getNotification(32));
		long at = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
		// The next alarm falls thirty minutes after the sync, within the time window measured
		// around the call.
		assertTrue(at >= before + 30 * 60000 && at <= System.currentTimeMillis() + 30 * 60000);
	}

	@Test
	public void offlineSyncFetchesNothing() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		serve(item(41, 0, 15, 183, 10, "unseen", ""));
		sync();
		// With no active network, the store keeps only the "-1" id and no notification is posted.
		assertEquals(Arrays.asList("-1"), new NewsRepo(app).getAllids());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
