/*
 * Shows one ticket. onCreate reads the ticketid extra and returns to the main screen when it is
 * absent; otherwise it queries that ticket through Contract.Ticket.get and fills the header prompt
 * with the dashed id. It then clears all cookies and loads the ticket's page on the box office
 * site into a WebView. Links to that same host stay inside the WebView, while any other host is
 * handed to the system as a view intent. The notes and checked-in state read from the cursor are
 * kept in fields, and both the home and save buttons just close the screen.
 */
package com.gartatia.boxoffice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartatia.boxoffice.data.Contract;

import org.acra.ErrorReporter;

public class TicketOneWebView extends Activity {

	public final static String TAG = "tsbo_ticketView";
	WebView webview = null;
	TextView title = null;
	private Button checkButt;
	private EditText mTicketNotes;
	private Boolean isChecked = false;
	private String ticketID = "";
	private String userID = "";
	private String password = "";
	private String ticketID_display = "";
	private String mOriginalContent;
	private TextView tv_ticketName;
	private TextView tv_ticketSeats;
	private TextView tv_ticketPerformance;
	private TextView prompt;
	private TextView checksummary;

	private Cursor ticketCur;
	private String previousNote = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.about);
		BoxOffice.tracker.trackPageView("/" + TAG);
		((TextView) findViewById(R.id.headerMessage)).setText("Ticket");

		try {
			userID = BoxOffice.getUsername();
			password = BoxOffice.getPassword();
			ticketID = getIntent().getStringExtra("ticketid");

			// Without a ticketid the main screen opens instead.
			if (ticketID == null){
				Intent intent = new Intent(this, BoxOfficeActivity.class);
				startActivity(intent);
				finish();
				return;
			}

			// managedQuery ties the cursor's lifecycle to this activity, so it is not closed here.
			ticketCur = managedQuery(
			        Contract.Ticket.get(ticketID), null,
			        null, null, null);

			ticketID_display = BoxOffice.IDAddDash(ticketID);

			previousNote = BoxOffice.getValue(ticketCur, "notes");

			// Same length test as the list adapter: more than five characters in lastcheck means
			// checked in.
			isChecked = isCheckedIn(ticketCur);

			tv_ticketName = (TextView) findViewById(R.id.ticketname);
			tv_ticketSeats = (TextView) findViewById(R.id.ticketseats);
			tv_ticketPerformance = (TextView) findViewById(R.id.ticketperformance);
			mTicketNotes = (EditText) findViewById(R.id.ticketnotes);

			// Set the title in the custom title bar
			((TextView) findViewById(R.id.headerMessage))
			        .setText("Ticket View");

			ImageButton homeButt = (ImageButton) findViewById(R.id.butt_home);
			homeButt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			Button saveButt = (Button) findViewById(R.id.butt_save);
			saveButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			if (prompt == null)
				prompt = (TextView)findViewById(R.id.prompt);
			prompt.setText("Ticket: " + ticketID_display);

		} catch (Exception e1) {
			e1.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e1);
		}

		// Runs outside the try block; a missing ticketid has already returned above.
		title = (TextView) findViewById(R.id.prompt);
		webview = (WebView) findViewById(R.id.webview);
		
		
		webview.setWebViewClient(new tsbocWebView());
		// The id in the address goes through IDAddDash, the same formatting shown in the prompt.
		String url = "https://secure.boxoffice.example/ta/"
		        + BoxOffice.IDAddDash(ticketID);
		
		// All WebView cookies are cleared before loading, so the request carries none from earlier
		// pages.
		CookieManager.getInstance().removeAllCookie();
		webview.loadUrl(url);
		
		ImageButton homeButt = (ImageButton) findViewById(R.id.butt_home);
		if (homeButt != null) {
			homeButt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		Log.d(TAG, " set adapter. ");
	}

	/**
	 * note that this contains a hard-coded value of date this ticket was
	 * checked that converts string length > 5 to boolean
	 */
	private Boolean isCheckedIn(Cursor cur) {
		return BoxOffice.getValue(cur, "lastcheck").length() > 5;
	}

	/**
	 * just a find and hide.
	 */
	public void showSpinner(boolean onoff) {
		// A missing spinner view makes findViewById return null, and the resulting
		// NullPointerException is caught and reported rather than thrown.
		try {
			if (onoff) {
				findViewById(R.id.spinner)
				        .setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.spinner)
				        .setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
		}

	}
	private class tsbocWebView extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only an exact host match stays in the WebView. A subdomain, another host, or a URI
			// with no host such as mailto falls through to an ACTION_VIEW intent, and returning
			// true stops the WebView from loading it itself. When no app can open the link, the
			// failure is only reported.
			String host = Uri.parse(url).getHost();
			if ("secure.boxoffice.example".equals(host))
				return false;
			// Otherwise allow the OS to handle it
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				ErrorReporter.getInstance().handleSilentException(e);
			}
			return true;
		}

	}
}
