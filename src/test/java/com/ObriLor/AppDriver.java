/*
 * A test helper with static methods only. setUp prepares the JVM and the app's static state.
 * start, nextStarted and follow step through the activities the app asks for. waitUntil is the one
 * loop that lets the main looper and background threads progress. Flows such as signIn chain these
 * steps in a user's order: launch the shelf, take the login screen it starts, fill it in, wait for
 * it to finish, and hand its result back.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.TalteBex.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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
	 * Kept across tests so stopServer can stop the same instance.
	 */
	private static Object server;

	/**
	 * Starts the stand-in server (loaded outside Robolectric's sandbox) and points the JVM's HTTP
	 * proxy at it, then clears what the app keeps in static fields from an earlier test.
	 */
	static void setUp() throws Exception {
		// The proxy port doubles as the started flag: once it is set, later calls in the JVM reuse
		// the server until stopServer clears it.
		if (System.getProperty("http.proxyPort") == null) {
			Class<?> standIn = ClassLoader.getSystemClassLoader().loadClass("standin.StandInServer");
			// Port 0 lets the server pick a free port, which is read back through port() for the
			// proxy setting.
			server = standIn.getMethod("start", int.class, File.class).invoke(null, 0, new File("stubs/data"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(standIn.getMethod("port").invoke(server)));
		}
		// These statics outlive any activity, so clearing them gives each test fresh app state.
		INewsApp.isInitialized = false;
		INewsApp._dateStr = null;
		SinglePubSubscribe._fromMenu = false;
		PageViewActivity.history.clear();
	}

	static void stopServer() throws Exception {
		server.getClass().getMethod("stop").invoke(server);
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.proxyHost");
	}

	/**
	 * Runs the main looper until the condition holds, giving background threads time between
	 * rounds.
	 */
	static void waitUntil(String what, BooleanSupplier condition) {
		// 1500 rounds with a 20 ms sleep give roughly 30 seconds, plus idle time, before the wait
		// fails.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and goes straight to the failure.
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
		// Cleared so the app runs its start-up initialisation again, as a new process would.
		INewsApp.isInitialized = false;
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks that the manifest's launcher entry is still the shelf activity.
		assertEquals(INewsOnTheGoActivity.class.getName(), launcher.getComponent().getClassName());
		return start(INewsOnTheGoActivity.class, launcher);
	}

	/**
	 * Waits for the app to start an activity and returns the intent, checking its class.
	 */
	static Intent nextStarted(Class<? extends Activity> cls) {
		// The wait only peeks, so it does not consume the intent. The intent is then taken, so a
		// second call sees the next start.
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
		// A child that has not finished has no final result to pass back.
		assertEquals(true, child.isFinishing());
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/**
	 * Fills the login screen the app opened and taps its subscribe button.
	 */
	static void logIn(SinglePubSubscribe login, String user, String password) {
		// Enters an empty zip, which leaves any stored zip as it was.
		logIn(login, user, password, "");
	}

	static void logIn(SinglePubSubscribe login, String user, String password, String zip) {
		((EditText) login.findViewById(R.id.et_zip)).setText(zip);
		((EditText) login.findViewById(R.id.login)).setText(user);
		((EditText) login.findViewById(R.id.pwd)).setText(password);
		login.findViewById(R.id.sub_btn).performClick();
	}

	/**
	 * First start of the single-publisher app: logs in as the configured publisher's subscriber
	 * and returns the shelf it comes back to.
	 */
	static INewsOnTheGoActivity signIn() {
		return signIn("");
	}

	/**
	 * The same, with a zip code entered on the login screen, which saves it in the settings.
	 */
	static INewsOnTheGoActivity signIn(String zip) {
		INewsOnTheGoActivity shelf = launch();
		Intent request = nextStarted(SinglePubSubscribe.class);
		SinglePubSubscribe login = start(SinglePubSubscribe.class, request);
		logIn(login, "reader", "gazette1", zip);
		// Logging in goes through the server, so this waits for the login screen to finish rather
		// than just for the click.
		waitUntil("the login to finish", login::isFinishing);
		// Delivers the login result to the shelf as the system would through onActivityResult.
		returnResult(shelf, request, login);
		return shelf;
	}

	/**
	 * A date this many days before today, in the given format.
	 */
	static String daysAgo(int days, String format) {
		// For example, days 35 gives the date five weeks back, and the format "MMMM yyyy" yields
		// the month title the calendar shows.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -days);
		return new SimpleDateFormat(format).format(day.getTime());
	}

	/**
	 * Taps a publication on the shelf and waits until the reader shows its edition.
	 */
	static ReaderActivity openReader(INewsOnTheGoActivity shelf, int position) {
		ListView shelfList = (ListView) shelf.findViewById(R.id.pub_lv);
		shadowOf(shelfList).performItemClick(position);
		ReaderActivity reader = follow(ReaderActivity.class);
		// The reader counts as ready once its section view exists and holds at least one child.
		waitUntil("the edition", () -> reader.findViewById(R.id.sectionView) != null
				&& ((android.view.ViewGroup) reader.findViewById(R.id.sectionView)).getChildCount() > 0);
		return reader;
	}

	/**
	 * A horizontal fling across the view, from fromX to toX.
	 */
	static void fling(View view, float fromX, float toX) {
		// For example, from 300 to 0 gives moves at 240, 180, 120 and 60, 10 ms apart, then the up
		// at 0 after 50 ms; y stays at 50.
		long down = SystemClock.uptimeMillis();
		float y = 50;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, y, 0));
		// Idling lets the handlers posted by the gesture run before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps a story in the reader's list and starts the story screen it opens.
	 */
	static StoryActivity openStory(ReaderActivity reader, int position) {
		shadowOf((ListView) reader.findViewById(R.id.storyListView)).performItemClick(position);
		return follow(StoryActivity.class);
	}

	/**
	 * Presses and releases the back key on the activity.
	 */
	static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
