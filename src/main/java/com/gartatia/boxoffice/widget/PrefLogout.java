/*
 * A settings row whose click calls BoxOffice.Logout with the row's own context and then finishes
 * the hosting activity. All three constructors set the same widget layout, so the row looks the
 * same whether it is built in code or inflated from XML. onBindView keeps the last bound row view
 * in theView.
 */
package com.gartatia.boxoffice.widget;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.gartatia.boxoffice.BoxOffice;
import com.gartatia.boxoffice.R;

public class PrefLogout extends Preference {
	// Debugging
	private static final String TAG = "tsbo_PrefLogout";
	
    View superview = null;
    View theView = null;
    
    public PrefLogout(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_logout);
    }

    public PrefLogout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_logout);
    }

    public PrefLogout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_logout);
    }

    @Override
    protected void onClick() {
    	BoxOffice.Logout(getContext());
    	((Activity)getContext()).finish();
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        theView = view;
    }
}
