/*
 * Checks the settings screen: tapping the theater row fetches the theater again and shows the
 * server's value, and tapping the logout row opens login and closes settings.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The settings screen. */
public class SettingsTest extends AppTest {
	/**
	 * Clicks a row by position through the PreferenceScreen, as a tap on the list does.
	 */
	static void tap(Preferences screen, int row) {
		PreferenceScreen rows = screen.getPreferenceScreen();
		rows.onItemClick((ListView) screen.findViewById(android.R.id.list), null, row, 0);
	}

	@Test
	public void theTheaterRowFetchesItAgainAndLogoutOpensTheLoginScreen() throws Exception {
		loggedIn();
		BoxOffice.setTheater("STALE");
		Preferences screen = start(Preferences.class);
		ListView list = screen.findViewById(android.R.id.list);
		// The list lays out its rows after start. Row 1 holds the theater widget, which shows the
		// stored value until the fetch ends.
		waitFor("the rows", () -> list.getChildCount() > 1);
		TextView theater = list.getChildAt(1).findViewById(R.id.theater_widget);
		assertEquals("STALE", theater.getText().toString());
		tap(screen, 1);
		waitFor("the theater", () -> THEATER.equals(theater.getText().toString()));
		// Row 3 is the logout row.
		tap(screen, 3);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
