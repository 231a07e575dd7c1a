/*
 * A settings row that shows BoxOffice.version in the thisPreference TextView of its widget layout
 * whenever the row is bound. Its onClick override is empty, so a tap runs no action of its own
 * here.
 */
package com.gartatia.boxoffice.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.gartatia.boxoffice.BoxOffice;
import com.gartatia.boxoffice.R;

public class PrefVersion extends Preference {
	// Debugging
	private static final String TAG = "tsbo_PrefVersion";
	
    View superview = null;
    View theView = null;
    
    public PrefVersion(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_version);
    }

    public PrefVersion(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_version);
    }

    public PrefVersion(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_version);
    }

    @Override
    protected void onClick() {
    	
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        // The version text is written on every bind because the list can rebind the row to a new
        // or reused view.
        theView = view;
        
        ((TextView) theView.findViewById(R.id.thisPreference)).setText(BoxOffice.version);
    }
}
