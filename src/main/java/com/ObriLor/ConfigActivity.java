/*
 * Edits the settings. onCreate fills the zip field and the publisher list from INewsApp. The add
 * control starts AddSubActivity for a result, and its return rebuilds the list. Leaving by back
 * saves a non-empty zip to both the in-memory settings and the database, then finishes with
 * RESULT_OK.
 */
package com.ObriLor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.TalteBex.R;

/**
 * Settings when several publishers are offered: the active publishers, each with a remove image,
 * a control to add one, and the zip code. Leaving returns RESULT_OK, so the shelf is rebuilt.
 */
public class ConfigActivity extends Activity {

	private ListView _list;
	private EditText _zip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		_list = (ListView) findViewById(R.id.activeSubList);
		_zip = (EditText) findViewById(R.id.zipCode);
		_zip.setText(INewsApp.getSettings().getZipCode());
		refreshList();
	}

	private void refreshList() {
		// A new adapter is built on each call, so the list always reflects INewsApp's current
		// active publishers.
		_list.setAdapter(new PublisherSettingsListAdapter(this, R.layout.settingspublisheritem, INewsApp.getActivePublishers()));
	}

	/**
	 * Click handler of the add control in the settings layout.
	 */
	public void addSubscription(View v) {
		startActivityForResult(new Intent(this, AddSubActivity.class), INewsApp.CONFIG_ADDSUB_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INewsApp.CONFIG_ADDSUB_REQUEST) {
			// Refreshes whatever the result code is, so a cancelled add also rebuilds the list.
			refreshList();
		}
	}

	/**
	 * An empty zip field leaves the stored zip unchanged, as in SinglePubSubscribe.
	 */
	@Override
	public void onBackPressed() {
		// Replaces the default back handling, which is why this method sets the result and
		// finishes itself.
		String zip = _zip.getText().toString();
		if (!zip.equals("")) {
			INewsApp.getSettings().setZipCode(zip);
			INewsApp.getDatabase().updateSettings(zip);
		}
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
