/*
 * Drives the ticket list screen for a chosen performance through taps, presses and menu items, and
 * checks what it shows and starts. Each test logs in, sets the performance, starts the screen,
 * then waits for the list's adapter to reach an expected count before acting on it.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** The chosen performance's tickets. */
public class TicketListTest extends AppTest {
	@Test
	public void listsTheTicketsAndATapFillsTheDrawer() throws Exception {
		loggedIn();
		// Set before the screen starts because the screen reads the chosen performance when it
		// loads; the second test shows that a refresh reads it again.
		BoxOffice.setPerformanceID("G-1", "Hamlet - Friday");
		TicketListActivity screen = start(TicketListActivity.class);
		ListView list = screen.findViewById(R.id.ticketlisty);
		waitFor("the tickets", () -> list.getAdapter().getCount() == 3);
		// Tapping row 0 fills the drawer with that ticket: its hyphenated ID as the handle, and
		// the holder's name and seats in the details.
		list.performItemClick(null, 0, 0);
		assertEquals("Ticket ID: 10001-00001", text(screen, R.id.tdhandle));
		assertTrue(text(screen, R.id.ticketDetails).startsWith("Ann Lee\nSeats: A1"));
		screen.findViewById(R.id.butt_edit).performClick();
		Intent editor = nextStarted();
		assertEquals(TicketEditor.class.getName(), editor.getComponent().getClassName());
		// The editor gets the ID without the hyphen, so the drawer's 10001-00001 arrives as
		// 1000100001.
		assertEquals("1000100001", editor.getStringExtra("ticketid"));
		// A long press on row 1 opens the ticket's web page instead of the drawer.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		assertEquals(TicketOneWebView.class.getName(), nextStarted().getComponent().getClassName());
		// Clearing the database empties the list, and a refresh brings the same three tickets
		// back.
		shadowOf(screen).clickMenuItem(R.id.cleardatabase);
		waitFor("the cleared list", () -> list.getAdapter().getCount() == 0);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		waitFor("the tickets again", () -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void aPerformanceWithoutTicketsShowsTheEmptyMessage() throws Exception {
		loggedIn();
		BoxOffice.setPerformanceID("G-3", "Empty Matinee");
		TicketListActivity screen = start(TicketListActivity.class);
		// With no tickets, the empty view turns visible and its message names the performance.
		waitFor("the empty message", () -> screen.findViewById(R.id.emptyTicketList).getVisibility() == View.VISIBLE);
		assertEquals("No tickets for Empty Matinee", text(screen, R.id.errorMessage));
		// Switching the performance and refreshing on the same screen must hide the empty view and
		// blank the message.
		BoxOffice.setPerformanceID("G-1", "Hamlet - Friday");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		ListView list = screen.findViewById(R.id.ticketlisty);
		waitFor("the tickets", () -> list.getAdapter().getCount() == 3);
		assertEquals(View.GONE, screen.findViewById(R.id.emptyTicketList).getVisibility());
		assertEquals("", text(screen, R.id.errorMessage));
	}
}
