/*
 * A settings row that shows the current theater name from BoxOffice.getTheater and, on click,
 * starts a Net request with netHandle attached. netHandle then writes an error text or the
 * refreshed name into the theater_widget TextView of the view kept from the last onBindView, so
 * the row must be bound before those messages arrive.
 */
package com.gartatia.boxoffice.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.gartatia.boxoffice.BoxOffice;
import com.gartatia.boxoffice.R;
import com.gartatia.boxoffice.util.Net;

public class PrefTheater extends Preference {	
    View superview = null;
    View theView = null;
    
    public PrefTheater(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_theater);
    }

    public PrefTheater(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_theater);
    }

    public PrefTheater(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_theater);
    }

    public void errorMessage(String msg) {
        // Any failure here, such as a null theView before the row is first bound, is printed and
        // swallowed rather than thrown.
        try {
			((TextView) theView.findViewById(R.id.theater_widget)).setText(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        theView = view;
		((TextView) theView.findViewById(R.id.theater_widget)).setText(BoxOffice.getTheater());
    }

    @Override
    protected void onClick() {
    	new Net(netHandle).theater();
	}
    
	/**
	 * Built with no Looper argument, the handler is tied to the looper of the thread that
	 * constructs this preference, so handleMessage runs on that thread.
	 */
	public final Handler netHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes other than the three below are ignored; MSG_OOPS needs a non-null msg.obj for
			// toString.
			switch (msg.what) {
				// MSG_OOPS carries an error text in msg.obj;
				// MSG_DONE and MSG_THEATER refresh the theater name
				case BoxOffice.MSG_OOPS:
					errorMessage(msg.obj.toString());
					break;
				case BoxOffice.MSG_DONE:
				case BoxOffice.MSG_THEATER:
					((TextView) theView.findViewById(R.id.theater_widget)).setText(BoxOffice.getTheater());
					break;
			}
		}
	};
	
}
