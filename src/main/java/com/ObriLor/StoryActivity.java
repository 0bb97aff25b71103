/*
 * Shows one story of the current edition and lets the reader move through it: text size, a media
 * box of ranked photos and videos, search-term highlighting, and swipes that step to neighbouring
 * stories across sections with wraparound. Story audio is downloaded on a worker thread (listen
 * item, then run, then getAudio) and handed to the UI thread through handler. It is then played by
 * setupAudio and onPrepared with a media controller. Sharing goes out by email, to Facebook
 * through a feed dialog once publish permission is granted, and to Twitter through OAuth tokens
 * kept in shared preferences. The player, controller, progress dialog, audio path and the activity
 * itself are static so the nested scroll view and the download thread can reach them.
 * updateStoryData must run before audio is requested, because it sets the story id that run
 * downloads for.
 */
package com.ObriLor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.TalteBex.R;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.Facebook;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterException;

public final class StoryActivity extends Activity implements Runnable, MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener {
	
	/**
	 * EXPIRES, KEY and TOKEN name the preferences file and the two entries that saveCredentials
	 * writes and restoreCredentials reads back.
	 */
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-credentials";
	private static final String TOKEN = "access_token";
	private static final String TOKEN_SECRET = "token_secret";
	private static final String TWITTER_SP_KEY = "twitter-credentials";
	private static final String GENERIC_URL_ROOT = "http://www.acmereader.example/iPhone/Default.aspx?";
	/**
	 * The %s takes the publisher code; getAudio and postStatusUpdate append a method query to it
	 * to fetch story audio or a photo by id.
	 */
	private static final String PUBLISHER_URL_ROOT = "http://www.acmereader.example/%s/iPhone/Default.aspx?";
	/**
	 * Prefix of the shareable story link; createPostDialog appends the code, the reader path and
	 * the story id.
	 */
	private static final String GENERIC_STORY_URL_ROOT = "http://www.acmereader.example/";
	private static final String DOMAIN = "www.acmereader.example";
	private static final String WXBUG_EXTENDED_URL = "http://YOUR_ACODE.api.wxbug.net/getForecastRSS.aspx?ACode=YOUR_ACODE&zipcode=%s&unittype=0&outputtype=1";
	private static final String WXBUG_URL = "http://YOUR_ACODE.api.wxbug.net/getLiveWeatherRSS.aspx?ACode=YOUR_ACODE&zipcode=%s&unittype=0&outputtype=1";
	
	private GestureDetector _gDetector = null;
	private View.OnTouchListener _touchListener = null;
	 
	/**
	 * _storyId and _code come from the launch extras or the saved state and are written back in
	 * onSaveInstanceState; gotoNextStory replaces _storyId as the reader moves.
	 */
	private String _storyId = "";
	private String _code = "";
	private EStory _story;
	
    private SharedPreferences mPrefs;
    private OAuthConsumer mConsumer;
    private OAuthProvider mProvider;
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private UiLifecycleHelper uiHelper;
	private ESection _section = null;

	/**
	 * Position of the current story within _section's story list and of that section within the
	 * edition's sections. Both stay -1 when the opening story is not found in its section, which
	 * leaves swipe navigation doing nothing.
	 */
	private int _storyIdx = -1;
	private int _sectionIdx = -1;
	private ArrayList<ESection> sections = null;
    /**
     * Point size of the body text; the title is drawn 4 points larger. Starts at 12, or 18 on
     * tablets.
     */
    private int _textSize = 12;
    private boolean from_search = false;
    /**
     * Index of the item shown in the media box. It lives on the activity so the initial, prev and
     * next MediaBox instances all move the same position.
     */
    private int _mediaIndex = 0;
    /**
     * True only after onPrepared has run for the current player; the listen item then just reopens
     * the controller instead of downloading again.
     */
    private boolean _isLoaded = false;
    private EMedia media;
    /**
     * Media of the current story, sorted by rank in updateStoryData; postStatusUpdate takes its
     * first item as the shared picture.
     */
    private ArrayList<EMedia> list = new ArrayList<EMedia>();
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private boolean pendingPublishReauthorization = false;
    /**
     * Facebook action to run once publish permission arrives; kept across recreation under
     * PENDING_ACTION_BUNDLE_KEY.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private final String PENDING_ACTION_BUNDLE_KEY = "com.MyTeamScoop.StoryActivity:PendingAction";
    /**
     * The media player, its controller and the activity are static so the static GestureScrollView
     * and the audio thread can reach them; sa points at the most recently created instance.
     */
    private static MediaPlayer mp;
    private static MediaController mc;
    private static StoryActivity sa;

    /**
     * Progress dialog for the audio download, shown from the listen item and dismissed by the
     * handler, or earlier by getAudio on failure.
     */
    public static ProgressDialog pd = null;
	// closes the download dialog and starts playback once the audio file has been fetched
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the handler, the UI thread here, so closing the
			// dialog and building the player happen there rather than on the download thread.
			pd.dismiss();
			// path is null when there is no audio (offline with no cache, or a failed download); then
			// only the dialog closes.
			if (path != null) {
				setupAudio(path);
			}
		}
	};
	/**
	 * Result of the latest getAudio call, written by the download thread in run and read by the
	 * handler.
	 */
	private static String path = null;

	/**
	 * Id of the story last drawn by updateStoryData; run downloads audio for this id.
	 */
	private String _curStoryId;
	
	/**
	 * Set by the fling handler just before gotoNextStory, which reads it to choose whether the new
	 * story slides in from the right or the left edge.
	 */
	private boolean rightToLeftSwipe;
	
    /**
     * Only POST_STATUS_UPDATE is acted on by handlePendingAction; any other value falls to its
     * default branch.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // The Facebook lifecycle helper exists only when an app id is configured; every lifecycle
	    // forward below checks it for null.
	    if (INewsApp.getFacebookAppId().length() > 0) {
	    	uiHelper = new UiLifecycleHelper(this, callback);
	    	uiHelper.onCreate(savedInstanceState);
	    }
	    
        // The pending action is saved by enum name in onSaveInstanceState, so valueOf restores the
        // same constant.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }
	    
	    setContentView(R.layout.storyview);
	    // Published for GestureScrollView, which has no activity reference of its own.
	    sa = this;
	    Intent i = this.getIntent();
	    // Marks a story opened from search; updateStoryData highlights matches only when this is
	    // true.
	    from_search = i.getBooleanExtra("from_search", false);

		if (INewsApp.isTablet())
			_textSize = 18;
				
		// State from a recreation wins over the launch extras. With neither, _storyId stays empty
		// and the activity finishes below.
		if (savedInstanceState != null) {
			_storyId = savedInstanceState.getString("storyId");
			_code = savedInstanceState.getString("code");
		} 
		else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				_storyId = extras.getString("storyId");
				_code = extras.getString("code");
			}
		}		
		if (_storyId.length() != 0) {
			_story = INewsApp.findStoryById(_storyId);
		}
		
		// An unknown or missing id leaves _story null, and the activity closes before any view is
		// filled.
		if (_story == null) {
			finish();
		}
		else {
	        EEdition edition = INewsApp.getEEdition();
			EPage pg = INewsApp.findPageById(_story.getPageId());			
			// The section is found through the story's page, by section name.
			_section = INewsApp.getEEdition().findSectionByName(pg.getSection());
			if (_section != null) {
				// Linear scans give the story's position within its section and the section's
				// position within the edition, which gotoNextStory steps from. Example: the third
				// story of the second section gives _storyIdx 2 and _sectionIdx 1.
				int idx = 0;
				for (EStory story : _section.getStoryList()) {
					if (story.getId().equals(_storyId)) {
						_storyIdx = idx;
						break;
					}
					idx++;
				}
				
				idx = 0;
				for(ESection section : INewsApp.getEEdition().getSections()) {
					if (section.getName().equals(_section.getName())) {
						_sectionIdx = idx;
						break;
					}
					idx++;
				}
			}
			
			INewsApp.trackStoryView(edition, pg, _story, INewsApp.findPublication(edition.getId()));
		
			prepUI();
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    if (uiHelper != null) {
	    	uiHelper.onResume();
	    }
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    if (uiHelper != null) {
	    	uiHelper.onPause();
	    }
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (uiHelper != null) {
	    	uiHelper.onDestroy();
	    }
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {			
		// Only the ids are saved; the story object is looked up again from them in onCreate or
		// onRestoreInstanceState.
		savedInstanceState.putString("storyId", _storyId);
		savedInstanceState.putString("code", _code);
		
	    if (uiHelper != null) {
	    	uiHelper.onSaveInstanceState(savedInstanceState);
	    }
	    
	    savedInstanceState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	    
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Redraws for the restored id, looking the story up again rather than taking it from the
		// bundle.
		_code = savedInstanceState.getString("code");
		_storyId = savedInstanceState.getString("storyId");
		if (_storyId.length() != 0) {
			_story = INewsApp.findStoryById(_storyId);
			if (_story != null) {
				prepUI();
			}
		}
	}
	
	public void onBackPressed() {
		// The static player would otherwise outlive the screen, so it is stopped and released
		// before finishing.
		cleanUpAudio();
		finish();
	}

	/**
	 * Hides and disables the controller, stops and releases the player, and nulls both static
	 * fields so later checks see no audio. Any exception, such as stopping a player that was never
	 * prepared, is swallowed so navigation still goes ahead.
	 */
	private void cleanUpAudio() {
		try {
			_isLoaded = false;
			if (mc != null) {
				mc.hide();
				mc.setEnabled(false);
				mc = null;
			}
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
		}
		catch(Exception e) {
			// do nothing
		}
	}
	   
	/**
	 * Moves dir stories (1 forward, -1 back), crossing into neighbouring sections and wrapping
	 * around the edition. Example: with 5 stories in the section and _storyIdx 4, dir 1 gives 5,
	 * past max 4, so the next section opens at story 0; from the last section it wraps to section
	 * 0. Going back from story 0 opens the previous section at its last story.
	 */
	public void gotoNextStory(int dir) {
		// Audio belongs to the old story, so it is released first.
		cleanUpAudio();
		// When the opening story was not found in its section, _storyIdx stays -1 and a swipe only
		// stops audio.
		if (_storyIdx != -1 && _section != null) {
			_storyIdx += dir;
			
			int max = (_section.getStoryList().size()-1);

			if (_storyIdx < 0) {
				_sectionIdx += dir;
				if (_sectionIdx < 0) {
					_sectionIdx = INewsApp.getEEdition().getSections().size()-1;
					_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					_storyIdx = _section.getStoryList().size()-1;
				}
				else {
					_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					_storyIdx = _section.getStoryList().size()-1;
				}				
			}
			else if (_storyIdx > max) {
				_sectionIdx += dir;
				if (_sectionIdx > INewsApp.getEEdition().getSections().size()-1) {
					_sectionIdx = 0;
					_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					_storyIdx = 0;
				}
				else {
					_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					_storyIdx = 0;
				}				
			}
			
			// An index outside the chosen section's list, or any other failure here, is logged and
			// prepUI is skipped, so the view keeps showing the earlier story.
			try {				
				_story = _section.getStoryList().get(_storyIdx);
				_storyId = _story.getId();
				// The new story's media box starts at its first item.
				_mediaIndex = 0;
				// The slide starts one view width off screen, from the right for a right-to-left
				// swipe and from the left otherwise, and ends at x 0 over 250 ms.
				GestureScrollView gest = (GestureScrollView)findViewById(R.id.storyScroll);
		                 if (rightToLeftSwipe) {
		                     TranslateAnimation anim = new TranslateAnimation(gest.getWidth(), 0, 0, 0);
		                     anim.initialize(gest.getWidth(), gest.getHeight(), gest.getWidth(), gest.getHeight());
		                     anim.setDuration(250);
		                     gest.setAnimation(anim);
		
		                 }
		                 else {
		                     TranslateAnimation anim = new TranslateAnimation(-gest.getWidth(), 0, 0, 0);
		                     anim.initialize(gest.getWidth(), gest.getHeight(), gest.getWidth(), gest.getHeight());
		                     anim.setDuration(250);
		                     gest.setAnimation(anim);
		
		                 }

				prepUI();
	
			}
			catch(Exception ex) {
				Log.e("MYNEWS", ex.toString());
			}
		}
	}

	/**
	 * ScrollView that also feeds touches to a gesture detector. A tap shows the audio controller
	 * when one is enabled, and a mostly horizontal fling turns the page through the static
	 * activity reference sa. Each of the three constructors installs the same kind of listener.
	 */
	@SuppressWarnings("unused")
    static class GestureScrollView extends ScrollView {
				
		/**
		 * Minimum horizontal travel, in pixels, for a fling to count as a page turn.
		 */
		private static final int MAJOR_MOVE = 60;
		private GestureDetector gd;
		
		public GestureScrollView(Context context) {
			super(context);
			gd = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			
				@Override
				public boolean onSingleTapUp(MotionEvent me) {
					// show(0) keeps the controller on screen until it is hidden.
					if (mc != null && mc.isEnabled()) mc.show(0);
					return true;
				}				
				@Override
				public void onShowPress(MotionEvent me) {}
				@Override
				public boolean onScroll(MotionEvent me1, MotionEvent me2, float dx, float dy) {
					// Returning false leaves scrolling to the ScrollView.
					return false;
				}				
				@Override
				public void onLongPress(MotionEvent me) {}
				@Override
				public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
					// A fling turns the page only when it covers more than 60 pixels sideways and
					// its horizontal speed beats its vertical speed. Example: a drag from x 300 to
					// x 100 gives deltaX -200, so left is true and the next story (dir 1) opens,
					// sliding in from the right.
					int deltaX = (int)(me2.getX() - me1.getX());					
					if (Math.abs(deltaX) > MAJOR_MOVE && Math.abs(velocityX) > Math.abs(velocityY)) {
						if (velocityX < 0) {
							boolean left = (deltaX < 0);
							
							// The flag must be set before gotoNextStory, which reads it while
							// building the animation.
							sa.rightToLeftSwipe = true;
							sa.gotoNextStory(left ? 1 : -1);

						}
						else if (velocityX > 0) {
							boolean left = (deltaX < 0);
							sa.rightToLeftSwipe = false;
							sa.gotoNextStory(left ? 1 : -1);
						}
					}
					return true;
				}
				
				@Override
				public boolean onDown(MotionEvent me) { return true; }				
			});
		}
		public GestureScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
			gd = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			
				@Override
				public boolean onSingleTapUp(MotionEvent me) {
					// Here a failure while showing the controller is caught and ignored.
					if (mc != null && mc.isEnabled()) {
						try {
							mc.show(0);
						}
						catch(Exception e) {
							//no-op
						}
					}
					return true;
				}				
				@Override
				public void onShowPress(MotionEvent me) {}
				@Override
				public boolean onScroll(MotionEvent me1, MotionEvent me2, float dx, float dy) {
					return false;
				}				
				@Override
				public void onLongPress(MotionEvent me) {}
				@Override
				public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
					int deltaX = (int)(me2.getX() - me1.getX());					
					// Same page-turn rule as in the first constructor: more than 60 pixels
					// sideways and mostly horizontal.
					if (Math.abs(deltaX) > MAJOR_MOVE && Math.abs(velocityX) > Math.abs(velocityY)) {
						if (velocityX < 0) {
							boolean left = (deltaX < 0);
							
							sa.rightToLeftSwipe = true;
							sa.gotoNextStory(left ? 1 : -1);

						}
						else if (velocityX > 0) {
							boolean left = (deltaX < 0);
							sa.rightToLeftSwipe = false;
							sa.gotoNextStory(left ? 1 : -1);
						}
					}
					return true;
				}
				
				@Override
				public boolean onDown(MotionEvent me) { return true; }				
			});
		}
		public GestureScrollView(Context context, AttributeSet attrs, 
		int defStyle) {
			super(context, attrs, defStyle);
			gd = new GestureDetector(context, new GestureDetector.OnGestureListener() {
			
				@Override
				public boolean onSingleTapUp(MotionEvent me) {					
					if (mc != null && mc.isEnabled()) mc.show(0);
					return true;
				}				
				@Override
				public void onShowPress(MotionEvent me) {}
				@Override
				public boolean onScroll(MotionEvent me1, MotionEvent me2, float dx, float dy) {
					return false;
				}				
				@Override
				public void onLongPress(MotionEvent me) {}
				@Override
				public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
					int deltaX = (int)(me2.getX() - me1.getX());					
					// Same page-turn rule as in the first constructor.
					if (Math.abs(deltaX) > MAJOR_MOVE && Math.abs(velocityX) > Math.abs(velocityY)) {
						if (velocityX < 0) {
							boolean left = (deltaX < 0);
							
							sa.rightToLeftSwipe = true;
							sa.gotoNextStory(left ? 1 : -1);

						}
						else if (velocityX > 0) {
							boolean left = (deltaX < 0);
							sa.rightToLeftSwipe = false;
							sa.gotoNextStory(left ? 1 : -1);
						}
					}
					return true;
				}
				
				@Override
				public boolean onDown(MotionEvent me) { return true; }				
			});
		}

		
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// The ScrollView handles the event first so normal scrolling still works; the
			// detector's result becomes the return value.
			super.dispatchTouchEvent(ev);
			return gd.onTouchEvent(ev);
		}
	}

	public void onControllerHide() {
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.reader_menu, menu);
	    
	    // Icons are set by position, so items 0 to 5 of the menu resource must keep this order:
	    // smaller, bigger, email, listen, Facebook, Twitter. Below API 9 the dark set is used.
	    if (INewsApp.getDroidVer() < Build.VERSION_CODES.GINGERBREAD) {
	    	Log.d("onCreateOptionsMenu", "API version < 9, use dark icons");
	        menu.getItem(0).setIcon(R.drawable.size_dn_d); //textSize_down
	        menu.getItem(1).setIcon(R.drawable.size_up_d); //textSize_up	
	        menu.getItem(2).setIcon(R.drawable.email_d); //email		
	        menu.getItem(3).setIcon(R.drawable.listen_d); //tts
	        menu.getItem(4).setIcon(R.drawable.fb_d); //facebook
	        menu.getItem(5).setIcon(R.drawable.twitter_d); //twitter
	    }
	    else {
	    	Log.d("onCreateOptionsMenu", "API version >= 9, use light icons");
	        menu.getItem(0).setIcon(R.drawable.size_dn_l); //smaller
	        menu.getItem(1).setIcon(R.drawable.size_up_l); //bigger	
	        menu.getItem(2).setIcon(R.drawable.email_l); //email		
	        menu.getItem(3).setIcon(R.drawable.listen_l); //tts
	        menu.getItem(4).setIcon(R.drawable.fb_l); //facebook
	        menu.getItem(5).setIcon(R.drawable.twitter_l); //twitter
	    }
	        
	    // Sharing items are removed when their keys are not configured; removal by id comes after
	    // the icon assignment, so the positions above still match.
	    if (INewsApp.getTwitterConsumerSecret().length() == 0) {
	        menu.removeItem(R.id.twitter);
        }
        
	    if (INewsApp.getFacebookAppId().length() == 0) {
	        menu.removeItem(R.id.facebook);
	    }
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	    
		int id = item.getItemId();
		
	    if (id == R.id.email) {
	    	emailStory();
	    }
	    else if (id == R.id.smaller) {
	    	// Text shrinks in steps of 4 and grows in steps of 4: from 12, smaller gives 8 and
	    	// then stops, since 8 is not above 8; bigger climbs 16, 20 and so on up to 36.
	    	// updateStoryData redraws at the new size.
	    	if (_textSize > 8) _textSize -= 4;
	    	updateStoryData();
	    }
	    else if (id == R.id.bigger) {
	    	if (_textSize < 36) _textSize += 4;
	    	updateStoryData();
	    }
	    else if (id == R.id.tts) {
	    	// With audio already prepared the controller is just shown again; otherwise the
	    	// download runs on a new thread through run, and the handler builds the player when it
	    	// finishes.
	    	if (_isLoaded && mp != null) {
		    	mc.show(0);
	    	}
	    	else {
				pd = new ProgressDialog(this);
				pd.setTitle("Please wait");
				pd.setMessage("Downloading story audio...");
				pd.setIndeterminate(false);
				pd.setMax(100);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.show();
				
				Thread thread = new Thread(this);
			    thread.start();	    		
	    	}
	    }
	    else if (id == R.id.facebook) {
	    	//don't run this code if FacebookAppId is not set
	        if (INewsApp.getFacebookAppId().length() > 0)
	            performPublish(PendingAction.POST_STATUS_UPDATE);
 	    }
	    else if (id == R.id.twitter) {
	    	// Stored tokens let the client be built at once and the post dialog opened. Without
	    	// them, and with a consumer secret configured, authorization runs in a separate
	    	// activity that receives the story id, code and title; this activity finishes before
	    	// starting it.
	    	if (checkForTwitterKeys() != null) {
              
            	ArrayList<String> keys = checkForTwitterKeys();
            	
            	oauthClient = new OAuthSignpostClient(
      	    		   INewsApp.getTwitterConsumerKey(), INewsApp.getTwitterConsumerSecret(), keys.get(0), keys.get(1));

      	     twitter = new Twitter("", oauthClient);
             createPostDialog();
           }
            else if (INewsApp.getTwitterConsumerSecret().length() > 0) {
            
	            	Intent i = new Intent(this, TwitterAuthorizeActivity.class);
	            	Bundle b = new Bundle();
	            	b.putString("story_id", _story.getId());
	            	b.putString("code", _code);
	            	b.putString("story_title", _story.getTitle());
	            	i.putExtras(b);
	            	finish();
	            	startActivity(i);
	            }
	    }
	    
	    return true;
	}
	
	private OAuthSignpostClient oauthClient;

	SharedPreferences prefs;

	private Twitter twitter;

	/**
	 * Returns the stored token and secret, in that order, or null when either is missing.
	 */
	private ArrayList<String> checkForTwitterKeys() {
		SharedPreferences prefs = INewsApp.getContext().getSharedPreferences(
  				"twitter-credentials",
  				Context.MODE_PRIVATE);
		
       	String token = prefs.getString("token", null);
       	String tokenSecret = prefs.getString("tokenSecret", null);
       	
       	ArrayList<String> keys = null;

		if (token != null && tokenSecret != null) {
			keys = new ArrayList<String>();
	       	keys.add(token);
   			keys.add(tokenSecret);
       	}
		return keys;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    Log.d("StoryActivity", "intent: " + intent);

		// A data URI with the custom scheme carries the OAuth verifier, which
		// RetrieveAccessTokenTask exchanges for an access token in the background; any other
		// intent is only logged.
		Uri uri = intent.getData();
		if (uri != null && uri.getScheme().equals("acmereader")) {
		    Log.d("StoryActivity", "callback: " + uri.getPath());
		    
			String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);    
		    Log.d("StoryActivity", "verifier: " + verifier);
        
			new RetrieveAccessTokenTask().execute(verifier);
			prepUI();
		}
	}

    /**
     * Deleting every Twitter entry makes checkForTwitterKeys return null, so the next share starts
     * authorization again.
     */
    private void clearTwitterPrefs() {
    	SharedPreferences prefs = INewsApp.getContext().getSharedPreferences("twitter-credentials", Context.MODE_PRIVATE);
    	prefs.edit().clear().commit();		
	}

    /**
     * Fetches a request token with the custom-scheme callback and opens the returned authorization
     * page through ACTION_VIEW. On any of the four OAuth failures the stored credentials are
     * cleared and the exception name is shown.
     */
    class OAuthAuthorizeTask extends AsyncTask<Void, Void, String> {        
        protected String doInBackground(Void... nothing) {
        	String message = null;
	        try {
				String authUrl = mProvider.retrieveRequestToken(mConsumer, "acmereader://twitt");

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(authUrl)); 
                StoryActivity.this.startActivity(intent);
	        }
	        catch(OAuthMessageSignerException e) {
	        	message = "OAuthMessageSignerException";
	        	clearTwitterPrefs();
	        	e.printStackTrace();
	        }
	        catch(OAuthNotAuthorizedException e) {
	        	message = "OAuthNotAuthorizedException";
	        	clearTwitterPrefs();
	        	e.printStackTrace();
	        }
	        catch(OAuthExpectationFailedException e) {
	        	message = "OAuthExpectationFailedException";
	        	clearTwitterPrefs();
	        	e.printStackTrace();
	        }
	        catch(OAuthCommunicationException e) {
	        	message = "OAuthCommunicationException";
	        	clearTwitterPrefs();
	        	e.printStackTrace();
	        }
			return message;
        }    
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	if(result != null)
				Toast.makeText(StoryActivity.this, result, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Posts s[0] as a status. The message starts as the connection error and is replaced only on
     * success, so a TwitterException yields the error text.
     */
    class PostStatusTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... s) {
			String message = "Error connecting to server.";
			try {
				twitter.setStatus(s[0]);
				message = "Successfully posted: " + s[0];
			}
			catch (TwitterException e) {
			}      			
			return message;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Toast.makeText(StoryActivity.this, result, Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Fetches the status through getStatus and shows its text as a toast.
     */
    class GetStatusTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return twitter.getStatus().text;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Toast.makeText(StoryActivity.this, result, Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Stores the token pair under the same file and keys that checkForTwitterKeys reads, then
     * builds the Twitter client, then opens the post dialog. Failures clear the stored
     * credentials and show the exception name instead.
     */
    class RetrieveAccessTokenTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String message = null;
			String verifier = params[0];
			try {
				Log.d("StoryActivity", "mConsumer: " + String.valueOf(mConsumer));
				Log.d("StoryActivity", "mProvider: " + String.valueOf(mProvider));
				// This is a network call, which is why it runs in doInBackground; afterwards
				// mConsumer holds the access token pair.
				mProvider.retrieveAccessToken(mConsumer, verifier);

				String token = mConsumer.getToken();
				String tokenSecret = mConsumer.getTokenSecret();
				
				mConsumer.setTokenWithSecret(token, tokenSecret);
				
				Log.d("StoryActivity", String.format("verifier: %s", verifier));

				prefs = INewsApp.getContext().getSharedPreferences("twitter-credentials", Context.MODE_PRIVATE);
				prefs.edit().putString("token", token).putString("tokenSecret", tokenSecret).commit();

				oauthClient = new OAuthSignpostClient(
                   INewsApp.getTwitterConsumerKey(), INewsApp.getTwitterConsumerSecret(), token, tokenSecret);
				
				twitter = new Twitter("", oauthClient);

				Log.d("StroyActivity", "token received");
				
			}
			catch(OAuthMessageSignerException e) {
				message = "OAuthMessageSignerException";
				clearTwitterPrefs();
				e.printStackTrace();
			}
			catch(OAuthNotAuthorizedException e) {
				message = "OAuthNotAuthorizedException";
				clearTwitterPrefs();
				e.printStackTrace();
			}
			catch(OAuthExpectationFailedException e) {
				message = "OAuthExpectationFailedException";
				clearTwitterPrefs();
				e.printStackTrace();
			}
			catch(OAuthCommunicationException e) {
				message = "OAuthCommunicationException";
				clearTwitterPrefs();
				e.printStackTrace();
			}
			return message;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Without a token there is no client to post with, so the failure is shown instead.
			if(result != null)
				Toast.makeText(StoryActivity.this, result, Toast.LENGTH_LONG).show();
			else
				createPostDialog();			
		}
	}

    /**
     * Opens a dialog prefilled with the story title and link. Send posts the text off the UI
     * thread and closes the dialog on success; cancel closes it; a counter limits the text to 140
     * characters.
     */
    private void createPostDialog() {
    	final StringBuilder urlBuilder = new StringBuilder();
    	// Example: code "abc" and story id "42" give the story root followed by
    	// abc/Reader/Story.aspx?id=42.
    	urlBuilder.append(GENERIC_STORY_URL_ROOT).append(_code).append("/Reader/Story.aspx?id=").append(_story.getId());
    	final String link = urlBuilder.toString();
    	
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.twitter_dialog);
		dialog.show();
		
		final EditText text = (EditText) dialog.findViewById(R.id.tw_text);
		
		final Button send = (Button) dialog.findViewById(R.id.tw_btn_ok);
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String status = text.getText().toString();
				// Posting is a network call, kept off the UI thread.
				new AsyncTask<Void, Void, TwitterException>() {
					@Override
					protected TwitterException doInBackground(Void... nothing) {
						try {
							twitter.updateStatus(status);
						}
						catch (TwitterException e) {
							return e;
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(TwitterException e) {
						if (e == null) {
							Toast.makeText(StoryActivity.this, "Tweet sent successfully.", Toast.LENGTH_LONG).show();
							dialog.dismiss();
						}
						else {
							Log.e("StoryActivity", "" + e.toString());
							clearTwitterPrefs(); // remove the old BAD tokens from the prefs.
							Toast.makeText(StoryActivity.this, "Tweet not sent: " + e.toString(), Toast.LENGTH_LONG).show();
						}
					}
				}.execute();
			}
		});
		
		Button cancel = (Button) dialog.findViewById(R.id.tw_btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		final TextView characters = (TextView) dialog.findViewById(R.id.tw_characters);
	    TextWatcher mTextEditorWatcher = new TextWatcher() {
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Remaining is 140 minus the text length; e.g. 150 characters give -10, shown in
	        	// red with send disabled, and send is enabled again at 140 characters or fewer.
	        	int i = 140 - s.length();
	        	if(i < 0) {
	        		if(send.isEnabled()==true)
	        			send.setEnabled(false);
	        		characters.setTextColor(Color.RED);
	        		characters.setText(String.valueOf(i) + " characters remaining.");
	        	} else {
	        		if(send.isEnabled()==false)
	        			send.setEnabled(true);
	        		characters.setTextColor(Color.BLACK);
	        		characters.setText(String.valueOf(i) + " characters remaining.");
	        	}
	        }
	        public void afterTextChanged(Editable s) {
	        }
	    };
	    // The watcher is attached before the text is set, so the counter and button already
	    // reflect the prefilled message when the dialog appears.
	    text.addTextChangedListener(mTextEditorWatcher);
	    text.setText("I just read "+"\""+_story.getTitle()+"\"."+ " " + link);
	}

    /**
     * Writes the Facebook token and expiry time to the credentials file; returns whether the
     * commit succeeded.
     */
    private boolean saveCredentials(Facebook facebook) { 
        SharedPreferences.Editor editor = INewsApp.getContext().getSharedPreferences( 
        		KEY, Context.MODE_PRIVATE).edit(); 
        editor.putString(TOKEN, facebook.getAccessToken()); 
        editor.putLong(EXPIRES, facebook.getAccessExpires()); 
        return editor.commit(); 
    } 

    /**
     * Loads the saved token and expiry into the Facebook object, defaulting to null and 0 when
     * nothing is stored, and returns whether the resulting session counts as valid.
     */
    private boolean restoreCredentials(Facebook facebook) { 
        SharedPreferences sharedPrefs = INewsApp.getContext().getSharedPreferences( 
        		KEY, Context.MODE_PRIVATE); 
        facebook.setAccessToken(sharedPrefs.getString(TOKEN, null)); 
        facebook.setAccessExpires(sharedPrefs.getLong(EXPIRES, 0)); 
        return facebook.isSessionValid(); 
    } 
    
    /**
     * Without publish permission the action is only recorded as pending; handlePendingAction calls
     * this again once the session reports the permission.
     */
    private void postStatusUpdate() { 
        if (hasPublishPermission()) { 
        	
        	final StringBuilder urlBuilder = new StringBuilder();
        	urlBuilder.append("http://www.acmereader.example/").append(_code).append("/Reader/Story.aspx?id=").append(_story.getId());
        	final String link = urlBuilder.toString();
        	
            Log.d("STORY URL", link);
        	

        	Bundle params = new Bundle();
        	
        	params.putString("name", _story.getTitle().toString());
        	params.putString("caption", INewsApp.getCurrentPublisherName());
        	params.putString("link",link);
        	// The description is the body snippet with its HTML turned into plain text.
        	params.putString("description", Html.fromHtml(_story.getBodySnippet().toString()).toString());      	
        	// The actions entry is a JSON array holding one named link back to the app.
        	params.putString("actions", "[{\"name\":\"Get "+INewsApp.getSentViaString()+" \", \"link\":\""+INewsApp.getFacebookAppUrl()+"\"}]");
        	
        	// list was sorted by rank in updateStoryData, so the picture is the item with the
        	// lowest rank, fetched by id through the publisher's getPhoto method.
        	if (_story.hasMedia()) {
				EMedia media = list.get(0);
				String url = String.format(PUBLISHER_URL_ROOT, _code) + String.format("method=getPhoto&id=%s", media.getId());
				params.putString("picture", url);
        	}
        	
        	WebDialog feedDialog = (
        		    new WebDialog.FeedDialogBuilder(this,
        		        Session.getActiveSession(),
        		        params))
        		    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

        		        @Override
        		        public void onComplete(Bundle values,
        		            FacebookException error) {
        		            if (error == null) {
        		                // When the story is posted, echo the success
        		                // and the post Id.
        		                final String postId = values.getString("post_id");
        		                if (postId != null) {
        		                    Toast.makeText(StoryActivity.this,
        		                        "Posted story, id: "+postId,
        		                        Toast.LENGTH_SHORT).show();
        		                } else {
        		                    // User clicked the Cancel button
        		                    Toast.makeText(getApplicationContext(), 
        		                        "Publish cancelled", 
        		                        Toast.LENGTH_SHORT).show();
        		                }
        		            } else if (error instanceof FacebookOperationCanceledException) {
        		                // User clicked the "x" button
        		                Toast.makeText(getApplicationContext(), 
        		                    "Publish cancelled", 
        		                    Toast.LENGTH_SHORT).show();
        		            } else {
        		                // Generic, ex: network error
        		                Toast.makeText(getApplicationContext(), 
        		                    "Error posting story", 
        		                    Toast.LENGTH_SHORT).show();
        		            }
        		        }

        		    })
        		    .build();
        		feedDialog.show();
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * True when every string of subset is in superset; an empty subset always gives true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

	
	  
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Login and permission screens report back here; forwarding to the helper lets the session
	    // finish and fire its callback.
	    super.onActivityResult(requestCode, resultCode, data);
	    if (uiHelper != null) {
	    	uiHelper.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	/**
	 * Session state changes delivered through uiHelper arrive here.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // A cancel or authorization failure while an action waits shows a dialog and drops the
	    // action. OPENED_TOKEN_UPDATED, reported when newly requested permissions are granted,
	    // runs the waiting action.
	    if (pendingAction != PendingAction.NONE
	            && (exception instanceof FacebookOperationCanceledException
	            || exception instanceof FacebookAuthorizationException)) {
	            new AlertDialog.Builder(this)
	                .setTitle("Cancelled")
	                .setMessage("Unable to perform selected action because permissions were not granted.")
	                .setPositiveButton("OK", null)
	                .show();
	        pendingAction = PendingAction.NONE;
	    } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
	        handlePendingAction();
	    }
	}
	
	private void handlePendingAction() {
	    PendingAction previouslyPendingAction = pendingAction;
	    // These actions may re-set pendingAction if they are still pending, but we assume they
	    // will succeed.
	    pendingAction = PendingAction.NONE;

	    // Only the status update has a handler; any other value is dropped.
	    switch (previouslyPendingAction) {
	        case POST_STATUS_UPDATE:
	            postStatusUpdate();
	            break;
	        default:
	        	break;
	    }
	}
	
	/**
	 * Reads only the active session's current permission list; no request is made.
	 */
	private boolean hasPublishPermission() {
	    Session session = Session.getActiveSession();
	    return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * With no active session nothing happens and no action is recorded. Otherwise the action is
	 * recorded first, then the session is opened; with permission already present the action runs
	 * once it opens, and without it publish permission is requested and the action runs later from
	 * onSessionStateChange.
	 */
	private void performPublish(PendingAction action) {
	    Session session = Session.getActiveSession();
	    if (session != null) {
	        pendingAction = action;
	        if (hasPublishPermission()) {
	            // We can do the action once the session is open.
	        	Session.openActiveSession(this, true, new Session.StatusCallback() {
	
	                // callback when session changes state
	                @Override
	                public void call(Session session, SessionState state, Exception exception) {
	                  if (session.isOpened()) {
	                	  handlePendingAction();
	                  }
	                }
	              });
	        } else {
	            // We need to get new permissions, then complete the action when we get called back.
	        	Session.openActiveSession(this, true, new Session.StatusCallback() {

	                // callback when session changes state
	                @Override
	                public void call(Session session, SessionState state, Exception exception) {
	                  if (session.isOpened()) {
	                	  session.requestNewPublishPermissions(new Session.NewPermissionsRequest(StoryActivity.this, PERMISSIONS));
	                  }
	                }
	              });
	            return;
	        }
	    }
	}	
	
	/**
	 * Audio is cached as filesDir/<code>_<storyId>.mp3, e.g. code "abc" and story "42" give
	 * "abc_42.mp3". It downloads again when the file is missing or empty. It returns null when
	 * offline with no usable cache, or when the download fails; the failed file is then deleted.
	 */
	private String getAudio(String code, String storyId) {
		File privateStore = INewsApp.getContext().getFilesDir();		
		String fileName = String.format("%s_%s.mp3", code, storyId);
		String filePath = String.format("%s%s%s",privateStore.getAbsolutePath(),File.separator, fileName);
		File file = new File(filePath);
		
		if (!file.exists() || file.length() == 0) {
			if (!INewsApp.isNetworkAvailable()) {
				pd.dismiss();
				return null;
			}
			
			StringBuilder addy = new StringBuilder();
			
			addy.append(String.format(PUBLISHER_URL_ROOT, code));
			addy.append(String.format("method=getAudio&sid=%s",storyId));
				
			try {				
				String url = addy.toString();		
				// The whole file is held in memory before it is written out.
				byte[] buffer = INewsApp.iNewsAPI.downloadStream(url);
				
				// openFileOutput writes into the same files directory that filePath was built
				// from, so the returned path points at this file.
				OutputStream os = INewsApp.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					os.write(buffer, 0, buffer.length);
					os.flush();
				}
				finally {
					os.close();
				}
			}
			catch(Exception ex) {
				Log.d("processEditionDoc:output", "Exception: " + ex);
				pd.dismiss();
				// A partly written file would pass for cached audio on the next listen.
				file.delete();
				return null;
			}
		}
		
		return filePath;
	}
	
	/**
	 * Creates a fresh controller and player for the file. The prepared listener is set before
	 * prepareAsync so onPrepared starts playback. Errors are printed and leave _isLoaded false, so
	 * the next listen tries again.
	 */
	private void setupAudio(String path) {
	    	mc = new MediaController(this);
	    	mp = new MediaPlayer();
	    	
	    	mp.setOnPreparedListener(this);
	    	
	    	try {
		        FileInputStream fis = new FileInputStream(path);
		        mp.setDataSource(fis.getFD());
		        // The player keeps its own copy of the descriptor.
		        fis.close();
				mp.prepareAsync();    	
	    	}
	    	catch(IllegalArgumentException e) {
	    		e.printStackTrace();
	    	}
	    	catch(SecurityException e) {
	    		e.printStackTrace();
	    	}
	    	catch(IllegalStateException e) {
	    		e.printStackTrace();
	    	}
	    	catch(IOException e) {
	    		e.printStackTrace();
	    	}
	}
	
	/**
	 * Sends a plain-text message through a chooser: the subject quotes the title, and the body
	 * holds the story HTML converted to text plus a sent-via line.
	 */
	private void emailStory() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "\"" + _story.getTitle() + "\" via AcmeReader for Android");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I just read " + _story.getTitle() + " and thought you might enjoy it.\n\n" + 
				Html.fromHtml(_story.getBody()) + "\n\nSent via " + INewsApp.getSentViaString() + " for Android");
		startActivity(Intent.createChooser(emailIntent, "Share story via:"));	
	}
	
	/**
	 * Redraws the title, body and media box for _story at the current text size, and records the
	 * story id that audio uses.
	 */
	private void updateStoryData() {
		TextView tv = (TextView)findViewById(R.id.storyBody);
		TextView title = (TextView)findViewById(R.id.storyTitle);
		
		tv.setTextSize(_textSize);
		title.setTextSize(_textSize + 4);
		title.setText(_story.getTitle());
		
		String str = _story.getBody();
		_curStoryId = _story.getId();
		String lineEnding = "\r\n";

		// Picks the first line ending present, trying \r\n, then \n, then \r; each occurrence
		// becomes a double break. Triple breaks are cut to two first.
		if (str.indexOf(lineEnding) == -1) {
			lineEnding = "\n";
			if (str.indexOf(lineEnding) == -1) {
				lineEnding = "\r";
			}
		}
		str = str.replace("<br /><br /><br />", "<br /><br />");
		str = str.replace(lineEnding, "<br /><br />");
		// Highlighting applies only when the story was opened from search and the search screen,
		// while it exists, has its checkbox set. Each span covers query.length() characters from a
		// match offset.
		if(from_search && SearchActivity.cb != null && SearchActivity.cb.isChecked()) {
			ArrayList<Integer> indices = getIndices(str);
			
			// highlight every match of the search query
			tv.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE);
			Spannable wordToSpan = (Spannable)tv.getText();
			for(Integer i : indices) {
				wordToSpan.setSpan(new  BackgroundColorSpan(Color.YELLOW), i, (i + SearchActivity.query.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }

			
		    tv.setText(wordToSpan);
		    Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		}
		else {
			tv.setText(Html.fromHtml(str));
	    	Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		}
		
		/* MEDIA BOX STUFF */
		if (_story.hasMedia()) {
			LinearLayout ll = (LinearLayout)findViewById(R.id.mediaBox);
			
			ll.setVisibility(View.VISIBLE);
			
			// The count comes from the story; it decides whether prev and next are shown and
			// bounds the wrap in MediaBox.
			final int mediaCount = _story.getMediaList().size();
			final ImageView img = (ImageView)findViewById(R.id.mediaImage);
			final TextView descr = (TextView)findViewById(R.id.mediaDescription);
			final TextView caption = (TextView)findViewById(R.id.mediaCaption);
			final ImageButton prev = (ImageButton)findViewById(R.id.prevButton);
			final ImageButton next = (ImageButton)findViewById(R.id.nextButton);		

			list = _story.getMediaList();
			// Ascending by rank, so a lower rank shows first.
			Collections.sort(list, new Comparator<EMedia>() {
		        public int compare(EMedia em1, EMedia em2) { 
		            return em1.getRank()-em2.getRank();
		        } 
		    });
			// Direction 0 builds a box used only to draw the item at _mediaIndex, which
			// gotoNextStory resets to 0 for a new story.
			MediaBox mb = new MediaBox(_story, _code, caption, descr, img, 0);
			mb.displayMedia(_mediaIndex);
						
			// With one item there is nothing to step through, so both arrows are hidden.
			if (mediaCount < 2) {
				prev.setVisibility(View.GONE);
				next.setVisibility(View.GONE);
			}
			else {				
				prev.setVisibility(View.VISIBLE);
				next.setVisibility(View.VISIBLE);

				prev.setOnClickListener(new MediaBox(_story, _code, caption, descr, img, -1));
				next.setOnClickListener(new MediaBox(_story, _code, caption, descr, img,  1));
			}
		}
		else {
			LinearLayout ll = (LinearLayout)findViewById(R.id.mediaBox);
			
			ll.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Offsets are found in Html.fromHtml(str) as plain text, the same text the body view shows, so
	 * they line up with its spans. The search ignores case and does not overlap: query "aa" in
	 * "aaaa" gives 0 and 2.
	 */
	private ArrayList<Integer> getIndices(String str) {
		ArrayList<Integer> indices = new ArrayList<Integer>();
		
		String plainText = Html.fromHtml(str).toString();
		
		String query_lc = SearchActivity.query.toLowerCase();
		int index = plainText.toLowerCase().indexOf(query_lc);
		while(index != -1) {
			index = plainText.toLowerCase().indexOf(query_lc, index);
			if(index != -1) {
				indices.add(index);
				index += query_lc.length();
			}
		}
		return indices;
	}
	
    /**
     * Draws one media item into the caption, description and image views, and as a click listener
     * steps the shared _mediaIndex by its direction with wraparound.
     */
    class MediaBox implements View.OnClickListener
    {
    	private EStory _story;
    	private String _code;
    	private TextView _capt;
    	private TextView _desc;
    	private ImageView _img;
    	private int _direction; // -1 = back, 1 = fwd
    	private int _mediaCount;
    	
    	public MediaBox(EStory story, String code, TextView caption, TextView description, ImageView img, int dir) {
    		_story = story;
    		_code = code;
    		_capt = caption;
    		_desc = description;
    		_img = img;
    		_direction = dir;
    		_mediaCount = _story.getMediaList().size();
    	}
    	
        public void onClick(View v) {
			// Example with 3 items: forward from 2 gives 3, which wraps to 0; back from 0 gives
			// -1, which wraps to 2.
			_mediaIndex += _direction;
			if (_mediaIndex < 0) {
				_mediaIndex = _mediaCount-1;
			}
			else if (_mediaIndex >= _mediaCount) {
				_mediaIndex = 0;
			}
			
			displayMedia(_mediaIndex);
        }
        
        private void displayMedia(int idx) {
        	// An index outside list is ignored and the views keep their previous content.
        	if (idx >= 0 && idx < list.size()) {        
    			media = list.get(idx);
    			// A photo shows a cached image that opens the photo gallery when tapped. Any other
    			// type shows a play button that opens the video screen with the media name as the
    			// URL.
    			if (media.getType() == EMedia.PHOTO) {
    				
    				if (_img != null) {
    					final String mediaId = "media_" + media.getId();
    					
    					Drawable draw = INewsApp.getImgCache().getItem(mediaId, media.getId(), _code, DrawableCache.MEDIA_IMAGE, _img, ImageView.ScaleType.FIT_CENTER, false); 
    					
    					_img.setImageDrawable(draw);
    					_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    				    _img.setOnClickListener(new View.OnClickListener() {                    
    				          public void onClick(View v) {
    				        	  	// Audio is released before the gallery opens; the gallery gets
    				        	  	// only the story id.
    				        	  	cleanUpAudio();
    				        		Intent i = new Intent(INewsApp.getContext(), PhotoGallery.class);
    				        		i.putExtra("story_id", _story.getId());
    				        		INewsApp.getContext().startActivity(i);
    				          }
    				    });					
    				}
					if (_capt != null) _capt.setText(media.getCaption());
    				if (_desc != null) _desc.setText(media.getTitle());
    			}
    			else {
    				if (_img != null) {
    					_img.setImageDrawable(INewsApp.getContext().getResources().getDrawable(R.drawable.play_selector));
    					_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		                _img.setOnClickListener(new View.OnClickListener() {                    
				          public void onClick(View v) {
				  	        Intent i = new Intent(INewsApp.getContext(), VideoViewActivity.class);
	    				  	i.putExtra("video_url", media.getName());
		    				INewsApp.getContext().startActivity(i);
				          }
		                });
    				}
					if (_capt != null) {
						// An empty caption is replaced by play instructions.
						if (media.getCaption().equals("")) {
							_capt.setText("Click the play button to play the video.");
						}
						else {
							_capt.setText(media.getCaption());
						}
					}
    				if (_desc != null) _desc.setText(media.getTitle());
    			}
        	}        	
        }
    }

	/**
	 * Single entry point for redrawing; it only delegates to updateStoryData.
	 */
	private void prepUI() {
		updateStoryData();
	}

	@Override
	public void run() {
		path = getAudio(INewsApp.getCurrentPublisherCode(), _curStoryId);
		handler.sendEmptyMessage(0);
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        if (mc != null) {
        	mc.hide();
        }
        
        if (mp != null) {
	        try {
	        	mp.stop();
	        }
	        catch (Exception ex) {
	        	
	        }
	        
			mp.release();
			// Released, so listen loads the audio again on return.
			mp = null;
			mc = null;
			_isLoaded = false;
        }
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		int i = 0;
        try {
        	i = mp.getCurrentPosition();
        }
        catch(Exception e) {
        	
        }
        return i;
	}

	@Override
	public int getDuration() {
		int i = 0;
        try {
        	i = mp.getDuration();
        }
        catch(Exception e) {
        	
        }
        return i;
	}

	@Override
	public int getAudioSessionId() {
		int i = 0;
        try {
        	i = mp.getAudioSessionId();
        }
        catch(Exception e) {
        	
        }
        return i;
	}

	@Override
	public boolean isPlaying() {
		boolean b = false;
        try {
        	b = mp.isPlaying();
        }
        catch(Exception e) {
        	
        }
        return b;
	}


	@Override
	public void pause() {
		mp.pause();
	}

	@Override
	public void seekTo(int pos) {
		mp.seekTo(pos);
	}

	@Override
	public void start() {
		mp.start();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mc.setMediaPlayer(this);
		mc.setAnchorView(findViewById(R.id.storyScroll));
		
		handler.post(new Runnable() 
		{
			public void run()
			{
				mc.setEnabled(true);
				mc.show(0);
				_isLoaded = true;
			}
		});
		mp.start();
	}
}
