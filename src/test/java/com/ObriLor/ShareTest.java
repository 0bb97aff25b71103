/*
 * Tests sharing from a story after setUp signs in and opens the first publication. Without keys
 * only e-mail is offered. With Twitter keys, the first share runs the OAuth round trip and the
 * second opens a compose dialog that counts down from 140 characters and posts. The test then
 * reads the post back with the stored token. With a Facebook app id the story is posted and a
 * toast reports its id. The keys are static fields on INewsApp, so each test sets them before
 * opening the story.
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
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.TalteBex.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		reader = AppDriver.openReader(AppDriver.signIn(), 0);
	}

	/**
	 * What a browser does with the authorize page: the stand-in server approves and redirects to
	 * the app's callback.
	 */
	private static Uri approve(Uri authorizePage) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(authorizePage.toString()).openConnection();
		// Redirects are not followed, so the 302 and its Location header, the app's callback URI,
		// can be read directly.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		return Uri.parse(page.getHeaderField("Location"));
	}

	@Test
	public void withoutKeysTheShareItemsAreHidden() {
		StoryActivity story = AppDriver.openStory(reader, 0);
		// A RoboMenu lets onCreateOptionsMenu run directly and its items be looked up afterwards.
		Menu menu = new RoboMenu(story);
		story.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.email));
		assertNull(menu.findItem(R.id.twitter));
		assertNull(menu.findItem(R.id.facebook));
	}

	@Test
	public void twitterAuthorizesThenTweetsTheStory() throws Exception {
		INewsApp._twitterKey = "consumer-key";
		INewsApp._twitterSecret = "consumer-secret";
		StoryActivity story = AppDriver.openStory(reader, 0);
		shadowOf(story).clickMenuItem(R.id.twitter);
		// With no token stored yet, choosing Twitter closes the story and starts the authorize
		// screen instead of composing.
		assertTrue(story.isFinishing());

		Intent request = AppDriver.nextStarted(TwitterAuthorizeActivity.class);
		ActivityController<TwitterAuthorizeActivity> auth = Robolectric.buildActivity(TwitterAuthorizeActivity.class, request).setup();
		// The browser intent shows up only after background work, so the test polls for it before
		// taking it.
		AppDriver.waitUntil("the authorize page", () -> shadowOf(auth.get()).peekNextStartedActivity() != null);
		Intent browser = shadowOf(auth.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Delivering the redirect as a new intent is how the authorize screen receives the
		// approved callback.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, approve(browser.getData())));

		StoryActivity again = AppDriver.follow(StoryActivity.class);
		// The "twitter-credentials" preferences hold the token and secret that the callback
		// stored; they are used below to read the post back.
		SharedPreferences credentials = again.getSharedPreferences("twitter-credentials", 0);
		shadowOf(again).clickMenuItem(R.id.twitter);
		Dialog tweet = ShadowDialog.getLatestDialog();
		EditText text = (EditText) tweet.findViewById(R.id.tw_text);
		TextView counter = (TextView) tweet.findViewById(R.id.tw_characters);
		Button send = (Button) tweet.findViewById(R.id.tw_btn_ok);
		assertTrue(text.getText().toString().startsWith("I just read \"Council Approves Lakefront Budget\"."));
		// The counter is 140 minus the text length; for example, 30 characters show "110
		// characters remaining."
		assertEquals((140 - text.length()) + " characters remaining.", counter.getText().toString());

		// 141 NUL chars turned into 'x' give 140 - 141 = -1. The counter turns red and Send is
		// disabled.
		text.setText(new String(new char[141]).replace('\0', 'x'));
		assertEquals("-1 characters remaining.", counter.getText().toString());
		assertEquals(Color.RED, counter.getCurrentTextColor());
		assertFalse(send.isEnabled());

		text.setText("Reading the lakefront budget story");
		send.performClick();
		AppDriver.waitUntil("the tweet", () -> "Tweet sent successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(tweet.isShowing());
		// A client built from the same consumer pair and the stored token reads back the latest
		// status, which must be the text sent.
		Twitter account = new Twitter("", new OAuthSignpostClient("consumer-key", "consumer-secret",
				credentials.getString("token", null), credentials.getString("tokenSecret", null)));
		assertEquals("Reading the lakefront budget story", account.getStatus().text);
	}

	@Test
	public void facebookPublishesTheStory() {
		INewsApp._fbAppId = "1234567890";
		StoryActivity story = AppDriver.openStory(reader, 0);
		shadowOf(story).clickMenuItem(R.id.facebook);
		// The post finishes through the main looper, so it is idled before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Posted story, id: "));
	}
}
