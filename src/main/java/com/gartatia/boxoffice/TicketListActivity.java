/*
 * Lists the tickets of the current performance and shows the chosen one in a sliding drawer. A
 * CursorLoader with id 0 queries tickets for BoxOffice.getPID(); onLoadFinished keeps the cursor
 * in ticketsById and hands it to the adapter, and the click listeners move that same cursor to the
 * tapped row before reading it. Each onResume and the refresh menu item start a ticket fetch
 * through Net, and netHandle's MSG_DONE then restarts the loader. A tap fills the drawer, whose
 * edit button opens TicketEditor; a long press opens TicketOneWebView.
 */
package com.gartatia.boxoffice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.gartatia.boxoffice.data.Contract;
import com.gartatia.boxoffice.util.Net;

import org.acra.ErrorReporter;

public final class TicketListActivity extends FragmentActivity
		implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener ,
					LoaderManager.LoaderCallbacks<Cursor>{

    public static final String TAG = "tsbo_TicketListActivity";


	private SlidingDrawer slidingDrawer;
	private ListView listView;
	private TicketListAdapter adapter;
	/**
	 * Last count delivered by MSG_UPDATE; it is shown only while fetchMessageCount is not null.
	 */
	private int fetchAddCount = 0;
	public String dialogText;

	ProgressDialog fetchDialog; // TODO progress bar for fetching tickets
	private TextView fetchMessageCount;

	/**
	 * ID of the ticket shown in the drawer; empty if there is none.
	 */
	private String currentDrawerTicketID = "";
	private TextView ticketDetails = null;
	private TextView ticketNumber = null;

	String dialogErrorMessage = "";
	/**
	 * Cursor from the loader, shared by the adapter and the click listeners; null before the first
	 * load and after a reset.
	 */
	private Cursor ticketsById;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ticketlist);

		BoxOffice.tracker.trackPageView("/tsbo_TicketListActivity");

		try {
			((TextView) findViewById(R.id.headerMessage)).setText(R.string.tickets);
			TextView title = ((TextView) findViewById(R.id.prompt));
			title.setText("Performance: " + BoxOffice.getPerformanced());
		}
		catch(Exception e)
		{
			ErrorReporter.getInstance().handleSilentException(e);
			Log.d(TAG," missing layout objects " + e.getMessage());
		}

		if (listView == null) {
			listView = (ListView) findViewById(R.id.ticketlisty);
		}

		ImageButton butt = (ImageButton) findViewById(R.id.butt_home);
		if(butt!=null)
			butt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

		try {
			slidingDrawer = (SlidingDrawer) findViewById(R.id.drawer);
			slidingDrawer.setOnDrawerCloseListener(this);
			slidingDrawer.setOnDrawerOpenListener(this);
		} catch (Exception e) {
			Log.d(TAG, "set Drawer problem " + e.getMessage());
			ErrorReporter.getInstance().handleSilentException(e);
		}

		// ticketsById is still null here, so the list starts empty until onLoadFinished supplies
		// the cursor.
		adapter = new TicketListAdapter(this, ticketsById);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The row's values are read from the shared cursor after moving it to the clicked
			// position, not from the row view.
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// point the cursor at the clicked row
				if (ticketsById != null) {
					ticketsById.moveToPosition(position);
				}
				updateDrawer(ticketsById);
			}
		});

		listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				// A long press skips the drawer and opens the web view for the row's _id, closing
				// the drawer first so it is not left open on return.
				Intent intent = new Intent(TicketListActivity.this,
						TicketOneWebView.class);
				if (ticketsById != null) {
					ticketsById.moveToPosition(pos);
				}
				intent.putExtra("ticketid", BoxOffice.getValue(ticketsById, "_id"));
				slidingDrawer.close();
				startActivity(intent);
				return true;
			}});

		// Only loader id 0 is used; refreshData restarts that same id so the query runs again.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Shows or hides the "no tickets" empty text message layout.
	 * @param onoff if true, show the empty text message;
	 *              if false, hide the empty text message.
	 */
	public void showEmptyMessage(boolean onoff) {
		try {
			if (onoff) {
				findViewById(R.id.emptyTicketList).setVisibility(View.VISIBLE);

				Button perflistbutton = (Button) findViewById(R.id.butt_perflist);
				perflistbutton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(TicketListActivity.this, PerformanceListActivity.class));
					}
				});
			}
			else {
				findViewById(R.id.emptyTicketList).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	/**
	 * Unlike TicketEditor's version, any text, even empty, shows the view; netHandle hides it
	 * again on MSG_DONE.
	 */
	public void errorMessage(String text) {
		try {
			findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.errorMessage)).setText(text);
		}
		catch(Exception e) {
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	public void showSpinner(boolean onoff) {
		try {
			if (onoff) {
				findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.spinner).setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	/**
	 * Builds the first name, a space, the last name, then "\nSeats: " and the seats, plus two
	 * lines when checked in. On an exception the text built so far is returned.
	 */
	private String ticketSummary(Cursor cur){

		String summary = "";

		try {
			summary += BoxOffice.getValue(cur,"fname") + " " + BoxOffice.getValue(cur, "lname") + "\nSeats: " + BoxOffice.getValue(cur, "seats");
			if(isCheckedIn(cur))
			{
				summary += "\nChecked in";
				summary += "\nChecked By: " + BoxOffice.getValue(cur, "checkby");
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
		}
		return summary;
	}

	/**
	 * Same rule as in TicketEditor: a lastcheck longer than 5 characters means checked in.
	 */
	private static Boolean isCheckedIn(Cursor cur) {
		// checked in = check-in time is longer than 5 characters
		return ((BoxOffice.getValue(cur,"lastcheck")).length()) > 5;
	}

	private void updateDrawer(Cursor cur)
	{
		updateDrawer(BoxOffice.getValue(cur, "_id"), ticketSummary(cur), isCheckedIn(cur));
	}

	/**
	 * Makes ticketID the drawer's current ticket, fills the handle and details, opens the drawer
	 * and sets the edit button again. The listener captures ticketID, and each call replaces the
	 * one before.
	 */
	private void updateDrawer(final String ticketID, String summary,Boolean CheckedIn) {
		try {
			currentDrawerTicketID = ticketID;

			// The handle and details views are looked up on first use and then cached.
			if (ticketNumber == null) {
				ticketNumber = (TextView) findViewById(R.id.tdhandle);
			}

			ticketNumber.setText("Ticket ID: " + BoxOffice.IDAddDash(currentDrawerTicketID));

			if (ticketDetails == null) {
				ticketDetails = (TextView) findViewById(R.id.ticketDetails);
			}

			ticketDetails.setText(summary);
            // Web addresses in the summary become tappable links.
            Linkify.addLinks(ticketDetails, Linkify.WEB_URLS);
			// Set here as well because open() on a drawer that is already open may not call
			// onDrawerOpened again.
			listView.setPadding(0, 0, 0, 200);

			// TODO add edit submenu to drawer
			if (!slidingDrawer.isOpened()) {
				slidingDrawer.open();
			}
			ImageButton editButt = (ImageButton) findViewById(R.id.butt_edit);

			editButt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(TicketListActivity.this, TicketEditor.class);
					intent.putExtra("ticketid", ticketID);
					slidingDrawer.close();
					startActivity(intent);
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	/**
	 * The bottom padding keeps the last rows clear of the drawer: 200 pixels while open, 40 while
	 * closed.
	 */
	public void onDrawerOpened() {
		listView.setPadding(0, 0, 0, 200);
	}

	public void onDrawerClosed() {
		listView.setPadding(0, 0, 0, 40);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ticketlist_menu, menu);
		return true;
	}

	/**
	 * Handle click of Android 'back' button. Closes drawer if
	 * open, else falls back to the default handling.
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open drawer, and only with the drawer closed does it reach the default
		// handling. Any other key returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(slidingDrawer.isOpened()) {
				slidingDrawer.close();
				// The key is consumed by closing the drawer.
				return true;
			}
			else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return false;
	}


	// Reload the ticket list from the content provider
	private void refreshData() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		if(slidingDrawer.isOpened()) {
			slidingDrawer.close();
		}
		switch (item.getItemId()) {
			case R.id.refresh:
				// TODO Add a message box or something to let you know stuff is updating
				showSpinner(true);
				new Net(netHandle).tickets();
				break;
			case R.id.cleardatabase:
				// With a null selection and no arguments, every row matched by the ticket URI is
				// deleted.
				getContentResolver().delete(Contract.Ticket.CONTENT_URI, null, null);
				// Clears the drawer so it holds no id of a deleted ticket, and reloads the now
				// empty list.
				updateDrawer("", "", false);
				slidingDrawer.close();
				refreshData();
				break;
			case R.id.performance:
				Intent i = new Intent(this, PerformanceListActivity.class);
				startActivity(i);
				break;

			default:
				break;
		}
		// Returns true for every item, unmatched ones included.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// TODO check maybe cursor is not closing
		showSpinner(true);
		// Every resume fetches the tickets from the server again. The netHandle case MSG_DONE then
		// restarts the loader to show the new rows.
		new Net(netHandle).tickets();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The performance id is read each time a loader is created, so a restart picks up a
		// changed id.
		return new CursorLoader(getBaseContext(), Contract.Tickets.forPerformance(BoxOffice.getPID()), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ticketsById = cursor;
		adapter.changeCursor(ticketsById);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// A reset leaves the adapter with no cursor, so the list shows no rows.
		ticketsById = null;
		adapter.changeCursor(ticketsById);
	}

	// Handle messages from network operations
	public final Handler netHandle = new Handler() {
		// Created with the activity, so replies from Net run on the main thread and can update
		// views directly.
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what) {
				// Only a finished fetch restarts the loader, so the list is queried again after
				// the fetch ends.
				case BoxOffice.MSG_DONE: // finished tickets fetch
					showEmptyMessage(false);
					findViewById(R.id.errorMessage).setVisibility(View.GONE);
					refreshData();
					Log.d(TAG, " Done Fetching Tickets");
					showSpinner(false);
					break;
				case BoxOffice.MSG_OOPS: // error box
					errorMessage(msg.obj.toString());
					showSpinner(false);
					break;
				// arg1 holds the count; msg.obj is not read here.
				case BoxOffice.MSG_UPDATE: // fetched count (might be more than posted)
					fetchAddCount = msg.arg1;

					if(fetchMessageCount!=null){fetchMessageCount.setText(Integer.toString(fetchAddCount));}
					break;

				// msg.obj is used as the ticket id, and the blotter entry gets an empty detail.
				case BoxOffice.MSG_TICKETPOST: // posted ticket
					Log.d(TAG, " Ticket Posted");
					getContentResolver().insert(Contract.Blotter.CONTENT_URI,Contract.Blotter.create(Contract.Blotter.types[Contract.Blotter._ticket],Contract.Blotter.subtypes[Contract.Blotter._posted],msg.obj.toString(),""));
					showSpinner(false);
					break;



				// Shows the empty layout, with its button to the performance list, together with
				// the server's message.
				case BoxOffice.MSG_NONE: // no records
					showEmptyMessage(true);
					errorMessage(msg.obj.toString());
					showSpinner(false);
					break;


				case BoxOffice.MSG_OFFLINE: // no connection
					errorMessage("Offline mode");
					showSpinner(false);
					break;

				// The drawer is opened on whatever ticket it last showed, next to the error text.
				case BoxOffice.MSG_TICKETDUP: // submission error
					errorMessage(msg.obj.toString());
					if(!slidingDrawer.isOpened()){slidingDrawer.open();}
					showSpinner(false);
					break;
				// Same handling as in TicketEditor: show the message, hide the spinner, then log
				// out with it.
				case BoxOffice.MSG_BADAUTH: // logged out
					errorMessage(msg.obj.toString());
					showSpinner(false);
					BoxOffice.Logout(getBaseContext(), msg.obj.toString());
					break;
				default:
					break;
			}
		}
	};

}
