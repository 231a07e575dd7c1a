package com.gartatia.boxoffice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.gartatia.boxoffice.util.Net;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the running stub server, a logged-in user, waits for Net and the loaders. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String USER = "usher", PASSWORD = "s3cret", THEATER = "GLOBE";

	@Before
	public void stubServerUp() throws Exception {
		// Tries about 100 times, 100 ms apart, for the stub server, then rethrows the last
		// connection error.
		for (int i = 0; ; i++) {
			// The stub.port system property must be set; without it the unboxing throws.
			try (Socket s = new Socket("127.0.0.1", Integer.getInteger("stub.port"))) {
				return;
			} catch (java.io.IOException e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** A user who logged in before: credentials and theater stored, no welcome screen. */
	static void loggedIn() {
		BoxOffice.setUsername(USER);
		BoxOffice.setPassword(PASSWORD);
		BoxOffice.setTheater(THEATER);
		BoxOffice.setShowWelcome(false);
		// No version check, so no upgrade dialog gets in the way.
		BoxOffice.setCheckForNew(false);
	}

	/** Fetches a performance's tickets into the database, as choosing it does, and leaves it chosen. */
	static void fetchTickets(String performance, String description) throws InterruptedException {
		BoxOffice.setPerformanceID(performance, description);
		final boolean[] done = { false };
		// Messages come on the main looper, so they are handled only while waitFor idles it.
		new Net(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Once MSG_DONE is seen, later messages leave done set.
				done[0] |= msg.what == BoxOffice.MSG_DONE;
			}
		}).tickets();
		waitFor("the tickets of " + performance, () -> done[0]);
	}

	/** A column of the stored ticket. */
	static String value(String ticket, String column) {
		return BoxOffice.getValue(BoxOffice.db.getTicket(ticket), column);
	}

	/** Runs the main looper until the condition holds, while Net and the loaders work on their threads. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms, about 10 s, before the test fails.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent());
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(Activity screen, int id) {
		View view = screen.findViewById(id);
		// A view that isn't VISIBLE reads as "", so a hidden message compares equal to "".
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}
}
