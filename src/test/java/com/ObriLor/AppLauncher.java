/*
 * Not meant as a test: run performs one start of the app and prints the visible screen text. It
 * follows at most one activity requested during that start, such as the login screen. It stops the
 * server at the end, which also clears the proxy properties.
 */
package com.ObriLor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not one of the tests): runs the app under Robolectric as the manifest declares it,
 * against the stand-in server, lets the loaders and the main looper settle, prints what the screen
 * shows and stops the server. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void run() throws Exception {
		AppDriver.setUp();
		Activity screen = AppDriver.launch();
		AppDriver.waitUntil("the app to start", () -> INewsApp.isInitialized);
		settle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Only the first activity the start asked for is opened; later requests are not followed.
		if (next != null) {
			screen = AppDriver.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			settle();
		}
		System.out.println("Screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
		AppDriver.stopServer();
	}

	/**
	 * About two seconds of main looper rounds with the background threads running between them.
	 */
	private static void settle() {
		// The counter makes the condition true on the 100th check, so waitUntil idles 100 times
		// with 99 sleeps of 20 ms.
		int[] rounds = { 0 };
		AppDriver.waitUntil("the loaders to settle", () -> ++rounds[0] >= 100);
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Empty text views are skipped, so only visible labels and values are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
