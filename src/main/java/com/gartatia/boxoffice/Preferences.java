/*
 * Shows the preference entries from R.xml.preferences inside the R.layout.preferences layout, with
 * a header title and a home button that closes the screen.
 */
package com.gartatia.boxoffice;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

public class Preferences extends PreferenceActivity {
  public static final String TAG = "tsbo_Preferences";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Called before super.onCreate, since window features must be requested before any content is
    // set.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    super.onCreate(savedInstanceState);
    BoxOffice.tracker.trackPageView("/"+TAG);

    addPreferencesFromResource(R.xml.preferences);
    // PreferenceActivity lists its entries in the layout's ListView, which needs the id
    // android:id/list.
    setContentView(R.layout.preferences);

    ((TextView) findViewById(R.id.headerMessage)).setText(R.string.pref_header);

    ImageButton homeButt = (ImageButton) findViewById(R.id.butt_home);

    if ( homeButt != null )
      homeButt.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
	  finish();
	}
      });
  }
}
