/*
 * Shows the login layout as a welcome screen, with the username and password fields prefilled from
 * BoxOffice. Continue saves whatever is in the two fields and closes the screen. Demo switches the
 * app into demo mode and closes the screen.
 */
package com.gartatia.boxoffice;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity {  
	private static final String TAG = "tsbo_About";
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      	super.onCreate(savedInstanceState);
      	
      	requestWindowFeature(Window.FEATURE_NO_TITLE);

      	setContentView(R.layout.login);
      	Log.d(TAG, "Content set");
      	TextView headerTV = (TextView) findViewById(R.id.headerMessage);
      	headerTV.setText("Welcome");
      	
      	final TextView usernametv = (TextView) findViewById(R.id.username);
      	// The getters return the built-in demo credentials while demo mode is on, so in demo mode
      	// these fields show the demo account rather than the stored one.
      	if (BoxOffice.getUsername().length() > 0)
      		usernametv.setText(BoxOffice.getUsername());
      	
      	final TextView passwordtv = (TextView) findViewById(R.id.password);
      	if (BoxOffice.getPassword().length() > 0)
      		passwordtv.setText(BoxOffice.getPassword());
      	
      	Button cont_butt = (Button) findViewById(R.id.butt_continue);
        cont_butt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Performance List Button Pressed");
			    // These setters only write the shared preferences. BoxOffice's cached static
			    // fields catch up through its preference-change listener.
			    BoxOffice.setUsername(usernametv.getText().toString());
			    BoxOffice.setPassword(passwordtv.getText().toString());
				finish();
			}
			});
        
        Button demo_butt = (Button) findViewById(R.id.butt_demo);
        demo_butt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Performance List Button Pressed");
				// Only the demoMode preference is written here. The getters switch to the demo
				// credentials once the listener copies the flag into BoxOffice.demoMode.
				BoxOffice.setDemoMode();
				finish();
			}
			});
      	
    }
}
