/*
 * Shows one stored news item in a WebView, opened with the extras that DataService's single-item
 * notification sets (nid, id, sid, pgid). onCreate loads the item by nid through NewsRepo, passes
 * that nid to updateread, and builds an HTML page with a title and date header. It then cancels
 * the notification posted under that nid. The options menu offers sharing once an item is loaded,
 * and Up navigation hands id, sid and pgid back to the parent screen.
 */
package nordebex.nordebex;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.Date;

public class ChildActivity extends AppCompatActivity {
    Bundle bundle;
    /**
     * Stays null when no nid extra arrives; the share menu checks this before building its intent.
     */
    News news;
    Context context;
    NewsRepo nr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.childlayout);
        nr = new NewsRepo(this);
        bundle = getIntent().getExtras();
        WebView w = (WebView) findViewById(R.id.webView1);
        // getInt returns 0 for a missing key, so without a nid nothing is loaded and the page
        // stays empty.
        if (bundle.getInt("nid") != 0) {
            news = nr.getNewsById(bundle.getInt("nid"));
            nr.updateread(bundle.getInt("nid"));
            getSupportActionBar().setSubtitle(news.title);
            // cdate holds Unix seconds as text; multiplying by 1000L gives milliseconds, e.g.
            // "1500000000" becomes 1500000000000. The text must fit an int for parseInt.
            Date dt = new Date(Integer.parseInt(news.cdate) * 1000L);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            // Hour and minute are appended without padding, so 9:05 shows as "9:5".
            String dte = nr.GregorianToJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
            // Turns escaped \" back into plain quotes, then prefixes src and href values that do
            // not start with http: or https: with the site root, so src="img/a.jpg" becomes
            // absolute; this is why the page can be loaded with a null base URL.
            String s_body = news.body.replace("\\\"", "\"").replaceAll("src=\"(?!https?:)", "src=\"http://www.news-portal.example/").replaceAll("href=\"(?!https?:)", "href=\"http://www.news-portal.example/");
            s_body = "<div align=\"justify\" style=\"width: 100%;direction: rtl;text-align: justify;border-bottom:solid 3px #aac8d4;font-size:14px;\"><h3>" + news.title + "</h3><p align=\"justify\">" + dte + "</p></div>" + "<div style=\"width: 100%;direction: rtl;text-align: justify;margin: 0px;padding: 0px;\">" + s_body + "</div>";
            w.loadDataWithBaseURL(null, s_body, "text/html; charset=utf-8", "utf-8", null);
        }
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.show_news);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        w.getSettings().setLoadsImagesAutomatically(true);
        w.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        w.getSettings().setJavaScriptEnabled(true);
        w.getSettings().setBuiltInZoomControls(true);
        w.getSettings().setSupportZoom(true);
        w.getSettings().setLoadWithOverviewMode(true);
        w.getSettings().setUseWideViewPort(false);
        // Replaces the inside-overlay style set above, so outside overlay is the style that
        // applies.
        w.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        w.setScrollbarFadingEnabled(false);
        w.setFocusable(true);
        w.setFocusableInTouchMode(true);
        // A missing nid yields -1 here, which removeNotification skips; otherwise the single-item
        // notification for this article is cleared.
        removeNotification(bundle.getInt("nid", -1));
    }
    private void removeNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (id != -1)
            notificationManager.cancel(id);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.share_menu, menu);

        //Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);

        //Fetch and store ShareActionProvider
        ShareActionProvider ShareAP = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // The provider keeps its share history in this file to order recent targets.
        ShareAP.setShareHistoryFileName("share_history.xml");
        if (news != null)
            ShareAP.setShareIntent(CreateShareIntent());

        return true;
    }

    //CreateShareIntent method for implicit Intent share
    private Intent CreateShareIntent() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Joins the title, a CRLF, and a lookup link whose item parameter is sid, pgid and id
        // separated by dots plus a .fa suffix, e.g. 9.453.1200.fa.
        String s=news.title+"\r\nhttp://www.news-portal.example/find.php?item="+news.sid+"."+news.pgid+"."+news.id+".fa";
        share.putExtra(Intent.EXTRA_TEXT,s );
        return share;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case android.R.id.home: {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP returns to an existing parent instance instead of stacking a new one;
                // forwarded extras read 0 when they were absent.
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                upIntent.putExtra("id", bundle.getInt("id"));
                upIntent.putExtra("sid", bundle.getInt("sid"));
                upIntent.putExtra("pgid", bundle.getInt("pgid"));
                NavUtils.navigateUpTo(this, upIntent);
                handled = true;
            }
        }
        return handled;
    }
}
