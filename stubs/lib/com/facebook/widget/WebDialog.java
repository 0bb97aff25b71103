// Stand-in for the Facebook SDK 3 WebDialog: the feed dialog posts the story to the open session's
// feed in memory and reports the new post id, with no network and no web page.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Session _session;
		private OnCompleteListener _listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			_session = session;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			_listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(_session, _listener);
		}
	}

	private static int _posts = 0;

	private final Session _session;
	private final OnCompleteListener _listener;

	private WebDialog(Session session, OnCompleteListener listener) {
		_session = session;
		_listener = listener;
	}

	public void show() {
		Bundle values = null;
		FacebookException error = null;
		if (_session == null || !_session.isOpened()) {
			error = new FacebookException("Session is not open");
		} else {
			values = new Bundle();
			values.putString("post_id", "feed_" + (++_posts));
		}
		if (_listener != null) {
			_listener.onComplete(values, error);
		}
	}
}
