/*
 * Shows the media of one story, found from the "story_id" intent extra, in a horizontal scroll
 * view that writes each item's caption into a shared text view.
 */
package com.ObriLor;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;

public class PhotoGallery extends Activity {
  
	private ArrayList<EMedia> _mediaList;
	private String _storyId;
	private EStory _story;
	private ExtendedHorizontalScrollView ehsv;
	private TextView caption;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this._storyId = this.getIntent().getExtras().getString("story_id");
        this._story = INewsApp.findStoryById(this._storyId);
        this._mediaList = this._story.getMediaList();
        
        setContentView(R.layout.photogallery);
        this.ehsv = (ExtendedHorizontalScrollView) findViewById(R.id.ehsv);
        this.caption = (TextView) findViewById(R.id.img_cap);
        
        ehsv.setHorizontalScrollBarEnabled(false);
        ehsv.setCaptionTextView(caption);
        ehsv.setFeatureItems(this._mediaList);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The scroll view is emptied and refilled from the same media list.
		ehsv.cleanUp();
		ehsv.setFeatureItems(_mediaList);
	}
	
	@Override
	public void onBackPressed() {
		// The scroll view is cleaned up before the activity finishes.
		ehsv.cleanUp();
		finish();
	}
}
