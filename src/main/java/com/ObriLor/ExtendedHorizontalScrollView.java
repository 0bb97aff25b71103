/*
 * Shows a story's media items as a horizontal row of full-width images that moves one item at a
 * time. A separate TextView shows the caption of the item in view. setCaptionTextView must be
 * called before setFeatureItems, which sorts the items by rank, builds one ImageView per item and
 * installs the touch handling. A touch release snaps to the nearest item, while a fling handled by
 * MyGestureDetector moves one item left or right. Both keep mActiveFeature and the caption in
 * step, and cleanUp frees the image bitmaps and removes the row.
 */
package com.ObriLor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ExtendedHorizontalScrollView extends HorizontalScrollView {

	private GestureDetector mGestureDetector;
	private ArrayList<EMedia> mItems = null;
	/**
	 * A fling needs more than 5 pixels of horizontal travel and a horizontal speed above 300
	 * pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	/**
	 * Index of the item in view, shared by the snap logic and the fling handler.
	 */
	private int mActiveFeature = 0;
	private ArrayList<ImageView> images = new ArrayList<ImageView>();	// needed for recycle logic
	private TextView caption;
	private Context _context;

	public ExtendedHorizontalScrollView(Context context) {
		super(context);
		_context = context;
	}

	public ExtendedHorizontalScrollView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		_context = context;
	}

	public ExtendedHorizontalScrollView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		_context = context;
	}

	// Recycles the loaded bitmaps and removes all child views
	public void cleanUp() {
		// The drawable is cleared after recycling so the view never draws a recycled bitmap. The
		// cache's placeholder and the video icon are shared with other views, so they are not
		// recycled.
		for (int i = 0; i < images.size(); i++) {
			View v = images.get(i);
			if (v instanceof ImageView) {
				Drawable drw = ((ImageView) v).getDrawable();
				if (drw != null && drw instanceof BitmapDrawable) {
					Bitmap bmp = ((BitmapDrawable) drw).getBitmap();
					if (bmp != null && drw != INewsApp.getImgCache().getDownloadIcon()
							&& bmp != ((BitmapDrawable) getResources().getDrawable(R.drawable.playnoshadow)).getBitmap()) {
						bmp.recycle();
						((ImageView) v).setImageDrawable(null);
					}
				}
			}
		}
		// This also removes the row built by setFeatureItems, so items must be set again before
		// anything shows.
		removeAllViews();
	}

	public void setFeatureItems(ArrayList<EMedia> items) {
		LinearLayout internalWrapper = new LinearLayout(getContext());
		internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		addView(internalWrapper);
		// The caller's list is sorted in place, and it must hold at least one item for the first
		// caption.
		mItems = items;

		// Sort by rank
		Collections.sort(mItems, new Comparator<EMedia>() {
				     public int compare(EMedia em1, EMedia em2) {
						    return em1.getRank() - em2.getRank();
				     }
			     });

		// Load all images from cache
		for (int i = 0; i < mItems.size(); i++) {
			ImageView img = new ImageView(_context);
			// Each image is as wide as the device, and the snapping below relies on this to line
			// items up with scroll positions.
			img.setLayoutParams(new LinearLayout.LayoutParams(INewsApp.getDeviceWidth(), LinearLayout.LayoutParams.FILL_PARENT));
			img.setPadding(10, 10, 10, 10);
			Drawable drw = null;
			String mediaId = "media_" + mItems.get(i).getId();
			if (mItems.get(i).getType() == EMedia.VIDEO) {
				// Videos show the bundled play icon instead of a cached image; photos are looked
				// up in the cache under a "media_"-prefixed key.
				drw = getResources().getDrawable(R.drawable.playnoshadow);
			} else {
				drw =  INewsApp.getImgCache().getItem(
					mediaId,
					mItems.get(i).getId(),
					INewsApp.getCurrentPublisherCode(),
					DrawableCache.MEDIA_IMAGE,
					img,
					ImageView.ScaleType.FIT_CENTER,
					true);
			}
			// Every ImageView is tracked for cleanUp and laid out, so page i shows item i even
			// when the cache has no drawable for it.
			images.add(img);
			if (drw != null) {
				img.setImageDrawable(drw);
			}
			internalWrapper.addView(img);
		}
		caption.setText(mItems.get(0).getCaption());
		// Implement the gesture detector for swiping
		setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean b = false;
					// When the detector consumes a fling, the snap below is skipped, so the two
					// never scroll at the same time.
					if (mGestureDetector.onTouchEvent(event)) {
						return true;
					}
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						int scrollX = getScrollX();
						int featureWidth = v.getMeasuredWidth();
						// This rounds to the nearest item. With a width of 480, scrollX 700 gives
						// (700+240)/480 = 1 and scrolls to 480, while scrollX 730 gives 2 and
						// scrolls to 960.
						mActiveFeature = ((scrollX + (featureWidth/2)) / featureWidth);
						int scrollTo = mActiveFeature * featureWidth;
						smoothScrollTo(scrollTo, 0);
						caption.setText(mItems.get(mActiveFeature).getCaption());
						b = true;
					}
					return b;
				}
			});
		// instantiate our gesture detector
		mGestureDetector = new GestureDetector(new MyGestureDetector());
	}

	public void setCaptionTextView(TextView cap) {
		caption = cap;
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int featureWidth = getMeasuredWidth();
					// A finger moving left selects the next item, clamped to the last index.
					mActiveFeature = (mActiveFeature < (mItems.size() - 1))? mActiveFeature + 1 : mItems.size() -1;
					smoothScrollTo(mActiveFeature * featureWidth, 0);
					caption.setText(mItems.get(mActiveFeature).getCaption());
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int featureWidth = getMeasuredWidth();
					// A finger moving right steps back one item, clamped at index 0.
					mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
					smoothScrollTo(mActiveFeature * featureWidth, 0);
					caption.setText(mItems.get(mActiveFeature).getCaption());
					return true;
				}
			} catch (Exception e) {
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}
	}
}
