/*
 * Publishes the Database tables to other components as a content provider. A static UriMatcher
 * maps paths under the com.gartatia.data authority to integer codes, and each operation switches
 * on that code and forwards the call to the shared BoxOffice.db. Queries return cursors registered
 * for change notification on the requested URI, and delete and update notify that URI after
 * writing, so observers reload. Inserts are accepted only for the blotter and updates only for
 * tickets and performances. Deletes either remove one row named by the last path segment or empty
 * a whole table.
 */
package com.gartatia.boxoffice.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.gartatia.boxoffice.BoxOffice;

public class Provider extends ContentProvider {
    private static final String TAG = "BoxOfficeData";
    /**
     * Match codes are grouped by table: 1xx tickets, 2xx performances, 3xx blotter, 8xx search
     * suggestions.
     */
    private static final int TICKET = 100;
    private static final int TICKETS = 101;
    public static final int TICKETS_FOR_PERFORMANCE = 102;
    private static final int PERFORMANCE = 200;
    private static final int PERFORMANCES = 201;
    private static final int PERFORMANCES_AT_THEATER = 202;
    private static final int BLOTTER = 300;
    private static final int BLOTTERID = 301;
    private static final int TICKET_SUGGEST = 800;
	private static final int PERFORMANCE_SUGGEST = 801;
    
    public static final String CONTENT_AUTHORITY = "com.gartatia.data";
    public static final String TICKET_MIME_TYPE = "vnd.android.cursor.item/vnd.gartatia.boxoffice.ticket";
    public static final String TICKETS_MIME_TYPE = "vnd.android.cursor.dir/vnd.gartatia.boxoffice.tickets";
    public static final String PERFORMANCE_MIME_TYPE = "vnd.android.cursor.item/vnd.gartatia.boxoffice.performance";
    public static final String PERFORMANCES_MIME_TYPE = "vnd.android.cursor.dir/vnd.gartatia.boxoffice.performances";
    public static final String BLOTTER_MIME_TYPE = "vnd.android.cursor.dir/vnd.gartatia.boxoffice.blotter";
    
    /**
     * Root for building content URIs under the provider's authority.
     */
    static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    private static final UriMatcher uriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = CONTENT_AUTHORITY;
        uriMatcher.addURI(authority, "ticket/", TICKET);
        uriMatcher.addURI(authority, "ticket/*", TICKET);
        uriMatcher.addURI(authority, "tickets/", TICKETS);
        uriMatcher.addURI(authority, "tickets/for/*", TICKETS_FOR_PERFORMANCE);
        uriMatcher.addURI(authority, Database.Table.TICKET + "_suggest", TICKET_SUGGEST);
        uriMatcher.addURI(authority, "performances/", PERFORMANCES);
        uriMatcher.addURI(authority, "performance", PERFORMANCE);
        uriMatcher.addURI(authority, "performance/*", PERFORMANCE);
        uriMatcher.addURI(authority, "performances/at/*", PERFORMANCES_AT_THEATER);
		uriMatcher.addURI(authority, Database.Table.PERFORMANCE + "_suggest", PERFORMANCE_SUGGEST);
        uriMatcher.addURI(authority, "blotter/", BLOTTER);
        uriMatcher.addURI(authority, "blotter/*", BLOTTERID);
		
		return uriMatcher;
    }

    /**
     * Opens nothing itself; every operation reads the static BoxOffice.db, which must already be
     * set when a call arrives.
     */
    @Override
    public boolean onCreate() {
        Log.d(TAG, " BoxOfficeProvider created");
        return true;
    }

    /**
     * selection and selectionArgs are ignored; the URI alone decides what is removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	return delete(uri);
    }
    
    public int delete(Uri uri) {
        int returnVal = 0;
        switch (uriMatcher.match(uri)) {
        	// Deletes blotter rows by timestamp id and also notifies the blotter list URI, so list
        	// observers refresh as well as observers of the item URI.
        	case BLOTTERID:
        		returnVal = BoxOffice.db.deleteBlotter(uri.getLastPathSegment());
        		getContext().getContentResolver().notifyChange(Contract.Blotter.CONTENT_URI, null);
        		break;
        	// Whole-table clears leave the count at 0, since the table is recreated rather than
        	// counted.
        	case TICKETS:
                BoxOffice.db.clearTickets();
        		break;
            case BLOTTER:
                returnVal = BoxOffice.db.clearBlotter();
                break;
            case TICKET:
                // The bare ticket/ and performance/ paths, without an id, clear the whole table.
                if (uri.getPathSegments().size() == 1) { BoxOffice.db.clearTickets(); break; }
        		returnVal = BoxOffice.db.deleteTicket(uri.getLastPathSegment());
                break;
        	case PERFORMANCES:
                BoxOffice.db.clearPerformances();
        		break;
            case PERFORMANCE:
                if (uri.getPathSegments().size() == 1) { BoxOffice.db.clearPerformances(); break; }
        		returnVal = BoxOffice.db.deletePerformance(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached by every matched case, so observers of the exact URI are told even after a
        // whole-table clear.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnVal;
        
    }
    
    /**
     * Single-row codes map to item types and list codes to dir types; the suggest paths report
     * SearchManager's suggestion type so the search framework accepts them.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case TICKET:
                return TICKET_MIME_TYPE;
            case TICKETS:
            case TICKETS_FOR_PERFORMANCE:
                return TICKETS_MIME_TYPE;
            case PERFORMANCE:
                return PERFORMANCE_MIME_TYPE;
            case PERFORMANCES:
        	case PERFORMANCES_AT_THEATER:
                return PERFORMANCES_MIME_TYPE;
            case BLOTTER:
                return BLOTTER_MIME_TYPE;
            case BLOTTERID:
                return Contract.Blotter.CONTENT_ITEM_TYPE;
	        case TICKET_SUGGEST:
	        	return SearchManager.SUGGEST_MIME_TYPE;
	        case PERFORMANCE_SUGGEST:
	        	return SearchManager.SUGGEST_MIME_TYPE;                
	        default:
	        	throw new IllegalArgumentException("Unknown URL " + uri);
        }
    	        
    }           

    /**
     * Only the blotter path accepts inserts; the returned URI appends the new rowid to the blotter
     * content URI, so rowid 42 gives a URI ending in /42.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	if(uriMatcher.match(uri) == BLOTTER) {
    		long returnVal = BoxOffice.db.blotterInsert(values);
    		final Uri returnUri = ContentUris.withAppendedId(Contract.Blotter.CONTENT_URI, returnVal);
    		getContext().getContentResolver().notifyChange(Contract.Blotter.CONTENT_URI, null);
    	    return returnUri;
    	} else {
            throw new UnsupportedOperationException();
        }
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Cursor retCur = null;
        switch (uriMatcher.match(uri)) {
            // With no selection given, the ticket is matched by the exact _id in the last path
            // segment, so ticket/1005 selects _id = '1005'; a caller's own selection and arguments
            // replace that default.
            case TICKET: {
                projection = (projection == null)?Contract.Ticket.fields:projection;
                selection = (selection == null)? (" _id = ?"):selection;
                selectionArgs = (selectionArgs == null)?new String[] { uri.getLastPathSegment() } : selectionArgs;
                
            	retCur = BoxOffice.db.query(Database.Table.TICKET,
                        selection,
                        selectionArgs,
                        projection
                        );
                break;
                }
			// selectionArgs[0] is the search text and becomes a prefix match on ticket _id; the
			// projection argument is ignored.
			case TICKET_SUGGEST: {
				if (selectionArgs == null) {
					throw new IllegalArgumentException(
							"selectionArgs must be provided for the Uri: " + uri);
				}
				retCur = BoxOffice.db.getTicketMatches(selectionArgs[0], Contract.Ticket.fields);
				break;
			}
			// The performance id comes from the path, and the result has the full ticket columns.
			case TICKETS_FOR_PERFORMANCE: {
				retCur = BoxOffice.db.getTickets(uri.getLastPathSegment());
				break;
			}
            // A null projection becomes the default performance columns inside getPerformance.
            case PERFORMANCE: {
                retCur = BoxOffice.db.getPerformance(uri.getLastPathSegment(), projection);
                break;
            }
            // The empty theater makes getPerformances fall back to every performance.
            case PERFORMANCES: {
                retCur = BoxOffice.db.getPerformances("");
                break;
            }
            case PERFORMANCES_AT_THEATER: {
                retCur = BoxOffice.db.getPerformances(uri.getLastPathSegment());
                break;
            }
            // The caller's selection is passed through unchanged, and rows come back sorted by _id
            // ascending because the four-argument query supplies no sort.
            case BLOTTER: {
                projection = (projection == null)?Contract.Blotter.fields:projection;
            	retCur = BoxOffice.db.query(
            			Database.Table.BLOTTER,
                		selection,
                		selectionArgs,
                		projection
                		);
                break;
            }
            // getBlotter matches the last path segment against the blotter type column.
            case BLOTTERID: {
            	retCur = BoxOffice.db.getBlotter(uri.getLastPathSegment());
                break;
            }
			case PERFORMANCE_SUGGEST: {
				if (selectionArgs == null) {
					throw new IllegalArgumentException(
							"selectionArgs must be provided for the Uri: " + uri);
				}
				retCur = BoxOffice.db.getPerformanceMatches(selectionArgs[0], Contract.Performance.fields);
				break;
			}
            // Unmatched URIs return a null cursor here, whereas the other operations throw.
            default: 
            	break;
        }
        
        // query returns null for empty results, so only non-empty cursors get a notification URI.
        if (retCur != null) {
            retCur.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return retCur;
    }
    
    /**
     * Both cases upsert through updateTicket: when no row matches, values are inserted and the
     * result is the new rowid, not a count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
		int returnVal = 0;
        switch (uriMatcher.match(uri)) {
        	case TICKET:{
                // The default where clause needs _id in values, stored as a String.
                if (selection == null) selection = BaseColumns._ID + "=?";
                if (selectionArgs == null) {
                	selectionArgs = new String[] {
                			(String)values.get(BaseColumns._ID)	
                	};
                }	                
            	returnVal = BoxOffice.db.updateTicket(Database.Table.TICKET,
                        values,
                        selection,
                        selectionArgs
                        );
        		break;
        	}
        	case PERFORMANCE:{
                if (selection == null) selection = BaseColumns._ID + "=?";
                if (selectionArgs == null) {
                	selectionArgs = new String[] {
                			(String)values.get(BaseColumns._ID)	
                	};
                }	
            	returnVal = BoxOffice.db.updateTicket(Database.Table.PERFORMANCE,
                        values,
                        selection,
                        selectionArgs
                        );
        		break;
        	}
        	// Blotter, list and suggest URIs cannot be updated.
        	default:{
            	throw new IllegalArgumentException("Unknown Uri: " + uri);
            }
    	}
        getContext().getContentResolver().notifyChange(uri, null);

		return returnVal;
    }
}
