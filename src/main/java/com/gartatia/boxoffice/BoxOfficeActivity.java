/*
 * Home screen of the app. onCreate sends the user to LoginActivity when the welcome flag is set or
 * when the credentials or theater are missing. Otherwise it wires each button to its activity.
 * onResume refreshes the prompt from the selected performance and shows a Demo header in demo
 * mode. netHandle is passed to Net when the theater must be fetched, and it shows that helper's
 * failure text. The theater progress, theater error and login prompt dialogs are built in
 * onCreateDialog from BoxOffice's dialog ids.
 */
package com.gartatia.boxoffice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartatia.boxoffice.util.Net;

public class BoxOfficeActivity extends Activity {
	private static final String TAG = "tsbo_BoxOfficeActivity";

	public static SharedPreferences tsbo_settings = null;
	boolean firsttime = true;

	TextView prompt = null;
	ImageButton promptButt = null;
	public String dialogText;
	ProgressDialog fetchDialog;

	/**
	 * The Handler is created with the activity, so handleMessage runs on the main thread. Only
	 * MSG_OOPS is handled; every other message is ignored, and msg.obj must be non-null.
	 */
	public final Handler netHandle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == BoxOffice.MSG_OOPS)
			{
				// Stored in the field as well, so that the DIAG_ERROR_THEATER dialog can show the
				// same text.
				dialogErrorMessage = msg.obj.toString();
				errorMessage(dialogErrorMessage);
			}
		}
	};

	String dialogErrorMessage = "";
	AlertDialog.Builder usernamePrompt;


	/**
	 * Once a performance has been chosen, the prompt text becomes a shortcut to the scanner list.
	 * Any failure while updating the prompt is printed and ignored.
	 */
	void updatePrompt()
	{
		try
		{
			if (BoxOffice.getPID() == "")
			{
				prompt.setText("First step: Select A Performance");
			}
			else
			{
				prompt.setText("You are ready to scan!");
				prompt.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startActivity(new Intent(BoxOfficeActivity.this, ScannerListActivity.class));
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();		
		}
	}

	//-----------------------------------------------------------------------------//
	//	  _       _ _   
	//	 (_)_ __ (_) |_ 
	//	 | | '_ \| | __|
	//	 | | | | | | |_ 
	//	 |_|_| |_|_|\__|
	//	                
	//-----------------------------------------------------------------------------//

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.boxofficeactivity);
		BoxOffice.tracker.trackPageView("/" + TAG);

		// finish() does not end onCreate, so the checks and button wiring below still run after
		// this redirect.
		if (BoxOffice.showWelcome)
		{
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			firsttime = false;
		}

		// usernameCheck opens LoginActivity itself when a credential is empty. Because ||
		// short-circuits, theaterCheck and its fetch run only when both credentials are present.
		if (!usernameCheck() || !theaterCheck())
		{
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			firsttime = false;
			finish();
		}

		TextView headerTV = (TextView) findViewById(R.id.headerMessage);
		headerTV.setText("BoxOffice");

		// A missing view or a failed cast anywhere in the wiring is logged as an "/exception/"
		// page view, and the buttons after that point stay unwired.
		try{
			prompt = (TextView) findViewById(R.id.prompt);
			promptButt = (ImageButton) findViewById(R.id.butt_prompt);
	      
			Button perflistbutton = (Button) findViewById(R.id.butt_perflist);
			perflistbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Performance List Button Pressed");
					startActivity(new Intent(BoxOfficeActivity.this, PerformanceListActivity.class));
				}
			});
	      
			Button scannerbutton = (Button) findViewById(R.id.butt_scanner);
			scannerbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Scanner Button Pressed");
					startActivity(new Intent(BoxOfficeActivity.this, ScannerListActivity.class));
				}
			});

			Button settingsbutton = (Button) findViewById(R.id.butt_settings);
			settingsbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Settings Button Pressed");
					startActivity(new Intent(BoxOfficeActivity.this, Preferences.class));
				}
			});
	      

			Button historybutton = (Button) findViewById(R.id.butt_history);
			historybutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Fast Ticket List Button Pressed");
					startActivity(new Intent(BoxOfficeActivity.this, HistoryListActivity.class));
				}
			});

			Button ticketlistbutton = (Button) findViewById(R.id.butt_ticketlist);
			ticketlistbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Ticket List Button Pressed");
					// The non-short-circuit & runs both checks, so a theater fetch starts even
					// when the credentials are missing.
					if (usernameCheck() & theaterCheck())	{
						startActivity(new Intent(BoxOfficeActivity.this, TicketListActivity.class));
					}
				}
			});

			Button aboutbutton = (Button) findViewById(R.id.butt_about);
			aboutbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "about Button Pressed");
					startActivity(new Intent(BoxOfficeActivity.this, About.class));
				}
			});

		}
		catch(Exception e)
		{
			BoxOffice.tracker.trackPageView("/exception/" + TAG);
			e.printStackTrace();		
		}
	}

	/**
	 * If the errorMessage view is absent, the exception is dropped and nothing is shown.
	 */
	public void errorMessage(String text) {
		try {
			findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.errorMessage)).setText(text);
		}
		catch (Exception e)
		{
			
		}
	}	
	
    public void showSpinner(boolean onoff) {
    	try {
    		if (onoff == true)
    			findViewById(R.id.spinner).setVisibility(View.VISIBLE);
    		else
    			findViewById(R.id.spinner).setVisibility(View.GONE);
    	}
    	catch (Exception e)
    	{

    	}
	}

	//-----------------------------------------------------------------------------//
	//	  __  __                    
	//	 |  \/  | ___ _ __  _   _ 
	//	 | |\/| |/ _ \ '_ \| | | |
	//	 | |  | |  __/ | | | |_| |
	//	 |_|  |_|\___|_| |_|\__,_|
	//	                          
	//-----------------------------------------------------------------------------//
	// Menus

    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}


	/**
	 * Returns true for every item, including ids that match no case.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;

		switch (item.getItemId())
		{
			case (R.id.performance):
				i = new Intent(this, PerformanceListActivity.class);
				startActivity(i);
				break;
			case (R.id.settings):
				i = new Intent(this, Preferences.class);
				startActivity(i);
				break;
			case (R.id.ticketlistmenu):
				i = new Intent(this, TicketListActivity.class);
				startActivity(i);
				break;
			default:
				break;
		}
		return true;
	}

	//-----------------------------------------------------------------------------//
	//	 ____                      
	//	|  _ \ ___  ___ _   _ _ __ 
	//	| |_) / _ \/ __| | | | '__|
	//	|  _ <  __/\__ \ |_| | |   
	//	|_| \_\___||___/\__,_|_|   
	//	                           
	//-----------------------------------------------------------------------------//
	// Resuming from another activity


	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to this screen, so a performance chosen elsewhere is reflected in
		// the prompt.
		updatePrompt();

		if (BoxOffice.demoMode == true)
		{
			findViewById(R.id.expHeader).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.expHeader)).setText("Demo");
		}

	}

	/**
	 * Demo mode always passes, because getTheater returns the demo theater. With no theater, the
	 * method asks Net to fetch one, with netHandle for replies, and returns false whatever that
	 * fetch does.
	 */
	public boolean theaterCheck()
	{
		String theater = BoxOffice.getTheater();
		if (theater == null || theater.length() == 0)
		{
			Net helper = new Net(netHandle);
			helper.theater();
			return false;
		}
		return true;
	}
	
	/**
	 * Demo mode always passes this check. Otherwise an empty username or password persists the
	 * welcome flag and opens LoginActivity before returning false.
	 */
	public boolean usernameCheck() {
		String username = BoxOffice.getUsername();
		String password = BoxOffice.getPassword();
		if (username == null || username.length() == 0 || password == null || password.length() == 0)	{
			BoxOffice.setShowWelcome(true);
			Intent intent = new Intent(Intent.ACTION_RUN);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			return false;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		switch (id)
		{
		case BoxOffice.DIAG_PROGRESS_THEATER:

			fetchDialog = new ProgressDialog(this);
			fetchDialog.setTitle("Theater Update");
			fetchDialog.setMessage("Fetching Your Theater...\nPlease Wait");
			fetchDialog.setIndeterminate(true);
			fetchDialog.setCancelable(true);
			return fetchDialog;

		// The Close button dismisses the theater progress dialog, which requires that dialog to
		// have been shown through the managed-dialog calls.
		case BoxOffice.DIAG_ERROR_THEATER:
			return new AlertDialog.Builder(this)
			.setTitle("Showdesk Error")
			.setMessage(dialogErrorMessage)
			.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog(BoxOffice.DIAG_PROGRESS_THEATER);
				}
			})
			.create();

		// Builds and shows the login prompt. OK stores the entered username and password through
		// the setters and then reruns theaterCheck; Cancel does nothing.
		case BoxOffice.DIAG_USERNAME_PROMPT:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			usernamePrompt = 
					new AlertDialog.Builder(this).setTitle("Showdesk Login")
					.setMessage("Please enter credentials to continue")
					.setIcon(R.drawable.alert_dialog_icon)
					.setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								String username = ((TextView)textEntryView.findViewById(R.id.username_edit)).getText().toString();
								String password = ((TextView)textEntryView.findViewById(R.id.password_edit)).getText().toString();
								Toast.makeText(BoxOfficeActivity.this, "Username: " + username, Toast.LENGTH_SHORT).show();
								BoxOffice.setUsername(username);
								BoxOffice.setPassword(password);
								theaterCheck();
							} catch (Exception e) {
								Log.d(TAG, " edit username dialog exception: " + e.getLocalizedMessage());
							}
						}
					})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked cancel */
						}
					});
			return usernamePrompt.show();
		}
		// Ids matched by no case go to the one-argument base method, so the bundle is dropped
		// there.
		return super.onCreateDialog(id);
	}
	
}
