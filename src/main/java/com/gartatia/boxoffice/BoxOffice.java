/*
 * Application subclass that holds the app's process-wide state as static fields: server endpoints,
 * message and dialog codes, and a cache of the user's settings. onCreate must run before any
 * preference helper, because it opens the default SharedPreferences, loads the cache and registers
 * itself as a change listener. After that, each setter only writes a preference, and
 * onSharedPreferenceChanged copies the new value back into the matching static field. The
 * credential and theater getters return the fixed demo values while demoMode is set. The remaining
 * static helpers handle version comparison, order-id dashes, cursor reads, date parsing and
 * returning to the login screen.
 */
package com.gartatia.boxoffice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.gartatia.boxoffice.data.Database;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
formUri = "https://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
mode = ReportingInteractionMode.NOTIFICATION,
resToastText = R.string.crash_toast_text,
resNotifTickerText = R.string.crash_notif_ticker_text,
resNotifTitle = R.string.crash_notif_title,
resNotifText = R.string.crash_notif_text,
resNotifIcon = android.R.drawable.stat_notify_error,
resDialogText = R.string.crash_dialog_text,
resDialogIcon = android.R.drawable.ic_dialog_info,
resDialogTitle = R.string.crash_dialog_title,
resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
resDialogOkToast = R.string.crash_dialog_ok_toast
)
public class BoxOffice extends Application implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final String TAG = "tsbo_BoxOffice";

	public static final boolean forceUnSSL = true;

	public static final String version = "2019.09.11.1";
	public static final boolean hasAuth = false;
	public static Database db;

	/**
	 * The host comes from the "boxoffice.host" system property when it is set. Every URI below is
	 * concatenated from it once, at class load.
	 */
	public static String host = System.getProperty("boxoffice.host", "https://www.showdesk.example");

	public static String baseURI = host + "/ba/";
	public static String ticketURI = host + "/t/";
	public static String testTicketURI = host + "/m/tsbo/demoticket/";
	public static String versionURI = host + "/m/tsbo_version.txt";

	public static String GOOGLEANALYTICS = "UA-XXXXXXXX-X";
	public static GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

	public static String AUTHTOKEN_TYPE = "com.gartatia.boxoffice";
	public static String latestVersion = "";

	public static final int MAX_NETCON = 5;
	
	/**
	 * Dialog ids that BoxOfficeActivity.onCreateDialog switches on. The values 0 to 7 are all
	 * distinct.
	 */
	final static int DIAG_PROGRESS_THEATER     = 0;
    final static int DIAG_PROGRESS_PERFORMANCES = 1;
    final static int DIAG_ERROR_THEATER   = 2;
    final static int DIAG_USERNAME_PROMPT = 3;
    final static int DIAG_PROGRESS_TICKETS = 4;
    final static int DIAG_ERROR_TICKETS = 5;
    final static int DIAG_UPGRADE = 7;
	final static int PROGRESS_PERFORMANCES = 6;

	
	/**
	 * Cache of the preference values. The setters never assign these fields directly; only
	 * onCreate and the change listener do.
	 */
	private static SharedPreferences settings = null;
	private static String username = null;
	private static String email = null;
	private static String password = null;
	static String theater = null;
	private static String performanceID = null;
	public static Resources theResources = null;
	public static String performanced = null;
	public static Boolean showWelcome = false;
	public static Boolean checkForNew = true;
	public static Boolean offline = false;
	public static Boolean demoMode = false;

	/**
	 * Returned by getUsername, getPassword and getTheater in place of the stored values while
	 * demoMode is true.
	 */
	public static String demoUsername = "TSDTEST-TSC";
	public static String demoPassword = "DEMO";
	public static String demoTheater = "TSDTEST";

	public static String FU_auth = baseURI + "auth";
	public static String FU_theater = baseURI + "theater";
	public static String FU_performances = baseURI + "performances";
	public static String FU_orders = baseURI + "orders";

	public static String PU_ticketcheckin = baseURI + "checkin";
	public static String PU_ticketpost = baseURI + "post.ticket";

	public static final String PARAM_USERNAME = "@U";
	public static final String PARAM_PASSWORD = "@P";
	public static final String PARAM_THEATER = "@TH";
	public static final String PARAM_TICKET = "@TI";
	public static final String PARAM_TICKETCHECKEDIN = "TSBOC.CHECKEDIN";
	public static final String PARAM_TICKETSTATUS = "TSBOC.STATUS";
	public static final String PARAM_TICKETCHECKEDINBY = "TSBOC.CHECKEDINBY";
	public static final String PARAM_TICKETNOTES = "TSBOC.NOTES";
	
	public static final int NF_AUTH        = 0;
	public static final int NF_TICKETS     = 1;
	public static final int NF_THEATER     = 2;
	public static final int NF_PERFORMANCES = 3;
	public static final int NF_VERSION     = 6;

	/**
	 * Values for Message.what. BoxOfficeActivity's handler acts only on MSG_OOPS, and treats
	 * msg.obj as the error text.
	 */
	public static final int MSG_DONE = 0;
	public static final int MSG_OOPS = 1;
	public static final int MSG_UPDATE = 2;
	public static final int MSG_TICKETPOST = 3;
	public static final int MSG_NONE = 4;
	public static final int MSG_TICKETDUP = 5;
	public static final int MSG_OFFLINE = 6;
	public static final int MSG_BADAUTH = 7;
	public static final int MSG_TICKETCHECKIN = 8;
	public static final int MSG_NEWVERSION = 9;
	public static final int MSG_VERSIONGOOD = 10;
	public static final int MSG_AUTHGOOD = 11;
	public static final int MSG_THEATER = 12;
	
	public static final int NP_TICKETCHECKIN = 4;
	public static final int NP_TICKETPOST = 5;
	public static Context bigContext = null;
	

	/**
	 * Blocks the calling thread for 6000 ms. If the thread is interrupted, the sleep ends early
	 * after the stack trace is printed.
	 */
	public void delayMe()
	{
		delayMe(6000);
	}
	
	public static void delayMe(int milis)
	{
		Log.d(TAG, " DELAY Adding Synthetic Delay ");
		try
		{
			Thread.sleep(milis);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		Log.d(TAG, " DELAY All done");
	}

	public void onCreate()
	{
		super.onCreate();

		// Static handle to the application context for code that has no Context of its own.
		bigContext = this;
		db = new Database(getBaseContext());
		// Must be assigned before the getPreference calls below, because every preference helper
		// dereferences settings.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		theResources = getResources();
		
		// Rebuilds the endpoint URLs from baseURI, so they track baseURI's value at startup rather
		// than at class load.
		FU_auth = baseURI + "auth";
		FU_theater = baseURI + "theater";
		FU_performances = baseURI + "performances";
		FU_orders = baseURI + "orders";
		PU_ticketcheckin = baseURI + "checkin";
		PU_ticketpost = baseURI + "post.ticket";

		username = getPreference("username");
		BoxOffice.email = getPreference("email");
		// With no stored email, each device account name is written in turn. The last account's
		// name ends up stored; with zero accounts, email stays "".
		if (BoxOffice.email == null || BoxOffice.email.length() < 1) {
			AccountManager accountManager = AccountManager.get(this);
	        Account[] accounts = accountManager.getAccounts();
	        for (Account account : accounts) {
	            String email = account.name;
	            setEmail(email);
	        }
		}
		password = getPreference("password");
		theater = getPreference("theater");
		performanceID = getPreference("performanceID");
		// From here on, every setter's write flows back into the static fields through
		// onSharedPreferenceChanged.
		settings.registerOnSharedPreferenceChangeListener(this);
		setVersion(version);
		// Missing keys default to showing the welcome screen, checking for new versions, and demo
		// mode off.
		showWelcome = settings.getBoolean("welcomeScreen", true);
		checkForNew = settings.getBoolean("checkForNew", true);
		demoMode = settings.getBoolean("demoMode", false);
		
		// Starts the analytics session with 60 passed as the dispatch period, then records the
		// device model and device name as events.
		tracker.startNewSession(GOOGLEANALYTICS, 60, this);
		tracker.trackEvent("Model", Build.MODEL, null, 0);
		tracker.trackEvent("Device", Build.DEVICE, null, 0);
	 
	}

	/**
	 * setTheater ignores writes in demo mode, so the real theater survives a demo session.
	 */
	public static String getTheater()
	{
		if (demoMode)
			return demoTheater;
		else
			return theater;
	}

	public static String getPassword()
	{
		if (demoMode)
			return demoPassword;
		else
			return password;
    }
	
	public static String getUsername()
	{
		if (demoMode)
			return demoUsername;
		else
			return username;
	}

	/**
	 * Has no demo substitution. The value is "" when no performance has been chosen.
	 */
	public static String getPID()
	{
		return performanceID;
	}

	/**
	 * Absent keys come back as "" rather than null. Throws if called before onCreate has set
	 * settings.
	 */
	private static String getPreference(String type)
	{
		return settings.getString(type, "");
	}

	/**
	 * Reads the preference on each call, because performanced has no cached field and is ignored
	 * by the listener.
	 */
	public static String getPerformanced()
	{
		return getPreference("performanced");
	}

	/**
	 * apply() updates the in-memory preferences and notifies listeners right away, while the disk
	 * write happens in the background.
	 */
	private static void setPreference(String type, Boolean value)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(type, value);
		editor.apply();
	}

	private static void setPreference(String type, String value)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(type, value);
		editor.apply();
	}

	/**
	 * Null or empty updates are dropped, and so is every update while demo mode is on.
	 */
	public static void setTheater(String update)
	{
		if (update == null || update.length() <= 0)
			return;
		if (!demoMode)
			setPreference("theater", update);
	}

	public static void setOfflineMode(Boolean update)
	{
		setPreference("offline", update);
	}

	public static void setOfflineMode()
	{
		setPreference("offline", true);
	}

	public static void setDemoMode()
	{
		setPreference("demoMode", true);
	}

	public static void setCheckForNew(Boolean update)
	{
		setPreference("checkForNew", update);
	}

	public static void setEmail(String update)
	{
		setPreference("email", update);
	}

	public static void setShowWelcome(Boolean update)
	{
		setPreference("welcomeScreen", update);
	}

	public static void setDemoMode(Boolean update)
	{
		setPreference("demoMode", update);
	}

	/**
	 * An empty pid leaves both stored values unchanged. A non-empty pid stores performanced as
	 * given, even when it is empty.
	 */
	public static void setPerformanceID(String pid, String performanced)
	{
		if (pid == null || pid.length() <= 0)
			return;
		setPreference("performanceID", pid);
		setPreference("performanced", performanced);
	}

	public static void setUsername(String update)
	{
		setPreference("username", update);
	}

	public static void setPassword(String update)
	{
		setPreference("password", update);
	}

	public static void setVersion(String update)
	{
		setPreference("version", update);
	}
	
	/**
	 * Concatenates every run of digits and parses the result as an int. For example,
	 * "2019.09.11.1" becomes "201909111", which is 201909111. Input with no digits, or with a
	 * result above 2147483647, makes parseInt throw NumberFormatException.
	 */
	public static long versionFromString(String input)
	{
		String buildString = "";
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(input);
		while (m.find())
			buildString += m.group();
		
		return Integer.parseInt(buildString);
	}
	
	/**
	 * The comparison is true only when the posted version is strictly greater. Both strings must
	 * use the same zero-padded field widths; "2019.9.11.1" yields 20199111, which compares below
	 * 201909111.
	 */
	public static boolean newVersion(String input)
	{
		long thisVersion = BoxOffice.versionFromString(BoxOffice.version);
		long postedVersion = BoxOffice.versionFromString(input);
		
		return(postedVersion > thisVersion);
	}

	/**
	 * Returns false when there is no active network, and otherwise returns whether that network is
	 * available.
	 */
	public boolean hazInternets(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network != null)
		{
			return network.isAvailable();
		}
		else
		{
			return false;
		}

	}


	/**
	 * The cursor must already sit on a row. A null cursor gives null, and a SQL NULL in the column
	 * gives "".
	 */
	public static String getValue(Cursor cur, String key)
	{
		if (cur != null)
		{
			String returnval = cur.getString(cur.getColumnIndex(key));
			if (returnval == null)
			{
				returnval = "";
			}
			return returnval;
		}
		else
		{
			return null;
		}
	}

	/**
	* @param input
	* @return
	* Get rid of the middle dash in a 11 digit order id
	*/
	public static String idFromString(String input)
	{
		// Only 11-character input is changed: the character at index 5 is dropped, so
		// "12345-67890" becomes "1234567890". Other lengths come back as they are, and null input
		// throws.
		String returnVal = input;
		if (input.length() == 11)
		{
			returnVal = input.substring(0,5) + input.substring(6, input.length());
		}
		return returnVal;
	}

    /**
     * @param input
     * @return
     * Add a dash to the id in the correct location for an 11 digit order id
     */
    public static String IDAddDash(long input) {
        return IDAddDash(Long.toString(input));
    }
	/**
	 * A dash goes after the first five characters when none is present, so "1234567890" becomes
	 * "12345-67890". Input shorter than five characters, or null input, throws inside the try and
	 * is returned unchanged.
	 */
	public static String IDAddDash(String input)
	{
		String returnVal = input;
		try
		{
			if (input.indexOf("-") == -1)
			{
				returnVal = input.substring(0,5) + "-" + input.substring(5);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG," IDAddDash string exception ");
		}
		return returnVal;
	}

	/**
	 * Returns the parsed date in Date.toString() form, using the default time zone, or "" when the
	 * text does not match the pattern.
	 */
	public static String StringToDate(String dateToParse)
	{
		SimpleDateFormat standardDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss a");
		try
		{
			Date standardDate = standardDateFormat.parse(dateToParse);
			return standardDate.toString();

		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Keeps the cached static fields in step with the preferences. Keys not listed here, such as
	 * performanced and version, are ignored. Missing booleans read as false here, although
	 * onCreate defaults two of them to true.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences changes, String key)
	{
		if (key.equals("username"))
			username = changes.getString(key, "");
		if (key.equals("email"))
			email = changes.getString(key, "");
		if (key.equals("password"))
			password = changes.getString(key, "");
		if (key.equals("checkForNew"))
			checkForNew = changes.getBoolean(key, false);
		if (key.equals("welcomeScreen"))
			showWelcome = changes.getBoolean(key, false);
		if (key.equals("offline"))
			offline = changes.getBoolean(key, false);
		if (key.equals("demoMode"))
			demoMode = changes.getBoolean(key, false);
		if (key.equals("performanceID"))
			performanceID = changes.getString(key, "");
		if (key.equals("theater"))
			theater = changes.getString(key, "");
	}

	protected void onPause()
	{
		settings.unregisterOnSharedPreferenceChangeListener(this);
		setShowWelcome(true);
	}

	protected void onDestroy()
	{
	}
	
	 public static void Logout(Context context) {
			Logout(context, "");
	 }
	 /**
	  * Re-enables the welcome screen and turns demo mode off, then starts LoginActivity.
	  * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it, and CLEAR_TOP drops any
	  * activities above an existing LoginActivity. errorMsg travels as the "errorMsg" extra.
	  */
	 public static void Logout(Context context, String errorMsg) {
			Intent intent = new Intent(Intent.ACTION_RUN);
			intent.putExtra("errorMsg", errorMsg);
			BoxOffice.setShowWelcome(true);
			BoxOffice.setDemoMode(false);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, LoginActivity.class);
			context.startActivity(intent);
	 }

}
