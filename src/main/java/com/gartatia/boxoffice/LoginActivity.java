/*
 * Signs the user in: typed or stored credentials are saved through BoxOffice and a Net built on
 * netHandle is asked to authenticate, and its replies arrive as messages handled there. A good
 * login either goes straight to BoxOfficeActivity or, when no theater is stored yet, first
 * requests the theater and moves on when MSG_THEATER arrives; a refusal shows the error text. When
 * BoxOffice.checkForNew is set, onResume also runs a version check, which can show the upgrade
 * dialog, and both of that dialog's buttons clear the setting. The demo button and the demo menu
 * item switch on demo mode and authenticate the same way. The message and spinner helpers catch
 * any exception and report it as a tracked page view.
 */
package com.gartatia.boxoffice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gartatia.boxoffice.util.Net;

public class LoginActivity extends Activity{
  private static final String TAG = "tsbo_LoginActivity";
  TextView prompt = null;
  
  /**
   * Only shows or hides the error view and leaves its text; passing false clears an earlier error
   * before a new attempt.
   */
  public void errorMessage(boolean show){
    try {
      if ( show )
	findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
      else
	findViewById(R.id.errorMessage).setVisibility(View.GONE);
    } catch(Exception e){
      BoxOffice.tracker.trackPageView("/exception/"+ TAG);
    }
  }

  public void errorMessage(String text){
    try {
      findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
      ( (TextView) findViewById(R.id.errorMessage)).setText(text);
    } catch(Exception e){
      BoxOffice.tracker.trackPageView("/exception/"+ TAG);	
    }

  }


  /**
   * Adds the text on a new line under whatever the prompt already shows, so a version reply ends
   * up beneath the login prompt.
   */
  public void promptMessageAppend(String text){
    try{
      ( (TextView) findViewById(R.id.prompt)).setText( ( (TextView) findViewById(R.id.prompt)).getText().toString() + "\n" + text);
    } catch (Exception e){
      BoxOffice.tracker.trackPageView("/exception/"+ TAG  + "/bindview");
      e.printStackTrace();
    }

  }

  /**
   * Caches the prompt view on first use; empty text hides the prompt instead of blanking it, and
   * null text throws inside the try and is only tracked.
   */
  public void promptMessage(String text){
    try{
      if( prompt == null )
	prompt = (TextView) findViewById(R.id.prompt);

      if ( text.length() > 0 )
	prompt.setText(text);
      else
	prompt.setVisibility(View.GONE);

    } catch (Exception e){
      e.printStackTrace();
      BoxOffice.tracker.trackPageView("/exception/"+ TAG + "/promptMessage");
    }

  }


  public void showSpinner(boolean onoff){
    try {
      if ( onoff )
	findViewById(R.id.spinner).setVisibility(View.VISIBLE);
      else
	findViewById(R.id.spinner).setVisibility(View.GONE);
    } catch(Exception e){
      BoxOffice.tracker.trackPageView("/exception/"+ TAG);	
    }

  }


  @Override
  public void onResume(){
    super.onResume();
    // The check runs on every resume while the setting is on.
    if(BoxOffice.checkForNew){
      showSpinner(true);
      (new Net(netHandle)).versionCheck();
    }
  }

  // what codes come from Net
  final Handler netHandle = new Handler() {
    public void handleMessage(Message msg) {

      switch(msg.what){
			

      // Shows the error text carried in obj; the spinner is hidden below like for every message.
      case BoxOffice.MSG_OOPS:
	errorMessage(msg.obj.toString());
	break;
			
      // A newer build exists; the DIAG_UPGRADE dialog is built in onCreateDialog.
      case BoxOffice.MSG_NEWVERSION:
	showDialog(BoxOffice.DIAG_UPGRADE);
	errorMessage("There's an upgrade Available!");
	break;
			
      // Appends the version string from obj under the prompt text.
      case BoxOffice.MSG_VERSIONGOOD:
	promptMessageAppend(" v." + msg.obj.toString());

	break;

      // The theater arrived: moves straight on to the main screen without checking it.
      case BoxOffice.MSG_THEATER:
	BoxOffice.setShowWelcome(false);
	LoginActivity.this.startActivity(new Intent(LoginActivity.this, BoxOfficeActivity.class));
	finish();
	break;
      // A refusal turns the welcome screen back on and shows the message from obj.
      case BoxOffice.MSG_BADAUTH:
	BoxOffice.setShowWelcome(true);
	errorMessage(msg.obj.toString());
	break;
			
      // Login succeeded; if no theater is stored yet, it is fetched first, and MSG_THEATER
      // moves on.
      case BoxOffice.MSG_AUTHGOOD:
	BoxOffice.setShowWelcome(false);	
	// An empty stored theater means none has been fetched yet.
	if ( BoxOffice.getTheater().length() < 1 ){
	  // prompt was looked up in onCreate, so it is set by the time a reply can arrive.
	  prompt.setText("Fetching Your Theater...");
	  showSpinner(true);
	  (new Net(netHandle)).theater();
	} else {
	  Intent intent = new Intent(LoginActivity.this, BoxOfficeActivity.class);
	  LoginActivity.this.startActivity(intent);
	  finish();
	}
	break;
      }
      // Every message hides the spinner, including MSG_AUTHGOOD right after it was shown for the
      // theater fetch, so that spinner is cleared straight away.
      showSpinner(false);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.login);
    BoxOffice.tracker.trackPageView("/"+TAG);

    try{
      ((TextView) findViewById(R.id.headerMessage)).setText("Login");

      // Kept in the field so promptMessage and the MSG_AUTHGOOD branch can reuse it.
      prompt = (TextView) findViewById(R.id.prompt);
      prompt.setText("Marquee Admin Login");
    
      final TextView usernametv = (TextView) findViewById(R.id.username);
      // Prefills the fields only when stored values are non-empty, leaving the layout's defaults
      // otherwise.
      if (BoxOffice.getUsername().length() > 0 )
	usernametv.setText(BoxOffice.getUsername());
		
      final TextView passwordtv = (TextView) findViewById(R.id.password);
      if (BoxOffice.getPassword().length() > 0 )
	passwordtv.setText(BoxOffice.getPassword());

      Button cont_butt = (Button) findViewById(R.id.butt_continue);
      cont_butt.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
	  // Saves what was typed through BoxOffice before authentication starts.
	  BoxOffice.setUsername(usernametv.getText().toString());
	  BoxOffice.setPassword(passwordtv.getText().toString());
	  errorMessage(false);
	  showSpinner(true);
	  (new Net(netHandle)).authenticate();
	}
      });


      Button demo_butt = (Button) findViewById(R.id.butt_demo);
      demo_butt.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
	  // Demo mode is switched on first, then the same authentication call as the continue button
	  // is made.
	  BoxOffice.setDemoMode();
	  showSpinner(true);
	  (new Net(netHandle)).authenticate();
	}
      });

      // Print any errors we've been passed.
      String errorMsg = getIntent().getStringExtra("errorMsg");
      // A caller can pass an error to show through the "errorMsg" extra; null or empty shows
      // nothing.
      if ( errorMsg != null && errorMsg.length() > 0 )
	errorMessage(errorMsg);

    }  catch(Exception e ){
      // Any failure while wiring up the views is only logged and tracked, so the screen may show
      // partly set up.
      Log.d(TAG, " unable to paint pager");
      BoxOffice.tracker.trackPageView("/exception/"+ TAG);	
    }
  }
  
  /**
   * Returns false when either stored value is null or empty; for example, a username with an empty
   * password gives false.
   */
  public boolean usernameCheck(){
    String username = BoxOffice.getUsername();
    String password = BoxOffice.getPassword();

    if ( username == null || 
	 username.length() == 0 ||
	 password == null || 
	 password.length() == 0 
	 )
      return false;
    return true;
  }

  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.login_menu, menu);
    return true;
  }

  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.checkversion:
      // Same check as onResume, run on demand whatever the stored setting.
      showSpinner(true);
      (new Net(netHandle)).versionCheck();
      break;
    case R.id.demo:
      BoxOffice.setDemoMode();
      showSpinner(true);
      (new Net(netHandle)).authenticate();
      break;
    }
    return true;
  }

  protected Dialog onCreateDialog(int id) {

    switch (id) {  
    // showDialog builds this dialog once per id and reuses it on later calls.
    case BoxOffice.DIAG_UPGRADE:
      return new AlertDialog.Builder(LoginActivity.this)
	.setTitle("Upgrade Available!")
	.setMessage("There is a new beta verision available. You should upgrade now.")
	.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	      String url = "https://downloads.marquee.example/m/app.apk";
	      Intent i = new Intent(Intent.ACTION_VIEW);
	      i.setData(Uri.parse(url));
	      startActivity(i);
	      // Clears the setting that onResume tests, so no further check runs on resume.
	      BoxOffice.setCheckForNew(false);
	      // Closes the login screen after the download view has been started.
	      finish();
	    }
	  })
	.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	      // dismissDialog keeps the managed dialog for reuse if the same id is shown again.
	      dismissDialog(BoxOffice.DIAG_UPGRADE);
	      BoxOffice.setCheckForNew(false);
	    }
	  }).create();


    default:
      return super.onCreateDialog(id);
    }
  }    



}
