/*
 * Builds MainActivity as a launch would and prints the loaded URL, the user agent and whether each
 * of the four JavaScript objects was added, so start-up can be inspected by hand. It asserts
 * nothing, so it passes as long as start-up does not throw.
 */
package com.lorvelin.tv;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app on Robolectric as the system launcher does, and prints what it gave the portal page. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.webView);

		System.out.println("URL: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("User agent: " + webView.getSettings().getUserAgentString());
		for (String name: new String[] {"player", "device", "display", "sandroid"})
			System.out.println("JavaScript object " + name + ": " + (shadowOf(webView).getJavascriptInterface(name) != null ? "added" : "missing"));
	}
}
