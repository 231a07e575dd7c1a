/*
 * Shows the blotter (history) rows in a list, binding their type, subtype and description columns
 * through a cursor loader over the blotter content URI. onCreate builds the adapter with no cursor
 * and starts loader 0; onLoadFinished then puts the loaded cursor into both historyCur and the
 * adapter, so list positions and cursor rows stay in step. A click reads the clicked row from
 * historyCur and, for ticket-related subtypes, opens TicketEditor with that row's data column as
 * the ticket id. The menu either deletes every blotter row or just reloads, and netHandle handles
 * update, error and done messages.
 */
package com.gartatia.boxoffice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.gartatia.boxoffice.data.Contract;

public class HistoryListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  public static final String TAG = "tsbo_HistoryActivity";
  ListView listView = null;
  TextView title = null;
  TextView fetchMessageCount = null;
  /**
   * Last running count received with MSG_UPDATE.
   */
  private int fetchAddCount = 0; 
  /**
   * Cursor delivered by the loader: set in onLoadFinished and nulled in onLoaderReset, so it is
   * null until the first load finishes.
   */
  Cursor historyCur = null;

  ImageButton refreshButt = null;

  ProgressDialog fetchDialog;

  static final int DIAG_PROGRESS = 0;
  static final int PROGRESS_PERFORMANCES = 1;
  static final int DIAG_ERROR = 2;

  public String dialogText;
  String dialogErrorMessage = "";

  SimpleCursorAdapter adapter = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView adds content, so this call has to
    // stay above it.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.history);
    BoxOffice.tracker.trackPageView("/"+TAG);

    listView = (ListView) findViewById(R.id.historyList);
    ((TextView) findViewById(R.id.headerMessage)).setText("History");

    if(BoxOffice.demoMode)
      findViewById(R.id.expHeader).setVisibility(View.VISIBLE);

    if ( title == null )
      title = (TextView)findViewById(R.id.prompt);
  
    ImageButton homeButt = (ImageButton) findViewById(R.id.butt_home);
    if ( homeButt != null )
      homeButt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
	finish();
      }
    });

    Log.d(TAG," set adapter. ");

    String[] historyListData = new String[] {"type", "subtype", "description"};
    
    // historyCur is still null here, so the list starts empty until onLoadFinished swaps in a
    // cursor; columns map by index, so type goes to item1, subtype to item2 and description to
    // item3.
    adapter = new SimpleCursorAdapter(this, R.layout.historylist_item, historyCur, historyListData, 
				      new int[] { R.id.item1, R.id.item2, R.id.item3 });
    listView.setAdapter(adapter);    

    listView.setOnItemClickListener( HistoryListActivity.this.onClickTicketView() );

    // With id 0 and this activity as callbacks, an existing loader with the same id is reused
    // rather than re-queried.
    getSupportLoaderManager().initLoader(0, null, this);
  
  }

  private AdapterView.OnItemClickListener onClickTicketView(){
    return new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	String thisSubType;

	// The position is a row index into the same cursor the adapter shows, so moving there reads
	// the clicked row.
	historyCur.moveToPosition(position);
	thisSubType = BoxOffice.getValue(historyCur,"subtype");
				 
	// Only ticket related entries open the ticket editor
	if((thisSubType.equals(Contract.Blotter.subtypes[Contract.Blotter._posted]) ||
	    thisSubType.equals(Contract.Blotter.subtypes[Contract.Blotter._checked]) ||
	    thisSubType.equals(Contract.Blotter.subtypes[Contract.Blotter._edit]) ||
	    thisSubType.equals(Contract.Blotter.subtypes[Contract.Blotter._success]) ||
	    thisSubType.equals(Contract.Blotter.subtypes[Contract.Blotter._unchecked]) ||
	    thisSubType.equals(Contract.Blotter.subtypes[Contract.Blotter._edit]))
	   ){

	  Intent intent = new Intent(HistoryListActivity.this, TicketEditor.class);
	  // The row's data column is passed on as the string extra "ticketid".
	  intent.putExtra("ticketid", BoxOffice.getValue(historyCur,"data")); 
	  startActivity(intent);	  		  	   
	}
      }
    };
  }
  

  /**
   * Shows the text in the error view; any exception, such as a missing view, is swallowed and
   * nothing is shown.
   */
  public void errorMessage(String text){
    try {
      findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
      ( (TextView) findViewById(R.id.errorMessage)).setText(text);
    } catch(Exception e){
    }
  }
  
  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.performance_menu, menu);
    return true;
  }

  private void refreshData() {
    // restartLoader drops the current loader and calls onCreateLoader again, so the blotter is
    // queried afresh.
    getSupportLoaderManager().restartLoader(0, null, this);
  } 

  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.cleardatabase:
	ContentResolver cr = getContentResolver();
	// Deletes every blotter row, then reloads the now empty list.
	cr.delete(Contract.Blotter.CONTENT_URI, null, null);
	refreshData();
	break;
      case R.id.refresh:
	refreshData();
	break;
      }
      return true;
    }
  

  protected Dialog onCreateDialog(int id) {
    return super.onCreateDialog(id);
  }

  public void showSpinner(boolean onoff){
    try {
      if ( onoff )
	findViewById(R.id.spinner).setVisibility(View.VISIBLE);
      else
	findViewById(R.id.spinner).setVisibility(View.GONE);
    } catch(Exception e){
    }

  }


  // what codes come from Net
  public final Handler netHandle = new Handler() {
    public void handleMessage(Message msg) {

      switch(msg.what){


      // MSG_UPDATE carries the running count of added rows in arg1; fetchMessageCount is never
      // looked up here, so the count is only stored.
      case BoxOffice.MSG_UPDATE:
	fetchAddCount = msg.arg1;
	if ( fetchMessageCount != null )
	  fetchMessageCount.setText(Integer.toString(fetchAddCount));
	break;
		
      // MSG_OOPS carries the error text in obj, which must not be null.
      case BoxOffice.MSG_OOPS:
	errorMessage(msg.obj.toString());
	showSpinner(false);
	break;

      // MSG_DONE ends a fetch and only hides the spinner.
      case BoxOffice.MSG_DONE:
	showSpinner(false);
	break;
      }
    }
  };
  
  @Override
  public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
    // Null projection, selection and sort order ask for all columns of all blotter rows, in the
    // provider's default order.
    CursorLoader loader = new CursorLoader(getBaseContext(),
					   Contract.Blotter.CONTENT_URI, null, null, null, null);
    return loader;
  }
  @Override
  public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
    historyCur = arg1;
    // changeCursor closes the cursor it replaces, so the previous load's cursor must not be used
    // after this.
    adapter.changeCursor(historyCur);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {
    historyCur = null;
    // Drops the adapter's reference before the loader closes the old cursor.
    adapter.changeCursor(historyCur);
  }
}
