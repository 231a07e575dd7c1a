/*
 * Opens the ticket editor for one ticket and checks that its changes reach the stub server. Local
 * records are cleared and tickets fetched again to read the server's copy. A check-in is kept by
 * the server, and an uncheck and a note are posted when the editor pauses. A ticket unknown to the
 * server is refused with the editor left open.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import com.gartatia.boxoffice.data.Contract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** One ticket's editor. */
public class TicketEditorTest extends AppTest {
	/**
	 * setup takes the editor through create, start and resume with the ticketid extra.
	 */
	static ActivityController<TicketEditor> editor(String ticket) {
		return Robolectric.buildActivity(TicketEditor.class, new Intent().putExtra("ticketid", ticket)).setup();
	}

	@Test
	public void checkInAndUncheckReachTheServer() throws Exception {
		loggedIn();
		fetchTickets("G-1", "Hamlet - Friday");
		TicketEditor screen = editor("1000100002").get();
		assertEquals("Name: Bob Ray", text(screen, R.id.ticketname));
		screen.findViewById(R.id.butt_checkin).performClick();
		waitFor("the server's check-in time", () -> value("1000100002", "lastcheck").length() > 5);
		String checkedAt = value("1000100002", "lastcheck");
		// Fetching again after the check-in shows the server kept the same time and recorded the
		// user as checker.
		fetchTickets("G-1", "Hamlet - Friday");
		assertEquals(checkedAt, value("1000100002", "lastcheck"));
		assertEquals(USER, value("1000100002", "checkby"));

		ActivityController<TicketEditor> again = editor("1000100002");
		TextView check = again.get().findViewById(R.id.butt_checkin);
		// On a checked ticket the button offers to uncheck it, and the click clears lastcheck
		// locally at once.
		assertEquals("UNcheck ticket", check.getText().toString());
		check.performClick();
		assertEquals("", value("1000100002", "lastcheck"));
		// Pausing the editor posts the change, which the log's description records.
		again.pause();
		waitFor("the post", () -> BoxOffice.getValue(BoxOffice.db.getLog(null), "description").equals("to server 10001-00002"));
		// Clearing the local tickets before fetching shows the empty lastcheck came from the
		// server.
		BoxOffice.db.clearTickets();
		fetchTickets("G-1", "Hamlet - Friday");
		assertEquals("", value("1000100002", "lastcheck"));
	}

	@Test
	public void anEditedNoteIsPostedWhenTheScreenCloses() throws Exception {
		loggedIn();
		fetchTickets("G-2", "Hamlet - Saturday");
		ActivityController<TicketEditor> controller = editor("1000200003");
		((TextView) controller.get().findViewById(R.id.ticketnotes)).setText("aisle seat please");
		// Pausing saves the note locally, and resume shows it again.
		controller.pause();
		assertEquals("aisle seat please", value("1000200003", "notes"));
		controller.resume();
		assertEquals("aisle seat please", ((TextView) controller.get().findViewById(R.id.ticketnotes)).getText().toString());
		waitFor("the post", () -> controller.get().isFinishing());
		BoxOffice.db.clearTickets();
		fetchTickets("G-2", "Hamlet - Saturday");
		assertEquals("aisle seat please", value("1000200003", "notes"));
	}

	@Test
	public void aCheckInTheServerRefusesKeepsTheScreenOpenWithItsMessage() throws Exception {
		loggedIn();
		// Stored only locally; the stub server does not know this ticket.
		BoxOffice.db.updateTicket(Contract.Ticket.create(new String[] { "10009-00009", "Z9", "Zed", "Orr", "PAID", "", "mail", "G-1", "", "", "", "lnk9" }));
		TicketEditor screen = editor("1000900009").get();
		screen.findViewById(R.id.butt_checkin).performClick();
		waitFor("the server's refusal", () -> text(screen, R.id.errorMessage).equals("No such ticket: 1000900009"));
		assertFalse(screen.isFinishing());
		// The refused check-in writes no ticket entry to the blotter.
		assertNull(BoxOffice.db.getBlotter(Contract.Blotter.types[Contract.Blotter._ticket]));
	}
}
