package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** A refusal on a fetch logs out to the login screen with the server's message. */
public class RefusalTest extends AppTest {
	@Test
	public void aRefusedFetchReturnsToTheLoginScreenWithTheServersMessage() throws Exception {
		loggedIn();
		// The stored password no longer matches, so the stub refuses the fetch; the screen logs
		// out to login with the refusal.
		BoxOffice.setPassword("changed");
		PerformanceListActivity screen = start(PerformanceListActivity.class);
		waitFor("the logout", screen::isFinishing);
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity shown = start(LoginActivity.class, login);
		assertTrue(text(shown, R.id.errorMessage).startsWith("Login refused"));
	}
}
