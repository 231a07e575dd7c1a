/*
 * Runs each server request on a shared, fixed-size thread pool and reports the outcome to a
 * Handler as messages. Each public method picks a request kind for start. start checks
 * connectivity and reads the login fields on the caller's thread, plus the stored ticket's fields
 * for a post, then queues exchange. exchange sends the request through call, stores what the reply
 * carries and posts a result message. The stored data is the theater, the latest version,
 * performance and ticket rows, or a check-in result. call posts its own failure message and
 * returns null, so exchange acts only on non-null replies.
 */
package com.gartatia.boxoffice.util;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.gartatia.boxoffice.BoxOffice;
import com.gartatia.boxoffice.data.Contract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the box office server for the screens. Each call runs its exchange on a background pool
 * and reports back to the screen's Handler with BoxOffice's MSG_ codes. The server answers plain
 * text: one record a line, its fields separated by tabs, in the order Contract's create expects.
 */
public class Net {
	private static final String TAG = "tsbo_Net";
	/**
	 * Static, so every Net instance queues onto the same threads: at most MAX_NETCON exchanges run
	 * at once, and later ones wait in the pool's queue.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(BoxOffice.MAX_NETCON);

	/**
	 * Every result and error message goes here. They are posted from pool threads and handled on
	 * whichever looper this Handler was built on.
	 */
	private final Handler handler;

	public Net(Handler handler) {
		this.handler = handler;
	}

	public void authenticate() {
		start(BoxOffice.NF_AUTH, null, false);
	}

	public void theater() {
		start(BoxOffice.NF_THEATER, null, false);
	}

	public void versionCheck() {
		start(BoxOffice.NF_VERSION, null, false);
	}

	public void performances() {
		start(BoxOffice.NF_PERFORMANCES, null, false);
	}

	public void tickets() {
		// The performance is read by getPID now, on the calling thread, not when the pool runs the
		// fetch.
		start(BoxOffice.NF_TICKETS, BoxOffice.getPID(), false);
	}

	/** The id is read here, on the calling thread, before the screen can close the cursor. */
	public void checkInScannedTicket(Cursor ticket) {
		start(BoxOffice.NP_TICKETCHECKIN, BoxOffice.getValue(ticket, "_id"), true);
	}

	public void checkInTicket(Cursor ticket) {
		// Same request as checkInScannedTicket. With scanned false, exchange records through
		// db.checkInTicket and answers MSG_DONE instead of MSG_TICKETCHECKIN.
		start(BoxOffice.NP_TICKETCHECKIN, BoxOffice.getValue(ticket, "_id"), false);
	}

	public void postTicket(String ticketID) {
		// The ticket's stored fields are read in start, before the post is queued.
		start(BoxOffice.NP_TICKETPOST, ticketID, false);
	}

	private void start(final int kind, final String id, final boolean scanned) {
		// With no network nothing is queued, and the Handler only gets MSG_OFFLINE.
		if (!((BoxOffice) BoxOffice.bigContext).hazInternets(BoxOffice.bigContext)) {
			send(BoxOffice.MSG_OFFLINE, "No network");
			return;
		}
		// Read on the calling thread, as the screen saw them when it asked.
		final String[] login = { BoxOffice.PARAM_USERNAME, BoxOffice.getUsername(),
				BoxOffice.PARAM_PASSWORD, BoxOffice.getPassword(),
				BoxOffice.PARAM_THEATER, BoxOffice.getTheater() };
		// Only a post needs the stored ticket. Reading it here sends the fields as they were when
		// the post was asked for, even if the row changes before a pool thread runs it.
		final String[] ticket = (kind == BoxOffice.NP_TICKETPOST) ? ticketFields(id) : null;
		pool.execute(new Runnable() {
			public void run() {
				try {
					exchange(kind, id, scanned, login, ticket);
				} catch (Exception e) {
					Log.d(TAG, " exchange " + kind + " failed: " + e);
					send(BoxOffice.MSG_OOPS, "Network error: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Gives the name and value pairs that exchange appends after the login pairs. The return array
	 * is built before the finally runs, so every getValue reads the cursor before it is closed.
	 */
	private String[] ticketFields(String id) {
		Cursor cur = BoxOffice.db.getTicket(id);
		try {
			return new String[] { BoxOffice.PARAM_TICKET, id,
					BoxOffice.PARAM_TICKETNOTES, BoxOffice.getValue(cur, "notes"),
					BoxOffice.PARAM_TICKETCHECKEDIN, BoxOffice.getValue(cur, "lastcheck"),
					BoxOffice.PARAM_TICKETSTATUS, BoxOffice.getValue(cur, "status"),
					BoxOffice.PARAM_TICKETCHECKEDINBY, BoxOffice.getValue(cur, "checkby") };
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	private void exchange(int kind, String id, boolean scanned, String[] login, String[] ticket) throws IOException {
		String reply;
		switch (kind) {
		case BoxOffice.NF_AUTH:
			// A null reply means call has already sent MSG_BADAUTH or MSG_OOPS, so nothing more is
			// sent.
			if ((reply = call(BoxOffice.FU_auth, login)) != null)
				send(BoxOffice.MSG_AUTHGOOD, reply.trim());
			break;
		case BoxOffice.NF_THEATER:
			if ((reply = call(BoxOffice.FU_theater, login)) != null) {
				// Stored before the message is sent, so a Handler that reads getTheater sees the
				// new value.
				BoxOffice.setTheater(reply = reply.trim());
				send(BoxOffice.MSG_THEATER, reply);
			}
			break;
		case BoxOffice.NF_VERSION:
			// No parameters are passed, so call makes a plain GET.
			if ((reply = call(BoxOffice.versionURI, null)) != null) {
				BoxOffice.latestVersion = reply = reply.trim();
				send(BoxOffice.newVersion(reply) ? BoxOffice.MSG_NEWVERSION : BoxOffice.MSG_VERSIONGOOD, reply);
			}
			break;
		case BoxOffice.NF_PERFORMANCES:
			if ((reply = call(BoxOffice.FU_performances, login)) != null) {
				int count = 0;
				for (String row : rows(reply)) {
					// split with limit -1 keeps trailing empty fields, so create still gets every
					// column. For example "a\tb\t\t" gives four fields, where a plain split would
					// give two.
					BoxOffice.db.updatePerformance(Contract.Performance.create(row.split("\t", -1)));
					// arg1 carries the running row count (1 for the first row), one message per
					// stored row.
					handler.sendMessage(handler.obtainMessage(BoxOffice.MSG_UPDATE, ++count, 0));
				}
				send(BoxOffice.MSG_DONE, "");
			}
			break;
		case BoxOffice.NF_TICKETS:
			if ((reply = call(BoxOffice.FU_orders + "/" + id, login)) != null) {
				int count = 0;
				for (String row : rows(reply)) {
					BoxOffice.db.updateTicket(Contract.Ticket.create(row.split("\t", -1)));
					handler.sendMessage(handler.obtainMessage(BoxOffice.MSG_UPDATE, ++count, 0));
				}
				// A reply with no rows leaves count at 0, which sends MSG_NONE with the chosen
				// performance's description. Otherwise the Handler gets MSG_DONE.
				send(count == 0 ? BoxOffice.MSG_NONE : BoxOffice.MSG_DONE,
						count == 0 ? "No tickets for " + BoxOffice.getPerformanced() : "");
			}
			break;
		case BoxOffice.NP_TICKETCHECKIN:
			// The ticket id is appended to the login pairs, and the trimmed reply is handed to the
			// database as the check-in result.
			if ((reply = call(BoxOffice.PU_ticketcheckin, join(login, BoxOffice.PARAM_TICKET, id))) != null) {
				reply = reply.trim();
				if (scanned) {
					BoxOffice.db.checkInScannedTicket(id, reply);
					send(BoxOffice.MSG_TICKETCHECKIN, id);
				} else {
					BoxOffice.db.checkInTicket(id, reply);
					send(BoxOffice.MSG_DONE, id);
				}
			}
			break;
		case BoxOffice.NP_TICKETPOST:
			// The reply body is ignored. Only success counts, and the Handler gets back the posted
			// id.
			if (call(BoxOffice.PU_ticketpost, join(login, ticket)) != null)
				send(BoxOffice.MSG_TICKETPOST, id);
			break;
		}
	}

	private static String[] rows(String reply) {
		// "".split("\n") would give one empty row that create would be handed as a record, so an
		// empty reply must map to no rows. Trailing empty strings are dropped, so "r1\nr2\n" gives
		// two rows.
		return reply.length() == 0 ? new String[0] : reply.split("\n");
	}

	/**
	 * Concatenates pair arrays. For example, the six login entries plus PARAM_TICKET and an id
	 * give eight entries, which is four pairs.
	 */
	private static String[] join(String[] first, String... more) {
		String[] all = new String[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	/**
	 * Posts the name and value pairs (a GET when there are none) and returns the reply, or
	 * null once a refusal (MSG_BADAUTH) or another failure (MSG_OOPS) has been sent with the
	 * server's text.
	 */
	private String call(String address, String[] params) throws IOException {
		// Only a leading https: is rewritten to http:, and the rest of the address is kept.
		if (BoxOffice.forceUnSSL)
			address = address.replaceFirst("^https:", "http:");
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		// Waits up to 15 s to connect and 30 s for each read. A timeout throws, and start turns it
		// into MSG_OOPS.
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		try {
			if (params != null) {
				StringBuilder form = new StringBuilder();
				// params alternate name then value. A null value is sent as empty, so
				// {"u","ann","p",null} becomes u=ann&p=.
				for (int i = 0; i < params.length; i += 2) {
					if (i > 0)
						form.append('&');
					form.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
							.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
				}
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = con.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = con.getResponseCode();
			// Error bodies are only reachable through getErrorStream, which may return null; read
			// turns a null stream into empty text.
			String text = read(status < 400 ? con.getInputStream() : con.getErrorStream());
			if (status == HttpURLConnection.HTTP_OK)
				return text;
			text = text.trim();
			Log.d(TAG, " " + address + " answered " + status + ": " + text);
			// 401 and 403 go out as MSG_BADAUTH, and any other status but 200 (204 or a 3xx
			// included) as MSG_OOPS. An empty body is replaced by the status, for example "Server
			// error 500".
			boolean refused = status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN;
			send(refused ? BoxOffice.MSG_BADAUTH : BoxOffice.MSG_OOPS, text.length() > 0 ? text : "Server error " + status);
			return null;
		} finally {
			// Runs on every path, a thrown IOException included.
			con.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// Stops at the first read that returns 0 or -1.
		for (int n; (n = in.read(chunk)) > 0;)
			buf.write(chunk, 0, n);
		in.close();
		// The whole body is decoded at once, so a multibyte character split across two chunks
		// still decodes correctly.
		return buf.toString("UTF-8");
	}

	private void send(int what, Object obj) {
		// The message carries what and obj. Messages posted from pool threads are handled on the
		// Handler's looper.
		handler.sendMessage(handler.obtainMessage(what, obj));
	}
}
