/*
 * Background service that syncs news from a SOAP web service into NewsRepo, posts notifications
 * for new items, and prunes items the server reports as gone. When online, onHandleIntent pulls
 * one item per getnews call, moving a time cursor past each item until the server answers id -1 or
 * nothing. It then repeats this with getimpnews from the same start. New items are inserted and
 * grouped by sid/pgid for notifications; known ones are updated, and stored ids are then checked
 * with getdeletedid. onDestroy schedules the next run through AlarmManager after the minutes given
 * by getSyncFrequency.
 */
package nordebex.nordebex;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DataService extends IntentService {
    public static final String ACTION = "com.uma.nordebex.DataService";
    private static String SOAP_ACTION_DeletedID = "http://news-portal.example/files/news/NewsService1.php/getdeletedid";
    private static String METHOD_NAME_DeletedID = "getdeletedid";
    private static String SOAP_ACTION_GetNews = "http://news-portal.example/files/news/NewsService1.php/getnews";
    private static String SOAP_ACTION_GetImpNews = " http://news-portal.example/files/news/NewsService1.php/getimpnews";
    private static String NAMESPACE = "http://news-portal.example/soap/NewsService1";
    private static String METHOD_NAME_GetNews = "getnews";
    private static String METHOD_NAME_GetImpNews = "getimpnews";
    /**
     * WSDL endpoint shared by all three calls; each call passes its own SOAP action.
     */
    private static String URL = "http://news-portal.example/files/news/NewsService1.php?wsdl";
    // sid/pgid pairs of the sub categories, indexed like sublist; R.array.titles holds them from index 4
    static final int[] sidlist={  9,  8, 10, 12, 11,  4,  3,  31,   18,   30,  2,   41,  6,   101,  13};
    static final int[] pgidlist = {453,284,451,2959,747,190,1108,1040,387,894,173,1538,212,3196,3277};

    public DataService() {
        super(DataService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Long unidt;
        boolean noResponse;
        ArrayList<News> newslist=new ArrayList<News>();
        ArrayList<News> implist=new ArrayList<News>();
        ArrayList<News> notelist=new ArrayList<News>();
        // One list per slot, indexed by sidlist position in both the grouping loop and the
        // notification loop.
        ArrayList<ArrayList<News>> sublist=new ArrayList<ArrayList<News>> (17);
        for (int n=0;n<17;n++)
            sublist.add(new ArrayList<News>());
        // When offline nothing is fetched, but onDestroy still schedules the next run.
        if (appstatus.getInstance(getApplicationContext()).isOnline()) {
            try {
                noResponse=false;
                News n;
                NewsRepo nr = new NewsRepo(this);

                // start from the later of ten days ago and the last stored update
                Date dt;
                Calendar cal=Calendar.getInstance();
                cal.add(Calendar.DATE, -10);
                dt=cal.getTime();

                // Cursor values are Unix seconds. With now at 1700000000 the ten-day floor is
                // 1699136000; a stored last update of 1699500000 is later, so it becomes the
                // start.
                unidt = timeConversion(dt);
                Long lastUpdate=Long.parseLong(nr.getlastupdate());
                if (unidt<lastUpdate)
                    unidt=lastUpdate;
                // Kept so the important-news pass starts from the same point, not from where the
                // first pass stopped.
                Long syncFrom=unidt;
                do {
                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GetNews);
                    PropertyInfo pi = new PropertyInfo();
                    pi.setName("datetime");
                    // Sent as a string-typed property named datetime.
                    pi.setValue(unidt);
                    pi.setType(String.class);
                    request.addProperty(pi);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.setOutputSoapObject(request);
                    // ksoap2's dotNet flag switches the envelope to its .NET-style serialization.
                    envelope.dotNet=true;
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                    androidHttpTransport.debug = true;
                    androidHttpTransport.call(SOAP_ACTION_GetNews, envelope);

                    // A null body sets noResponse, which ends the loop after this pass.
                    SoapObject result1 = (SoapObject) envelope.bodyIn;
                    n = new News();
                    if (result1!=null) {
                        // The first child of the response carries the item's fields by name.
                        SoapObject result = (SoapObject) result1.getProperty(0);
                        n.id = Integer.parseInt(result.getProperty("id").toString());
                        // id -1 means nothing newer than the cursor; break skips the cursor
                        // advance and the broadcast.
                        if (n.id == -1) {
                            break;
                        }
                        // The text is turned back into ISO-8859-1 bytes and decoded as UTF-8,
                        // recovering UTF-8 text that arrived as Latin-1 characters.
                        n.title = new String(result.getProperty("title").toString().getBytes("iso-8859-1"), "UTF-8");
                        n.body = new String(result.getProperty("body").toString().getBytes("iso-8859-1"), "UTF-8");
                        n.sid = Integer.parseInt(result.getProperty("sid").toString());
                        n.pgid = Integer.parseInt(result.getProperty("pgid").toString());
                        n.cdate = result.getProperty("lastupdate").toString();

                        Date dt1=Calendar.getInstance().getTime();
                        Long now=timeConversion(dt1);
                        // A timestamp ahead of the device clock is clamped to now; since the next
                        // cursor comes from cdate, this keeps it from running past the present.
                        if (now<Long.parseLong(n.cdate))
                            n.cdate=now.toString();

                        try {
                            // An empty image1 leaves the image untouched; a decode failure sets it
                            // to null, and showNotification then uses the app icon.
                            if (!result.getProperty("image1").toString().isEmpty())
                                n.image = Base64.decode(result.getProperty("image1").toString(), Base64.DEFAULT);
                        } catch (Exception e) {
                            n.image = null;
                        }
                        n.read = 0;
                        // Known ids are updated in place and get no notification; only new ids are
                        // inserted and grouped.
                        boolean redundant = nr.getCheckNewsById(n.id);
                        if (!redundant) {
                            nr.insert(n);
                            // sid 15 with pgid 2575 goes to notelist, with pgid 183 to newslist;
                            // any other item goes to the first matching sidlist/pgidlist slot, or
                            // to no list when none matches.
                            if (n.sid == 15 && n.pgid == 2575)
                                notelist.add(n);
                            else if (n.sid == 15 && n.pgid == 183)// Khabar jadid
                                newslist.add(n);
                            else {
                                for (int p=0;p<sidlist.length;p++)
                                if (n.sid==sidlist[p] && n.pgid==pgidlist[p]){
                                   sublist.get(p).add(n);
                                   break;
                                }
                            }
                        } else
                            nr.update(n);
                    }else
                        noResponse=true;
                    // next request asks for items one minute after this one
                    Date dt2 = new Date(Long.parseLong(n.cdate) * 1000);
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTime(dt2);
                    // E.g. a cdate of 1700000000 gives a next cursor of 1700000060.
                    cal1.add(Calendar.MINUTE, 1);
                    Date dt1 = cal1.getTime();
                    unidt = timeConversion(dt1);
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    // A broadcast addressed to MainActivity follows every stored item, whether
                    // inserted or updated.
                    sendBroadcast(i);
                }while(!noResponse);
                // Rewinds to the saved start for the getimpnews pass.
                unidt=syncFrom;
                do{
                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GetImpNews);
                    PropertyInfo pi = new PropertyInfo();
                    pi.setName("datetime");
                    pi.setValue(unidt);
                    pi.setType(String.class);
                    request.addProperty(pi);

                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.setOutputSoapObject(request);
                    envelope.dotNet=true;
                    HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                    androidHttpTransport.debug = true;
                    androidHttpTransport.call(SOAP_ACTION_GetImpNews, envelope);

                    SoapObject result1 = (SoapObject) envelope.bodyIn;
                    n = new News();
                    if (result1!=null) {
                        SoapObject result = (SoapObject) result1.getProperty(0);
                        n.id = Integer.parseInt(result.getProperty("id").toString());
                        if (n.id == -1) {
                            break;
                        }
                        n.title = new String(result.getProperty("title").toString().getBytes("iso-8859-1"), "UTF-8");
                        n.body = new String(result.getProperty("body").toString().getBytes("iso-8859-1"), "UTF-8");
                        // Important items are stored under sid 15 and pgid 15 whatever the
                        // response says, the same pair the grouped notification for implist uses.
                        n.sid = 15;
                        n.pgid = 15;
                        n.cdate =  result.getProperty("lastupdate").toString();

                        Date dt1=Calendar.getInstance().getTime();
                        Long now=timeConversion(dt1);
                        if (now<Long.parseLong(n.cdate))
                            n.cdate=now.toString();

                        try {
                            if (!result.getProperty("image1").toString().isEmpty())
                                n.image = Base64.decode(result.getProperty("image1").toString(), Base64.DEFAULT);
                        } catch (Exception e) {
                            n.image = null;
                        }
                        n.read = 0;
                        boolean redundant = nr.getCheckNewsById(n.id);
                        if (!redundant) {
                            nr.insert(n);
                            // Only newly inserted important items reach implist.
                            implist.add(n);
                        } else
                            nr.update(n);
                    }else {
                        noResponse=true;
                        Toast.makeText(getApplicationContext(), "No Response", Toast.LENGTH_LONG).show();
                    }

                    Date dt3 = new Date(Long.parseLong(n.cdate) * 1000);
                    Calendar cal2 = Calendar.getInstance();
                    cal2.setTime(dt3);
                    cal2.add(Calendar.MINUTE, 1);
                    Date dt1 = cal2.getTime();
                    unidt = timeConversion(dt1);
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    sendBroadcast(i);
                }while (!noResponse);
            } catch (Exception e) {
                // Any network or parsing failure ends both loops here; items stored so far remain,
                // and the notification step still runs with what was collected.
                e.printStackTrace();
                Toast.makeText(this, getResources().getString(R.string.error)+ e.getMessage(), Toast.LENGTH_LONG).show();
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Notifications run when the pref exists or when there are no prefs at all; with no
            // prefs the setting keeps its default "false", which enables them.
            if (sharedPrefs.contains("prefsendreport") || sharedPrefs.getAll().size()==0) {
                String setting="false";
                if (sharedPrefs.getAll().size()!=0)
                    setting = sharedPrefs.getAll().get("prefsendreport").toString();
                if (setting == "false") {
                    // One item gets a per-item notification keyed by its id; several get one inbox
                    // notification keyed by pgid. The int argument picks the R.array.titles entry
                    // used as title: 0 for newslist, 2 for notelist, 3 for implist.
                    if (newslist.size()==1)
                        showNotification(newslist.get(0),0);
                    else if (newslist.size()>1)
                        showNotification(newslist,0,15,183);
                    if (notelist.size()==1)
                        showNotification(notelist.get(0),2);
                    else if (notelist.size()>1)
                        showNotification(notelist,2,15,2575);
                    if (implist.size()==1)
                        showNotification(implist.get(0),3);
                    else if (implist.size()>1)
                        showNotification(implist,3,15,15);
                }
            }
            if (sharedPrefs.contains("prefshowsubnote") || sharedPrefs.getAll().size()==0) {
                String setting="false";
                if (sharedPrefs.getAll().size()!=0)
                    setting = sharedPrefs.getAll().get("prefshowsubnote").toString();
                if (setting == "false") {
                    // Each slot uses the same one-versus-many choice, passing its own sid/pgid for
                    // the grouped case.
                    for (int q=0;q<sidlist.length;q++){
                       if (sublist.get(q).size()==1)
                          showNotification(sublist.get(q).get(0),q+4);
                       else if (sublist.get(q).size()>1)
                          showNotification(sublist.get(q),q+4,sidlist[q],pgidlist[q]);
                    }
                }
            }
            // remove stored news that the server reports as deleted
            try{
                // Every stored id is sent as a repeated ids property, in idlist order.
                SoapObject request = new SoapObject (NAMESPACE, METHOD_NAME_DeletedID);
                NewsRepo nr = new NewsRepo(getApplicationContext());
                List<String> idlist = nr.getAllids();
                // A list holding only "-1" sends no request.
                if (idlist.size()!=1 || idlist.get(0)!="-1") {
                    for (String i : idlist) {
                        request.addProperty("ids", i);
                    }
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
                    envelope.setOutputSoapObject (request);
                    envelope.dotNet = true;
                    HttpTransportSE androidHttpTransport = new HttpTransportSE (URL);
                    androidHttpTransport.debug = true;
                    // Registers ksoap2's date marshaller on this envelope before the call.
                    new MarshalDate().register(envelope);
                    androidHttpTransport.call (SOAP_ACTION_DeletedID, envelope);
                    SoapObject result1 = (SoapObject) envelope.bodyIn;
                    if (result1 != null) {
                    Vector<Boolean> result = (Vector<Boolean>) result1.getProperty(0);
                    // The reply is read as booleans matched to idlist by position; false deletes
                    // that id locally.
                    for (int i=0;i<result.size();i++){
                        if (!result.get(i))
                            nr.delete(Integer.parseInt(idlist.get(i)));
                        }
                    }
                }
            } catch (Exception e) {
                // A failure here only shows a toast; fetching and notifications have already
                // finished.
                Toast.makeText(this, getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
   }
    /**
     * Returns minutes between runs: 1 by default, or 5, 10, 30, 60, 300 or 3600 when the pref
     * holds exactly that text; any other value or any exception keeps 1.
     */
    private int getSyncFrequency(){
        int syncsetting=1;         // Default value
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences (this);
            if (sharedPrefs.contains ("prefsyncfrequency")) {
                String setting = sharedPrefs.getAll ().get ("prefsyncfrequency").toString ();
                switch (setting) {
                    case "5":
                        syncsetting = 5;
                    break;
                    case "10":
                        syncsetting = 10;
                    break;
                    case "30":
                        syncsetting = 30;
                    break;
                    case "60":
                        syncsetting = 60;
                    break;
                    case "300":
                        syncsetting = 300;
                    break;
                    case "3600":
                        syncsetting = 3600;
                    break;
                }
            }
        }catch (Exception e){

        }
        return syncsetting;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                // IntentService stops after its work is handled, so each run schedules the next.
                // Minutes become milliseconds, e.g. 30 gives 1,800,000 and 3600 gives 216,000,000,
                // still within int. The same service PendingIntent is reused, so a new alarm
                // replaces a pending one.
                alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + (1000 * 60 * getSyncFrequency()),PendingIntent.getService(getApplicationContext(),0,new Intent(this,DataService.class),0));
    }
    public long timeConversion(Date time) {
        long unixtime = 0;
        try {
            Calendar d = Calendar.getInstance();
            d.setTime(time);
            // Truncates to whole Unix seconds, e.g. 1700000000999 ms gives 1700000000.
            unixtime = d.getTimeInMillis() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unixtime;
    }

    public static float getImageFactor(Resources r) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Scale relative to density 3: 1.0 at density 3, about 0.33 at density 1.
        return metrics.density / 3f;
    }
    public  void showNotification(News n,int id){
        // An id of 20 is shown under title index 1.
        if (id==20)
            id=1;
        int stickertype;
        stickertype=R.string.newnewssticker;
        // Only id 2 switches to the info ticker text.
        if (id==2)
            stickertype=R.string.newinfosticker;
        String[] menuArray=getResources().getStringArray(R.array.titles);
        Bitmap image;
        float multiplier=getImageFactor(getResources());
        if(n.image!=null) {
            Bitmap newsImage = BitmapFactory.decodeByteArray(n.image, 0, n.image.length);
            // Scaled to a square of 200 times the factor, truncated: 200 px at density 3, 66 px at
            // density 1.
            image=Bitmap.createScaledBitmap(newsImage,(int) (200*multiplier),(int)(200 * multiplier), false);
        }else
            image = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.icon);

        // The id doubles as the R.array.titles index for the title, so it must lie within that
        // array.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.ic_logo).setLargeIcon(image).setContentTitle(menuArray[id])
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setTicker(this.getResources().getString(stickertype))
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentText(n.title);

        Intent notificationIntent = new Intent(getApplicationContext(), ChildActivity.class);
        notificationIntent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        // ChildActivity reads these: nid to load the item, and id, sid and pgid for Up navigation.
        notificationIntent.putExtra("nid", n.id);
        notificationIntent.putExtra("id",id);
        notificationIntent.putExtra("sid", n.sid);
        notificationIntent.putExtra("pgid", n.pgid);

        TaskStackBuilder tsb = TaskStackBuilder.create(getApplicationContext());
        // Adds the manifest parent chain of newslistview beneath the article, so Back leads
        // through the app's screens.
        tsb.addParentStack(newslistview.class);
        tsb.addNextIntent(notificationIntent);

        // Both the request code and the notification id are the item id, so each item keeps its
        // own notification and pending intent, and ChildActivity can cancel it by nid.
        PendingIntent contentIntent = tsb.getPendingIntent(n.id, PendingIntent.FLAG_UPDATE_CURRENT );
        builder.setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(n.id, builder.build());
    }
    public  void showNotification(ArrayList<News> newlist,int id,int sid,int pgid){
        int stickertype;
        stickertype=R.string.newnewsssticker;
        if (id==20)
            id=1;
        if (id==2)
            stickertype=R.string.newinfossticker;
        String[]menuArray=getResources().getStringArray(R.array.titles);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.icon))
                .setContentTitle(menuArray[id])
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setWhen(System.currentTimeMillis())
                .setTicker(this.getResources().getString(stickertype))
                .setAutoCancel(true);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();


        // At most five titles are listed; with 8 items five lines show and the summary reads +3.
        for (int i = 0; i < newlist.size() && i<5; i++)
            inboxStyle.addLine(newlist.get(i).title);


        if ( newlist.size() > 5)
            inboxStyle.setSummaryText("+" + Integer.toString(newlist.size() - 5));

        builder.setStyle(inboxStyle);
        // The grouped notification opens the category list instead of one item, so no nid is sent.
        Intent notificationIntent = new Intent(getApplicationContext(), newslistview.class);
        notificationIntent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        notificationIntent.putExtra("id",id);
        notificationIntent.putExtra("sid", sid);
        notificationIntent.putExtra("pgid", pgid);

        TaskStackBuilder tsb = TaskStackBuilder.create(getApplicationContext());
        tsb.addParentStack(newslistview.class);
        tsb.addNextIntent(notificationIntent);

        // Keyed by pgid, so a later batch for the same category replaces the earlier notification.
        PendingIntent contentIntent = tsb.getPendingIntent(pgid, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(pgid, builder.build());
    }
    public void removeNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels whatever was posted under id, which is an item id for single notifications or a
        // pgid for grouped ones.
        notificationManager.cancel(id);
    }
}
