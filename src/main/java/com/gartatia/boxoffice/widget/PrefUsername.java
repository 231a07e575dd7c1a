/*
 * A settings row that shows the name from BoxOffice.getUsername in its username_widget TextView
 * each time the row is bound. onClick is not overridden, so clicks get Preference's default
 * handling.
 */
package com.gartatia.boxoffice.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.gartatia.boxoffice.BoxOffice;
import com.gartatia.boxoffice.R;

public class PrefUsername extends Preference {
	// Debugging
	private static final String TAG = "tsbo_PrefUsername";
	
    View superview = null;
    View theView = null;
    
    public PrefUsername(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_username);
    }

    public PrefUsername(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_username);
    }

    public PrefUsername(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_username);
    }

    @Override
    protected void onBindView(View view) {
        // The name is read at bind time, not at construction, so a changed username shows up
        // whenever the list rebinds this row.
        super.onBindView(view);
        
        ((TextView) view.findViewById(R.id.username_widget)).setText(BoxOffice.getUsername());
        
        theView = view;
    }
}
