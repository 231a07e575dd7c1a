/*
 * Lists the performances of the stored theater through a cursor loader whose URI is built from
 * that theater when the loader is created. If no theater is stored, onCreate asks Net for it, and
 * MSG_THEATER restarts the loader so the query uses the new theater. Each onResume starts a
 * performance fetch, and MSG_DONE restarts the loader to reread the stored rows. Picking a row
 * stores the performance id and description, logs the change as a blotter row, starts a ticket
 * fetch and closes the screen. perfCur is shared by the loader callbacks and the click listener,
 * so clicked positions map to rows of the shown cursor.
 */
package com.gartatia.boxoffice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import com.gartatia.boxoffice.util.Net;

public class PerformanceListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	  public static final String TAG = "tsbo_PerformanceListActivity";
	  ListView listView = null;
	  TextView title = null;
	  /**
	   * Looked up in onCreate; shows the latest count from MSG_UPDATE.
	   */
	  TextView fetchMessageCount = null;
	  private int fetchAddCount = 0; 
	  Cursor perfCur = null;

	  private View fetchMessageView = null;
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
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.performance);
	    BoxOffice.tracker.trackPageView("/"+TAG);

	    listView = (ListView) findViewById(R.id.perfListy);
	    ((TextView) findViewById(R.id.headerMessage)).setText("Performances");

	    if(BoxOffice.demoMode)
	      findViewById(R.id.expHeader).setVisibility(View.VISIBLE);

	    if ( title == null )
	      title = (TextView)findViewById(R.id.prompt);
	  
	    // An empty stored theater means it must be fetched before the performance list can be
	    // queried for it.
	    if ( BoxOffice.getTheater().length() < 1 ){
	      title.setText("Fetching Your Theater...");
	      showSpinner(true);
	      (new Net(netHandle)).theater();
	    } else {	    
	      // Shows the performance chosen earlier, if any, as the current one.
	      if ( BoxOffice.getPerformanced().length() > 0 )
		title.setText("Current: " + BoxOffice.getPerformanced());
	      else
		title.setText("Please select a performance");
	    }

	    Log.d(TAG," content set");
	      
	    if ( fetchMessageView == null )
	      fetchMessageView = findViewById(R.id.fetchingMessage);
      
	    if ( fetchMessageCount == null ){
	      fetchMessageCount = (TextView) findViewById(R.id.fetchMessageCount);
	    } else
	      fetchMessageCount.setText(Integer.toString(fetchAddCount));
      

	    ImageButton homeButt = (ImageButton) findViewById(R.id.butt_home);
	    if ( homeButt != null )
	      homeButt.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		  finish();
		}
	      });


	    // Show stuff
	    showSpinner(true);  
	    // perfCur is null here, so the list fills only once onLoadFinished runs; description maps
	    // to perfitem1 and venue to perfitem2.
	    adapter = new SimpleCursorAdapter(this, R.layout.performancelist_item, perfCur, 
					      new String[] {"description","venue"}, 
					      new int[] { R.id.perfitem1, R.id.perfitem2 });

	    listView.setAdapter(adapter);

	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		  // USER SELECTED A PERFORMANCE  
		  perfCur.moveToPosition(position);
	       
		  // The _id column is used as the performance id and description as its label.
		  String performance = BoxOffice.getValue(perfCur,"_id");
		  String performanced = BoxOffice.getValue(perfCur,"description");

		  // Stored before the blotter row and the ticket fetch, which follow from this choice.
		  BoxOffice.setPerformanceID(performance,performanced);

		  ContentResolver cr = getContentResolver();
		  // Logs the selection as a blotter row, which HistoryListActivity then lists.
		  cr.insert(Contract.Blotter.CONTENT_URI,
					 Contract.Blotter.create(Contract.Blotter.types[Contract.Blotter._performance],
							Contract.Blotter.subtypes[Contract.Blotter._change],
							performance,
							performanced
							)
					 );
		  
		  (new Net(netHandle)).tickets();

		  finish();
			   
		}
	      });

	    // Loader 0 queries the performances of the theater stored at this moment.
	    getSupportLoaderManager().initLoader(0, null, this);
	  
	  }
	  
      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.performance_menu, menu);
	return true;
      }

      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case R.id.cleardatabase:
	  ContentResolver cr = getContentResolver();
	  // Deletes all performances, then reloads the now empty list.
	  cr.delete(Contract.Performance.CONTENT_URI, null, null);
	  refreshData();
	  break;
	// Refresh fetches from the network instead of just re-querying; the MSG_DONE reply then
	// restarts the loader.
	case R.id.refresh:
	  if ( refreshButt != null )
	    refreshButt.setClickable(false);
	  showSpinner(true);
	  (new Net(netHandle)).performances();
	  break;
	}
	return true;
      }
	  

	  // what codes come from Net
	  public final Handler netHandle = new Handler() {
	    public void handleMessage(Message msg) {

	      switch(msg.what){
			
	      // MSG_DONE means the fetch stored new rows and MSG_THEATER that the theater arrived;
	      // restarting the loader rereads them.
	      case BoxOffice.MSG_THEATER:
	      case BoxOffice.MSG_DONE:
		refreshData();
		showSpinner(false);
		break;
			
	      case BoxOffice.MSG_UPDATE:
		fetchAddCount = msg.arg1;
		
		if ( fetchMessageCount != null )
		  fetchMessageCount.setText(Integer.toString(fetchAddCount));
		
		break;
		
	      case BoxOffice.MSG_OOPS:
		errorMessage(msg.obj.toString());
		showSpinner(false);
		break;
		
	      // MSG_OFFLINE reports that no network is in use; the list keeps whatever rows are stored.
	      case BoxOffice.MSG_OFFLINE:
		errorMessage("Offline mode");
		showSpinner(false);
		break;
		
	      // MSG_BADAUTH logs the user out with the reason in obj and leaves this screen.
	      case BoxOffice.MSG_BADAUTH:
		// The reason in obj is handed to Logout with the base context before this screen closes.
		BoxOffice.Logout(getBaseContext(), msg.obj.toString());
		finish();
		break;
	      }
	    }
	  };
	  
	  protected Dialog onCreateDialog(int id) {
	    return super.onCreateDialog(id);
	  }
	  
	  /**
	   * Resets the progress bar to zero whenever the DIAG_PROGRESS dialog is about to be shown.
	   */
	  protected void onPrepareDialog(int id, Dialog dialog) {
	    switch (id){
	    case DIAG_PROGRESS:
	      fetchDialog.setProgress(0);
	      break;
	    }
	  }
	  
	
	  /**
	   * Shows the text in the error view; any exception is printed and tracked instead of thrown.
	   */
	  public void errorMessage(String text){
	    try {
	      findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
	      ( (TextView) findViewById(R.id.errorMessage)).setText(text);
	    } catch(Exception e){
	      e.printStackTrace();
	      BoxOffice.tracker.trackPageView("/exception/"+ TAG + "/postExectue");	

	    }

	  }

	  public void showSpinner(boolean onoff){
	    try {
	      if ( onoff )
		findViewById(R.id.spinner).setVisibility(View.VISIBLE);
	      else
		findViewById(R.id.spinner).setVisibility(View.GONE);
	    } catch(Exception e){
	      BoxOffice.tracker.trackPageView("/exception/"+ TAG  + "/showSpinner");	
	    }
	  }


  @Override
  protected void onResume() {
    // Also runs right after onCreate, so opening the screen always starts a performance fetch.
    super.onResume();
    (new Net(netHandle)).performances();
  }

  /**
   * restartLoader calls onCreateLoader again, which rebuilds the URI from the theater stored at
   * that moment.
   */
  private void refreshData() {
    getSupportLoaderManager().restartLoader(0, null, this);
  } 
  
  @Override
  public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
    CursorLoader loader = new CursorLoader(getBaseContext(),
					   Contract.Performance.performancesUri(BoxOffice.getTheater()), null, null, null, null);
    return loader;
  }
  @Override
  public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
    perfCur = arg1;
    // changeCursor closes the cursor it replaces.
    adapter.changeCursor(perfCur);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> arg0) {
    perfCur = null;
    // Drops the adapter's reference before the loader closes the cursor.
    adapter.changeCursor(perfCur);
  }
}
