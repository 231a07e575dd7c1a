/*
 * Drives the About screen through its two buttons, checking what each one stores and that the
 * screen then closes.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** About saves the typed credentials or turns demo mode on. */
public class AboutTest extends AppTest {
	@Test
	public void continueSavesTheTypedCredentials() {
		About about = start(About.class);
		((TextView) about.findViewById(R.id.username)).setText("newuser");
		((TextView) about.findViewById(R.id.password)).setText("newpass");
		// Continue stores the typed fields as the username and password before About finishes.
		about.findViewById(R.id.butt_continue).performClick();
		assertEquals("newuser", BoxOffice.getUsername());
		assertEquals("newpass", BoxOffice.getPassword());
		assertTrue(about.isFinishing());
	}

	@Test
	public void demoTurnsDemoModeOn() {
		About about = start(About.class);
		// The demo button closes About without any credentials typed.
		about.findViewById(R.id.butt_demo).performClick();
		assertTrue(BoxOffice.demoMode);
		assertTrue(about.isFinishing());
	}
}
