/*
 * Checks that the Contract URIs reach the right provider cases: query, update and delete by URI,
 * the suggest URIs, and the database's check-in toggle and scan. The rows come from fixed field
 * arrays passed to create.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.gartatia.boxoffice.data.Contract;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Contract's URIs reach their cases in the provider. */
public class ProviderTest extends AppTest {
	/**
	 * Ticket fields in the order Contract.Ticket.create reads them. The code 10001-00001 is looked
	 * up below by id 1000100001, the same digits without the dash.
	 */
	static final String[] TICKET = { "10001-00001", "A1", "Ann", "Lee", "PAID", "", "mail", "G-1", "", "", "", "lnk1" };
	/**
	 * Performance fields in Contract.Performance.create's order: the id G-1, then theater GLOBE,
	 * with the description third.
	 */
	static final String[] PERFORMANCE = { "G-1", "GLOBE", "Hamlet - Friday", "2026-03-06", "20:00", "play", "open", "", "Globe Hall", "", "" };

	/**
	 * A query may answer null instead of an empty cursor, so null counts as zero rows.
	 */
	static int count(Cursor cur) {
		return cur == null ? 0 : cur.getCount();
	}

	@Test
	public void queryUpdateAndClearThroughTheProvider() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		BoxOffice.db.updateTicket(Contract.Ticket.create(TICKET));
		BoxOffice.db.updatePerformance(Contract.Performance.create(PERFORMANCE));
		// Notes are updated by the digits-only id and read back through the get URI built from the
		// dashed code.
		cr.update(Contract.Ticket.CONTENT_URI, Contract.Ticket.updateNotes("1000100001", "vip"), null, null);
		Cursor ticket = cr.query(Contract.Ticket.get("10001-00001"), null, null, null, null);
		assertEquals("vip", BoxOffice.getValue(ticket, "notes"));
		assertEquals(1, count(cr.query(Contract.Tickets.forPerformance("G-1"), null, null, null, null)));
		assertEquals(1, count(cr.query(Contract.Performance.performancesUri("GLOBE"), null, null, null, null)));
		// Cloning leaves the shared PERFORMANCE array unchanged for the other tests.
		String[] gala = PERFORMANCE.clone();
		gala[2] = "Hamlet - Gala";
		cr.update(Contract.Performance.get("G-1"), Contract.Performance.create(gala), null, null);
		assertEquals("Hamlet - Gala", BoxOffice.getValue(cr.query(Contract.Performance.get("G-1"), null, null, null, null), "description"));

		// Deleting with no selection on each content URI clears that table.
		cr.delete(Contract.Ticket.CONTENT_URI, null, null);
		cr.delete(Contract.Performance.CONTENT_URI, null, null);
		assertEquals(0, count(cr.query(Contract.Tickets.forPerformance("G-1"), null, null, null, null)));
		assertEquals(0, count(cr.query(Contract.Performance.performancesUri("GLOBE"), null, null, null, null)));
	}

	@Test
	public void suggestUrisFindRowsByTheStartOfTheirId() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		BoxOffice.db.updateTicket(Contract.Ticket.create(TICKET));
		BoxOffice.db.updatePerformance(Contract.Performance.create(PERFORMANCE));
		// The selection argument is a prefix: "10001" matches ticket 1000100001 and "G" matches
		// G-1.
		Uri tickets = Uri.parse("content://com.gartatia.data/ticket_suggest"), performances = Uri.parse("content://com.gartatia.data/performance_suggest");
		assertEquals("1000100001", BoxOffice.getValue(cr.query(tickets, null, null, new String[] { "10001" }, null), "_id"));
		assertEquals("G-1", BoxOffice.getValue(cr.query(performances, null, null, new String[] { "G" }, null), "_id"));
	}

	@Test
	public void checkInTogglesAndScansSetADateAndEveryTicketLists() {
		BoxOffice.db.updateTicket(Contract.Ticket.create(TICKET));
		// A toggle on an unchecked ticket sets lastcheck to a date longer than five characters,
		// and a second toggle clears it to empty.
		BoxOffice.db.checkInTicketToggle(BoxOffice.db.getTicket("1000100001"));
		assertTrue(value("1000100001", "lastcheck").length() > 5);
		BoxOffice.db.checkInTicketToggle(BoxOffice.db.getTicket("1000100001"));
		assertEquals("", value("1000100001", "lastcheck"));
		// One scan call sets the status to SCANNED and a check-in date.
		BoxOffice.db.checkInScannedTicket("1000100001");
		assertEquals("SCANNED", value("1000100001", "status"));
		assertTrue(value("1000100001", "lastcheck").length() > 5);
		// getTickets with null lists the tickets of every performance.
		assertEquals(1, count(BoxOffice.db.getTickets(null)));
	}
}
