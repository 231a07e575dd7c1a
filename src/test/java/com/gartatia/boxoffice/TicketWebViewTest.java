/*
 * Checks that the ticket web page screen loads the page for the ticket ID it is given. It also
 * checks that links on that host stay in its own view, while links to other hosts go to the
 * system.
 */
package com.gartatia.boxoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;

/** The ticket's web page. */
public class TicketWebViewTest extends AppTest {
	@Test
	public void loadsTheTicketsPageAndSendsOtherHostsToTheSystem() {
		TicketOneWebView screen = start(TicketOneWebView.class, new Intent().putExtra("ticketid", "1000100001"));
		WebView web = screen.findViewById(R.id.webview);
		// The screen adds a hyphen after the fifth digit, so the extra 1000100001 ends the URL as
		// 10001-00001.
		assertEquals("https://secure.boxoffice.example/ta/10001-00001", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, "https://secure.boxoffice.example/ta/10001-00002"));
		// A true result means the client handled the link itself; the next started intent shows it
		// as a plain view of the same address.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/map"));
		Intent system = nextStarted();
		assertEquals(Intent.ACTION_VIEW, system.getAction());
		assertEquals("https://elsewhere.example/map", system.getDataString());
	}
}
