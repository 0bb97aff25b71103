/*
 * Exercises the single-page view. setUp signs in, opens the first publication's reader, switches
 * it to page view, clicks the first gallery page and waits for two things: both static progress
 * dialogs must be null, and the TouchImageView must have a drawable. Link areas are tapped by
 * mapping their page coordinates through the view's image matrix. A page counts as loaded once a
 * file named after its page id appears in the files directory. PageViewActivity.pageLinks is
 * static and holds the links of whichever page is shown.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.TalteBex.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageViewTest {

	private PageViewActivity viewer;
	private TouchImageView page;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		ReaderActivity reader = AppDriver.openReader(AppDriver.signIn(), 0);
		shadowOf(reader).clickMenuItem(R.id.page_view);
		shadowOf((Gallery) reader.findViewById(R.id.pageGallery)).performItemClick(0);
		viewer = AppDriver.follow(PageViewActivity.class);
		page = (TouchImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		AppDriver.waitUntil("the page image", () -> PageViewActivity.pd == null && TouchImageView.pd == null && page.getDrawable() != null);
	}

	/**
	 * Reads the id of a page from the edition INewsApp currently holds, by section index and page
	 * index.
	 */
	private static String pageId(int section, int number) {
		return INewsApp.getEEdition().getSections().get(section).getPageList().get(number).getId();
	}

	/**
	 * Returns the first link of the given type among the links of the page currently shown, and
	 * fails the test if there is none.
	 */
	private EPageLink link(int type) {
		for (EPageLink link : PageViewActivity.pageLinks) {
			if (link.getType() == type) {
				return link;
			}
		}
		throw new AssertionError("no link of type " + type);
	}

	/**
	 * Taps the middle of a link's area, placed on screen as the view shows the page.
	 */
	private void tap(EPageLink link) {
		// Advances the main looper's clock one second, running any main-thread work due in that
		// time before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		float[] point = { link.getRectangle().centerX(), link.getRectangle().centerY() };
		// Copies the image matrix so that mapping the point leaves the view's own matrix
		// untouched. mapPoints turns the link's page coordinates into view pixels under the
		// current zoom and pan.
		Matrix shown = new Matrix(page.getImageMatrix());
		shown.mapPoints(point);
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart reach the view as a tap, not a drag.
		page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		page.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageShowsItsLinksAndFollowsThem() {
		// Link areas count from the page's bottom-left corner: the http link (0.3, 9.3, 1.6 x 0.5
		// inches) lies at the top of the 960-pixel high page shown at 96 dpi.
		RectF http = link(EPageLink.HTTP).getRectangle();
		// Worked at 96 dpi: left is 0.3 × 96 = 28.8 and right is 28.8 + 1.6 × 96 = 182.4. Top is
		// 960 − (9.3 + 0.5) × 96 = 19.2, and bottom is 19.2 + 0.5 × 96 = 67.2.
		assertEquals(28.8f, http.left, 0.1f);
		assertEquals(19.2f, http.top, 0.1f);
		assertEquals(182.4f, http.right, 0.1f);
		assertEquals(67.2f, http.bottom, 0.1f);

		tap(link(EPageLink.HTTP));
		// The http link starts an ACTION_VIEW intent carrying its address, and the email link an
		// ACTION_SEND intent with the address in EXTRA_EMAIL.
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.lakeviewgazette.example/weather", web.getDataString());

		tap(link(EPageLink.EMAIL));
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("letters@lakeviewgazette.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		tap(link(EPageLink.STORY));
		// The story link starts StoryActivity, passing the link's story id as the storyId extra.
		Intent story = AppDriver.nextStarted(StoryActivity.class);
		assertEquals(link(EPageLink.STORY).getStoryId(), story.getStringExtra("storyId"));

		// The jump link loads the second page of the first section and replaces the shared
		// pageLinks with that page's links. Back then returns to the first page instead of
		// finishing the activity.
		tap(link(EPageLink.JUMP));
		AppDriver.waitUntil("the jumped-to page", () -> TouchImageView.pd == null
				&& new File(viewer.getFilesDir(), "LVG_page_96_" + pageId(0, 1) + ".data").exists());
		assertEquals(pageId(0, 1), PageViewActivity.pageLinks.get(0).getMainId());
		AppDriver.pressBack(viewer);
		assertFalse(viewer.isFinishing());
		assertEquals(pageId(0, 0), PageViewActivity.pageLinks.get(0).getMainId());
		// The page shown again acts on its own links, not on those of the page the jump went to.
		tap(link(EPageLink.HTTP));
		assertEquals("http://www.lakeviewgazette.example/weather",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// A fling moves on from the page shown again, not from the page the jump went to.
		AppDriver.fling(page, 300, 20);
		AppDriver.waitUntil("the next page", () -> TouchImageView.pd == null);
		// The fling started from the first page again, so it lands on the second page rather than
		// on the one after it.
		assertEquals(pageId(0, 1), page._pageId);
		// Now that no jump is left to undo, back finishes the viewer.
		AppDriver.pressBack(viewer);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void flingsMoveToTheNextPageAcrossSections() {
		// The first fling reaches the second page of section 0. The second crosses into section
		// 1's first page, which shows that section 0 ends after two pages here.
		AppDriver.fling(page, 300, 20);
		AppDriver.waitUntil("the second page", () -> TouchImageView.pd == null
				&& new File(viewer.getFilesDir(), "LVG_page_96_" + pageId(0, 1) + ".data").exists());
		AppDriver.fling(page, 300, 20);
		AppDriver.waitUntil("the next section's first page", () -> TouchImageView.pd == null
				&& new File(viewer.getFilesDir(), "LVG_page_96_" + pageId(1, 0) + ".data").exists());
	}
}
