/*
 * Shows one edition of a publication and lets the reader move through it. onCreate resolves the
 * publication and publisher through INewsApp from saved state or the launching Intent, then either
 * starts loading at once or first lets RundateCheckTask ask the server whether a newer rundate
 * exists. beginLoadTask starts ReaderInitTask, LogoDownloadTask and WeatherTask; ReaderInitTask
 * reads or downloads the edition XML, swaps in the ereader layout, parses it into the EEdition
 * that INewsApp holds for every screen, and builds the section buttons. The edition is then drawn
 * as a story list, a three-column story grid or a page gallery, chosen by _showingPages,
 * _showBreaking and which views the layout contains. The options menu and horizontal flings switch
 * between these modes and between sections.
 */
package com.ObriLor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.TalteBex.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.InputSource;

/**
 * Acts as the click listener for two things: the section buttons it creates (View.OnClickListener)
 * and the Yes/No buttons of the newer-rundate prompt (DialogInterface.OnClickListener).
 */
public class ReaderActivity extends FragmentActivity implements View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Request code for the calendar picker; onActivityResult acts only on results carrying it.
	 */
	private final static int PICK_DATE_REQUEST = 1;
	
	/**
	 * fetchIcon fills the %s with the icon file name cut at its first dot.
	 */
	private final static String WXBUG_ICON = "http://img.weather.weatherbug.com/forecast/icons/localized/40x34/en/trans/%s.png";
	/**
	 * The weather grid cell opens this address with _zipCode appended.
	 */
	private final static String WXBUG_URL = "http://m.weatherbug.com/Location/SearchResults?cid=&sectionid=2&btl=&search_text=";
	
	/**
	 * Shown by switchToCalendarView while the calendar activity starts; public and static, so it
	 * can be reached without an instance of this class.
	 */
	public static ProgressDialog pd;
	
	/**
	 * Handles flings; _gDetector wraps it and is fed by onTouchEvent and by the list and grid
	 * touch listeners.
	 */
	private ReaderGestureDetector _gListener = new ReaderGestureDetector();
    private GestureDetector _gDetector = null;
    
    /**
     * Key of the publication being read, from saved state or the Intent extra "publicationId".
     */
    private String _publicationId = "";
    /**
     * Newer rundate in MM-dd-yyyy form, stored by RundateCheckTask and adopted when the user
     * answers Yes.
     */
    private String _latest = "";
    /**
     * Rundate in MM-dd-yyyy form; it names the local file "<publicationId>_<rundate>.xml" and is
     * sent with the download request.
     */
    private String _rundate = "";
    /**
     * Default zip code, replaced in onCreate by the app's override first and the saved setting
     * second.
     */
    private String _zipCode = "44720";
    private PublicationInfo _publication = null;
    private PublisherInfo _publisher = null;
    /**
     * True once the activity comes back from saved state; beginLoadTask then keeps the EEdition
     * already in INewsApp, and ReaderInitTask neither reads nor downloads anything.
     */
    private boolean _bundled = false;
    /**
     * Set by ReaderInitTask from the network check; with no local copy as well, the load ends in
     * an error dialog.
     */
    private boolean _offline = false;
    /**
     * True while breaking-news mode is shown; touch handlers then skip the swipe detector because
     * that mode has a single button and no sections to cycle.
     */
    private boolean _showBreaking = false;
    private boolean _isInitialized = false;
    /**
     * True when the rundate was chosen in the calendar; the newer-rundate check is then skipped.
     */
    private boolean _isFromCal;
    
    /**
     * Results of the weather and logo tasks are kept here because they can finish before the
     * ereader layout exists; updateWeatherInfo and updateLogo apply them later.
     */
    private WeatherInfo _weatherInfo = null;
    private Drawable _logo = null;
    
	private TextView _weatherText;
	private ImageView _weatherIcon;
	private ImageView _mastHead;
    private ImageView _adImage;
    private ImageView img;
    
    /**
     * Page selected in the gallery, so it can be selected again after an orientation change
     * rebuilds the gallery.
     */
    private int _curGalleryPos;
    /**
     * Zero-based position of the current section in the edition's section list; getCurrentSection
     * walks to it.
     */
    private int _sectionIndex = 0;
    
    /**
     * Buttons in the section bar keyed by section alt name, or by "Breaking News" in breaking
     * mode; rebuilt whenever the bar is rebuilt and used to switch the red highlight.
     */
    private HashMap<String, Button> _buttonMap = new HashMap<String, Button>();
    /**
     * Cells backing the grid adapter, in grid order, so a grid click position indexes straight
     * into it.
     */
    private ArrayList<GridItem> _gridData = new ArrayList<GridItem>();
    /**
     * Stories now shown in list or grid mode; the list click listener indexes into it, and search
     * and orientation changes reuse it.
     */
    private ArrayList<EStory> _storyDataList = new ArrayList<EStory>();
    
    private AdapterView.OnItemClickListener _itemClickListener;
    
    private Gallery _pageGallery;
    /**
     * The ereader layout may provide a list, a grid or both; where both exist, code that has to
     * choose checks _storyListing first and falls back to the grid.
     */
    private GridView _storyGrid;
    private ListView _storyFrame;
    private ListView _storyListing;
    private ImageButton _btnBreaking;
    private ImageButton _btnStories;
    private ImageButton _btnPages;
    private ImageButton _btnBookshelf;

    /**
     * True in page-gallery mode; constructSectionView reads it to decide which view to fill, so it
     * must be set before a section is selected.
     */
    private boolean _showingPages = false;
    /**
     * True when loading starts from onCreate and false after the newer-rundate prompt;
     * ReaderInitTask clears the image cache before downloading when this is false or when no local
     * copy exists.
     */
    private boolean _fetchIsRefresh = false;
    
    private int numStories = -1;
    
    /**
     * Set when the edition has zero or one story; the search key then does nothing.
     */
    private boolean disableMenu = false;
    
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.readerload);
        
        // Asks for the options menu to be rebuilt; onCreateOptionsMenu decides item visibility
        // from the shared EEdition.
        if (INewsApp.getDroidVer() >= Build.VERSION_CODES.HONEYCOMB) {
        	this.invalidateOptionsMenu();
        }
        
        // Runs before any menu is built so the overflow button already shows when the action bar
        // lays out its items.
        getOverflowMenu();
        
        ((ImageView)findViewById(R.id.load_img)).setAlpha(40);

        // Precedence is the app-wide override, then a non-empty saved zip, then the default above.
        if (INewsApp.hasZipOverride()) {
        	_zipCode = INewsApp.getZipOverride();
        } else if (!TextUtils.isEmpty(INewsApp.getSettings().getZipCode())) {
        	_zipCode = INewsApp.getSettings().getZipCode();
        }
        
        _isInitialized = false;
        // Created before any view can deliver touches, because both onTouchEvent and the list and
        // grid touch listeners pass events to it.
        _gDetector = new GestureDetector(_gListener);
        
        Log.d("Reader:Create", "loading reader activity");
        
        // Saved state wins over the Intent; marking _bundled makes the rest of the load reuse the
        // edition INewsApp already holds instead of replacing it.
        if (savedInstanceState != null) {
        	Log.d("Reader:Create", "loading from saved state");
        	this._publicationId = savedInstanceState.getString("publicationId");
        	this._rundate = savedInstanceState.getString("rundate");
        	this._isFromCal = savedInstanceState.getBoolean("from_cal");
        	this._bundled = true;
        } else if (!_bundled) {
        	Log.d("Reader:Create", "loading from Intent");
        	Intent i = getIntent();
        	// Without an Intent or extras there is no publication to open, so the activity closes
        	// and the rest of onCreate is skipped.
        	if (i == null) {
        		finish();
        		return;
        	}
        	Bundle extras = i.getExtras(); 
            if (extras == null) {
            	finish();
            	return;
            }
            this._publicationId = extras.getString("publicationId");
            this._rundate = extras.getString("rundate");
            this._isFromCal = extras.getBoolean("from_cal");
        }
        
        Log.d("Reader:Create", "checking publication/publisher");
        this._publication = INewsApp.findPublication(_publicationId);
        // finish() does not stop this method, so the else branches are what keep the code below
        // from running with a null publication or publisher.
        if (this._publication == null) {
        	// no publication available
        	Log.d("Reader:Create", "publication not found ... terminating activity");
            finish();
        } else {
            this._publisher = INewsApp.findPublisher(this._publication.PublisherId);
            if (this._publisher == null) {
            	Log.d("Reader:Create", "publisher not found ... terminating activity");
            	finish();
            } else {
                // Stored on INewsApp so that other screens of the app can read which publisher is
                // current.
                INewsApp.setCurrentPublisherCode(this._publisher.Code);
                INewsApp.setCurrentPublisherName(this._publisher.Name);
                
               
        		TextView pubName = (TextView)findViewById(R.id.loadPubName);
        		if (pubName != null) {
        			pubName.setText(_publication.Name);
        		}
        		_storyFrame = (ListView)findViewById(R.id.storyListView);
        		if (_offline) {
        			
        		}
            	
                Boolean isTabletDevice; 
                
                // We have both a publication and a publisher ...
                // Now we check for newer publications
                
                Log.d("Reader:Create", "preparing to download");
                
                isTabletDevice=false;

              
            	// With this set, a local copy of the edition skips the cache cleanup in
            	// ReaderInitTask.
            	_fetchIsRefresh = true;
            	
            	// Restored and calendar-picked rundates load directly; otherwise RundateCheckTask
            	// ends either in a Yes/No prompt, whose answer reaches onClick(DialogInterface,
            	// int), or by calling beginLoadTask itself.
            	if (_bundled || _isFromCal) {
            		beginLoadTask();
            	} else {
            		// check latest, if out-of-date, alert the user
                    new RundateCheckTask(_rundate, _publication, _publisher).execute();
            	}
            }
        }
    
        
    }
    
    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
     * system treats the device as having no hardware menu key and shows an overflow button; any
     * failure, such as the field not existing, is only printed.
     */
    private void getOverflowMenu() {

    	try {
    		ViewConfiguration config = ViewConfiguration.get(this);
    		Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
    		if(menuKeyField != null) {
    			menuKeyField.setAccessible(true);
    			menuKeyField.setBoolean(config, false);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
     }
    
    /**
     * pubId must resolve to a publication, since its Name is read at once. The picked date returns
     * through onActivityResult under PICK_DATE_REQUEST.
     */
    public void switchToCalendarView(String pubId){
        // Let's open the Calendar View
    	
    	PublicationInfo pub = INewsApp.findPublication(pubId);
    	
        pd = ProgressDialog.show(ReaderActivity.this, "Please wait", "Loading available rundates for " + pub.Name);
        
        final String pubName = pub.Name;
        Calendar c = Calendar.getInstance(); 
        // The "date" extra is built as year-month-day from Calendar fields, so its month part is
        // Calendar's zero-based value, 0 for January.
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        Intent intent = new Intent(this, CalendarViewActivity.class);
        intent.putExtra("date", mYear + "-" + mMonth + "-" + mDay);
        intent.putExtra("pub_id", pubId);
        intent.putExtra("pub_name", pubName);
        startActivityForResult(intent, PICK_DATE_REQUEST);
     }
    
    /**
     * The search key opens the search prompt unless the edition is too small for story views; the
     * event is still passed to the superclass either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && !disableMenu) {
        	startSearchDialog(this);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * An empty query only shows a toast. A non-empty one opens SearchActivity with the publisher
     * and _storyDataList, which holds the stories shown right now: the current section or the
     * breaking list, not every section.
     */
    private void startSearchDialog(final Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Search");
		alert.setMessage("Input text you would like to search for in this publication (Search is case insensitive):");
		alert.setIcon(getResources().getDrawable(R.drawable.mag_l));
		
		// Create the input field
		final EditText input = new EditText(context);
		input.setHint(R.string.search_hint);
		alert.setView(input);
		
		alert.setPositiveButton("Search", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			String query = input.getText().toString();
			// Only the exact empty string is rejected; a query of spaces is sent on.
			if(query.equals("")) {
				Toast.makeText(context, "Please enter a search term.", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(ReaderActivity.this, SearchActivity.class);
				intent.putExtra("publisher_code", _publisher.Code);
				intent.putExtra("query", query);
				// EStory is Parcelable, so the list travels as the parcelable list SearchActivity reads.
				intent.putParcelableArrayListExtra("story_data", _storyDataList);
				intent.putExtra("publisher_name", _publisher.Name);
				startActivity(intent);
				}
		 	}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		
		alert.show();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        
        // Items are set by position, so this relies on main_menu listing bookshelf, list,
        // breaking, page and search in that order; dark icons are used below API level 9.
        if (INewsApp.getDroidVer() < Build.VERSION_CODES.GINGERBREAD) { // use dark icons
        	Log.d("onCreateOptionsMenu", "API version < 9, use dark icons");
        	menu.getItem(0).setIcon(R.drawable.bookshelf_d);
        	menu.getItem(1).setIcon(R.drawable.list_d);
        	menu.getItem(2).setIcon(R.drawable.lightning_d);
        	menu.getItem(3).setIcon(R.drawable.newspaper_d);
        	menu.getItem(4).setIcon(R.drawable.mag_d);
        } else { // use light icons
        	Log.d("onCreateOptionsMenu", "API version >= 9, use light icons");
        	menu.getItem(0).setIcon(R.drawable.bookshelf_l);
        	menu.getItem(1).setIcon(R.drawable.list_l);
        	menu.getItem(2).setIcon(R.drawable.lightning_l);
        	menu.getItem(3).setIcon(R.drawable.newspaper_l);
        	menu.getItem(4).setIcon(R.drawable.mag_l);
        }
        
        boolean stories = false;
        boolean breaking = false;
        EEdition ee = INewsApp.getEEdition();
        if (ee != null) {
        	// stories becomes true at the first section with any story; each such section is
        	// scanned until a breaking story turns up, and the loop stops once both flags are set.
        	for (ESection sec : ee.getSections()) {
        		if (sec.getStoryList().size() > 0) {
        			stories = true;
        			for (EStory sty : sec.getStoryList()) {
        				if (breaking || sty.isBreaking()) {
        					breaking = true;
        					break;
        				}
        			}
        			
        			if (stories && breaking) {
        				break;
        			}
         		}
        	}
        }
        
        // breaking can only be set inside a section that has stories, so an edition without
        // stories also hides the page view item.
        if (!stories) {
        	menu.findItem(R.id.stories).setVisible(false);
        	menu.findItem(R.id.breaking_news).setVisible(false);
        	menu.findItem(R.id.search).setVisible(false);
        	
        	if (!breaking) {
        		menu.findItem(R.id.page_view).setVisible(false);
        	}
        } else {
        	if (!breaking) {
        		menu.findItem(R.id.breaking_news).setVisible(false);
        	}
        }
        
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.publication_list) {
			// Closes the reader and returns to the screen that opened it.
			finish();
		} else if (itemId == R.id.stories) {
			if (_storyListing != null) {
				_storyListing.setVisibility(View.VISIBLE);
			}
			
			if (_storyGrid != null) {
		        _storyGrid.setVisibility(View.VISIBLE);
			}
			
			_pageGallery.setVisibility(View.GONE);
			
	        EEdition ee = INewsApp.getEEdition();
	        
	        _showingPages = false;
	        _showBreaking = false;
	        
	        // Story mode always restarts at the first section, whatever section was current.
	        if (ee.getSections().size() > 0) {
				selectSection(ee.getSections().get(0).getAltName());
			}
		} else if (itemId == R.id.breaking_news) {
			if (_storyListing != null) {
				_storyListing.setVisibility(View.VISIBLE);
			}
			
			if (_storyGrid != null) {
		        _storyGrid.setVisibility(View.VISIBLE);
			}
			
			_pageGallery.setVisibility(View.GONE);
			
	        _showingPages = false;
	        _showBreaking = true;
	        
			// Builds the breaking list from all sections and replaces the section bar with one
			// button.
			selectBreaking();
		} else if (itemId == R.id.page_view) {
			if (_storyListing != null) {
				_storyListing.setVisibility(View.GONE);
			}
			
			if (_storyGrid != null) {
		        _storyGrid.setVisibility(View.GONE);
			}
			
			_pageGallery.setVisibility(View.VISIBLE);
			
	        _showingPages = true;
	        _showBreaking = false;
	        
			// Shows the pages of the section that is current at that moment.
			selectPageView();
		} else if (itemId == R.id.search) {
			startSearchDialog(this);
		}
		
		return true;
	}
    
    /**
     * When the activity is not restored, an empty EEdition for this id and rundate is installed
     * first, so INewsApp holds no edition of another issue while loading runs. The three tasks may
     * finish in any order, which is why the logo and weather results go through fields.
     */
    private void beginLoadTask() {
		if (!_bundled) {
			INewsApp.setEEdition(new EEdition(_publicationId, _rundate));
		}
		TextView pubDate = (TextView)findViewById(R.id.loadPubDate);
		if (pubDate != null) {
			pubDate.setText(_rundate);
		}
		new ReaderInitTask().execute();
    	new LogoDownloadTask().execute();
    	new WeatherTask(_zipCode).execute();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("publicationId", _publicationId);
		outState.putString("rundate", _rundate);
		outState.putBoolean("from_cal", _isFromCal);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	_publicationId = savedInstanceState.getString("publicationId");
    	_rundate = savedInstanceState.getString("rundate");
    	_isFromCal = savedInstanceState.getBoolean("from_cal");
    	_bundled = true;
    }
    
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			_rundate = _latest;
		}
		
    	_fetchIsRefresh = false;
		beginLoadTask();
	}
	
	/**
	 * Every view registered here is a section button whose text is a section alt name. The
	 * "Breaking News" button matches no section unless one carries that alt name, and then nothing
	 * changes.
	 */
	public void onClick(View v) {
		Button btn = (Button)v;
		if (btn != null) {
			selectSection(btn.getText().toString());
		}
	}
	
	public boolean onTouchEvent(MotionEvent event){ 
    	// Swipes cycle sections, so they are ignored in breaking mode, before an edition exists,
    	// and when there are fewer than two sections.
    	if (_showBreaking || INewsApp.getEEdition() == null || INewsApp.getEEdition().getSectionCount() < 2) {
    		return false;
    	}
    	
		return _gDetector.onTouchEvent(event);
	}
	
	/**
	 * Turns each section's button gray; the breaking button is keyed by "Breaking News" rather
	 * than a section name and is left as it is.
	 */
	private void clearButtons() {
		EEdition ee = INewsApp.getEEdition();
        for (ESection sec : ee.getSections()) {
        	Button btn = _buttonMap.get(sec.getAltName());
        	if (btn != null) {
        		btn.setBackgroundResource(R.drawable.graybutton);
        	}
        }
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    if (_adImage != null) {
	    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    		_adImage.setVisibility(View.GONE);
	    	} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		_adImage.setVisibility(View.VISIBLE);
	    	}
	    }
	    
	    if (_pageGallery.getVisibility() == View.VISIBLE) {
	    	// Setting the same adapter again makes the gallery create new page views, which
	    	// getView sizes from the device dimensions, and the saved position is selected again.
	    	_pageGallery.setAdapter(_pageGallery.getAdapter());
	    	_pageGallery.setSelection(getCurrentGalleryPosition());
	    }
	    
	    if (_storyGrid != null && _storyGrid.getVisibility() == View.VISIBLE) {
	    	// Rebuilds the grid from the stories shown now, which keeps breaking mode in place.
	    	constructGridView(_storyDataList);
	    }
	}
	
	@SuppressLint("NewApi")
	private void  initializeReaderView() {

		setContentView(R.layout.ereader);
		_isInitialized = true;
    	
    	_mastHead = (ImageView)findViewById(R.id.mastHead);
        
		_adImage = (ImageView)findViewById(R.id.adImage);
		// The ad starts at 1 by 1 pixel and gets its real size only when BannerTask delivers an
		// image.
		_adImage.getLayoutParams().width = 1;
		_adImage.getLayoutParams().height = 1;
		
        if (INewsApp.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	_adImage.setVisibility(View.GONE);
        }
        
        _pageGallery = (Gallery)findViewById(R.id.pageGallery);
        
        _pageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	 // The tapped page opens in PageViewActivity together with the ids of every page of
        	 // the current section in page order.
        	 public void onItemClick(AdapterView parent, View v, int position, long id) {
        		 EPage page = getCurrentSection().getPageList().get(position);
        		 
        		 try{
        		 String[] pages = new String[getCurrentSection().getPageList().size()];
        		 
         		 	for(int i = 0; i < getCurrentSection().getPageList().size(); i++){
         		 	EPage currentPage = getCurrentSection().getPageList().get(i);
         		 	pages[i] = currentPage.getId().toString();
         		 		
         		 	}
					  Intent intent = new Intent(INewsApp.getContext(), PageViewActivity.class);
					  intent.putExtra("pageId", page.getId());
					  intent.putExtra("all_page_ids", pages);
					  intent.putExtra("code", _publisher.Code);
					  INewsApp.getContext().startActivity(intent);
					  }catch(Exception e){
				      Log.e("MYNEWS", e.toString());
					  }
        	 }
         });

        // With callbacks off during a fling, the selected position is reported once, when the
        // gallery comes to rest.
        _pageGallery.setCallbackDuringFling(false);
        _pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				setCurrentGalleryPosition(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        _storyListing = (ListView)findViewById(R.id.storyListView);
        if (_storyListing != null) {
            _storyListing.setOnTouchListener(new View.OnTouchListener() { 
                public boolean onTouch(View v, MotionEvent event) { 
                	// In breaking mode the touch is left to the list, so flings cannot switch
                	// sections there.
                	if (_showBreaking) {
                		return false;
                	}
                	
                	return _gDetector.onTouchEvent(event); 
                }
        	});
        	    
        	//Opens the clicked story
        	_itemClickListener = new AdapterView.OnItemClickListener() {
        			@Override
        			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        				// pos indexes _storyDataList, which is the list given to the adapter, so
        				// both stay in step as long as they are replaced together.
        				EStory sty = _storyDataList.get(pos);
        				if (sty != null){
        					try {
                              Intent intent = new Intent(INewsApp.getContext(), StoryActivity.class);
                              intent.putExtra("storyId", sty.getId());
                              intent.putExtra("code", _publisher.Code);
                              INewsApp.getContext().startActivity(intent);
        					}catch(Exception e) {
        						Log.e("MYNEWS", e.toString());
        					}
        				}
        			}
        	};
        	_storyListing.setOnItemClickListener(_itemClickListener);
        }
        
        _storyGrid = (GridView)findViewById(R.id.storyGridView);
        if (_storyGrid != null) {
            _storyGrid.setOnTouchListener(new View.OnTouchListener() { 
                public boolean onTouch(View v, MotionEvent event) { 
                	// Unlike the list, the grid does not check _showBreaking here; onTouchEvent
                	// and this listener both reach the same detector.
                	return _gDetector.onTouchEvent(event); 
                }
        	});
            
            _storyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    				try {
    					if (pos >= 0 && pos < _gridData.size()) {
    						GridItem item = _gridData.get(pos);
    						Intent intent = null;
    						
    						// A cell holding weather data opens the weather page for the zip code;
    						// any other cell is a story or a story's media.
    						if (item.getWeatherInfo() != null) {
    							intent = new Intent(Intent.ACTION_VIEW);
    							intent.setData(Uri.parse(WXBUG_URL + _zipCode));
    						} else {
    							// IGNORE if this is an EMPTY grid-item
    							if (item.getBodyPreview().equals("") && item.getHeadline().equals("")) {
    								return;
    							}
    							
		                        intent = new Intent(INewsApp.getContext(), StoryActivity.class);
		                        intent.putExtra("storyId", item.getStoryId());
		                        intent.putExtra("code", _publisher.Code);
    						}
    						
    						if (intent != null) {
    							INewsApp.getContext().startActivity(intent);
    						}
    					}
    				}catch(Exception e) {
    					Log.e("MYNEWS", e.toString());
    				}
    			}
    		});
        }
        
        // Started here rather than in beginLoadTask because processAdInfo writes to _adImage,
        // which exists only after this layout is set.
        new BannerTask().execute();
	}
	
	public int getCurrentGalleryPosition() {
		return _curGalleryPos;
	}
	
	public void setCurrentGalleryPosition(int pos) {
		_curGalleryPos = pos;
	}
	
	/**
	 * Does nothing until WeatherTask has stored a result, and each view is updated only when it is
	 * present.
	 */
	private void updateWeatherInfo() {
		if (_weatherInfo == null) {
			return;
		}

		if (_weatherText != null) {
			_weatherText.setText(_weatherInfo.Temp);
		}
		
		if (_weatherIcon != null && _weatherInfo.Icon != null) {
			_weatherIcon.setImageDrawable(_weatherInfo.Icon);
		}
	}
	
	/**
	 * Called by both LogoDownloadTask and ReaderInitTask; whichever finishes second finds both the
	 * logo and the masthead in place.
	 */
	private void updateLogo() {
		if (_logo == null || _mastHead == null) {
			return;
		}
		_mastHead.setImageDrawable(_logo);
	}
	
	/**
	 * Walks the sections up to _sectionIndex; returns null when there is no edition or the index
	 * is past the end.
	 */
	private ESection getCurrentSection() {
		EEdition ee = INewsApp.getEEdition();
		
		if (ee != null) {
			int i = 0;
			for (ESection section : ee.getSections()) {
				if (i == _sectionIndex) {
					return section;
				}
				++i;
			}
		} else {
			return null;
		}
		
		return null;
	}
	
	/**
	 * dir is +1 or -1 and the index wraps: with four sections, moving forward from index 3 gives 0
	 * and moving back from 0 gives 3.
	 */
	private void gotoNextSection(int dir) {
		EEdition ee = INewsApp.getEEdition();
		int max = ee.getSectionCount();
		int idx = _sectionIndex + dir;
		if (idx < 0) {
			idx = max - 1;
		} else if (idx >= max) {
			idx = 0;
		}
		
		int i = 0;
		for (ESection sec : ee.getSections()) {
			if (i == idx) {
				_storyDataList = sec.getStoryList();
				constructSectionView(idx, sec.getAltName());
				break;
			}
			i++;
		}
	}
	
	/**
	 * Picks the first section whose alt name equals alt; a section without stories gets one
	 * placeholder story carrying the message, so the list and grid have something to show.
	 */
	private void selectSection(String alt) {
		EEdition ee = INewsApp.getEEdition();
		int idx = 0;
		for (ESection sec : ee.getSections()) {
			if (sec.getAltName().equals(alt)) {
				_storyDataList = sec.getStoryList();
				
				if (_storyDataList.size() == 0) {
					// constructSectionView compares the first story's id with this same
					// placeholder id to give the grid a white background.
					EStory sty = new EStory("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000"); 
					sty.setTitle("There are no stories available for this section.");
					sty.setBody("");
					_storyDataList.add(sty);
				}
				
				constructSectionView(idx, sec.getAltName());
				break;
			}
			++idx;
		}
	}
	
	private void constructSectionView(int sectionIndex, String name) {
        // The button bar is rebuilt on every section change, and _sectionIndex is set before the
        // adapters because getCurrentSection reads it.
        setupSectionButtons();
        
		_sectionIndex = sectionIndex;

		// Precedence is page gallery, then list, then grid.
		if (_showingPages) {
	        _pageGallery.setAdapter(new PageGalleryAdapter(INewsApp.getContext(), getCurrentSection()));
		} else if (_storyListing != null) {
          	_storyListing.setAdapter(new ReaderListAdapter(ReaderActivity.this, R.layout.readeritem, _storyDataList, _publisher.Code));
		} else {
			// Check the first story to see if it is an empty placeholder, if so, set white background
			ESection es = INewsApp.getEEdition().getSections().get(sectionIndex);
			if (es.getStoryList().get(0).getId().equals("00000000-0000-0000-0000-000000000000")) {
				_storyGrid.setBackgroundColor(Color.WHITE);
			} else {
				_storyGrid.setBackgroundColor(Color.BLACK);
			}		
			constructGridView(null);
		}
        
		clearButtons();
		Button btn = _buttonMap.get(name);
		if (btn != null) {
			btn.setBackgroundResource(R.drawable.redbutton);
		}
	}
	
	/**
	 * Fills _gridData in rows of three. Rows alternate which side wants a story with media: in row
	 * 0 column 0 does, so a media story there is followed by its image cell; in row 1 the columns
	 * after 0 do. In section 0, row 1 begins with the weather cell when weather data exists.
	 * Example: row 0 holds media story, its image, plain story; row 1 holds weather, media story,
	 * its image.
	 */
	private void constructGridView(ArrayList<EStory> list) {
		// A null list means the current section's stories.
		if (list == null) {
			ESection sec = getCurrentSection();
			if (sec == null) {
				return;
			}
			list = sec.getStoryList();
		}
		
		if (list == null) {
			return;
		}
		
		// Placement marks are cleared first, because each rebuild places every story again.
		for (int i = 0; i < list.size(); ++i) {
			list.get(i).clearPlaced();
		}
		
		int maxCols = 3;
		int curCol = 0;
		int loops = 0;
		int rowIdx = 0;
		int storiesPlaced = 0;
		int storyIndex = 0;
		// Once more than this many stories are placed, a slot without media may take a story that
		// has media.
		int minPerfect = 10;
		boolean leftWide = true;
		_gridData.clear();
		_storyGrid.setNumColumns(maxCols);
		
		if (list.size() == 0) {
			GridItem item = new GridItem(GridItem.STORY);
			item.setStoryId("");
			item.setHeadline("");
			item.setBodyPreview("No stories are available for this section.");			
			_gridData.add(item);
		} else {
			while (storiesPlaced < list.size() && loops < (list.size() * 2)) {
				// curCol can go past the last column when an image cell follows a story in column
				// 2; it is reset and the next row begins, flipping the wide side.
				if (curCol >= maxCols) {
					curCol = 0;
					if (leftWide == false) {
						leftWide = true;
					} else {
						leftWide = false;
					}
					++rowIdx;
				}
				
				if (_sectionIndex == 0 && rowIdx == 1 && curCol == 0) {
					if (_weatherInfo != null) {
						GridItem item = new GridItem(GridItem.WEATHER);
						item.setWeatherInfo(_weatherInfo);
						item.setTemp(_weatherInfo.Temp);
						item.setWeatherIcon(_weatherInfo.Icon);
						_gridData.add(item);
						++curCol;
					}
				}
				
				boolean wantMedia = false;
				if (leftWide) {
					wantMedia = (curCol == 0);
				} else {
					wantMedia = curCol > 0;
				}
				
				GridItem story = new GridItem(GridItem.STORY);
				// storyIndex stays 0, so every search starts at the head of the list and relies on
				// the placed marks to skip used stories.
				EStory sty = findPlaceableStory(storyIndex, list, wantMedia, storiesPlaced > minPerfect);
				
				if (sty != null) {
					story.setStoryId(sty.getId());
					story.setHeadline(sty.getTitle());
					story.setBodyPreview(sty.getBodySnippet());
					sty.setPlaced();
					++storiesPlaced;
				}
				
				_gridData.add(story);
				++curCol;
				
				// Only slots that want media get an image cell, and only when the chosen story has
				// media.
				if (wantMedia && sty != null && sty.hasMedia()) {
					GridItem img = new GridItem(GridItem.MEDIA);
					img.setImageUrl("");
					//if the story has media
					if (sty != null && sty.hasMedia()){
						img.setStoryId(sty.getId());
						// A story with any video gets the marker "video" as its image URL;
						// otherwise its first rank-1 media, or its first media, gives the id.
						if(mediaListHasVideo(sty)) {
							img.setImageUrl("video");
							img.setCode(_publisher.Code);
						} else {
							EMedia media = sty.getMediaList().get(getIndexOfFirstRank(sty));
							if (media != null) {
								img.setImageUrl(media.getId());
								img.setCode(_publisher.Code);
							}
						}
					}
					_gridData.add(img);
					++curCol;
				}
			}
		}
		
		_storyGrid.setAdapter(new StoryGridAdapter(INewsApp.getContext(), _gridData));
	}
	
	/**
	 * True as soon as one media item is of type VIDEO; false for a story without media.
	 */
	private boolean mediaListHasVideo(EStory sty) {
		if(sty.hasMedia()){
			// True if any of the story's media objects is a video
			for (EMedia m : sty.getMediaList()){
				if (m.getType() == EMedia.VIDEO){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the position of the first media item with rank 1, or 0 when none has that rank or
	 * there is no media.
	 */
	private int getIndexOfFirstRank(EStory sty) {
		if(sty.hasMedia()){
			ArrayList<EMedia> media = sty.getMediaList();
			for (int i=0;i<media.size();i++) {
				if (media.get(i).getRank() == 1) {
					return i;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Writes headline and body snippet into the row's text views; a null story blanks both.
	 */
	private void placeStoryIntoView(View convertView, EStory sty) {
		TextView txt = (TextView)convertView.findViewById(R.id.storyHeadline);
		if (txt != null) {
			txt.setText(sty == null ? "" : sty.getTitle());
		}
		
		TextView bodyTxt = (TextView)convertView.findViewById(R.id.storyBodyPreview);
		if (bodyTxt != null) {
			bodyTxt.setText(sty == null ? "" : sty.getBodySnippet());
		}
	}
	
	/**
	 * Pass 0 returns the first unplaced story whose media matches wantMedia. Pass 1 lets a media
	 * slot take any unplaced story, and lets a plain slot take a media story only when
	 * canDropMedia is true. Example: [A with media, B, C with media] for a plain slot gives B in
	 * pass 0. With only media stories left, a plain slot and canDropMedia false, the result is
	 * null.
	 */
	private EStory findPlaceableStory(int idx, ArrayList<EStory> list, boolean wantMedia, boolean canDropMedia) {
		int pass = 0;
		int start_idx = idx;
		for (boolean placed = false; !placed && pass < 2; ++pass) {
			for (int j = start_idx; j < list.size(); ++j) {
				EStory sty = list.get(j);
				if (!sty.isPlaced()) {
					if (wantMedia && !sty.hasMedia()) {
						if (pass > 0) {
							return sty;
						}
						continue;
					} else if (!wantMedia && sty.hasMedia()) {
						if (!canDropMedia || pass == 0) {
							continue;
						}
					}
					
					return sty;
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) { 
            case (PICK_DATE_REQUEST) : { 
                if (resultCode == RESULT_OK) { 
                    // Let's read the returned date 
                	INewsApp._dateStr = intent.getStringExtra("date"); 
                	openPublicationForReading(intent.getStringExtra("pub_id"));
                } 
                break; 
        	}
        }    
    }
	
	/**
	 * Without a stored date the publication's latest rundate is used, formatted MM-dd-yyyy; with
	 * one, from_cal is set so the new reader loads it without the rundate check.
	 */
	public void openPublicationForReading(String pubId) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		PublicationInfo pub = INewsApp.findPublication(pubId);
        if (pub != null) {
            if (INewsApp.getDateStr() == null) {
            	Intent intent = new Intent(getApplicationContext(), ReaderActivity.class);
                intent.putExtra("publicationId", pub.Id);
                intent.putExtra("rundate", sdf.format(pub.LatestRundate));
                startActivity(intent);
            } else {
            	Intent intent = new Intent(getApplicationContext(), ReaderActivity.class);
                intent.putExtra("publicationId", pub.Id);
                intent.putExtra("rundate", INewsApp.getDateStr());
                intent.putExtra("from_cal", true);
                startActivity(intent);
            }
        }
    }

	/**
	 * Clears the bar and the map, then adds one gray button per section keyed by alt name; a
	 * repeated alt name keeps both buttons but maps only the later one. Returns the first section,
	 * or null when there are none.
	 */
	private ESection setupSectionButtons() {
		EEdition ee = INewsApp.getEEdition();
		ESection firstSec = null;
		LinearLayout ll = (LinearLayout) findViewById(R.id.sectionView);
    	ll.removeAllViews();
    	_buttonMap.clear();
		 for (ESection sec : ee.getSections()) {
			 if (firstSec == null) {
				 firstSec = sec;
			 }
			 LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 layout.setMargins(4, 0, 4, 0);
			 Button btn = new Button(this);
			 btn.setLayoutParams(layout);
			 btn.setBackgroundResource(R.drawable.graybutton);
			 btn.setText(sec.getAltName());
	    	 btn.setOnClickListener(this);
	    	 _buttonMap.put(sec.getAltName(), btn);
	    	 ll.addView(btn);
		 }
		 
		 return firstSec;
	}
	
	/**
	 * The single red button takes the place of every section button; tapping it goes through
	 * onClick(View).
	 */
	private void setupBreakingButton() {
		_buttonMap.clear();
    	LinearLayout ll = (LinearLayout) findViewById(R.id.sectionView);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(4, 0, 4, 0);
		Button btn = new Button(this);
		btn.setLayoutParams(layout);
		btn.setBackgroundResource(R.drawable.redbutton);
		btn.setText("Breaking News");
		btn.setOnClickListener(this);
		_buttonMap.put("Breaking News", btn);
		ll.removeAllViews();
		ll.addView(btn);
	}
	
	/**
	 * Highlights and shows the pages of the section at _sectionIndex.
	 */
	private void selectPageView() {
        setupSectionButtons();
        
		clearButtons();
		Button btn = _buttonMap.get(getCurrentSection().getAltName());
		if (btn != null) {
			btn.setBackgroundResource(R.drawable.redbutton);
		}
	     
		_pageGallery.setAdapter(new PageGalleryAdapter(INewsApp.getContext(), getCurrentSection()));
	}
	
	private void selectBreaking() {
        setupBreakingButton();
        
		EEdition ee = INewsApp.getEEdition();
		// A new list is built, so breaking mode never adds to a section's own story list; stories
		// keep section order.
		_storyDataList =  new ArrayList<EStory>();
		for (ESection sec : ee.getSections()) {
			for (EStory sty : sec.getStoryList()) {
				if (sty.isBreaking()) {
					_storyDataList.add(sty);
				}
			}
		}
		
		if (_storyDataList.size() == 0) {
			// Unlike the empty-section placeholder, this one puts its message in the body and
			// leaves the title empty.
			EStory sty = new EStory("00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000"); 
			sty.setTitle("");
			sty.setBody("There are no breaking news stories at the moment.");
			_storyDataList.add(sty);
		} 
		
	    if (_storyListing != null) {
	    	_storyListing.setAdapter(new ReaderListAdapter(ReaderActivity.this, R.layout.readeritem, _storyDataList, _publisher.Code));
	    } else {	
	    	constructGridView(_storyDataList);
	    }
	}
	
	/**
	 * Supplies one image per page of a single section; a null section shows no pages.
	 */
	private class PageGalleryAdapter extends BaseAdapter {
		 
        /** The parent context */
        private Context _context;
        private ESection _section;
        /** Simple Constructor saving the 'parent' context. */
        public PageGalleryAdapter(Context ctxt, ESection sec) {  
                this._context = ctxt;
                _section = sec;
        }

        @Override
        public int getCount() {
                return _section != null ? _section.getPageList().size() : 0;
        }

        @Override
        public Object getItem(int position) {
                return _section != null ? _section.getPageList().get(position) :  null;
        }

        @Override
        public long getItemId(int position) {
                // The page id's hash serves as the stable item id.
                return _section != null ? _section.getPageList().get(position).getId().hashCode() : 0;
        }
        
        /**
         * Each page view fills the device width, and its height is the device height less the ad
         * height less 125: an 800 pixel screen with an 88 pixel ad gives 587. Tablets get the
         * PAGE_IMAGE_48 image under key "page_48_<id>", other devices PAGE_IMAGE_16 under
         * "page_16_<id>".
         */
        public View getView(int position, View convertView, ViewGroup parent) {

        	int _deviceHeight = INewsApp.getDeviceHeight();
        	int _deviceWidth = INewsApp.getDeviceWidth();
        	ImageButton adImage = (ImageButton)findViewById(R.id.adImage);
        	int _adHeight = adImage.getHeight();
        	int i = _adHeight + 140;
    		  
                if (convertView == null) {
                        // if it's not recycled, initialize some attributes
                        img = new ImageView(this._context);
                } else {
                        img = (ImageView)convertView;
                }

                if (_section == null) {
                                return img;
                } else {
                        EPage pg = _section.getPageList().get(position);
                        img.setLayoutParams(new Gallery.LayoutParams(
                                        _deviceWidth, _deviceHeight - _adHeight - 125));
                        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        Drawable drw = null;
                        if (INewsApp.isTablet()) {
	                        	   String key = "page_48_" + pg.getId();
	                               drw = INewsApp.getImgCache().getItem(key, pg.getId(), _publisher.Code, DrawableCache.PAGE_IMAGE_48, img, ImageView.ScaleType.FIT_CENTER, false);
	                               img.setImageDrawable(drw);
                        } else {
	                               String key = "page_16_" + pg.getId();
	                               drw = INewsApp.getImgCache().getItem(key, pg.getId(), _publisher.Code, DrawableCache.PAGE_IMAGE_16, img, ImageView.ScaleType.FIT_CENTER, false);
	                               img.setImageDrawable(drw);
                        
                      }

                        return img;
                }
        }     
	}
	
	/**
	 * A fling counts only above 200 pixels per second horizontally and over 120 pixels of
	 * horizontal travel. Example: from x 400 to x 250 is -150, a left swipe, so the next section
	 * slides in from the right; a right swipe shows the previous section from the left. It always
	 * returns false, so the event is never consumed.
	 */
	final class ReaderGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	 
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	        try {
	            if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
	                return false;
	            }
	            // right to left swipe
	            float rawDist = e2.getX() - e1.getX();
	            float chkDist = Math.abs(rawDist);
	            boolean swipeLeft = rawDist < 0;
	            if(chkDist > SWIPE_MIN_DISTANCE) {
	            	if (swipeLeft) {
	            		if (_storyListing != null) {
		                	TranslateAnimation anim = new TranslateAnimation(_storyListing.getWidth(), 0, 0, 0);
		                	anim.initialize(_storyListing.getWidth(), _storyListing.getHeight(), _storyListing.getWidth(), _storyListing.getHeight());
		                	anim.setDuration(250);
		                	_storyListing.setAnimation(anim);
	            		} else {
	            			TranslateAnimation anim = new TranslateAnimation(_storyGrid.getWidth(), 0, 0, 0);
		                	anim.initialize(_storyGrid.getWidth(), _storyGrid.getHeight(), _storyGrid.getWidth(), _storyGrid.getHeight());
		                	anim.setDuration(250);
		                	_storyGrid.setAnimation(anim);
	            		}
	                } else {
	                	if (_storyListing != null) {
		                	TranslateAnimation anim = new TranslateAnimation(-_storyListing.getWidth(), 0, 0, 0);
		                	anim.initialize(_storyListing.getWidth(), _storyListing.getHeight(), _storyListing.getWidth(), _storyListing.getHeight());
		                	anim.setDuration(250);
		                	_storyListing.setAnimation(anim);
	                	} else {
	            			TranslateAnimation anim = new TranslateAnimation(-_storyGrid.getWidth(), 0, 0, 0);
		                	anim.initialize(_storyGrid.getWidth(), _storyGrid.getHeight(), _storyGrid.getWidth(), _storyGrid.getHeight());
		                	anim.setDuration(250);
		                	_storyGrid.setAnimation(anim);
	            		}
	                }
	            	
	            	gotoNextSection(swipeLeft ? 1 : -1);
	            }
	            
	            
	        } catch (Exception e) {
	        	Log.e("ERR", e.toString());
	        }
	        return false;
	    }
	
	}

	/**
	 * Gets the edition bytes in the background and, back on the UI thread, builds the reader views
	 * from them.
	 */
	final class ReaderInitTask extends AsyncTask<Void, Void, Void> {

		private byte[] _buffer = null;
		
		@Override
		protected Void doInBackground(Void... params) {
			// A restored activity skips all of this, so _buffer stays null and onPostExecute only
			// rebuilds views from the edition INewsApp already holds.
			if (!_bundled){
				// BEGIN - Load Local E-Edition Buffer
				Log.d("EReader", "BEGIN - Load Local EEdition Buffer");

				_buffer = loadLocalEdition(_publicationId, _rundate);
				Log.d("EReader", "END   - Load Local EEdition Buffer");
				// END   - Load Local E-Edition Buffer

				// Without a network the copy read from disk is shown as it is.
				_offline = !INewsApp.isNetworkAvailable();
				if (!_offline) {

					// Cleanup disk, removing previously downloaded edition data
					if (_buffer == null || _fetchIsRefresh == false) {
						// BEGIN - Perform Cache Cleanup
						Log.d("EReader", "BEGIN - Perform Cleanup");
						INewsApp.getImgCache().performCleanUp(_publisher.Code);
						Log.d("EReader", "END   - Perform Cleanup");
						// END   - Perform Cache Cleanup
					}

					// BEGIN - Download New E-Edition Buffer
					Log.d("EReader", "BEGIN - Download EEdition Buffer");

					// Online, the download always replaces the local bytes; a failed download
					// leaves _buffer null and the empty edition from beginLoadTask in place.
					_buffer = INewsApp.iNewsAPI.getPublication(_publisher.Code,
							_publicationId, _rundate, INewsApp.getDeviceId_2());
					Log.d("EReader", "END   - Download EEdition Buffer");
					// END   - Download New E-Edition Buffer
				}
			}

			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        	        	
        	// The error dialog appears only when offline with no local copy; online with no bytes,
        	// the views are still built from whatever edition INewsApp holds.
        	if (_offline && _buffer == null) {
        		AlertDialog dialog = new AlertDialog.Builder(INewsApp.getContext()).create();
                dialog.setTitle("Network Error");
                dialog.setMessage("It appears you are not connected to the internet. An internet connection is required to download new content.");
                dialog.setButton("Ok", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		dialog.dismiss();
		        	}
		        }); 
                dialog.setCancelable(false);
                dialog.show();
      		} else {
                // BEGIN - Initialize Reader View
    			Log.d("EReader", "BEGIN - Initialize Reader View");
                initializeReaderView();
                
                updateWeatherInfo();
                updateLogo();
                
    			Log.d("EReader", "END   - Initialize Reader View");
    			// END   - Initialize Reader View

    			if (_buffer != null) {
        			// BEGIN - Process Edition Document
        			Log.d("EReader", "BEGIN - Process Edition Document");
        			// Parsing must come before processEEdition, because it replaces INewsApp's
        			// edition with the parsed one.
        			processEditionDoc();
        			Log.d("EReader", "END   - Process Edition Document");
        			// END   - Process Edition Document
    			}

    			// BEGIN - Process E-Edition
    			Log.d("EReader", "BEGIN - Process E-Edition");

    			EEdition ee = INewsApp.getEEdition();
    			if (ee != null) {
    				// process SAX parsed EEdition
    				processEEdition();
    				// The loaded rundate is recorded both in the subscription data and in the
    				// database.
    				INewsApp.updateSubscriptionDate(ee.getId(), ee.getRundate());
    				INewsApp.getDatabase().updatePublicationRundate(ee.getId(), ee.getRundate());
    			}
    			Log.d("EReader", "END   - Process E-Edition");
    			// END   - Process E-Edition
      		}
        	
        	// Rebuilds the options menu now that INewsApp holds the loaded edition.
        	supportInvalidateOptionsMenu();
        }

        /**
         * The id and dt arguments are not used; the file name comes from the _publicationId and
         * _rundate fields. The method reads until read returns 0 or less, and returns null when
         * fewer bytes arrive than the file's length or anything throws. An empty file yields a
         * zero-length array rather than null, so it counts as a local copy.
         */
        private byte[] loadLocalEdition(String id, String dt) {
    		File privateStore = INewsApp.getContext().getFilesDir();
    		String fileName = String.format("%s_%s.xml", _publicationId, _rundate);
    		String filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, fileName);
    		File file = new File(filePath);
    		byte[] buffer;
    		if (!file.exists()) {
    			buffer = null;
    		} else {
        	   // load
        		FileInputStream fis = null;
        		try {
        			fis = INewsApp.getContext().openFileInput(fileName);
        			BufferedInputStream in = new BufferedInputStream(fis);
        			int offset = 0;
        			int len = (int)file.length();
        			buffer = new byte[len];
        			
        			// read entire file into buffer
        			int read;
        			do {
        				read = in.read(buffer, offset, len - offset);
        				if (read > 0) {
        					offset += read;
        				}
        			} while (read > 0);
        		
        			// if the entire file wasn't read, bail
        			if (offset != len) {
        				buffer = null;
        			}
        		} catch (Exception ex) {
        			Log.d("processEditionDoc:output", "Exception: " + ex);
        			buffer = null;
        		} finally {
        			try {
        				if (fis != null) fis.close();
        			} catch (Exception ex) {
        			}
        		}
    		}
    		
    		return buffer;
    	}
        
        /**
         * Counts stories over all sections; with none or one, only the page gallery is shown and
         * search is turned off, otherwise the first section's stories are shown. The local
         * numStories hides the field of the same name. An edition without sections shows nothing.
         */
        private void processEEdition() {
        	EEdition ee = INewsApp.getEEdition(); 
        	
        	ArrayList<EStory> stories = new ArrayList<EStory>();
        	ArrayList<EStory> breaks = new ArrayList<EStory>();
            
        	for(ESection sec : ee.getSections()) {
        		stories.addAll(sec.getStoryList());
        	}
        	
        	int numStories = stories.size();
        	
        	ESection firstSec = setupSectionButtons();
	    	if (firstSec != null) {
	    		if(numStories == 0 || numStories == 1) {
	    			disableMenu = true;
	    			// hide the list and grid views, then just show the page view
	    			if (_storyListing != null) {
	    				_storyListing.setVisibility(View.GONE);
	    			}
	    			if (_storyGrid != null) {
	    		        _storyGrid.setVisibility(View.GONE);
	    			}
	    			
	    			_pageGallery.setVisibility(View.VISIBLE);
	    			
	    	        _showingPages = true;
	    	        _showBreaking = false;
	    	        
	    	        selectPageView();
	    		} else {
	    			disableMenu = false;
	   		    	selectSection(firstSec.getAltName());
	    		}
	    	}
        }
        
		/**
		 * An empty edition for this id and rundate is installed before parsing, so a failed parse
		 * still leaves an edition, just with no content. The bytes are written under the name
		 * loadLocalEdition reads, so a later open can use them offline; a failed write is logged
		 * and parsing still runs.
		 */
		private void processEditionDoc() {

        	// Create an empty EEdition object
        	EEdition ee = new EEdition(_publicationId, _rundate);
        	INewsApp.setEEdition(ee);
        	
    		String fileName = String.format("%s_%s.xml", _publicationId, _rundate);

			// Store it to disk
    		Log.d("EReader", "BEGIN - Save to Disk");
    		try {
    			OutputStream os = INewsApp.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
    			os.write(_buffer, 0, _buffer.length);
    			os.flush();
    			os.close();
    		} catch (Exception ex) {
    			Log.d("processEditionDoc:output", "Exception: " + ex);
    		}
    		Log.d("EReader", "END   - Save to Disk");

        	try {
        		Log.d("EReader", "BEGIN - SAX PARSE");
        		ee = EEdition.saxParse(new InputSource(new ByteArrayInputStream(_buffer)));
        		if (ee != null) {
        			INewsApp.setEEdition(ee);
        		}
        		Log.d("EReader", "END   - SAX PARSE");
        		
        	} catch (Exception ex) {
        		Log.d("processEditionDoc:output", "Exception: " + ex);
        	} finally {
        	}
		}
	}
	
	/**
	 * Caches the publisher's logo on disk as "logo_<code>_<publication name>.data"; a non-empty
	 * file is reused without any request.
	 */
	final class LogoDownloadTask extends AsyncTask<Void, Void, Void> {
		public static final String DOMAIN = "www.epaper-host.example";
		public static final String PUBLISHER_URL_ROOT = "http://www.epaper-host.example/%s/iPhone/Default.aspx?";
		private Drawable _logo = null;
		private boolean _success;
		private String filePath;
		private String url;
		
		
		@Override
		protected Void doInBackground(Void... params) {

    		File privateStore = INewsApp.getContext().getFilesDir();
    		String fileName = String.format("%s_%s_%s.data", "logo", _publisher.Code, _publication.Name);
    		
    		filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, fileName);
    		
    		File file = new File(filePath);
    		if (file.exists() && file.length() != 0) {
    			// success
    			_success = true;
    		} else {
    			StringBuilder addy = new StringBuilder();
	    		// The URL is the publisher root with its code filled in and method=getLogo
	    		// appended.
	    		addy.append(String.format(PUBLISHER_URL_ROOT, _publisher.Code));
	    		addy.append("method=getLogo");
	    		
	    		try {
	    			url = addy.toString();
	    			
					byte[] buffer = INewsApp.iNewsAPI.downloadImageBuffer(url, fileName);
					OutputStream os = INewsApp.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
	    			os.write(buffer, 0, buffer.length);
	    			os.flush();
	    			os.close();
	    			// Success is set only after the whole download has been written to the file.
	    			_success = true;
    			} catch (Exception ex) {
    				Log.d("processEditionDoc:output", "Exception: " + ex);
    			}
    		}
    		
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
			
			// This task's own _logo hides the activity field of the same name; it is copied across
			// even when null, and updateLogo then leaves the masthead unchanged.
			if (_success){
				_logo= Drawable.createFromPath(filePath);
			}
			ReaderActivity.this._logo = _logo;
			ReaderActivity.this.updateLogo();
		}
	}
	
	
	/**
	 * Gets the weather for a zip code and its icons in the background, then stores the result and
	 * redraws the grid when the weather cell can appear in it.
	 */
	class WeatherTask extends AsyncTask<Void, Void, Void> {

		private String _zip = "";
		private WeatherInfo _wi = null;
		
		public WeatherTask(String zip) {
			_zip = zip;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			_wi = INewsApp.iNewsAPI.getExtendedWeather(_zip);
			// The current-conditions icon is named like the forecast icons, e.g. "cond007.gif".
			_wi.Icon = fetchIcon(_wi.Image, "Current Conditions");
			// The forecast icons are fetched here too, off the UI thread, for the grid's weather tile.
			for (WeatherForecast fore : _wi.Forecast) {
				fore.DrawableIcon = fetchIcon(fore.Image, "Forecast");
			}
			return null;
		}

		/**
		 * Downloads a weather icon by its file name, e.g. "cond007.gif"; null when the name has no
		 * extension or the download fails.
		 */
		private Drawable fetchIcon(String image, String name) {
			// Everything from the first dot on is cut, so "cond007.gif" is fetched as
			// "cond007.png"; a name with no dot, or one starting with a dot, yields null.
			int dotIndex = image.indexOf(".");
			if (dotIndex > 0) {
				try {
					URL wxIconUrl = new URL(String.format(WXBUG_ICON, image.substring(0, dotIndex)));
					InputStream is = (InputStream)wxIconUrl.getContent();
					Drawable icon = Drawable.createFromStream(is, name);
					is.close();
					return icon;
				} catch (Exception e) {
					Log.e("WeatherTask", e.toString());
				}
			}
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The result is stored even if icon downloads failed; those icons are then null.
            _weatherInfo = _wi;
            updateWeatherInfo();
            // The grid shows the weather tile on the first section's stories only.
            if (_storyGrid != null && _sectionIndex == 0 && !_showingPages && !_showBreaking) {
            	constructGridView(null);
            }
        }
	}
	
	/**
	 * Fetches the banner's details, then its image, both for the current publisher; the ad view
	 * changes only when both arrive.
	 */
	class BannerTask extends AsyncTask<Void, Void, Void> {

		private AdInfo _adInfo = null;
		private Drawable _img = null;
		
		public BannerTask() {
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			_adInfo = INewsApp.iNewsAPI.getBannerAd(_publisher.Code, INewsApp.getDeviceId_2());
			if (_adInfo != null) {
				_img = INewsApp.iNewsAPI.getAdImage(_publisher.Code, _adInfo.Id);
			}
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            if (_adInfo != null && _img != null) {
            	processAdInfo();
            }
        }
                
        private void processAdInfo() {
        	// The banner takes the full width and a height of the device width divided by 8.09:
        	// 720 pixels wide gives 88.
        	int ht = (int)((float)INewsApp.getDeviceWidth() / 8.09F);
        	_adImage.setImageDrawable(_img);
        	_adImage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        	_adImage.getLayoutParams().height = ht;
        
        	_adImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				// A tap opens the ad's URL in whatever app handles the view intent.
    				intent.setData(Uri.parse(_adInfo.Url));
    				startActivity(intent);
				}
			});
        }
	}
	
		
		/**
		 * Compares the current rundate with the server's latest and either asks the user which to
		 * load or starts loading the current one.
		 */
		class RundateCheckTask extends AsyncTask<Void, Void, Void> {
			
			private String _rundate;
			private PublisherInfo _publisher = null;
			private PublicationInfo _publication = null;
			private String _latest;
			private Date _dtLatest;
			private Date _dtCurrent;
			
			public RundateCheckTask(String rundate, PublicationInfo publication, PublisherInfo publisher) {
				this._rundate = rundate;
				this._publisher = publisher;
				this._publication = publication;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				String latest = INewsApp.iNewsAPI.getLatestRundate(_publisher.Code, _publication.Id, INewsApp.getDeviceId_2());
				
				// The server sends MM/dd/yyyy and the rest of the class uses MM-dd-yyyy, so the
				// date is parsed with one format and written back with the other, slashes becoming
				// dashes. An empty reply, or a failed parse, leaves the dates null.
				if (latest.length() > 0) {
					SimpleDateFormat serverFormat = new SimpleDateFormat("MM/dd/yyyy");
					SimpleDateFormat localFormat = new SimpleDateFormat("MM-dd-yyyy");
					try {
						_dtCurrent = localFormat.parse(_rundate);
						_dtLatest = serverFormat.parse(latest);
						_latest = localFormat.format(_dtLatest);
					} catch (Exception e) {
						// nothing here
					}
				}

				return null;
			}

	        @Override
	        protected void onPostExecute(Void result) {
	        	try {
	        		// _latest is handed to the activity before the prompt, because the Yes handler
	        		// reads it from there.
	        		ReaderActivity.this._latest = _latest;
	        		// With either date null this call throws; the catch logs it and the load
	        		// continues below with the current rundate.
	        		if (_dtLatest.after(_dtCurrent)) {
						
	        	        AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this);
	        	        builder.setMessage("A newer publication is available.  Do you want to download this?");
	        	        builder.setPositiveButton("Yes", ReaderActivity.this);
	        	        builder.setNegativeButton("No", ReaderActivity.this);
	        	        builder.setCancelable(false);
	        	        builder.show();
	        	        // The answer starts the load through the activity's dialog handler.
	        	        return;
	        		}
					
	        	} catch (Exception e) {
	        		Log.e("Reader Date Check", "EX", e);
	        	}
		    	
		    	// Without a prompt, the load starts here with the current rundate.
		    	ReaderActivity.this.beginLoadTask();
		    	
		    	super.onPostExecute(result); 
	        }
		}
		
	}
