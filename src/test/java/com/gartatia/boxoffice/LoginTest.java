/*
 * Exercises the login screen against the stub server: a good login, a refused one, the demo button
 * and the version check. The check is turned off where it would add a second request, and made to
 * find a newer version by rewriting the file the stub answers from.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Log in, demo login, version check. */
public class LoginTest extends AppTest {
	/**
	 * Turns the version check off so only the login request reaches the stub server.
	 */
	static LoginActivity typeAndContinue(String user, String password) {
		BoxOffice.setCheckForNew(false);
		LoginActivity login = start(LoginActivity.class);
		((TextView) login.findViewById(R.id.username)).setText(user);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.butt_continue).performClick();
		return login;
	}

	@Test
	public void goodLoginStoresTheTheaterAndOpensTheMainScreen() throws Exception {
		LoginActivity login = typeAndContinue(USER, PASSWORD);
		waitFor("the main screen", login::isFinishing);
		assertEquals(BoxOfficeActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The theater is never typed; it comes from the server after a good login.
		assertEquals(THEATER, BoxOffice.getTheater());
		assertEquals(USER, BoxOffice.getUsername());
	}

	@Test
	public void wrongPasswordShowsTheServersRefusal() throws Exception {
		LoginActivity login = typeAndContinue(USER, "guess");
		waitFor("the refusal", () -> text(login, R.id.errorMessage).startsWith("Login refused"));
		assertFalse(login.isFinishing());
		// The refusal leaves the welcome flag on.
		assertTrue(BoxOffice.showWelcome);
	}

	@Test
	public void demoLoginShowsDemoOnTheMainScreen() throws Exception {
		BoxOffice.setCheckForNew(false);
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.butt_demo).performClick();
		waitFor("the main screen", login::isFinishing);
		assertTrue(BoxOffice.demoMode);
		BoxOfficeActivity main = start(BoxOfficeActivity.class, nextStarted());
		assertEquals("Demo", text(main, R.id.expHeader));
	}

	@Test
	public void newerVersionBringsTheUpgradeDialogAndTheSameOneTheVersionText() throws Exception {
		// stub.version names the file the stub server answers the version check from. Writing a
		// far later version into it makes the app see a newer one.
		Path file = Path.of(System.getProperty("stub.version"));
		String current = Files.readString(file);
		Files.writeString(file, "2030.01.01.1");
		try {
			LoginActivity login = start(LoginActivity.class);
			waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() != null);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Intent download = nextStarted();
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertTrue(download.getDataString().endsWith(".apk"));
			assertFalse(BoxOffice.checkForNew);
			assertTrue(login.isFinishing());
		} finally {
			// Restored in finally, so later tests see the original version even when an assertion
			// fails.
			Files.writeString(file, current);
		}
		// With the original version back, the check finds nothing newer and the prompt ends with
		// the running version.
		BoxOffice.setCheckForNew(true);
		LoginActivity login = start(LoginActivity.class);
		waitFor("the version", () -> text(login, R.id.prompt).endsWith(" v." + BoxOffice.version));
	}
}
