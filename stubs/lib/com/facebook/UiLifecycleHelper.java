// Stand-in for the Facebook SDK 3 UiLifecycleHelper: keeps the active session and hands its state
// changes to the activity's callback while the activity is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback _callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		_callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.getOrCreateActiveSession();
	}

	public void onResume() {
		Session.getOrCreateActiveSession().addCallback(_callback);
	}

	public void onPause() {
		Session.getOrCreateActiveSession().removeCallback(_callback);
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Empty here, whereas the SDK forwards the result to the active session to finish a sign-in.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
