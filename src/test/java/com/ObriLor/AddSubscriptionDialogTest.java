/*
 * Robolectric tests of AddSubscriptionDialog. The spinner lists publisher names. The OK button
 * closes the dialog and exposes the chosen publisher's id with the typed login and password.
 * Cancel closes it with isCancelled true.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.TalteBex.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddSubscriptionDialogTest {

	private AddSubscriptionDialog dialog;

	@Before
	public void setUp() {
		ArrayList<PublisherInfo> publishers = new ArrayList<PublisherInfo>();
		// The spinner shows each PublisherInfo's third constructor argument, and getSelectedId
		// returns its first, as the OK test asserts.
		publishers.add(new PublisherInfo("YOUR_PUBLISHER_ID", "lvg", "Lakeview Gazette", "LVG"));
		publishers.add(new PublisherInfo("RVT-200", "rvt", "Riverton Times", "RVT"));
		dialog = new AddSubscriptionDialog(Robolectric.buildActivity(Activity.class).setup().get(), publishers);
		// Showing the dialog inflates its content, so findViewById can reach the fields.
		dialog.show();
	}

	@Test
	public void okHandsTheChosenPublisherAndCredentialsToTheCaller() {
		Spinner spinner = (Spinner) dialog.findViewById(R.id.publisherSpinner);
		assertEquals("Riverton Times", spinner.getAdapter().getItem(1));
		// Position 1 is the second publisher, so the id expected back is "RVT-200".
		spinner.setSelection(1);
		((EditText) dialog.findViewById(R.id.addSub_login)).setText("reader");
		((EditText) dialog.findViewById(R.id.addSub_password)).setText("times2");
		dialog.findViewById(R.id.newSubDlg_okButton).performClick();

		assertFalse(dialog.isShowing());
		assertFalse(dialog.isCancelled());
		assertEquals("RVT-200", dialog.getSelectedId());
		assertEquals("reader", dialog.getLogin());
		assertEquals("times2", dialog.getPwd());
	}

	@Test
	public void cancelIsReported() {
		dialog.findViewById(R.id.newSubDlg_cancelButton).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(dialog.isCancelled());
	}
}
