// Stand-in for the Facebook SDK 3 Session (a sign-in service): plain and in memory, no network.
// Opening signs in at once, and publish permissions asked for are granted.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final List<String> _permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			_permissions = permissions;
		}
	}

	private static Session _active;

	private SessionState _state = SessionState.CREATED;
	private final List<String> _permissions = new ArrayList<String>();
	private final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();

	public static Session getActiveSession() {
		return _active;
	}

	static Session getOrCreateActiveSession() {
		if (_active == null) {
			_active = new Session();
		}
		return _active;
	}

	/**
	 * allowLoginUI is ignored and the session always opens. In the SDK, false without a cached
	 * token returns null and leaves the session unopened. Callbacks also run synchronously here,
	 * before this returns.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = getOrCreateActiveSession();
		session.addCallback(callback);
		session.setState(SessionState.OPENED);
		return session;
	}

	public boolean isOpened() {
		return _state == SessionState.OPENED || _state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(_permissions);
	}

	/**
	 * Grants the permissions not held yet; the token then counts as updated. Nothing changes when
	 * all of them are held already.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open");
		}
		boolean added = false;
		for (String permission : request._permissions) {
			if (!_permissions.contains(permission)) {
				_permissions.add(permission);
				added = true;
			}
		}
		if (added) {
			setState(SessionState.OPENED_TOKEN_UPDATED);
		}
	}

	void addCallback(StatusCallback callback) {
		if (callback != null && !_callbacks.contains(callback)) {
			_callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		_callbacks.remove(callback);
	}

	private void setState(SessionState state) {
		_state = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(_callbacks)) {
			callback.call(this, state, null);
		}
	}
}
