/*
 * Drives the settings screens end to end under Robolectric. The first test signs in with a zip and
 * opens settings from the shelf menu. It checks the subscription label and then that an edited zip
 * is written to the database when Back closes the screen. The second test goes from an empty shelf
 * to the config screen and then to the add screen, where a missing publisher and a wrong password
 * are refused before a login succeeds. Results go back to each starting screen through
 * AppDriver.returnResult, so steps must follow the order the app opens screens.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.TalteBex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	@Test
	public void singlePublisherSettingsShowTheSubscriptionAndSaveTheZip() {
		INewsOnTheGoActivity shelf = AppDriver.signIn("44720");
		shadowOf(shelf).clickMenuItem(R.id.settings);
		SinglePubSubscribe settings = AppDriver.follow(SinglePubSubscribe.class);
		assertEquals("Subscribed", ((TextView) settings.findViewById(R.id.sub_lbl)).getText().toString());
		assertFalse(settings.findViewById(R.id.login).isEnabled());
		EditText zip = (EditText) settings.findViewById(R.id.et_zip);
		// The zip handed to signIn comes back in the field, so the screen fills it from the saved
		// settings.
		assertEquals("44720", zip.getText().toString());

		zip.setText("10001");
		// Back both finishes the screen and saves. The zip is read from a new DB on the same
		// context, so this checks what was stored, not what the field holds.
		AppDriver.pressBack(settings);
		assertTrue(settings.isFinishing());
		assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
		assertEquals("10001", new DB(settings).loadSettings().getZipCode());
	}

	/**
	 * Walks the view tree depth first and returns the first Button labelled exactly "Add
	 * Subscription", or null if none matches. It matches by label, so renaming the button makes
	 * the click at the caller throw NullPointerException.
	 */
	private static Button addControl(View root) {
		if (root instanceof Button && ((Button) root).getText().toString().equals("Add Subscription")) {
			return (Button) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button found = addControl(((ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void severalPublishersAreAddedAndRemovedInTheSettings() {
		// An empty publisher id gives the shelf whose first item opens the config screen with no
		// active subscriptions, as the asserts below check.
		INewsApp._publisherId = "";
		INewsOnTheGoActivity shelf = AppDriver.launch();
		// The list is only there after launch work finishes, so the test polls for it instead of
		// asserting at once.
		AppDriver.waitUntil("the empty shelf", () -> shelf.findViewById(R.id.pub_lv) != null);
		shadowOf((ListView) shelf.findViewById(R.id.pub_lv)).performItemClick(0);
		Intent configRequest = AppDriver.nextStarted(ConfigActivity.class);
		ConfigActivity config = AppDriver.start(ConfigActivity.class, configRequest);
		ListView active = (ListView) config.findViewById(R.id.activeSubList);
		assertEquals(0, active.getAdapter().getCount());

		addControl(config.getWindow().getDecorView()).performClick();
		Intent addRequest = AppDriver.nextStarted(AddSubActivity.class);
		AddSubActivity add = AppDriver.start(AddSubActivity.class, addRequest);
		Spinner publishers = (Spinner) add.findViewById(R.id.publisherSpinner);
		assertEquals(3, publishers.getAdapter().getCount());
		add.findViewById(R.id.newSubDlg_okButton).performClick();
		// The refusal toast is posted to the main looper, so it is idled before the latest toast
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please select a publisher.", ShadowToast.getTextOfLatestToast());

		// Index 2 is the third of the three spinner entries. The first password is refused and the
		// screen stays open; the second is accepted and the screen finishes.
		publishers.setSelection(2);
		((EditText) add.findViewById(R.id.addSub_login)).setText("reader");
		((EditText) add.findViewById(R.id.addSub_password)).setText("gazette1");
		add.findViewById(R.id.newSubDlg_okButton).performClick();
		AppDriver.waitUntil("the refusal", () -> "Invalid Username or Password!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.addSub_password)).setText("times2");
		add.findViewById(R.id.newSubDlg_okButton).performClick();
		AppDriver.waitUntil("the subscription", add::isFinishing);
		// The add screen's result reaches the config screen only through this call, and only then
		// does the active list hold one entry.
		AppDriver.returnResult(config, addRequest, add);
		assertEquals(1, active.getAdapter().getCount());
		assertEquals("Riverton Times", ((PublisherInfo) active.getAdapter().getItem(0)).Name);

		AppDriver.pressBack(config);
		AppDriver.returnResult(shelf, configRequest, config);
		// After config returns, the new subscription's publication heads the shelf.
		assertEquals("RVT-M", ((PublicationInfo) ((ListView) shelf.findViewById(R.id.pub_lv)).getAdapter().getItem(0)).Id);

		shadowOf(shelf).clickMenuItem(R.id.settings);
		configRequest = AppDriver.nextStarted(ConfigActivity.class);
		config = AppDriver.start(ConfigActivity.class, configRequest);
		ListView again = (ListView) config.findViewById(R.id.activeSubList);
		// Builds a new row view for position 0 and clicks its action button, which removes the
		// subscription from the adapter even though the row is not attached to the list.
		again.getAdapter().getView(0, null, again).findViewById(R.id.setPubItem_actionBtn).performClick();
		assertEquals(0, again.getAdapter().getCount());
		AppDriver.pressBack(config);
		AppDriver.returnResult(shelf, configRequest, config);
		assertEquals(0, INewsApp.getSubscriptionList().size());

		// Relaunching checks that the removal still holds when the shelf loads again, for both the
		// subscriptions and the active publishers.
		INewsOnTheGoActivity restarted = AppDriver.launch();
		AppDriver.waitUntil("the shelf after a restart", () -> restarted.findViewById(R.id.pub_lv) != null);
		assertEquals(0, INewsApp.getSubscriptionList().size());
		assertEquals(0, INewsApp.getActivePublishers().size());
	}
}
