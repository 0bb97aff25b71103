/*
 * Drives the app's first start end to end through AppDriver. The launched shelf asks for
 * SinglePubSubscribe; the test reads that intent, starts the login screen from it and hands its
 * result back to the shelf, standing in for the system. Later launches check what the login left
 * saved. AppDriver.setUp runs before every test. The auto-login fields are reset in finally so
 * they do not carry into other tests.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.TalteBex.R;
import com.velrania.ETNApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	@Test
	public void firstStartLogsInAndTheNextStartGoesStraightToTheShelf() {
		// Confirms that Robolectric built the app's own ETNApp application, which the rest of the
		// test relies on.
		assertTrue(RuntimeEnvironment.getApplication() instanceof ETNApp);
		INewsOnTheGoActivity shelf = AppDriver.launch();
		assertNotNull(shelf.findViewById(R.id.loaderbackground));

		// nextStarted returns the intent the shelf asked to start, and start builds the login
		// screen from that intent, so the screen sees exactly what the shelf put in it.
		Intent request = AppDriver.nextStarted(SinglePubSubscribe.class);
		SinglePubSubscribe login = AppDriver.start(SinglePubSubscribe.class, request);
		assertEquals("Login: Lakeview Gazette", ((TextView) login.findViewById(R.id.settings_lbl)).getText().toString());
		AppDriver.waitUntil("the publisher logo", () -> ((ImageView) login.findViewById(R.id.pub_logo)).getDrawable() != null);

		// A wrong password must raise the refusal toast and leave the login screen open for
		// another try.
		AppDriver.logIn(login, "reader", "wrong");
		AppDriver.waitUntil("the refusal", () -> "Invalid Username or Password!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());

		AppDriver.logIn(login, "reader", "gazette1");
		AppDriver.waitUntil("the login to finish", login::isFinishing);
		// Delivers the finished login screen's result to the shelf for the intent it requested;
		// only then does the shelf fill its list.
		AppDriver.returnResult(shelf, request, login);
		ListView shelfList = (ListView) shelf.findViewById(R.id.pub_lv);
		assertEquals(2 + 1, shelfList.getAdapter().getCount());

		// A second launch must show the shelf directly, and no activity may be started, so the
		// saved login is reused.
		INewsOnTheGoActivity again = AppDriver.launch();
		AppDriver.waitUntil("the shelf", () -> again.findViewById(R.id.pub_lv) != null);
		assertEquals(3, ((ListView) again.findViewById(R.id.pub_lv)).getAdapter().getCount());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aLoginWithSpacesAndAnAmpersandOpensItsEdition() {
		INewsOnTheGoActivity shelf = AppDriver.launch();
		Intent request = AppDriver.nextStarted(SinglePubSubscribe.class);
		SinglePubSubscribe login = AppDriver.start(SinglePubSubscribe.class, request);
		AppDriver.logIn(login, "lake reader", "gazette 1&2");
		AppDriver.waitUntil("the login to finish", login::isFinishing);
		AppDriver.returnResult(shelf, request, login);

		AppDriver.openReader(shelf, 0);
		assertEquals(AppDriver.daysAgo(0, "MM/dd/yyyy"), INewsApp.getEEdition().getRundate());
	}

	@Test
	public void anUnknownPublisherOpensTheLoginScreenAndBackReturnsToTheShelf() {
		// With a publisher id the server does not know, the login screen stays open. Pressing back
		// and returning its result must still leave the shelf showing its list.
		INewsApp._publisherId = "NO-SUCH-PUBLISHER";
		INewsOnTheGoActivity shelf = AppDriver.launch();
		Intent request = AppDriver.nextStarted(SinglePubSubscribe.class);
		SinglePubSubscribe login = AppDriver.start(SinglePubSubscribe.class, request);
		assertFalse(login.isFinishing());
		AppDriver.pressBack(login);
		AppDriver.returnResult(shelf, request, login);
		assertNotNull(shelf.findViewById(R.id.pub_lv));
	}

	@Test
	public void autoLoginLogsInOnlyWhenTheLoginScreenIsShown() {
		// Marks the preferences as registered, so the login screen the shelf starts is already
		// finishing. A login screen then opened for an unknown publisher, with auto-login
		// credentials set, must show no dialog at all.
		RuntimeEnvironment.getApplication().getSharedPreferences("Lakeview Gazette-prefs", 0).edit().putBoolean("registered", true).commit();
		INewsApp._autoLoginUserName = "reader";
		INewsApp._autoLoginPassWord = "gazette1";
		try {
			AppDriver.launch();
			SinglePubSubscribe registered = AppDriver.follow(SinglePubSubscribe.class);
			assertTrue(registered.isFinishing());
			Intent unknown = new Intent(RuntimeEnvironment.getApplication(), SinglePubSubscribe.class).putExtra("publisher_id", "NO-SUCH-PUBLISHER");
			AppDriver.start(SinglePubSubscribe.class, unknown);
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			INewsApp._autoLoginUserName = "";
			INewsApp._autoLoginPassWord = "";
		}
	}

	@Test
	public void aLoginScreenDestroyedWhileLoggingInLeavesNoDialogBehind() {
		AppDriver.launch();
		// Built with an ActivityController rather than AppDriver.start, so the test can drive
		// pause, stop and destroy itself while the login request is still running.
		ActivityController<SinglePubSubscribe> login = Robolectric.buildActivity(SinglePubSubscribe.class, AppDriver.nextStarted(SinglePubSubscribe.class)).setup();
		AppDriver.logIn(login.get(), "reader", "gazette1");
		// The latest dialog is the progress dialog that logIn brought up. Once the activity is
		// destroyed it must no longer be showing, and the request must still finish the activity
		// afterwards.
		Dialog progress = ShadowDialog.getLatestDialog();
		login.pause().stop().destroy();
		assertFalse(progress.isShowing());
		AppDriver.waitUntil("the login to finish", login.get()::isFinishing);
	}
}
