/*
 * Tests the reader's search. The search menu opens an AlertDialog whose view is an EditText.
 * Confirming a term starts SearchActivity with the stories passed in the intent; an empty term
 * only shows a toast and stays in the reader. SearchActivity counts the occurrences, lists the
 * matching stories, and with highlighting checked opens a story with the matches marked as
 * background-colour spans.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		reader = AppDriver.openReader(AppDriver.signIn(), 0);
	}

	/**
	 * Types the term into the dialog's EditText and clicks its positive button. It then idles the
	 * main looper so the work that click posts runs before any assertion.
	 */
	private void search(String term) {
		shadowOf(reader).clickMenuItem(R.id.search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(term);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchListsTheMatchingStoriesAndHighlightsThem() {
		search("council");
		Intent request = AppDriver.nextStarted(SearchActivity.class);
		// The intent carries four stories, while only three of them match, so the matching is done
		// by SearchActivity and not before it starts.
		ArrayList<EStory> handedOn = request.getParcelableArrayListExtra("story_data");
		assertEquals(4, handedOn.size());
		assertEquals("Council Approves Lakefront Budget", handedOn.get(0).getTitle());

		SearchActivity results = AppDriver.start(SearchActivity.class, request);
		TextView summary = (TextView) results.findViewById(R.id.tv_num_occurrences);
		// The summary is filled once the search finishes, so the test waits for text before
		// comparing counts.
		AppDriver.waitUntil("the results", () -> summary.getText().length() > 0);
		// Seven occurrences spread over three stories, listed in the order checked below.
		assertEquals("Found 7 occurrence(s) of \"council\" in 3 stories.", summary.getText().toString());
		ListView list = (ListView) results.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Council Approves Lakefront Budget", ((SearchResult) list.getAdapter().getItem(0)).getStoryTitle());
		assertEquals("Library Expansion Opens Doors", ((SearchResult) list.getAdapter().getItem(1)).getStoryTitle());
		assertEquals("Zoning Board Hears Harbor Plan", ((SearchResult) list.getAdapter().getItem(2)).getStoryTitle());

		((CheckBox) results.findViewById(R.id.cb_highlight)).setChecked(true);
		shadowOf(list).performItemClick(2);
		StoryActivity story = AppDriver.follow(StoryActivity.class);
		Spanned body = (Spanned) ((TextView) story.findViewById(R.id.storyBody)).getText();
		assertEquals(2, body.getSpans(0, body.length(), BackgroundColorSpan.class).length);
	}

	@Test
	public void anEmptyTermAsksForOne() {
		// An empty term must start no activity and must leave the story list shown.
		search("");
		assertEquals("Please enter a search term.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(reader.findViewById(R.id.storyListView).isShown());
	}
}
