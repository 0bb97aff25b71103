// Stand-in for the Facebook SDK 3 SessionState.
package com.facebook;

/**
 * Lacks the SDK's OPENING, CREATED_TOKEN_LOADED and CLOSED_LOGIN_FAILED states.
 */
public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED
}
