/*
 * Checks the publication shelf after sign-in. It has three rows. The second row's front page is
 * composed into a file in the files directory and shown at 510 by 392. The last row shows the add
 * image, and tapping a row opens the reader with its id and today's rundate. The second test
 * points HTTP at a dead proxy port so a front page download fails. It then checks that no file is
 * left behind, so the next request downloads the page again.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.TalteBex.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	@Test
	public void shelfDrawsEachFrontPageAndOpensThePublicationAtItsLatestRundate() {
		INewsOnTheGoActivity shelf = AppDriver.signIn();
		ListView list = (ListView) shelf.findViewById(R.id.pub_lv);
		assertEquals(3, list.getAdapter().getCount());

		ImageView front = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.pub_img);
		// The composed page is cached under the files directory as "LVG_" + page name + ".data".
		// It appears only after background work, so the test waits for the file.
		File composed = new File(shelf.getFilesDir(), "LVG_newspaper_page_16_LVG-W.data");
		AppDriver.waitUntil("the weekly's front page on the shelf", composed::exists);
		Bitmap shown = ((BitmapDrawable) front.getDrawable()).getBitmap();
		assertEquals(510, shown.getWidth());
		assertEquals(392, shown.getHeight());

		ImageView trailing = (ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.pub_img);
		// getCreatedFromResId tells which resource the bitmap was decoded from, here the add
		// placeholder.
		assertEquals(R.drawable.touchtoadd, shadowOf(((BitmapDrawable) trailing.getDrawable()).getBitmap()).getCreatedFromResId());

		shadowOf(list).performItemClick(1);
		Intent reading = AppDriver.nextStarted(ReaderActivity.class);
		assertEquals("LVG-W", reading.getStringExtra("publicationId"));
		// daysAgo(0, "MM-dd-yyyy") is today's date in that form, the publication's latest rundate.
		assertEquals(AppDriver.daysAgo(0, "MM-dd-yyyy"), reading.getStringExtra("rundate"));
	}

	@Test
	public void aFrontPageThatFailedToDownloadIsFetchedAgain() {
		INewsOnTheGoActivity shelf = AppDriver.signIn();
		ImageView front = new ImageView(shelf);
		File composed = new File(shelf.getFilesDir(), "LVG_newspaper_page_48_LVG-W.data");
		// The current port is kept so the finally block can put it back and later downloads use
		// the usual proxy.
		String port = System.getProperty("http.proxyPort");
		// Nothing listens on port 1, so the download fails as on a lost connection.
		System.setProperty("http.proxyPort", "1");
		try {
			INewsApp.getImgCache().getNewspaperBitmap("newspaper_page_48_LVG-W", "LVG-W", "LVG", DrawableCache.FRONT_PAGE_48, front, ImageView.ScaleType.FIT_CENTER);
			// On failure the image view gets a placeholder, so a non-null drawable marks the end
			// of the failed attempt.
			AppDriver.waitUntil("the placeholder page", () -> front.getDrawable() != null);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// No file is written for the failed page, so the same call below must fetch it again
		// instead of reusing a cached failure.
		assertFalse(composed.exists());

		INewsApp.getImgCache().getNewspaperBitmap("newspaper_page_48_LVG-W", "LVG-W", "LVG", DrawableCache.FRONT_PAGE_48, front, ImageView.ScaleType.FIT_CENTER);
		AppDriver.waitUntil("the weekly's front page", composed::exists);
	}
}
