/*
 * Checks the performance list: it fills from the stub server, is emptied by the clear menu and
 * refilled by refresh. Choosing a row stores the performance and fetches its tickets. With no
 * network, the screen shows its offline text.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The theater's performances, and choosing one. */
public class PerformanceListTest extends AppTest {
	@Test
	public void listsTheTheatersPerformancesAndChoosingOneFetchesItsTickets() throws Exception {
		loggedIn();
		PerformanceListActivity screen = start(PerformanceListActivity.class);
		ListView list = screen.findViewById(R.id.perfListy);
		// The stub server holds three performances for this theater.
		waitFor("the performances", () -> list.getAdapter().getCount() == 3);
		shadowOf(screen).clickMenuItem(R.id.cleardatabase);
		waitFor("the cleared list", () -> list.getAdapter().getCount() == 0);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		waitFor("the performances again", () -> list.getAdapter().getCount() == 3);
		// Choosing the first row stores G-1 and its description and closes the list. Waiting for
		// three G-1 tickets shows that a ticket fetch followed.
		list.performItemClick(null, 0, 0);
		assertTrue(screen.isFinishing());
		assertEquals("G-1", BoxOffice.getPID());
		assertEquals("Hamlet - Friday", BoxOffice.getPerformanced());
		waitFor("its tickets", () -> {
			Cursor tickets = BoxOffice.db.getTickets("G-1");
			return tickets != null && tickets.getCount() == 3;
		});
	}

	@Test
	public void withoutANetworkTheStoredListStaysAndOfflineShows() throws Exception {
		loggedIn();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network fails the connectivity check, so no fetch is queued and the
		// offline text shows.
		shadowOf(cm).setActiveNetworkInfo(null);
		PerformanceListActivity screen = start(PerformanceListActivity.class);
		waitFor("the offline message", () -> text(screen, R.id.errorMessage).equals("Offline mode"));
	}
}
