/*
 * Shows one ticket, picked by the "ticketid" intent extra, and lets the user edit its notes and
 * check it in or uncheck it. onCreate queries the ticket cursor, caches the stored note and
 * checked state, and wires the buttons. onResume fills the views through restoreNote, and onPause
 * calls saveNote, which writes changed notes to the content provider and posts the ticket through
 * Net. Network replies come back to netHandle, which hides the spinner, adds a blotter entry and
 * usually finishes. The push flag links the uncheck click to saveNote: unchecking sets it, finish
 * leads to onPause, and saveNote then posts the ticket.
 */
package com.gartatia.boxoffice;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.gartatia.boxoffice.data.Contract;
import com.gartatia.boxoffice.util.Net;

import org.acra.ErrorReporter;

public class TicketEditor extends Activity {

	/**
	 * Bundle key under which onSaveInstanceState stores mOriginalContent; onCreate reads it back.
	 */
	private static final String ORIGINAL_CONTENT = "origContent";
	private static final String TAG = "tsbo_TicketEditor";

	private EditText mTicketNotes;
	/**
	 * Note text as first shown; restoreNote sets it only while it is still null, so a value
	 * restored from the saved state is kept.
	 */
	private String mOriginalContent;
	private TextView tv_ticketName;
	private TextView tv_ticketSeats;
	private TextView tv_ticketPerformance;
	private TextView checksummary;
	private TextView prompt;
	private Button checkButt;

	/**
	 * Read once from the cursor in onCreate; it picks the button label, the click branch, and
	 * whether refreshTicketSummary shows who checked the ticket in and when.
	 */
	private Boolean isChecked = false;
	private String ticketID = "";
	private String ticketID_display = "";
	/**
	 * Notes as last stored; saveNote compares the edit box against it and updates it after a
	 * write, so a second pause with no new edits writes nothing.
	 */
	private String previousNote = "";
	private Cursor ticketCur;

	boolean push = false;    // should we push notes updates?

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ticketeditor_rel);
		BoxOffice.tracker.trackPageView("/tsbo_TicketEditor");

		// Any failure in the lookup or view setup is only reported, and onCreate goes on to the
		// check-in block below.
		try {

			Intent intent = getIntent();
			ticketID = intent.getStringExtra("ticketid");

			// The cursor is not moved to its first row here; restoreNote does that in onResume
			// before the summary is read.
			ticketCur = managedQuery(Contract.Ticket.get(ticketID), null, null, null, null);
			ticketID_display = BoxOffice.IDAddDash(ticketID);
			previousNote = BoxOffice.getValue(ticketCur,"notes");
			isChecked = isCheckedIn(ticketCur);

			tv_ticketName = (TextView) findViewById(R.id.ticketname);
			tv_ticketSeats = (TextView) findViewById(R.id.ticketseats);
			tv_ticketPerformance = (TextView) findViewById(R.id.ticketperformance);
			mTicketNotes = (EditText) findViewById(R.id.ticketnotes);

			((TextView) findViewById(R.id.headerMessage)).setText("Ticket View");
			ImageButton homeButt = (ImageButton) findViewById(R.id.butt_home);
			homeButt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			Button saveButt = (Button) findViewById(R.id.butt_save);
			// Save only closes the screen; the notes are written by saveNote during the onPause
			// that finish leads to.
			saveButt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});


			if (prompt == null) {
				prompt = (TextView) findViewById(R.id.prompt);
			}
			prompt.setText("Ticket: " + ticketID_display);
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e1);
		}

		try {

			// Setup Checkin/Uncheckin

			checkButt = (Button)findViewById(R.id.butt_checkin);

			if (isChecked) {
				checkButt.setText("UNcheck ticket");
			} else
			{
				checkButt.setText("Check in ");
			}

			checkButt.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {

					// The button stays unclickable until netHandle turns it on again for MSG_DONE
					// or MSG_OOPS; the uncheck branch finishes instead.
					checkButt.setClickable(false); // try to avoid double click
					// Unchecking is done locally: the provider row is updated and logged, and
					// finish then runs onPause, where saveNote sees push and posts the ticket.
					if (isChecked) {
						push = true;
						// Update the ticket by undoing it - maybe there is a better way
						try {
							// A failed update is reported, but the blotter entry and finish still
							// happen.
							getContentResolver().update(Contract.Ticket.CONTENT_URI, Contract.Ticket.uncheck(ticketID), "_id= ?", new String[] { ticketID });
						}
						catch(Exception e)
						{
							ErrorReporter.getInstance().handleSilentException(e);
							e.printStackTrace();
						}
						getContentResolver().insert(Contract.Blotter.CONTENT_URI,Contract.Blotter.create(Contract.Blotter.types[Contract.Blotter._ticket],Contract.Blotter.subtypes[Contract.Blotter._unchecked],ticketID, BoxOffice.IDAddDash(ticketID)));
						finish();
					} else {
						// Try to update over cloud
						showSpinner(true);
						// The check-in runs asynchronously and reports back through netHandle, which
						// logs it and closes the screen on success, or shows the server's error.
						new Net(netHandle).checkInTicket(ticketCur);
					}
				}
			});

			if (isChecked) {
				checkButt.setText("UNcheck ticket");
			} else
			{
				checkButt.setText("Check in ");
			}
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e1);
		}

		// Only mOriginalContent is restored here; the edit box text is set by restoreNote in
		// onResume.
		if (savedInstanceState != null) {
			mOriginalContent = savedInstanceState.getString(ORIGINAL_CONTENT);
		}    
	}



	/**
	 * Runs on every onResume. Because saveNote copies edited text into previousNote on pause,
	 * returning to the screen shows the last saved notes rather than the first ones.
	 */
	void restoreNote() {

		// If the cursor is null or has no row, the error is shown and the screen closes; that
		// finish still runs onPause and saveNote.
		if (ticketCur != null && ticketCur.moveToFirst()) {
			mTicketNotes.setTextKeepState(previousNote);
			refreshTicketSummary(ticketCur);

			if (mOriginalContent == null) {
				mOriginalContent = previousNote;
			}
		} else {
			// this shouldn't happen
			errorMessage("Problem retrieving ticket");
			finish();
		}
	}

	private Boolean isCheckedIn(Cursor cur)
	{
		// A lastcheck value of 6 or more characters counts as checked in; 5 or fewer, an empty one
		// included, counts as not checked in.
		return (BoxOffice.getValue(cur,"lastcheck").length()) > 5;
	}

	public void showSpinner(boolean onoff) {
		try {
			if (onoff) {
				findViewById(R.id.spinner).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.spinner).setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	/**
	 * Writes only when the edit box differs from previousNote, and posts the ticket when push was
	 * set by that write or by an earlier uncheck. Since this runs from onPause, the reply reaches
	 * netHandle while the screen is pausing or finishing.
	 */
	void saveNote() {
		// Save away the ticket into the database. 
		if (ticketCur != null) {
			try {
				String currentNotes = mTicketNotes.getText().toString();
				if (!(currentNotes.equals(previousNote))) {
					checkButt.setClickable(false); // try to avoid double click	
					// Update the main database
					showSpinner(true);
					getContentResolver().update(Contract.Ticket.CONTENT_URI, Contract.Ticket.updateNotes(ticketID,currentNotes), "_id= ?", new String[] { ticketID });
					previousNote = currentNotes;
					getContentResolver().insert(Contract.Blotter.CONTENT_URI,Contract.Blotter.create(Contract.Blotter.types[Contract.Blotter._ticket],Contract.Blotter.subtypes[Contract.Blotter._edit], ticketID, ticketID_display));
					push = true;      
				}
				if(push)
				{
					showSpinner(true);
					new Net(netHandle).postTicket(ticketID);
					// Cleared right after the post starts, so a later pause posts again only after
					// a new change.
					push = false;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				ErrorReporter.getInstance().handleSilentException(e);
			}
		}
	}

	/**
	 * Empty text hides the prompt instead of clearing it; later non-empty text sets the text but
	 * does not make the prompt visible again.
	 */
	public void promptMessage(String text)
	{
		try{

			if(prompt==null)
			{
				prompt = (TextView) findViewById(R.id.prompt);
			}

			if(text.length()>0)
			{
				prompt.setText(text);
			}
			else
			{
				prompt.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	/**
	 * Empty text hides the error view; any other text shows it.
	 */
	public void errorMessage(String text)
	{
		if(text.length()>0)
		{
			findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.errorMessage)).setText(text);
		}
		else
		{
			findViewById(R.id.errorMessage).setVisibility(View.GONE);
		}
	}

	/**
	 * The cursor must already be on a row; restoreNote calls this only after moveToFirst succeeds.
	 * When the ticket is not checked in, checksummary is left as it is.
	 */
	private void refreshTicketSummary(Cursor ticketCur){

		try {
			tv_ticketName.setText("Name: " + BoxOffice.getValue(ticketCur,"fname") + " " + BoxOffice.getValue(ticketCur,"lname"));
			tv_ticketSeats.setText("Seats:  " + BoxOffice.getValue(ticketCur,"seats"));
			tv_ticketPerformance.setText("Performance: \n" + BoxOffice.getPerformanced());
			checksummary = (TextView) findViewById(R.id.checksummary);
			if(isChecked)
			{
				String thischecksummary = "";
				thischecksummary += "\nChecked By: " + BoxOffice.getValue(ticketCur,"checkby");  
				thischecksummary += "\nChecked At: " + BoxOffice.getValue(ticketCur,"lastcheck");  
				checksummary.setText(thischecksummary);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ErrorReporter.getInstance().handleSilentException(e);
		}

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// restore the ticket - this should have been saved and restored already by Android
		restoreNote();
	}

	/**
	 * Only mOriginalContent goes into the bundle; the notes themselves are stored in the provider
	 * by onPause.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(ORIGINAL_CONTENT, mOriginalContent);
	}

	/**
	 * Saving on each pause means leaving the screen by any route, whether home, save or back,
	 * stores changed notes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveNote();
	}

	// Handle messages from network operations
	public final Handler netHandle = new Handler() {
		// The handler is created with the activity, so its messages run on the main thread and may
		// touch the views directly.
		@Override
		public void handleMessage(final Message msg)
		{
			try {
				// The message codes come from Net. Any other code is ignored.
				switch (msg.what) {
				// Answers the check-in started by the button. The toast is built from this
				// activity but still shows after finish.
				case BoxOffice.MSG_DONE: // checked in
					getContentResolver().insert(Contract.Blotter.CONTENT_URI, Contract.Blotter.create(Contract.Blotter.types[Contract.Blotter._ticket], Contract.Blotter.subtypes[Contract.Blotter._checked],ticketID, BoxOffice.IDAddDash(ticketID)));
					checkButt.setClickable(true);
					showSpinner(false);
					finish();
					Toast.makeText(TicketEditor.this,"Ticket " + ticketID_display + " updated on server ", Toast.LENGTH_LONG).show();
					break;
				// On error the screen stays open with the message shown and the button usable
				// again, so the user can retry.
				case BoxOffice.MSG_OOPS: // error
					checkButt.setClickable(true);
					showSpinner(false);
					errorMessage((String) msg.obj);
					getContentResolver().insert(Contract.Blotter.CONTENT_URI,Contract.Blotter.create(Contract.Blotter.types[Contract.Blotter._post],Contract.Blotter.subtypes[Contract.Blotter._posterror],ticketID, ticketID_display + msg.obj.toString()));
					break;
				// Answers postTicket from saveNote; msg.obj is used as the ticket id for both the
				// blotter entry and the prompt.
				case BoxOffice.MSG_TICKETPOST: // posted
					showSpinner(false);
					getContentResolver().insert(Contract.Blotter.CONTENT_URI,Contract.Blotter.create(Contract.Blotter.types[Contract.Blotter._ticket], Contract.Blotter.subtypes[Contract.Blotter._posted],msg.obj.toString(),"to server " + BoxOffice.IDAddDash(msg.obj.toString())));
					promptMessage("Ticket " + msg.obj.toString() + " updated on server");
					finish();
					break;
				// Logs out with the server's message; unlike the success cases, this one does not
				// finish the screen.
				case BoxOffice.MSG_BADAUTH: // logged out 
					errorMessage(msg.obj.toString());
					showSpinner(false);
					BoxOffice.Logout(getBaseContext(), msg.obj.toString());
					break;
				// Handled like MSG_TICKETPOST, except the blotter detail has no "to server "
				// prefix.
				case BoxOffice.MSG_TICKETCHECKIN: // posted in background, see onPause
					showSpinner(false);
					promptMessage("Ticket " + msg.obj.toString() + " updated on server");
					getContentResolver().insert(Contract.Blotter.CONTENT_URI,Contract.Blotter.create(Contract.Blotter.types[Contract.Blotter._ticket], Contract.Blotter.subtypes[Contract.Blotter._posted],msg.obj.toString(),BoxOffice.IDAddDash(msg.obj.toString())));
					finish();
					break;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				ErrorReporter.getInstance().handleSilentException(e);
			}
		}
	};


}
