/*
 * Drives the scanner screen with a logged-in user whose tickets for two performances were fetched
 * first. Each scan answers the scan button's request as the barcode app would. The checks cover
 * the door's answers: confirmation, a repeat scan, another performance, unknown and non-ticket
 * codes, demo codes, and a refusal from the server.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.gartatia.boxoffice.data.Contract.Blotter;

import org.junit.Test;

/** Scanning tickets at the door. */
public class ScannerTest extends AppTest {
	/**
	 * G-2 is fetched first and G-1 last, so G-1 stays chosen and G-2 tickets count as another
	 * performance.
	 */
	static ScannerListActivity scanner() throws Exception {
		loggedIn();
		fetchTickets("G-2", "Hamlet - Saturday");
		fetchTickets("G-1", "Hamlet - Friday");
		return start(ScannerListActivity.class);
	}

	/** Scans as the barcode scanner app would answer the scan button. */
	static void scan(ScannerListActivity screen, String code) {
		screen.findViewById(R.id.butt_scanner).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		// Delivers the code as SCAN_RESULT, the extra the screen reads from the scanner's answer.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	@Test
	public void aValidTicketIsCheckedInAndTheServersConfirmationLogged() throws Exception {
		ScannerListActivity screen = scanner();
		// The link code lnk1 after ticketURI identifies ticket 10001-00001.
		scan(screen, BoxOffice.ticketURI + "lnk1");
		waitFor("the confirmation", () -> text(screen, R.id.prompt).equals("Ticket fully checked in: 10001-00001"));
		assertTrue(value("1000100001", "lastcheck").length() > 5);
		ListView log = screen.findViewById(R.id.resultList);
		// The last log row turns to the posted subtype once the server's confirmation arrives.
		waitFor("the confirmation's log row", () -> log.getAdapter().getCount() > 0 && Blotter.subtypes[Blotter._posted].equals(
				BoxOffice.getValue((Cursor) log.getAdapter().getItem(log.getAdapter().getCount() - 1), "subtype")));
		log.performItemClick(null, log.getAdapter().getCount() - 1, 0);
		assertEquals("1000100001", nextStarted().getStringExtra("ticketid"));

		scan(screen, BoxOffice.ticketURI + "lnk1");
		// The second scan is refused locally, and its message repeats the stored check-in time and
		// names the checker as You.
		assertTrue(text(screen, R.id.errorMessage).startsWith("10001-00001 already checked!\nAt: " + value("1000100001", "lastcheck") + "\nBy: You"));
	}

	@Test
	public void otherPerformancesUnknownTicketsAndOtherCodesAreRefusedAndLogged() throws Exception {
		ScannerListActivity screen = scanner();
		// lnk3 belongs to a G-2 ticket, so it is refused and stays unchecked.
		scan(screen, BoxOffice.ticketURI + "lnk3");
		assertTrue(text(screen, R.id.errorMessage).startsWith("Valid ticket but not for\nHamlet - Friday"));
		assertEquals("", value("1000200003", "lastcheck"));
		scan(screen, BoxOffice.ticketURI + "nosuch");
		assertEquals("Error: Ticket not in local database: " + BoxOffice.ticketURI + "nosuch", text(screen, R.id.errorMessage));
		// A code not starting with a ticket URI is not a ticket, and it is logged as a bad
		// qr-code.
		scan(screen, "hello");
		assertEquals("This is not a valid ticket\nResult: hello", text(screen, R.id.errorMessage));
		assertEquals("Error: bad qr-code", BoxOffice.getValue(BoxOffice.db.getLog(null), "description"));
		// testTicketURI codes get demo answers: dup is refused, and after good the scanner is
		// asked for again.
		scan(screen, BoxOffice.testTicketURI + "dup");
		assertTrue(text(screen, R.id.errorMessage).startsWith("Demo Error: Already Checked In!"));
		scan(screen, BoxOffice.testTicketURI + "good");
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aTicketTheServerHasCheckedInAlreadyIsRefusedByIt() throws Exception {
		ScannerListActivity screen = scanner();
		scan(screen, BoxOffice.ticketURI + "lnk5");
		waitFor("the confirmation", () -> value("1000100004", "lastcheck").length() > 5);
		// Only the local check-in is cleared, so the next scan passes locally. The server, which
		// kept its check-in, refuses it, and the log records the server's message.
		BoxOffice.db.uncheckTicket("1000100004");
		scan(screen, BoxOffice.ticketURI + "lnk5");
		waitFor("the server's refusal", () -> Blotter.subtypes[Blotter._posterror].equals(BoxOffice.getValue(BoxOffice.db.getLog(null), "subtype")));
		assertTrue(BoxOffice.getValue(BoxOffice.db.getLog(null), "description").startsWith("Ticket 10001-00004 already checked in at "));
	}
}
