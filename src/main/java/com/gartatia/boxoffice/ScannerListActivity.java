/*
 * Runs a ticket check-in screen: a button or menu item launches an external QR scanner,
 * onActivityResult passes the scanned text to ticketCheck, which sorts it into a demo ticket, an
 * unrecognised code or a ticket looked up in the local Ticket table, and each outcome is written
 * as a Blotter row. A first valid scan for the selected performance is marked checked in locally
 * and then posted through Net, whose replies arrive on netHandle and add further Blotter rows.
 * Loader 0 supplies Blotter rows of the demo and scan types to ScannerListAdapter, and refreshData
 * restarts it after writes so the list shows them. okToScan gates scanning, and ticketHolder
 * carries the last matched ticket id to the error view's click handler.
 */
package com.gartatia.boxoffice;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartatia.boxoffice.data.Contract;
import com.gartatia.boxoffice.data.Contract.Blotter;
import com.gartatia.boxoffice.data.Contract.Ticket;
import com.gartatia.boxoffice.util.Net;

import org.acra.ErrorReporter;

/**
 * Scans ticket QR codes, checks them against the local database and shows
 * the scanner log (blotter) as a list.
 */
public final class ScannerListActivity
		extends FragmentActivity
		implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Serves both as the log tag and as part of the page-view paths sent to the tracker.
	 */
	public static final String TAG = "tsbo_SLA";

	/**
	 * Cursor handed over by the loader; it is null until the first load finishes and again after a
	 * reset, and the item click handler reads rows from it directly.
	 */
	private Cursor blotterCur;
	private ListView listView;

	TextView prompt = null;
	/**
	 * Cleared in onCreate when no performance is selected; both scan entry points check it before
	 * launching the scanner.
	 */
	private boolean okToScan = true;
	/**
	 * When true, a confirmed server check-in in netHandle relaunches the scanner for the next
	 * ticket.
	 */
	private boolean scanAutomatically = false;
	ScannerListAdapter adapter = null;
	public String dialogText;
	ProgressDialog fetchDialog;

	/**
	 * Last server error text from a MSG_OOPS reply, appended to the error view and stored as the
	 * description of a posterror row.
	 */
	String dialogErrorMessage = "";
	/**
	 * Id of the most recently matched local ticket, set by ticketCheck; tapping the error view
	 * opens TicketEditor for it, or for an empty id if nothing has matched yet.
	 */
	String ticketHolder = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.scannerlist);
		BoxOffice.tracker.trackPageView("/" + TAG);
		try {
			((TextView) findViewById(R.id.headerMessage)).setText("Scanner Results");

			if (prompt == null) {
				prompt = (TextView) findViewById(R.id.prompt);
			}
			// An empty performance id means none is chosen, so the user is sent to the performance
			// list and the activity closes; finish does not stop this method, so okToScan is
			// cleared to keep the buttons wired below from launching a scan.
			if ("".equals(BoxOffice.getPID())) {
				// no performance selected yet
				startActivity(new Intent(this, PerformanceListActivity.class));
				okToScan = false;
				finish();
			}
		} catch (Exception e) {
			// A missing view is only logged and reported silently, and setup carries on with the
			// remaining views.
			ErrorReporter.getInstance().handleSilentException(e);
			e.printStackTrace();
			Log.d(TAG, " missing layout objects " + e.getMessage());
		}
		Log.d(TAG, " oncreate ");
		listView = (ListView) findViewById(R.id.resultList);

		Button scannerbutton = (Button) findViewById(R.id.butt_scanner);
		scannerbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (okToScan)
					try {
						// Hides any earlier error before a new scan; request code 0 is used
						// everywhere, and onActivityResult does not check it.
						errorMessage(false);
						Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						startActivityForResult(intent, 0);
					} catch (ActivityNotFoundException e) {
						// With no app able to handle the scan intent, the failure is logged and
						// reported, and the user sees no message.
						ErrorReporter.getInstance().handleSilentException(e);
						Log.d(TAG, "Failed to install scanner" + e.getMessage());
					}
			}
		});

		ImageButton home_scanner = (ImageButton) findViewById(R.id.butt_home);
		// The home button is optional in the layout, so it is only wired when present.
		if (home_scanner != null) {
			home_scanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScannerListActivity.this.finish();

				}
			});
		}

		// The adapter starts with whatever blotterCur holds at this point; onLoadFinished swaps in
		// loaded rows.
		adapter = new ScannerListAdapter(this, blotterCur);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is used as the cursor row because the adapter shows this same
				// cursor. Only posted, scanned and success rows open TicketEditor, with the row's
				// data column as the ticket id; error rows do nothing on tap.
				blotterCur.moveToPosition(position);
				String subtype = BoxOffice.getValue(blotterCur, "subtype");
				if (subtype.equals(Contract.Blotter.subtypes[Contract.Blotter._posted])
						|| subtype.equals(Contract.Blotter.subtypes[Contract.Blotter._scanned])
						|| subtype.equals(Contract.Blotter.subtypes[Contract.Blotter._success]))
				{
					Intent intent = new Intent(ScannerListActivity.this, TicketEditor.class);
					String ticketid = BoxOffice.getValue(blotterCur, "data");
					intent.putExtra("ticketid", ticketid);
					startActivity(intent);
				}
			}
		});

		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getSupportLoaderManager().initLoader(0, null, this);

	}

	public void errorMessageAppend(String add) {
		try {
			((TextView) findViewById(R.id.errorMessage)).setText(((TextView) findViewById(R.id.errorMessage)).getText().toString() + "\n" + add);
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(e);
			e.printStackTrace();
		}
	}

	public void promptMessage(String message) {
		try {
			if (prompt == null)
				prompt = (TextView) findViewById(R.id.prompt);

			// An empty message hides the prompt; a non-empty one only sets the text, so a prompt
			// hidden earlier stays hidden.
			if (message.length() > 0)
				prompt.setText(message);
			else
				prompt.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace(); //at this point what would be the point of trying to inform the user?
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	/**
	 * Shows or hides the error message view.
	 *
	 * @param on TRUE = show
	 *           FALSE = hide
	 */
	public void errorMessage(boolean on) {

		try {
			if (on) {
				findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.errorMessage).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	public void errorMessage(String message) {
		try {

			// Shows the view, replaces its text, turns web URLs in it into links, and makes a tap
			// open TicketEditor for ticketHolder as it stands at tap time.
			findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.errorMessage)).setText(message);
			((TextView) findViewById(R.id.errorMessage)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ScannerListActivity.this, TicketEditor.class);
					i.putExtra("ticketid", ticketHolder);
					startActivity(i);
				}
			});
			Linkify.addLinks((TextView) findViewById(R.id.errorMessage), Linkify.WEB_URLS);

		} catch (Exception e) {
			BoxOffice.tracker.trackPageView("/exception/" + TAG + "/bindview");
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	/**
	 * Listener for scanner results
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, " on ActivityResult probably from scan");
		// On RESULT_OK the SCAN_RESULT extra is checked and the list reloaded; a cancel is only
		// logged, and other codes are ignored.
		switch (resultCode) {

			case RESULT_OK:
				Log.d(TAG, "scan result OK");
				String uri = intent.getStringExtra("SCAN_RESULT");
				ticketCheck(uri);
				refreshData();
				break;

			case RESULT_CANCELED:
				Log.d(TAG, "scan cancelled");
				break;
		}
	}

	/**
	 * Checks if input is in the same family name of a demo ticket
	 *
	 * @param inputURI with the same family url as a demo ticket
	 * @return returns true for a demo ticket, otherwise false.
	 */
	boolean isTestTicket(String inputURI) {
		// A match needs the input to start with the demo prefix and be strictly longer than it, so
		// input equal to the prefix alone is not a demo ticket.
		if (inputURI.length() > BoxOffice.testTicketURI.length() &&
				BoxOffice.testTicketURI.equals(inputURI.subSequence(0, BoxOffice.testTicketURI.length()).toString())) {
			return true;
		}
		return inputURI.length() > BoxOffice.testTicketURI.length() &&
				BoxOffice.testTicketURI.equals(inputURI.subSequence(0, BoxOffice.testTicketURI.length()).toString());
	}

	/**
	 * Displays error message and success message from demo ticket check ins
	 *
	 * @param inputUri scanned demo ticket uri
	 * @return ALWAYS returns FALSE!
	 */
	boolean testTicketCheck(String inputUri) {
		// The last path segment picks the demo outcome: good logs a success row and reopens the
		// scanner at once; bad and dup log scanerror rows under the demo type; invalid logs under
		// the scan type and both shows an error. Any other segment writes no row and only reloads.
		final Uri parsedUri = Uri.parse(inputUri);
		final String inputType = parsedUri.getLastPathSegment();
		Intent intent;
		if (inputType.equals("good")) {
			getContentResolver().insert(Blotter.CONTENT_URI, Blotter.create(
					Blotter.types[Blotter._demo],
					Blotter.subtypes[Blotter._success],
					inputUri, //data
					"Ticket Scanned")); //description
			intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, 0);
		} else if (inputType.equals("bad")) {
			getContentResolver().insert(Blotter.CONTENT_URI, Blotter.create(
					Blotter.types[Blotter._demo],
					Blotter.subtypes[Blotter._scanerror],
					inputUri, "Ticket not in database"));
			errorMessage("Demo Error: Bad Ticket\nThis is a gartatia ticket\nBut not for this theater or performance\n" + inputUri);
		} else if (inputType.equals("dup")) {
			getContentResolver().insert(Blotter.CONTENT_URI, Blotter.create(
					Blotter.types[Blotter._demo],
					Blotter.subtypes[Blotter._scanerror],
					inputUri,
					"Demo Error: Already Checked In!\n"
			));
			errorMessage("Demo Error: Already Checked In!\n\n" + inputUri);
		} else if (inputType.equals("invalid")) {
			getContentResolver().insert(Blotter.CONTENT_URI, Blotter.create(
					Blotter.types[Blotter._scan],
					Blotter.subtypes[Blotter._scanerror],
					inputUri,
					"bad qr-code"));
			errorMessage("Demo Error: Invalid QRCode\nThis is not a Gartatia ticket\n\n" + inputUri);
		}

		refreshData(); //blotter may need refreshing

		return false;
	}

	private void refreshData() {
		// Restarting loader 0 reruns the query from onCreateLoader, so rows inserted or deleted
		// show up through onLoadFinished.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Does the Uri match a gartatia ticket?
	 * Is it checked in?
	 * Is it for this show?
	 * Update database
	 */
	boolean ticketCheck(String inputURI) {


		// Demo tickets are handled first, before the real ticket prefix is compared.
		if (isTestTicket(inputURI)) {
			return testTicketCheck(inputURI);
		}


		// Takes as many leading characters of the scan as the ticket URI has; a shorter scan gets
		// an empty string and so goes to the generic error branch.
		String buf = inputURI.length() >= BoxOffice.ticketURI.length()
				? inputURI.subSequence(0, BoxOffice.ticketURI.length()).toString()
				: "";
		String url = BoxOffice.ticketURI;
		String url_http = BoxOffice.ticketURI;

		if (buf.equals(url) || buf.equals(url_http)) {
			// found gartatia ticket
			String ticketRID = Uri.parse(inputURI).getLastPathSegment();

			// Check local database for ticket
			Cursor thisTicket = managedQuery(
					Ticket.CONTENT_URI,
					null,
					"linker = ?",
					new String[]{ticketRID},
					null);

			String ticketID = BoxOffice.getValue(thisTicket, "_id");
			// The IDAddDash form is the one shown in messages and stored in scan rows; the raw
			// ticketID is used for the local update.
			String ticketID_display = BoxOffice.IDAddDash(ticketID);

			// No matching row, whether from a null cursor, an empty result or a failed move,
			// records an error row and shows it; the method then ends by returning false.
			if (thisTicket == null || thisTicket.getCount() == 0 || !thisTicket.moveToFirst()) {
				try {
					String ErrorMsg = "Ticket not in local database: " + inputURI;
					getContentResolver().insert(Blotter.CONTENT_URI,
							Blotter.create(
									Blotter.types[Blotter._scan],
									Blotter.subtypes[Blotter._error],
									inputURI,
									ErrorMsg
							));

					errorMessage("Error: " + ErrorMsg);

				} catch (Exception e) {
					ErrorReporter.getInstance().handleSilentException(e);
				}
			} else {
				// found ticket in local database
				String lastcheck;
				// Set before the checks below, so tapping their error message still opens this
				// ticket in the editor.
				ticketHolder = BoxOffice.getValue(thisTicket, "_id");

				// Check if good perfid match
				if (!BoxOffice.getValue(thisTicket, "perfid").equals(BoxOffice.getPID())) {
					String summary = "Valid ticket but not for\n"
							+ BoxOffice.getPerformanced()
							+ "\nhttp://tickets.example/t/" + ticketID_display;
					errorMessage(summary);
					getContentResolver().insert(Blotter.CONTENT_URI,
							Blotter.create(
									Blotter.types[Blotter._scan],
									Blotter.subtypes[Blotter._error],
									ticketID_display,
									summary
							));
					return false;
				}

				// Check if ticket has already been scanned in
				if ((lastcheck = BoxOffice.getValue(thisTicket, "lastcheck")).length() > 5) {
					String summary = ticketID_display + " already checked!\n" +
							"At: " + BoxOffice.getValue(thisTicket, "lastcheck") + "\n" +
							"By: " + isThisYou(BoxOffice.getValue(thisTicket, "checkby"));
					errorMessage(summary);
					getContentResolver().insert(Blotter.CONTENT_URI,
							Blotter.create(
									Blotter.types[Blotter._scan],
									Blotter.subtypes[Blotter._error],
									ticketID_display,
									summary
							));
					return false;
				}

				// Add ticket to blotter with success
				getContentResolver().insert(Blotter.CONTENT_URI,
						Blotter.create(
								Blotter.types[Blotter._scan],
								Blotter.subtypes[Blotter._success],
								ticketID_display,
								ticketID_display
						));

				// Update local database with new check in
				getContentResolver().update(
						Ticket.CONTENT_URI,
						Ticket.checkInByScan(ticketID),
						"_id= ?",
						new String[]{ticketID});

				// Post to network
				showSpinner(true);
				// The result comes back through netHandle: MSG_TICKETCHECKIN means confirmed,
				// MSG_OOPS a server error, MSG_BADAUTH logout.
				new Net(netHandle).checkInScannedTicket(thisTicket);
				// By this point the success row and the local check-in are already written and the
				// post has been started, so the ticket stays checked in locally even if the server
				// later reports an error; true means a server reply is pending.
				promptMessage("Valid Ticket. Posting to Server....");

				return true;
			}
		} else {

			//Prints generic error
			getContentResolver().insert(Blotter.CONTENT_URI,
					Blotter.create(
							Blotter.types[Blotter._scan],
							Blotter.subtypes[Blotter._error],
							inputURI,
							"Error: bad qr-code"
					));
			// Any scan that is neither a demo nor a ticket URI is logged with its raw text as
			// data.
			errorMessage("This is not a valid ticket\nResult: " + inputURI);
			return false;
		}
		return false;
	}

	String isThisYou(String name) {
		// TextUtils.equals counts two nulls as equal, so a null name with a null username also
		// shows You.
		if (TextUtils.equals(name, BoxOffice.getUsername()))
			return "You";
		return name;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.scannerlist_menu, menu);
		return true;
	}

	/**
	 * on Options menu item selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Shares text holding the demo link and a link for the current performance id through
			// the system chooser.
			case R.id.sample:
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sample GartaTia Tickets");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						"Here is a link to some sample tickets for testing your scanner." +
								"\n\nSample Tickets\nNo login required:\n\n"
								+ "http://tickets.example/demoticket/" + "\n\n\nLogin Required:\n"
								+ "Real Tickets for " + BoxOffice.getPerformanced() + "\n\n"
								+ "https://secure.tickets.example/p/demo/" + BoxOffice.getPID() + "\n\n"
								+ "Enjoy!\nwebmaster@company.example");
				startActivity(Intent.createChooser(sendIntent, "Send sample tickets somewhere."));

				break;

			case R.id.scanner:
				// Uses the same okToScan gate and request code as the scan button.
				if (okToScan) {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, 0);
				}
				break;

			case R.id.performance:
				Intent i = new Intent(ScannerListActivity.this, PerformanceListActivity.class);
				startActivity(i);
				break;

			case R.id.cleardatabase:
				// Passing no selection asks the provider to remove all Blotter rows, including
				// types the list does not show; the reload then shows the result.
				getContentResolver().delete(Blotter.CONTENT_URI, null, null);
				refreshData();
				break;
		}
		// True is returned for every id, including ones not handled here.
		return true;
	}

	/**
	 * Shows or hides the progress spinner.
	 *
	 * @param on TRUE = show
	 *           FALSE = hide
	 */
	public void showSpinner(boolean on) {

		try {
			if (on) {
				findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.spinner).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// catch-22 - what would be the point in trying to inform the user?
			BoxOffice.tracker.trackPageView("/exception/" + TAG + "/bindview");
			ErrorReporter.getInstance().handleSilentException(e);
			e.printStackTrace();
		}
	} // end of showSpinner()

	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity and
	 * runs its callbacks there, where views can be updated.
	 */
	public final Handler netHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// msg.obj must be a String here because of the cast. The spinner and prompt are
				// hidden, the server text is appended to the error view and a posterror row with
				// empty data is logged.
				case BoxOffice.MSG_OOPS:
					showSpinner(false);
					dialogErrorMessage = (String) msg.obj;
					promptMessage("");
					errorMessageAppend("Server reports: " + dialogErrorMessage);
					getContentResolver().insert(Blotter.CONTENT_URI,
							Blotter.create(
									Blotter.types[Blotter._scan],
									Blotter.subtypes[Blotter._posterror],
									"",
									dialogErrorMessage
							));
					break;
				case BoxOffice.MSG_BADAUTH:
					// Shows the message and hides the spinner before logging out.
					errorMessage(msg.obj.toString());
					showSpinner(false);
					// MSG_BADAUTH shows the message and then logs the user out with that same text.
					BoxOffice.Logout(getBaseContext(), msg.obj.toString());
					break;
				case BoxOffice.MSG_TICKETCHECKIN:
					// msg.obj is the ticket id: its string form is stored as the posted row's data
					// and its dashed form as the description, then the list reloads and the
					// scanner reopens only if scanAutomatically is set.
					promptMessage("Ticket fully checked in: " + BoxOffice.IDAddDash(msg.obj.toString()));
					getContentResolver().insert(Blotter.CONTENT_URI,
							Blotter.create(
									Blotter.types[Blotter._scan],
									Blotter.subtypes[Blotter._posted],
									msg.obj.toString(),
									BoxOffice.IDAddDash(msg.obj.toString())
							));
					Toast.makeText(ScannerListActivity.this,
							"Ticket:" + BoxOffice.IDAddDash(msg.obj.toString())
									+ " checked in successfully!",
							Toast.LENGTH_SHORT).show();
					showSpinner(false);
					refreshData();

					if (scanAutomatically) {

						Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						startActivityForResult(intent, 0);
					}
					break;
				default:
					break;
			}

		}
	};

	//Loader

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects Blotter rows whose type is demo or scan, with no sort order given, so rows come
		// in whatever order the provider returns.
		return new CursorLoader(getBaseContext(),
				Blotter.CONTENT_URI,
				null,
				"type=? or type=?",
				new String[]{Blotter.types[Blotter._demo], Blotter.types[Blotter._scan]},
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty result, or one that cannot move to its first row, shows a hint prompt; the
		// adapter gets the cursor either way.
		blotterCur = data;
		if (blotterCur == null
				|| blotterCur.getCount() < 1
				|| !blotterCur.moveToFirst()) {
			promptMessage("Need something to Scan?\nSend sample tickets with the menu button.");
		}
		adapter.changeCursor(blotterCur);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is releasing its cursor, so both this field and the adapter drop it.
		blotterCur = null;
		adapter.changeCursor(blotterCur);

	}
	//end loader

} // end of ScannerListActivity class
