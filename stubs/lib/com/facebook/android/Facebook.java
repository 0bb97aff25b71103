// Stand-in for the Facebook SDK's com.facebook.android.Facebook: holds an access token and its
// expiry in memory.
package com.facebook.android;

public class Facebook {

	private String _accessToken;
	private long _accessExpires;

	public String getAccessToken() {
		return _accessToken;
	}

	public void setAccessToken(String token) {
		_accessToken = token;
	}

	public long getAccessExpires() {
		return _accessExpires;
	}

	public void setAccessExpires(long time) {
		_accessExpires = time;
	}

	/**
	 * An expiry of 0 never expires.
	 */
	public boolean isSessionValid() {
		return _accessToken != null && (_accessExpires == 0 || System.currentTimeMillis() < _accessExpires);
	}
}
