/*
 * Runs the two network steps of OAuth 1.0a in AsyncTasks. onCreate creates the consumer and
 * provider and starts RequestTokenTask, whose result opens the browser. The callback returns
 * through onNewIntent, which starts AccessTokenTask with the verifier. The consumer field carries
 * the request token from the first step to the second, so both steps must run in the same instance
 * of this activity. The story id and code from the starting intent are kept only to reopen
 * StoryActivity at the end.
 */
package com.ObriLor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.TalteBex.R;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * Authorizes the app with Twitter (OAuth 1.0a). It opens the authorize page, takes the
 * acmereader://twitt callback through onNewIntent, stores the access token where
 * StoryActivity.checkForTwitterKeys reads it, and reopens the story it was started from.
 */
public class TwitterAuthorizeActivity extends Activity {

	private static final String REQUEST_TOKEN_URL = "http://api.twitter.com/oauth/request_token";
	private static final String ACCESS_TOKEN_URL = "http://api.twitter.com/oauth/access_token";
	private static final String AUTHORIZE_URL = "http://api.twitter.com/oauth/authorize";
	private static final String CALLBACK_URL = "acmereader://twitt";

	private OAuthConsumer _consumer;
	private OAuthProvider _provider;
	private String _storyId;
	private String _code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_auth);

		Bundle extras = getIntent().getExtras();
		// Read under "story_id" but passed on under "storyId" when StoryActivity is reopened.
		_storyId = extras.getString("story_id");
		_code = extras.getString("code");

		_consumer = new DefaultOAuthConsumer(INewsApp.getTwitterConsumerKey(), INewsApp.getTwitterConsumerSecret());
		_provider = new DefaultOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);
		new RequestTokenTask().execute();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Other intents are ignored; only the callback URI starts the access step, using its
		// oauth_verifier query parameter.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			new AccessTokenTask().execute(uri.getQueryParameter(OAuth.OAUTH_VERIFIER));
		}
	}

	/**
	 * Gets a request token and opens the page where the user authorizes it. A null result means
	 * Twitter could not be reached.
	 */
	class RequestTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// Returns the authorize page URL for the new request token. The token and its
				// secret stay in the consumer for AccessTokenTask.
				return _provider.retrieveRequestToken(_consumer, CALLBACK_URL);
			} catch (Exception e) {
				Log.e("TwitterAuthorize", e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authUrl) {
			if (authUrl != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
			} else {
				Toast.makeText(TwitterAuthorizeActivity.this, "Unable to connect to Twitter.", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Exchanges the verifier for the access token and stores it under the keys StoryActivity reads.
	 * The story is reopened either way; without a token its tweet item starts authorization again.
	 */
	class AccessTokenTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... verifier) {
			try {
				// Signs with the request token held in the consumer and replaces it with the
				// access token, which getToken and getTokenSecret then read back.
				_provider.retrieveAccessToken(_consumer, verifier[0]);
				SharedPreferences prefs = INewsApp.getContext().getSharedPreferences("twitter-credentials", 0);
				// commit writes synchronously, and this background thread waits for it before
				// reporting success.
				prefs.edit().putString("token", _consumer.getToken()).putString("tokenSecret", _consumer.getTokenSecret()).commit();
				return true;
			} catch (Exception e) {
				Log.e("TwitterAuthorize", e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean authorized) {
			if (!authorized) {
				Toast.makeText(TwitterAuthorizeActivity.this, "Twitter authorization failed.", Toast.LENGTH_LONG).show();
			}
			// Started from this activity; finish then removes the authorization screen from the
			// back stack.
			Intent intent = new Intent(INewsApp.getContext(), StoryActivity.class);
			intent.putExtra("storyId", _storyId);
			intent.putExtra("code", _code);
			startActivity(intent);
			finish();
		}
	}
}
