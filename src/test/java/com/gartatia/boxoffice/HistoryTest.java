/*
 * Checks the log screen. A blotter row inserted through the provider appears after a refresh, and
 * clicking it opens that ticket. Clearing empties the log, and rows logged after the clear show
 * again.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.gartatia.boxoffice.data.Contract.Blotter;

import org.junit.Test;

/** The log. */
public class HistoryTest extends AppTest {
	@Test
	public void listsTheLogOpensTicketRowsAndClears() throws Exception {
		HistoryListActivity screen = start(HistoryListActivity.class);
		screen.getContentResolver().insert(Blotter.CONTENT_URI,
				Blotter.create(Blotter.types[Blotter._ticket], Blotter.subtypes[Blotter._edit], "1000100001", "10001-00001"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		ListView list = screen.findViewById(R.id.historyList);
		// The list fills from a loader on another thread, so the test waits instead of asserting
		// at once.
		waitFor("the log row", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		assertEquals("1000100001", nextStarted().getStringExtra("ticketid"));
		shadowOf(screen).clickMenuItem(R.id.cleardatabase);
		// With every row cleared, getLog returns null rather than an empty cursor.
		assertNull(BoxOffice.db.getLog(null));
		screen.getContentResolver().insert(Blotter.CONTENT_URI, Blotter.create(Blotter.types[Blotter._scan], Blotter.subtypes[Blotter._scanned], "1000100001", "10001-00001"));
		screen.getContentResolver().insert(Blotter.CONTENT_URI, Blotter.create(Blotter.types[Blotter._post], Blotter.subtypes[Blotter._posterror], "1000100001", "10001-00001 refused"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		waitFor("both rows logged after the clear", () -> list.getAdapter().getCount() == 2);
	}
}
