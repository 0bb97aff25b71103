/*
 * Checks that opening a story, and then a page tearsheet, each send a hit to both the app tracker
 * and the publisher tracker, carrying the publication's custom dimensions and a metric of 1. It
 * signs in and opens the first shelf publication through AppDriver.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Gallery;

import com.TalteBex.R;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/**
	 * Gives the last recorded hit; it throws an index error if the tracker has no hits yet.
	 */
	private static Map<String, String> latest(Tracker tracker) {
		List<Map<String, String>> hits = tracker.getHits();
		return hits.get(hits.size() - 1);
	}

	private static void assertPublicationDimensions(Map<String, String> hit) {
		assertEquals("lvg", hit.get("&cd1"));
		assertEquals("Lakeview Gazette", hit.get("&cd2"));
		// Expects today's date in M/d/yyyy, the rundate of the edition the reader opened.
		assertEquals(AppDriver.daysAgo(0, "M/d/yyyy"), hit.get("&cd3"));
		assertEquals("Lakeview Gazette Daily", hit.get("&cd4"));
		assertEquals("A", hit.get("&cd5"));
		assertEquals("1", hit.get("&cd6"));
		assertEquals("U-1001", hit.get("&cd11"));
		assertEquals("U-1001", hit.get("&uid"));
		assertEquals("Android", hit.get("&cd13"));
	}

	@Test
	public void storyAndPageViewsReachTheAppAndThePublisherTrackers() {
		ReaderActivity reader = AppDriver.openReader(AppDriver.signIn(), 0);
		Tracker app = GoogleAnalytics.getInstance(reader).getTracker("UA-APP-1");
		Tracker publisher = GoogleAnalytics.getInstance(reader).getTracker("UA-LVG-1");

		AppDriver.openStory(reader, 0);
		// Both trackers must carry identical story fields.
		for (Tracker tracker : new Tracker[] { app, publisher }) {
			Map<String, String> story = latest(tracker);
			assertEquals("Story", story.get("&cd"));
			assertEquals("Council Approves Lakefront Budget", story.get("&cd8"));
			assertEquals("1", story.get("&cm1"));
			assertPublicationDimensions(story);
		}

		shadowOf(reader).clickMenuItem(R.id.page_view);
		shadowOf((Gallery) reader.findViewById(R.id.pageGallery)).performItemClick(0);
		AppDriver.follow(PageViewActivity.class);
		// The page view hit is only sent once PageViewActivity has loaded, so the test waits on
		// the publisher tracker instead of asserting at once.
		AppDriver.waitUntil("the page view hit", () -> "Tearsheet".equals(latest(publisher).get("&cd")));
		for (Tracker tracker : new Tracker[] { app, publisher }) {
			Map<String, String> page = latest(tracker);
			assertEquals("Tearsheet", page.get("&cd"));
			assertEquals("1", page.get("&cm2"));
			assertPublicationDimensions(page);
		}
	}
}
