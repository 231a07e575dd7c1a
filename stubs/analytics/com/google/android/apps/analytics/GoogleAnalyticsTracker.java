package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's tracker library, which no registry serves: it has only the
 * calls BoxOffice makes and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	/**
	 * Ignores dispatchPeriod, which the library uses to schedule automatic sends.
	 */
	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}
}
