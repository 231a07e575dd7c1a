/*
 * A settings row drawn with the button widget layout. Its click stores no value and only calls
 * notifyChanged, so listeners of this preference are told to refresh it. onBindView records the
 * last bound row view in theView.
 */
package com.gartatia.boxoffice.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.gartatia.boxoffice.R;

public class PrefReset extends Preference {
	// Debugging
	private static final String TAG = "tsbo_PrefLogout";
	
    View superview = null;
    View theView = null;
    
    public PrefReset(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_button);
    }

    public PrefReset(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_button);
    }

    public PrefReset(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_button);
    }

    @Override
    protected void onClick() {
    	// notifyChanged lets the hosting preference list rebind this row.
    	notifyChanged();
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        theView = view;
    }
}
