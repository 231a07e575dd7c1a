/*
 * Starts the main screen for a stored user and checks where each button and menu item leads. It
 * also checks the detours to login for a user with no theater or no password.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The main screen's buttons, menu and prompt. */
public class MainScreenTest extends AppTest {
	@Test
	public void buttonsAndMenuOpenTheirScreens() throws Exception {
		loggedIn();
		BoxOffice.setPerformanceID("G-1", "Hamlet - Friday");
		BoxOfficeActivity main = start(BoxOfficeActivity.class);
		assertEquals("You are ready to scan!", text(main, R.id.prompt));
		// buttons and screens are parallel arrays: the i-th button must open the i-th screen.
		int[] buttons = { R.id.butt_perflist, R.id.butt_scanner, R.id.butt_settings, R.id.butt_history,
				R.id.butt_ticketlist, R.id.butt_about };
		Class<?>[] screens = { PerformanceListActivity.class, ScannerListActivity.class, Preferences.class,
				HistoryListActivity.class, TicketListActivity.class, About.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
		// Same pairing for menu items, and the two arrays must stay the same length.
		int[] items = { R.id.performance, R.id.settings, R.id.ticketlistmenu };
		Class<?>[] itemScreens = { PerformanceListActivity.class, Preferences.class, TicketListActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(itemScreens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void aUserWithoutATheaterGetsTheLoginScreenWhileItIsFetched() throws Exception {
		BoxOffice.setUsername(USER);
		BoxOffice.setPassword(PASSWORD);
		BoxOffice.setShowWelcome(false);
		// With no stored theater, the main screen sends the user to login and starts fetching the
		// theater; the wait shows that fetch completes.
		start(BoxOfficeActivity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitFor("the theater", () -> THEATER.equals(BoxOffice.getTheater()));
	}

	@Test
	public void theTicketListButtonSendsAUserWithoutCredentialsToLogin() throws Exception {
		loggedIn();
		BoxOfficeActivity main = start(BoxOfficeActivity.class);
		// The password is cleared after start, so the credentials are checked when the button is
		// clicked, not at launch.
		BoxOffice.setPassword("");
		main.findViewById(R.id.butt_ticketlist).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
