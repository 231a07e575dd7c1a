/*
 * Stand-in for the box office server that BoxOffice's Net talks to, which can't be had here: a
 * small working server on the JDK alone, serving the calls Net makes from its own data.
 *
 *   java stubs/server/BoxOfficeServer.java PORT DATAFILE VERSIONFILE
 *
 * DATAFILE holds one record a line, fields separated by tabs ('#' starts a comment):
 *   user         name password theater
 *   performance  id theater description date time type status notes venue lastcheck checkby
 *   ticket       id seats fname lname status notes delivery perfid lastcheck checkby lastmessage linker
 * VERSIONFILE holds the newest version, read on every request. Check-ins and posts are kept in
 * memory while the server runs. Replies are plain text, records one a line with tab-separated
 * fields; a refused login answers 401, another theater's performances 403.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BoxOfficeServer {
	static final int T_STATUS = 4, T_NOTES = 5, T_PERFID = 7, T_LASTCHECK = 8, T_CHECKBY = 9;

	final Map<String, String[]> users = new HashMap<>();
	final Map<String, String[]> performances = new LinkedHashMap<>();
	final Map<String, String[]> tickets = new LinkedHashMap<>();
	final Path versionFile;

	BoxOfficeServer(Path data, Path versionFile) throws IOException {
		this.versionFile = versionFile;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t", -1);
			String[] record = java.util.Arrays.copyOfRange(f, 1, f.length);
			switch (f[0]) {
			case "user": users.put(record[0], record); break;
			case "performance": performances.put(record[0], record); break;
			case "ticket": tickets.put(id(record[0]), record); break;
			default: throw new IOException("unknown record: " + line);
			}
		}
	}

	static String id(String ticket) {
		return ticket.replace("-", "");
	}

	public static void main(String[] args) throws IOException {
		BoxOfficeServer data = new BoxOfficeServer(Path.of(args[1]), Path.of(args[2]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/", data::handle);
		server.start();
		System.out.println("BoxOfficeServer on port " + args[0] + " with " + data.users.size() + " users, "
				+ data.performances.size() + " performances, " + data.tickets.size() + " tickets");
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		int status = 200;
		String body;
		synchronized (this) {
			String[] user = users.get(form.getOrDefault("@U", ""));
			if (path.equals("/m/tsbo_version.txt")) {
				if (Files.exists(versionFile)) {
					body = Files.readString(versionFile).trim();
				} else {
					status = 404;
					body = "No version published";
				}
			} else if (!path.startsWith("/ba/")) {
				status = 404;
				body = "Not found: " + path;
			} else if (user == null || !user[1].equals(form.get("@P"))) {
				status = 401;
				body = "Login refused: unknown user or wrong password";
			} else {
				String[] reply = answer(path.substring(4), user, form);
				status = Integer.parseInt(reply[0]);
				body = reply[1];
			}
		}
		System.out.println(ex.getRequestMethod() + " " + path + " " + form.get("@U") + " -> " + status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers a logged-in user's call: the status code and the reply text. */
	String[] answer(String call, String[] user, Map<String, String> form) {
		String theater = user[2];
		if (call.equals("auth"))
			return new String[] { "200", "OK" };
		if (call.equals("theater"))
			return new String[] { "200", theater };
		if (call.equals("performances")) {
			String asked = form.getOrDefault("@TH", "");
			if (!asked.isEmpty() && !asked.equals(theater))
				return new String[] { "403", "Theater " + asked + " is not yours" };
			List<String[]> rows = new ArrayList<>();
			for (String[] p : performances.values())
				if (p[1].equals(theater))
					rows.add(p);
			return new String[] { "200", rows(rows) };
		}
		if (call.startsWith("orders/")) {
			String[] performance = performances.get(call.substring(7));
			if (performance == null || !performance[1].equals(theater))
				return new String[] { "404", "No such performance: " + call.substring(7) };
			List<String[]> rows = new ArrayList<>();
			for (String[] t : tickets.values())
				if (t[T_PERFID].equals(performance[0]))
					rows.add(t);
			return new String[] { "200", rows(rows) };
		}
		String[] ticket = tickets.get(id(form.getOrDefault("@TI", "")));
		if (ticket == null || !performances.containsKey(ticket[T_PERFID])
				|| !performances.get(ticket[T_PERFID])[1].equals(theater))
			return new String[] { "404", "No such ticket: " + form.get("@TI") };
		if (call.equals("checkin")) {
			if (!ticket[T_LASTCHECK].isEmpty())
				return new String[] { "409", "Ticket " + ticket[0] + " already checked in at "
						+ ticket[T_LASTCHECK] + " by " + ticket[T_CHECKBY] };
			ticket[T_LASTCHECK] = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			ticket[T_CHECKBY] = user[0];
			ticket[T_STATUS] = "CHECKEDIN";
			return new String[] { "200", ticket[T_LASTCHECK] };
		}
		if (call.equals("post.ticket")) {
			ticket[T_NOTES] = clean(form.getOrDefault("TSBOC.NOTES", ticket[T_NOTES]));
			if (form.getOrDefault("TSBOC.CHECKEDIN", "").isEmpty()) {
				ticket[T_LASTCHECK] = "";
				ticket[T_CHECKBY] = "";
			}
			if (!form.getOrDefault("TSBOC.STATUS", "").isEmpty())
				ticket[T_STATUS] = clean(form.get("TSBOC.STATUS"));
			return new String[] { "200", "OK" };
		}
		return new String[] { "404", "Unknown call: " + call };
	}

	/** Tabs and line ends would break the reply's records, so they become spaces. */
	static String clean(String value) {
		return value.replaceAll("[\t\r\n]", " ");
	}

	static String rows(List<String[]> rows) {
		StringBuilder out = new StringBuilder();
		for (String[] row : rows)
			out.append(out.length() > 0 ? "\n" : "").append(String.join("\t", row));
		return out.toString();
	}
}
