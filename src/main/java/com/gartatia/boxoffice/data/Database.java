/*
 * Stores the box-office data in a local SQLite database with three tables (a blotter log,
 * performances and tickets) and offers read, write and clear helpers over them. Almost every read
 * goes through the synchronized five-argument query. That method fills in a default sort and
 * returns a cursor already on its first row, or null, so callers check for null rather than for an
 * empty cursor. Writes go through getdb, which opens the writable database once and keeps it in
 * mDatabase. A ticket's check-in state lives in its lastcheck and checkby columns, which the
 * check-in, uncheck and toggle methods set and clear together.
 */
package com.gartatia.boxoffice.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.gartatia.boxoffice.BoxOffice;

import java.text.DateFormat;
import java.util.Date;

public class Database extends SQLiteOpenHelper {

	public static final String TAG = "tsbo_BoxOfficeDatabase";
	private static final String dbName = "tsbodata.db";
	/**
	 * Changing this version makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds every
	 * table, so raising it discards all stored rows.
	 */
	private static final int dbVersion = 7;

	/**
	 * Filled lazily by getdb and then reused for every later call.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Holds the cursor from the latest query call; callers close the cursors they receive, as
	 * getPerformanceDescription does.
	 */
	Cursor queryCursor = null;

	public interface Table {
		String BLOTTER = "blotter";
		String PERFORMANCE = "performance";
		String TICKET = "ticket";

		/**
		 * The blotter _id is a creation timestamp with one-second resolution, not a key, so
		 * several rows can share it. Reads sort by it and then by SQLite's rowid, so entries
		 * logged in the same second still come back newest first.
		 */
		String createBlotter = "CREATE TABLE " + BLOTTER + " ( " + BaseColumns._ID
				+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
				+ "type TEXT NOT NULL,"
				+ "subtype TEXT,"
				+ "data TEXT,"
				+ "description TEXT )";

		String dropBlotter = "DROP TABLE IF EXISTS " + BLOTTER;

		String createPerformance = "CREATE TABLE " + PERFORMANCE + " ( " + BaseColumns._ID
				+ " TEXT PRIMARY KEY, " + "theater TEXT "
				+ "," + "description TEXT"
				+ "," + "data TEXT"
				+ "," + "time TEXT"
				+ "," + "type TEXT"
				+ "," + "status TEXT"
				+ "," + "notes TEXT"
				+ "," + "venue TEXT"
				+ "," + "lastcheck TEXT"
				+ "," + "checkby TEXT )";

		String dropPerformance = "DROP TABLE IF EXISTS " + PERFORMANCE;

		/**
		 * Ticket _id is a declared primary key but not a rowid alias, since only INTEGER PRIMARY
		 * KEY is one; perfid ties each ticket to a performance _id.
		 */
		String createTicket = "CREATE TABLE " + TICKET + " ( " + BaseColumns._ID
				+ " LONG PRIMARY KEY, " + "seats TEXT "
				+ "," + "fname TEXT"
				+ "," + "lname TEXT"
				+ "," + "status TEXT"
				+ "," + "notes TEXT"
				+ "," + "delivery TEXT"
				+ "," + "perfid TEXT"
				+ "," + "lastcheck TEXT"
				+ "," + "lastmessage TEXT"
				+ "," + "linker TEXT"
				+ "," + "checkby TEXT )";

		String dropTicket = "DROP TABLE IF EXISTS " + TICKET;

	}

	public Database(Context ctx) {
		super(ctx, dbName, null, dbVersion);
	}

	/**
	 * Runs on first open, and again after onUpgrade drops the tables; the tracker call records
	 * each creation.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Table.createBlotter);
		db.execSQL(Table.createTicket);
		db.execSQL(Table.createPerformance);
		BoxOffice.tracker.trackPageView("/tsbo_BoxOfficeDatabase/Create");
	}

	/**
	 * Nothing is migrated: all three tables are dropped and rebuilt through onCreate, so going
	 * from version 6 to 7 leaves them empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		BoxOffice.tracker.trackPageView("/tsbo_BoxOfficeDatabase/Upgrade/");
		Log.d(TAG, " upgrading database.");
		db.execSQL(Table.dropBlotter);
		db.execSQL(Table.dropPerformance);
		db.execSQL(Table.dropTicket);
		onCreate(db);
	}

	/**
	 * Every blotter row with the default columns, newest timestamp first.
	 */
	public Cursor getBlotter() {
		return query(Table.BLOTTER, null, null, Contract.Blotter.fields, "_id DESC, rowid DESC");
	}
	
	public Cursor getBlotter(String type) {
		return getBlotter(type, null);
	}

	/**
	 * A null or empty type returns the whole blotter; otherwise only rows whose type column equals
	 * it exactly. Null columns selects the default blotter projection.
	 */
	public Cursor getBlotter(String type, String[] columns) {
		if (columns == null) columns = Contract.Blotter.fields;
		if((type == null) || (type.length() == 0) || (type == "")) {
			return query(Table.BLOTTER, null, null, columns, "_id DESC, rowid DESC");
		} else {
			String selection = "type=? ";
			String[] selectionArgs = new String[] {
					type
			};
			return query(Table.BLOTTER, selection, selectionArgs, columns, "_id DESC, rowid DESC");
		}
	}

	/**
	 * Same listing as getBlotter(), but the caller may narrow the columns; null keeps the default
	 * set.
	 */
	public Cursor getLog(String[] fields) {
		return query(Table.BLOTTER, null, null, (fields==null)?Contract.Blotter.fields:fields, "_id DESC, rowid DESC");
	}

	/**
	 * REPLACE deletes any performance row with the same _id before inserting, so columns left out
	 * of newvalues come back null. Returns the new rowid, or -1 on failure.
	 */
	public long updatePerformance(ContentValues newvalues) {
		return getdb().replace(Table.PERFORMANCE, null, newvalues);
	}

	/**
	 * Drop then create empties the table and rebuilds it with the current schema; the create must
	 * follow the drop or the table is gone.
	 */
	public void clearPerformances() {
		getdb().execSQL(Table.dropPerformance);
		getdb().execSQL(Table.createPerformance);
	}

	public void clearTickets() {
		getdb().execSQL(Table.dropTicket);
		getdb().execSQL(Table.createTicket);
	}

	public Cursor getAllPerformances() {
		return getAllPerformances(null);
	}

	/**
	 * All performances ordered by _id; null fields selects the default performance projection.
	 */
	public Cursor getAllPerformances(String[] fields) {
		return query(Table.PERFORMANCE, null, null, ((fields == null?Contract.Performance.fields:fields)), BaseColumns._ID);
	}

	public Cursor getPerformances() {
		return getPerformances(null);
	}

	/**
	 * A null or empty theater falls back to the full list; anything else is an exact match on the
	 * theater column.
	 */
	public Cursor getPerformances(String theater) {
		return ((theater==null)||(theater.length()<1))?getAllPerformances():getPerformances(theater, null, null);
	}

	/**
	 * theater must be non-null, since its length is read first, and an empty string returns all
	 * rows. Null fields and sortby become the default projection and _id ordering.
	 */
	public Cursor getPerformances(String theater, String[] fields, String sortby) {
		if (fields == null) fields = Contract.Performance.fields;
		if (sortby == null) sortby = BaseColumns._ID;

		if(theater.length() > 0) {
			String selection = "theater=? ";
			String[] selectionargs = new String[] { theater };
			return query(Table.PERFORMANCE, selection, selectionargs, fields, sortby );
		} else {
			return query(Table.PERFORMANCE, null, null, fields, sortby);
		}
	}

	/**
	 * Exact _id lookup; a missing id gives null from query, not an empty cursor.
	 */
	public Cursor getPerformance(String performance, String[] fields) {
		if (fields == null) fields = Contract.Performance.fields;
		String selection = " " + BaseColumns._ID + " = ?";
		String[] selectionargs = new String[] {
				performance
		};
		
		return query(Table.PERFORMANCE, selection, selectionargs, fields);
	}

	/**
	 * Returns an empty string when id is null or empty, when no row matches, or when the query
	 * fails; the cursor is closed before returning.
	 */
	public String getPerformanceDescription(String id) {
		if((id != null) && (id.length() >= 1)) {
			Cursor cur = getPerformance(id, new String[] {"description"});		
			
			String retVal = "";
			// query already moves to the first row and returns null when there is none, so in
			// practice this check mainly guards the null case.
			if ((cur != null) && (cur.getCount()!=0) && cur.moveToFirst()) {
				retVal = cur.getString(0);
			} else { 
				Log.d(TAG, " getPerformance query was null");
			}
			if (cur != null) cur.close();
			return retVal;
		}
		return "";
	}
	
	/**
	 * The id passes through BoxOffice.idFromString before the exact _id match, using the full
	 * ticket projection.
	 */
	public Cursor getTicket(String ticketId) {	
		return getTicket(BoxOffice.idFromString(ticketId), Contract.Ticket.fields);
	}

	/**
	 * Routes through the string overload, so a numeric id also goes through
	 * BoxOffice.idFromString.
	 */
	public Cursor getTicket(long id) {
		return getTicket(String.valueOf(id));
	}

	public Cursor getTicket(String ticket, String[] fields) {
		if (fields == null) fields = Contract.Ticket.fields;
		String selection = " " + BaseColumns._ID + " = ?";
		String[] selectionargs = new String[] {
				ticket
		};
		return query(Table.TICKET, selection, selectionargs, fields);
	}

	public Cursor getAllTickets() {
		return getAllTickets(null);
	}

	/**
	 * By default only _id is returned. The filter _id != '' drops rows with an empty-string id,
	 * and since a comparison with NULL is never true in SQL, rows with a null id are dropped too.
	 */
	public Cursor getAllTickets(String[] fields) {
		if (fields == null) fields = new String[] { BaseColumns._ID };
		String selection = BaseColumns._ID + " != ?";
		String[] selectionargs = new String[] {
				""
		};
		Log.d(TAG, "getAllTickets: " + selection + " " + fields);
		return query(Table.TICKET, selection, selectionargs, fields, BaseColumns._ID);
	}

	/**
	 * perfid must be non-null; an empty string returns every ticket, otherwise only tickets whose
	 * perfid equals it.
	 */
	public Cursor getTickets(String perfid, String[] fields, String sortby) {
		if (fields == null) fields = Contract.Ticket.fields;
		if (sortby == null) sortby = BaseColumns._ID;
		if (perfid.length() > 0) {
			String selection = "perfid=? ";
			String[] selectionargs = new String[] { perfid };
			return query(Table.TICKET, selection, selectionargs, fields, sortby);
		} else {
			return query(Table.TICKET, null, null, fields, sortby);
		}
	}

	public Cursor getTickets() {
		return getTickets(null);
	}

	public Cursor getTickets(String performanceId, String[] fields) {
		return getTickets(performanceId, fields, null);
	}

	/**
	 * A null or empty performanceId goes to getAllTickets, which returns only _id, while a real id
	 * returns the full ticket projection.
	 */
	public Cursor getTickets(String performanceId) {
		return ((performanceId==null) || (performanceId.length()<1))?getAllTickets():getTickets(performanceId, null, null);
	}

	/**
	 * Toggles the check-in state of the ticket at the cursor's current row.
	 */
	public void checkInTicketToggle(Cursor cur) {
		// The cursor must be on a valid row whose projection includes lastcheck and _id. Any
		// exception is printed and reported to the tracker instead of propagating.
		try {
			if(isCheckedIn(cur)) {
				uncheckTicket(getValue(cur, BaseColumns._ID));
			} else {
				checkInTicket(getValue(cur, BaseColumns._ID));
			}
		} catch(Exception e) {
			e.printStackTrace();
			BoxOffice.tracker.trackPageView("/exception/tsbo_BoxOfficeDatabase/checkInTicketToggle");
		}
	}

	/**
	 * A ticket counts as checked in when lastcheck holds more than five characters. uncheckTicket
	 * writes an empty string (length 0), so the next toggle checks the ticket in again.
	 */
	boolean isCheckedIn(Cursor cur) {
		return (BoxOffice.getValue(cur, "lastcheck").length() > 5);
	}

	/**
	 * Clears checkby and lastcheck together for the matching _id; if no row has that id, nothing
	 * changes.
	 */
	public void uncheckTicket(String id) {
		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, id);
		values.put("checkby", "");
		values.put("lastcheck", "");
		getdb().update(Table.TICKET, values, BaseColumns._ID + "=?", new String[] {
			id
		});
	}

	/**
	 * The stamp is today's date in the default locale's medium date style, so it carries no time
	 * of day.
	 */
	public void checkInTicket(String id) {
		checkInTicket(id, DateFormat.getDateInstance().format(new Date()));
	}

	/**
	 * Records the current user from BoxOffice.getUsername with the given timestamp and leaves
	 * status alone, unlike checkInScannedTicket.
	 */
	public void checkInTicket(String id, String timestamp) {
		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, id);
		values.put("checkby", BoxOffice.getUsername());
		values.put("lastcheck", timestamp);
		getdb().update(Table.TICKET, values, BaseColumns._ID + "=?", new String[] {
			id
		});
	}

	public void checkInScannedTicket(String id) {
		checkInScannedTicket(id, "");
	}

	/**
	 * A null or empty timestamp is replaced with today's date, which is how the one-argument form
	 * works by passing an empty string. status becomes SCANNED alongside the check-in fields.
	 */
	public void checkInScannedTicket(String id, String timestamp) {
		if(timestamp == null || timestamp.length() == 0) {
			timestamp = DateFormat.getDateInstance().format(new Date());
		}
		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, id);
		values.put("checkby", BoxOffice.getUsername());
		values.put("status", "SCANNED");
		values.put("lastcheck", timestamp);
		getdb().update(Table.TICKET, values, BaseColumns._ID + "=?", new String[] {
			id
		});
	}	

	/**
	 * Prefix search on performance _id: a query of 12 becomes the pattern 12%, which matches ids
	 * such as 123. SQLite LIKE ignores ASCII case.
	 */
	public Cursor getPerformanceMatches(String query, String[] columns) {
		if (columns == null)
			columns = Contract.Performance.fields;
		String selection = BaseColumns._ID + " LIKE ?";
		String[] selectionArgs =  new String[] {
				query+"%"
		};
		return query(Table.PERFORMANCE, selection, selectionArgs, columns);
	}

	/**
	 * Same prefix match as getPerformanceMatches, applied to ticket _id.
	 */
	public Cursor getTicketMatches(String query, String[] columns) {
		if (columns == null)
			columns = Contract.Ticket.fields;
		String selection = BaseColumns._ID + " LIKE ?";
		String[] selectionArgs =  new String[] {
				query+"%"
		};
		return query(Table.TICKET, selection, selectionArgs, columns);
	}

	/**
	 * Four-argument form used by Provider; the null sort it passes becomes _id ordering.
	 */
	Cursor query(String table, String selection, String[] selectionArgs, String[] columns) {
		return query(table, selection, selectionArgs, columns, null);
	}

	/**
	 * Runs the query and returns the cursor positioned on its first row,
	 * or null if there are no rows or the query failed.
	 */
	private synchronized Cursor query(String table, String selection, String[] selectionArgs, String[] columns, String sortby) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		// A missing sort order falls back to _id, so results are always ordered.
		if(null == sortby || sortby.length() == 0) {
			sortby = BaseColumns._ID;
		}
		try {
			queryCursor = builder.query(getdb(),
					columns,
					selection,
					selectionArgs,
					null, null, 
					sortby,
					null);
			// Moving to the first row both positions the cursor for callers and detects an empty
			// result; an empty cursor is closed here before null is returned.
			if ((queryCursor == null) || !queryCursor.moveToFirst()) {
				if (queryCursor != null) queryCursor.close();
				return null;
			}
			return queryCursor;
		} catch (IllegalStateException x) {
			Log.d(TAG, "query StateException: " + x.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "query borked: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the new rowid, or -1 on failure; _id is filled by its CURRENT_TIMESTAMP default when
	 * entry omits it.
	 */
	public long blotterInsert(ContentValues entry) {
		return getdb().insert(Table.BLOTTER, null, entry);
	}

	/**
	 * Matches by timestamp _id, so every blotter row logged in that same second is removed
	 * together.
	 */
	public int deleteBlotter(String id) {
		return getdb().delete(Table.BLOTTER, BaseColumns._ID + "=?", new String[] { id });
	}

	public int deleteTicket(String id) {
		return getdb().delete(Table.TICKET, BaseColumns._ID + "=?", new String[] { id });
	}

	public int deletePerformance(String id) {
		return getdb().delete(Table.PERFORMANCE, BaseColumns._ID + "=?", new String[] { id });
	}

	public long insert(String table, ContentValues entry) {
		return getdb().insert(table, null, entry);
	}

	/**
	 * Empties the blotter by recreating it and always returns 0, which the provider passes back as
	 * its delete count.
	 */
	public int clearBlotter() {
		getdb().execSQL(Table.dropBlotter);
		getdb().execSQL(Table.createBlotter);
		return 0;
	}

	/**
	 * values must hold _id as a String, since it is cast for the where argument.
	 */
	public int updateTicket(ContentValues values) {
		return updateTicket(Table.TICKET, values, BaseColumns._ID + "=?", new String[] {
				(String) values.get(BaseColumns._ID)
		});
	}

	/**
	 * Update-or-insert. When no row matches, values are inserted and the new rowid, cast to int
	 * (or -1 on a failed insert), is returned instead of a row count. Provider also uses this for
	 * the performance table.
	 */
	public int updateTicket(String table, ContentValues values, String selection, String[] selectionargs) {
		int returnVal = getdb().update(table, values, selection, selectionargs);
		if(0 == returnVal) {
			returnVal = (int) insert(table, values);
		}
		return returnVal;
	}

	/**
	 * Returns the new rowid narrowed to int, or -1 on failure.
	 */
	public int insertTicket(ContentValues values) {
		return (int) getdb().insert(Table.TICKET, null, values);
	}

	/**
	 * Reads the named column from the cursor's current row as a string.
	 */
	private static String getValue(Cursor cur, String columnName) {
		return cur.getString(cur.getColumnIndex(columnName));
	}

	/**
	 * The first call opens the writable database, which is when SQLiteOpenHelper runs onCreate or
	 * onUpgrade.
	 */
	public SQLiteDatabase getdb() {
		if (mDatabase == null) {
			mDatabase = getWritableDatabase();
		}
		return mDatabase;
	}

}
