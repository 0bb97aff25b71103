/*
 * Drives ReaderActivity opened from the signed-in shelf. The areas covered are the newer-edition
 * prompt and what each answer loads, the section buttons and story lists, the banner ad, breaking
 * news, page view, the saved copy used offline, and the video icon on a story row. lastSaw rewinds
 * the rundate the shelf remembers for a publication, so that opening it raises the prompt.
 * AppDriver.waitUntil waits for background loads, and assertions read the shared current edition
 * from INewsApp.getEEdition.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.TalteBex.R;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private INewsOnTheGoActivity shelf;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		shelf = AppDriver.signIn();
	}

	private static String titleAt(ListView list, int position) {
		return ((EStory) list.getAdapter().getItem(position)).getTitle();
	}

	/**
	 * The edition of the publication the shelf saw last, as if it had not been opened since.
	 */
	private static void lastSaw(String publicationId, int daysAgo) throws Exception {
		// Formats the date daysAgo days back and parses it again with the same pattern, which
		// gives midnight of that day as the rundate last seen.
		INewsApp.findPublication(publicationId).LatestRundate = new SimpleDateFormat("MM/dd/yyyy").parse(AppDriver.daysAgo(daysAgo, "MM/dd/yyyy"));
	}

	private static AlertDialog newerEditionPrompt() {
		// The prompt appears only after the reader's check finishes, so the test waits for it
		// before reading the message.
		AppDriver.waitUntil("the newer edition prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A newer publication is available.  Do you want to download this?", shadowOf(prompt).getMessage().toString());
		return prompt;
	}

	/**
	 * Taps a publication on the shelf and returns its reader, which loads nothing until the newer
	 * edition prompt is answered.
	 */
	private ReaderActivity openAtThePrompt(int position) {
		// The item click runs the shelf's own handler, and follow starts the ReaderActivity it
		// asked for.
		shadowOf((ListView) shelf.findViewById(R.id.pub_lv)).performItemClick(position);
		return AppDriver.follow(ReaderActivity.class);
	}

	@Test
	public void readerLoadsTheNewerEditionAndMovesBetweenSections() throws Exception {
		// The shelf last saw yesterday's daily; the server has today's.
		lastSaw("LVG-D", 1);
		ReaderActivity reader = openAtThePrompt(0);
		// Answering yes must load today's edition in place of the one last seen.
		newerEditionPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitUntil("today's edition", () -> AppDriver.daysAgo(0, "MM/dd/yyyy").equals(INewsApp.getEEdition().getRundate()));

		LinearLayout sections = (LinearLayout) reader.findViewById(R.id.sectionView);
		// The edition has three sections, so three buttons appear; the first is labelled with its
		// section's name and shows a list of four stories.
		AppDriver.waitUntil("the section buttons", () -> sections.getChildCount() == 3);
		assertEquals("News", ((Button) sections.getChildAt(0)).getText().toString());
		ListView stories = (ListView) reader.findViewById(R.id.storyListView);
		assertEquals(4, stories.getAdapter().getCount());
		assertEquals("Council Approves Lakefront Budget", titleAt(stories, 0));

		AppDriver.waitUntil("the logo", () -> ((ImageView) reader.findViewById(R.id.mastHead)).getDrawable() != null);
		// Clicking the loaded banner opens its target address with ACTION_VIEW.
		ImageView banner = (ImageView) reader.findViewById(R.id.adImage);
		AppDriver.waitUntil("the banner ad", () -> banner.getDrawable() != null);
		banner.performClick();
		Intent ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ad.getAction());
		assertEquals("http://www.lakeviewgazette.example/subscribe", ad.getDataString());

		// The second section's button swaps the list to that section's three stories. A fling on
		// the list then moves on to the following section, whose first story is read from the list
		// looked up again by id.
		sections.getChildAt(1).performClick();
		assertEquals(3, stories.getAdapter().getCount());
		assertEquals("Farmers Market Moves Indoors", titleAt(stories, 0));
		AppDriver.fling(stories, 300, 20);
		assertEquals("Gulls Clinch Division Title", titleAt((ListView) reader.findViewById(R.id.storyListView), 0));

		// The breaking news menu replaces the list's adapter with the single breaking story.
		shadowOf(reader).clickMenuItem(R.id.breaking_news);
		ListAdapter breaking = stories.getAdapter();
		assertEquals(1, breaking.getCount());
		assertEquals("Winter Storm Expected Friday", ((EStory) breaking.getItem(0)).getTitle());

		// Page view shows the page gallery, hides the story list, and the gallery must hold at
		// least one page.
		shadowOf(reader).clickMenuItem(R.id.page_view);
		Gallery pages = (Gallery) reader.findViewById(R.id.pageGallery);
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(View.GONE, stories.getVisibility());
		assertTrue(pages.getAdapter().getCount() > 0);

		// The publication list menu finishes the reader, which leads back to the shelf.
		shadowOf(reader).clickMenuItem(R.id.publication_list);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void answeringNoKeepsTheEditionOnTheShelf() throws Exception {
		// The weekly was last seen seven days ago. Answering no must keep that week-old edition
		// rather than load a newer one.
		lastSaw("LVG-W", 7);
		ReaderActivity reader = openAtThePrompt(1);
		newerEditionPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.waitUntil("the week-old edition", () -> AppDriver.daysAgo(7, "MM/dd/yyyy").equals(INewsApp.getEEdition().getRundate()));

		// This weekly has no breaking story, so the breaking view shows its message row.
		shadowOf(reader).clickMenuItem(R.id.breaking_news);
		ListView stories = (ListView) reader.findViewById(R.id.storyListView);
		assertEquals(1, stories.getAdapter().getCount());
		// The message is served as an EStory whose body holds the text, so the list still has one
		// row.
		assertEquals("There are no breaking news stories at the moment.", ((EStory) stories.getAdapter().getItem(0)).getBody());
	}

	@Test
	public void theEditionLoadsOnlyOnceThePromptIsAnswered() throws Exception {
		lastSaw("LVG-D", 1);
		ReaderActivity reader = openAtThePrompt(0);
		AlertDialog prompt = newerEditionPrompt();
		// The loading screen names the rundate being loaded: none until the answer.
		TextView loading = (TextView) reader.findViewById(R.id.loadPubDate);
		assertEquals("", loading.getText().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppDriver.daysAgo(0, "MM-dd-yyyy"), loading.getText().toString());
		AppDriver.waitUntil("today's edition", () -> AppDriver.daysAgo(0, "MM/dd/yyyy").equals(INewsApp.getEEdition().getRundate()));
	}

	@Test
	public void withoutANetworkTheReaderShowsTheSavedCopy() throws Exception {
		// Opens the publication once while online, so a copy is saved, and goes back to the shelf
		// through the menu.
		shadowOf(AppDriver.openReader(shelf, 0)).clickMenuItem(R.id.publication_list);
		ConnectivityManager network = (ConnectivityManager) INewsApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection.
		shadowOf(network).setActiveNetworkInfo(null);
		// The proxy port is restored in finally, so later tests can reach the server again even if
		// this open throws.
		String port = System.getProperty("http.proxyPort");
		// Nothing answers on port 1, so no request reaches the server either.
		System.setProperty("http.proxyPort", "1");
		try {
			AppDriver.openReader(shelf, 0);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// All three sections come from the saved copy, since no request could reach the server.
		assertEquals(3, INewsApp.getEEdition().getSectionCount());
	}

	@Test
	public void aVideoStoryRowShowsThePlayIcon() {
		// The first story of the second section is the video story. Its row, built fresh with a
		// null convertView, must show a drawable in the media icon.
		ReaderActivity reader = AppDriver.openReader(shelf, 0);
		((LinearLayout) reader.findViewById(R.id.sectionView)).getChildAt(1).performClick();
		ListView stories = (ListView) reader.findViewById(R.id.storyListView);
		assertEquals("Farmers Market Moves Indoors", titleAt(stories, 0));
		View row = stories.getAdapter().getView(0, null, stories);
		assertNotNull(((ImageView) row.findViewById(R.id.storyMedia)).getDrawable());
	}
}
