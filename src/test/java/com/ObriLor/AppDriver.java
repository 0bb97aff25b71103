package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app under Robolectric against the stand-in server in stubs/: starts the server once
 * per JVM, resets the app's static state, lets loaders and the main looper run, and follows the
 * activities the app starts.
 */
final class AppDriver {

	/**
	 * Starts the stand-in server (loaded outside Robolectric's sandbox) and points the JVM's HTTP
	 * proxy at it, then clears what the app keeps in static fields from an earlier test.
	 */
	static void setUp() throws Exception {
		if (System.getProperty("http.proxyPort") == null) {
			Class<?> server = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer");
			Object running = server.getMethod("start", int.class, File.class).invoke(null, 0, new File("stubs/data"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getMethod("port").invoke(running)));
		}
		INewsApp.isInitialized = false;
		INewsApp._dateStr = null;
		SinglePubSubscribe._fromMenu = false;
		PageViewActivity.history.clear();
	}

	/**
	 * Runs the main looper until the condition holds, giving background threads time between
	 * rounds.
	 */
	static void waitUntil(String what, BooleanSupplier condition) {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Starts the app as the launcher does: a fresh process, then its main activity.
	 */
	static INewsOnTheGoActivity launch() {
		INewsApp.isInitialized = false;
		return start(INewsOnTheGoActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * Waits for the app to start an activity and returns the intent, checking its class.
	 */
	static Intent nextStarted(Class<? extends Activity> cls) {
		waitUntil("an activity to start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Starts the next activity the app asked for, which must be of the given class.
	 */
	static <T extends Activity> T follow(Class<T> cls) {
		return start(cls, nextStarted(cls));
	}

	/**
	 * Hands the finished child's result to the activity that started it for a result.
	 */
	static void returnResult(Activity parent, Intent request, Activity child) {
		assertEquals(true, child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
