/*
 * Launches the activity the package manager gives as the launch intent. It checks that a new user
 * is sent to login and that a logged-in user stays on the main screen with its first prompt.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher activity, as the manifest declares it. */
public class StartTest extends AppTest {
	/**
	 * The launch intent comes from the package manager, so the test follows whichever activity the
	 * manifest declares as launcher.
	 */
	static Activity launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gartatia.boxoffice");
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, launcher).setup().get();
	}

	@Test
	public void newUserGetsTheLoginScreen() throws Exception {
		launch();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void loggedInUserGetsTheMainScreen() throws Exception {
		loggedIn();
		Activity main = launch();
		// A logged-in user stays on the launched screen, and nothing else is started.
		assertNull(nextStarted());
		assertEquals("BoxOffice", text(main, R.id.headerMessage));
		assertEquals("First step: Select A Performance", text(main, R.id.prompt));
	}
}
