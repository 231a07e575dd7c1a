/*
 * A settings row that, on click, sets BoxOffice's check-for-new flag to true, calls
 * BoxOffice.Logout and finishes the hosting activity. It uses the button widget layout and keeps
 * the last bound row view in theView.
 */
package com.gartatia.boxoffice.widget;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.gartatia.boxoffice.BoxOffice;
import com.gartatia.boxoffice.R;

public class PrefUpdate extends Preference {
	// Debugging
	private static final String TAG = "tsbo_PrefUpdate";
	
    View superview = null;
    View theView = null;
    
    public PrefUpdate(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_button);
    }

    public PrefUpdate(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_button);
    }

    public PrefUpdate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_button);
    }

    @Override
    protected void onClick() {
    	// The flag is set before Logout, so it is already true when Logout runs; the later cast
    	// needs the row's context to be an Activity.
    	BoxOffice.setCheckForNew(true);
    	BoxOffice.Logout(getContext());
    	((Activity)getContext()).finish();
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        theView = view;
    }
}
