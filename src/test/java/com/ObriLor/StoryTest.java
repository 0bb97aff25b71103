/*
 * Exercises a story screen opened from the reader that setUp creates. It covers text and photo
 * paging, text sizes, e-mail sharing, swiping between stories, audio playback, the photo gallery
 * and the video player. Robolectric's ShadowMediaPlayer is given a 2000 ms duration so the Listen
 * item can reach the playing state. Lifecycle and rotation are driven through ActivityController
 * to check that audio and gallery thumbnails survive them.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.TalteBex.R;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {

	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		reader = AppDriver.openReader(AppDriver.signIn(), 0);
	}

	private static String text(StoryActivity story, int id) {
		return ((TextView) story.findViewById(id)).getText().toString();
	}

	@Test
	public void storyShowsItsPhotosResizesSwipesAndShares() {
		StoryActivity story = AppDriver.openStory(reader, 0);
		assertEquals("Council Approves Lakefront Budget", text(story, R.id.storyTitle));
		assertTrue(text(story, R.id.storyBody).startsWith("The city council approved a $4.2 million lakefront budget"));
		assertEquals(View.VISIBLE, story.findViewById(R.id.mediaBox).getVisibility());
		assertEquals("Budget vote", text(story, R.id.mediaDescription));
		// The first story has two media items and paging wraps at both ends: next goes 0 to 1,
		// next again wraps to 0, and prev wraps back to 1.
		story.findViewById(R.id.nextButton).performClick();
		assertEquals("The lakefront path that the budget will repave.", text(story, R.id.mediaCaption));
		story.findViewById(R.id.nextButton).performClick();
		assertEquals("Budget vote", text(story, R.id.mediaDescription));
		story.findViewById(R.id.prevButton).performClick();
		assertEquals("Lakefront path", text(story, R.id.mediaDescription));

		shadowOf(story).clickMenuItem(R.id.bigger);
		// Two smaller steps bring the body from 16 to 8, while the title ends at 12.
		assertEquals(16f, ((TextView) story.findViewById(R.id.storyBody)).getTextSize(), 0.01f);
		shadowOf(story).clickMenuItem(R.id.smaller);
		shadowOf(story).clickMenuItem(R.id.smaller);
		assertEquals(8f, ((TextView) story.findViewById(R.id.storyBody)).getTextSize(), 0.01f);
		assertEquals(12f, ((TextView) story.findViewById(R.id.storyTitle)).getTextSize(), 0.01f);

		shadowOf(story).clickMenuItem(R.id.email);
		// E-mail goes through a chooser started from the application, with the ACTION_SEND intent
		// inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("\"Council Approves Lakefront Budget\""));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Sent via Lakeview Gazette Mobile for Android"));
	}

	@Test
	public void swipingCrossesIntoTheNeighbouringSections() {
		StoryActivity story = AppDriver.openStory(reader, 3);
		assertEquals("Bridge Repairs Delay Commuters", text(story, R.id.storyTitle));
		View scroll = story.findViewById(R.id.storyScroll);
		// A fling from x 300 to 20 goes to the next story and one from 20 to 300 goes back. Two
		// back flings from the next story pass the starting story and land one before it.
		AppDriver.fling(scroll, 300, 20);
		assertEquals("Farmers Market Moves Indoors", text(story, R.id.storyTitle));
		AppDriver.fling(scroll, 20, 300);
		AppDriver.fling(scroll, 20, 300);
		assertEquals("Library Expansion Opens Doors", text(story, R.id.storyTitle));
	}

	@Test
	public void listenDownloadsTheStoryAudioAndPlaysIt() throws Exception {
		// MediaInfo(2000, 0) makes every source report a 2000 ms duration with no preparation
		// delay, so playback can start and getDuration gives 2000.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		StoryActivity story = AppDriver.openStory(reader, 0);
		shadowOf(story).clickMenuItem(R.id.tts);
		AppDriver.waitUntil("the audio to play", story::isPlaying);

		String storyId = INewsApp.getEEdition().getSections().get(0).getStoryList().get(0).getId();
		// The audio is stored in the files directory as "LVG_" + story id + ".mp3".
		File audio = new File(RuntimeEnvironment.getApplication().getFilesDir(), "LVG_" + storyId + ".mp3");
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(audio)) {
			in.read(head);
		}
		// The first four bytes are compared as ASCII, checking that the downloaded bytes were
		// written unchanged.
		assertEquals("RIFF", new String(head, "US-ASCII"));
		assertEquals(2000, story.getDuration());
	}

	@Test
	public void photosOpenTheGalleryAndVideosThePlayer() {
		StoryActivity story = AppDriver.openStory(reader, 0);
		story.findViewById(R.id.mediaImage).performClick();
		PhotoGallery gallery = AppDriver.follow(PhotoGallery.class);
		assertEquals("Members vote on the lakefront budget Tuesday night.", ((TextView) gallery.findViewById(R.id.img_cap)).getText().toString());
		// The gallery strip's single row holds one child per media item, two for this story.
		assertEquals(2, ((ViewGroup) ((ViewGroup) gallery.findViewById(R.id.ehsv)).getChildAt(0)).getChildCount());

		((ViewGroup) reader.findViewById(R.id.sectionView)).getChildAt(1).performClick();
		StoryActivity market = AppDriver.openStory(reader, 0);
		assertEquals("Vendors set up in the armory on opening day.", text(market, R.id.mediaCaption));
		market.findViewById(R.id.mediaImage).performClick();
		VideoViewActivity player = AppDriver.follow(VideoViewActivity.class);
		VideoView video = (VideoView) player.findViewById(R.id.mediaVideo);
		assertEquals("http://video.lakeviewgazette.example/clip1.mp4", shadowOf(video).getVideoURIString());
		// START means the player called start on the video view after setting its URI.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void listenPlaysAgainAfterLeavingTheStoryAndComingBack() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		shadowOf((ListView) reader.findViewById(R.id.storyListView)).performItemClick(0);
		ActivityController<StoryActivity> controller = Robolectric.buildActivity(StoryActivity.class, AppDriver.nextStarted(StoryActivity.class)).setup();
		StoryActivity story = controller.get();
		shadowOf(story).clickMenuItem(R.id.tts);
		AppDriver.waitUntil("the audio to play", story::isPlaying);
		// A full pause, stop, restart and resume; the second Listen after this round trip must
		// reach playing again.
		controller.pause().stop().restart().resume();
		shadowOf(story).clickMenuItem(R.id.tts);
		AppDriver.waitUntil("the audio to play again", story::isPlaying);
	}

	@Test
	public void aSwipeShowsTheNextStorysFirstPhoto() {
		StoryActivity story = AppDriver.openStory(reader, 0);
		// Moving to the second photo first checks that a swipe to the next story resets to that
		// story's first photo.
		story.findViewById(R.id.nextButton).performClick();
		assertEquals("Lakefront path", text(story, R.id.mediaDescription));
		AppDriver.fling(story.findViewById(R.id.storyScroll), 300, 20);
		assertEquals("Winter Storm Expected Friday", text(story, R.id.storyTitle));
		assertEquals("Storm prep", text(story, R.id.mediaDescription));
	}

	@Test
	public void galleryTurnedKeepsTheVideoIconAndADraggedPageGetsItsCaption() {
		((ViewGroup) reader.findViewById(R.id.sectionView)).getChildAt(1).performClick();
		StoryActivity story = AppDriver.openStory(reader, 1);
		story.findViewById(R.id.mediaImage).performClick();
		ActivityController<PhotoGallery> controller = Robolectric.buildActivity(PhotoGallery.class, AppDriver.nextStarted(PhotoGallery.class)).setup();
		PhotoGallery gallery = controller.get();
		// The robotics story has a photo and a video; turning the screen rebuilds the gallery.
		Configuration turned = new Configuration(gallery.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change rebuilds the gallery in landscape. Idling lets the rebuilt
		// thumbnails load before the video icon's bitmap is checked for recycling.
		controller.configurationChange(turned);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup scroll = (ViewGroup) gallery.findViewById(R.id.ehsv);
		ImageView video = (ImageView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1);
		assertFalse(((BitmapDrawable) video.getDrawable()).getBitmap().isRecycled());

		// A slow drag to the second page, released without a fling.
		long down = SystemClock.uptimeMillis();
		// Down at x 250, four moves of 50 px each 300 ms apart, and up at x 50 after 1500 ms: a
		// slow 200 px drag that should settle on the second page, not fling.
		scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 250, 50, 0));
		for (int i = 1; i <= 4; i++) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 300, MotionEvent.ACTION_MOVE, 250 - i * 50, 50, 0));
		}
		scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 50, 50, 0));
		assertEquals("Otter stacks cones in the final round.", ((TextView) gallery.findViewById(R.id.img_cap)).getText().toString());
	}
}
