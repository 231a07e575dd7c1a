/*
 * Defines the content URIs, MIME types, column names and ContentValues builders for three tables
 * of the com.gartatia.data provider: tickets, performances and blotter entries. The column-name
 * interfaces are mixed into the nested classes, so for example Ticket.notes and Performance.notes
 * both name a "notes" column. Ticket and Performance map positional string arrays to rows through
 * index constants. The remaining Ticket methods build partial rows for unchecking, checking in,
 * scanning and note edits, each keyed by _id. Blotter adds numeric type and subtype codes that
 * index into its label arrays.
 */
package com.gartatia.boxoffice.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.gartatia.boxoffice.BoxOffice;

import java.text.DateFormat;
import java.util.Date;

/**
 * Contract class for interacting with the ticket content provider.
 */
public class Contract {
	/**
	 * Columns of the blotter table.
	 */
	interface BlotterColumn {
		/**
		 * Unique identifier of a blotter entry.
		 */
		String id = "_id";
		String type = "type";
		String subtype = "subtype";
		String data = "data";
		String description = "description";
		String timestamp = "timestamp";
	}

	interface TicketColumn {
		String id = "_id";
		String seats = "seats";
		String fname = "fname";
		String lname = "lname";
		String status = "status";
		String notes = "notes";
		String delivery = "delivery";
		String perfid = "perfid";
		String lastcheck = "lastcheck";
		String checkby = "checkby";
		String lastmessage = "lastmessage";
		String linker = "linker";
	}

	interface PerformanceColumn {
		String id = "_id";
		String theater = "theater";
		String description = "description";
		/**
		 * The date column is stored under the name "data", which is why Performance.DEFAULT_SORT
		 * sorts on "data".
		 */
		String date = "data";
		String time = "time";
		String type = "type";
		String status = "status";
		String notes = "notes";
		String venue = "venue";
		String lastcheck = "lastcheck";
		String checkby = "checkby";
	}

	private static final String PATH_TICKETS = "tickets";
	private static final String PATH_PERFORMANCES = "performances";
	private static final String PATH_PERFORMANCE = "performance";
	private static final String PATH_BLOTTER = "blotter";
	private static final String PATH_SCAN = "Scan";
	private static final String PATH_LIKE = "like";
	private static final String PATH_FOR = "for";
	private static final String PATH_AT = "at";
	private static final String PATH_TICKET = "ticket";

	final static Uri BASE_CONTENT_URI = Uri.parse("content://com.gartatia.data");
	final static Uri TICKETS_URI = Uri.parse("content://com.gartatia.data/tickets/");

	public static class Tickets implements TicketColumn, BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
		        .appendPath(PATH_TICKETS).build();

		/** List of tickets from a given {@code performance} */
		public static Uri forPerformance(String perfID) {
			return CONTENT_URI.buildUpon().appendPath(PATH_FOR).appendPath(perfID).build();
		}
		
	}

	public static class Ticket implements TicketColumn, BaseColumns {
		/**
		 * Positions of each field in the string array passed to create; the highest index is 11,
		 * so that array needs at least twelve elements.
		 */
		static final int T_id = 0;
		static final int T_seats = 1;
		static final int T_fname = 2;
		static final int T_lname = 3;
		static final int T_status = 4;
		static final int T_notes = 5;
		static final int T_delivery = 6;
		static final int T_perfid = 7;
		public static final int T_lastcheck = 8;
		public static final int T_checkby = 9;
		public static final int T_lastmessage = 10;
		public static final int T_linker = 11;

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
		        .appendPath(PATH_TICKET).build();

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
		        + "/vnd.gartatia.boxoffice.ticket";

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		        + "/vnd.gartatia.boxoffice.tickets";
		public static final String DEFAULT_SORT = "_id DESC ";
	/**
	 * Ten columns, ending with checkby; lastmessage and linker are not in this projection.
	 */
	public static final String []	fields = {
				id, seats, fname, lname, status, notes, delivery, perfid, lastcheck, checkby };

		/** Build {@link Uri} for a requested ticket */
		public static Uri get(String fullID) {
			return CONTENT_URI.buildUpon().appendPath(BoxOffice.idFromString(fullID)).build();
		}
		/** given a Uri, lift out the appended id. */
		public static String getTicketId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
		
		public static ContentValues create(String [] thisTicket) {
			
			ContentValues cv = new ContentValues();
			
			// The new ContentValues is empty, so this is true for any non-empty array. An empty
			// array yields an empty result, and an array of one to eleven elements throws
			// ArrayIndexOutOfBoundsException.
			if (cv.size() < thisTicket.length) {
				// Only the id goes through idFromString; every other field is copied as given.
				cv.put(id, BoxOffice.idFromString(thisTicket[T_id]));
				cv.put(seats, thisTicket[T_seats]);
				cv.put(fname, thisTicket[T_fname]);
				cv.put(lname, thisTicket[T_lname]);
				cv.put(status, thisTicket[T_status]);
				cv.put(notes , thisTicket[T_notes]);
				cv.put(delivery, thisTicket[T_delivery]);
				cv.put(perfid, thisTicket[T_perfid]);
				cv.put(lastcheck, thisTicket[T_lastcheck]);
				cv.put(checkby, thisTicket[T_checkby]);
				cv.put(lastmessage, thisTicket[T_lastmessage]);
				cv.put(linker, thisTicket[T_linker]);
			}
			return cv;
		}
		
		public static ContentValues uncheck(String id2) {
    		ContentValues cv = new ContentValues();
			// Empty checkby and lastcheck mark the ticket as not checked in, since the length test
			// in the ticket screens treats a short lastcheck as unchecked.
			cv.put(id, id2);
			cv.put(checkby, "");
			cv.put(lastcheck, "");
			return cv;
	    }
	    
	    public static ContentValues checkInByScan(String str) {
    		ContentValues cv = new ContentValues();
			cv.put(id, str);
			cv.put(checkby, BoxOffice.getUsername());
			// Records the scanning user and a SCANNED status but writes no lastcheck value.
			cv.put(status, "SCANNED");
			return cv;
	    }
	    
		/**
		 * Marks a ticket as checked in, using today's date when none is given.
		 */
		public static ContentValues checkIn(String ticket, String date) {
    		ContentValues cv = new ContentValues();

    		if (date == null || date.length() < 1)
    			date = DateFormat.getDateInstance().format(new Date());
			cv.put(id, ticket);
			cv.put(checkby, BoxOffice.getUsername());
			cv.put(lastcheck, date);

			return cv;
	    }
		
	    public static ContentValues updateNotes(String id2, String notes2) {
    		ContentValues cv = new ContentValues();
			cv.put(id, id2);
			cv.put(notes, notes2);
			return cv;
	    }
		
	}

	public static class Performance implements BaseColumns, PerformanceColumn {
		/**
		 * Positions in the array passed to Performance.create; the highest is 10, so that array
		 * needs at least eleven elements.
		 */
		static final int P_id = 0;
		static final int P_theater =1;
		static final int P_description = 2;
		static final int P_date = 3;
		static final int P_time = 4;
		static final int P_type = 5;
		static final int P_status = 6;
		static final int P_notes = 7;
		static final int P_venue = 8;
		static final int P_lastcheck = 9;
		static final int P_checkby = 10;
		
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
		        .appendPath(PATH_PERFORMANCE).build();

		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
		        + "/vnd.gartatia.boxoffice.performance";
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		        + "/vnd.gartatia.boxoffice.performances";

		public static final String DEFAULT_SORT = "data ASC";

		public static final String ALL_TRACK_ID = "all";
		
		public static final String[] fields = {
			id, description, date, time, venue
		};

		public static Uri get(String id) {
			return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PERFORMANCE)
			        .appendPath(id).build();
		}

		// List of all performances with this theater id
		public static Uri performancesUri(String theaterId) {
			return BASE_CONTENT_URI.buildUpon().appendPath(PATH_PERFORMANCES)
			        .appendPath(PATH_AT).appendPath(theaterId).build();
		}
		
		/** factory. */
		public static ContentValues create(String [] tempArray) {
			ContentValues cv = new ContentValues();
			cv.put(id, tempArray[P_id]);
			cv.put(theater, tempArray[P_theater]);
			cv.put(description, tempArray[P_description]);
			cv.put(date, tempArray[P_date]);
			cv.put(time, tempArray[P_time]);
			cv.put(type, tempArray[P_type]);
			cv.put(status, tempArray[P_status]);
			cv.put(notes, tempArray[P_notes]);
			cv.put(venue, tempArray[P_venue]);
			cv.put(lastcheck, tempArray[P_lastcheck]);
			cv.put(checkby, tempArray[P_checkby]);
			return cv;
		}
	}

	public static class Blotter implements BlotterColumn, BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
		        .appendPath(PATH_BLOTTER).build();
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
		        + "/vnd.gartatia.boxoffice.blotter.item";
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
		        + "/vnd.gartatia.boxoffice.blotter";

		public static final String DEFAULT_SORT = "_id ASC";
		public static final String ALL_TRACK_ID = "all";
		/**
		 * Type codes index into types, and subtype codes index into subtypes. _scan and _error are
		 * both 0 but belong to the two different lists, and the subtype codes continue from 1 with
		 * _checked.
		 */
		public static final int _scan = 0;
		public static final int _error = 0;
		public static final int _post = 1; 
		public static final int _blank = 2; 
		public static final int _demo = 3; 
		public static final int _manual = 4; 
		public static final int _ticket = 5; 
		public static final int _performance = 6;
		public static final int _theater = 7;
		public static final int _checked = 1; 
		public static final int _unchecked = 2; 
		public static final int _posted = 3; 
		public static final int _refresh = 4; 
		public static final int _scanned = 5; 
		public static final int _change = 6;
		public static final int _edit = 7;
		public static final int _success = 8;
		public static final int _scanerror = 9;
		public static final int _posterror = 10;

		public static String[] fields = {
				BlotterColumn.id,
				BlotterColumn.type,
				BlotterColumn.subtype,
				BlotterColumn.data,
				BlotterColumn.description
		};
		
		/**
		 * Indexed by the type codes above, so types[_blank] is the empty string and
		 * types[_theater] is "Theater".
		 */
		public static final String [] types = { 
			"Scan",
			"Post",
			"",
			"Demo",
			"Manual",
			"Ticket",
			"Performance",
			"Theater",
		};

		/**
		 * Indexed by the subtype codes, from "Error" at 0 to "Post Error" at 10.
		 */
		public static final String [] subtypes = { 
			"Error", 
			"Checked",
			"UnChecked",
			"Posted",
			"Refresh",
			"Scanned"   ,
			"Change",
			"Edit",
			"Successfull",
			"Scan Error", 
			"Post Error"
		};




		/** Build {@link Uri} for a requested blotter entry */
		public static Uri buildOneBlotterUri(String blotter) {
			return CONTENT_URI.buildUpon().appendPath(blotter).build();
		}
		public static Uri buildBlotterUri(String blotter) {
			return CONTENT_URI.buildUpon().appendPath(PATH_LIKE).appendPath(blotter).build();
		}

		public static Uri getScanBlotter() {
			return CONTENT_URI.buildUpon().appendPath(PATH_SCAN).build();
		}
		public static ContentValues create(String type2, String subtype2, 
				String data2, String descript2) {
    		ContentValues cv = new ContentValues();
			// Only type, subtype, data and description are set; _id and timestamp are not set
			// here.
			cv.put(type, type2);
			cv.put(subtype, subtype2);
			cv.put(data, data2);
			cv.put(description, descript2);
			return cv;
	    }
	}

}
