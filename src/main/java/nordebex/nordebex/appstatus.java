/*
 * Checks whether the device has a usable network connection through the platform
 * ConnectivityManager. A single shared instance is handed out by getInstance, which also stores
 * the application context in a static field; isOnline reads that context, so getInstance has to
 * run first. The private SOAP strings hold a web service's actions, namespace and address.
 */
package nordebex.nordebex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class appstatus {

	static Context context;
	ConnectivityManager connectivityManager;
	NetworkInfo wifiInfo, mobileInfo;
	
	    private static String SOAP_ACTION_DeletedID="http://news.example/files/news/NewsService1.php/getdeletedid";
	   private static String METHOD_NAME_DeletedID="getdeletedid";
	    private static String SOAP_ACTION_GetNews="http://news.example/files/news/NewsService1.php/getnews";
	    private static String SOAP_ACTION_GetImpNews=" http://news.example/files/news/NewsService1.php/getimpnews";
	
	   private static String NAMESPACE = "http://news.example/soap/NewsService1";
	   private static String METHOD_NAME_GetNews="getnews";
	    private static String METHOD_NAME_GetImpNews = "getimpnews";
	    private static String URL = "http://news.example/files/news/NewsService1.php?wsdl";
	
	// shared instance
	private static appstatus instance = new appstatus();

	public static appstatus getInstance(Context ctx) {
		context = ctx.getApplicationContext();
		return instance;
	}

	

	/**
	 * Keeps the last result; when a later check throws, this earlier value is returned.
	 */
	boolean connected = false;

	/**
	 * True only when an active network exists and reports both available and connected; no active
	 * network gives false.
	 */
	public boolean isOnline() {
		try {

			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			connected = networkInfo != null && networkInfo.isAvailable() &&
					networkInfo.isConnected();
			return connected;

		} catch (Exception e) {
			System.out.println("CheckConnectivity Exception: " + e.getMessage());
			Log.v("connectivity", e.toString());
		}


		return connected;
	}
}
