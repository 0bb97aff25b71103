/*
 * Plays one video as soon as the screen is created, using the URL string from the intent as the
 * VideoView's URI.
 */
package com.ObriLor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.TalteBex.R;

/**
 * Plays the video at the "video_url" extra, with a media controller.
 */
public class VideoViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);

		VideoView video = (VideoView) findViewById(R.id.mediaVideo);
		// The controller is attached before start, so its play and seek controls work during
		// playback.
		video.setMediaController(new MediaController(this));
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
		video.start();
	}
}
