/*
 * The activity is the app's start screen. On a first launch it shows a portrait loading screen,
 * starts app initialization, and polls from a background task until INewsApp reports it is
 * initialized. It then builds a list of the active subscriptions. Tapping a publication row opens
 * the reader; tapping a placeholder row opens the settings or subscribe screen. The options menu
 * opens settings or the archive calendar, and the picked date returns through onActivityResult
 * into INewsApp before the reader opens. The subscription list and the chosen date live in
 * INewsApp, while this class keeps the publication counters that decide whether swipes are
 * handled.
 */
package com.ObriLor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.TalteBex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class INewsOnTheGoActivity extends Activity implements View.OnClickListener
{
    /**
     * Request code for the archive calendar; onActivityResult matches it to read the picked date
     * and publication id.
     */
    private static final int PICK_DATE_REQUEST = 1;
    
    /**
     * Assigned each time the archive calendar is opened; being static, it can be reached without a
     * reference to this activity.
     */
    public static ProgressDialog pd;
    
    /**
     * Reassigned on every PubImageAdapter.getView call, so it holds the last view that adapter
     * produced.
     */
    private ImageView img;

    private ListView lv;
    /**
     * Publication opened when the view with id frontPage is clicked.
     */
    private String _pubId = "";
    private MainGestureDetector _gListener = new MainGestureDetector();
    private GestureDetector _gDetector = null;
    /**
     * True only with more than one active subscription; onTouchEvent forwards touches to the
     * gesture detector only while this is set.
     */
    private boolean _multiplePubs = false;
    /**
     * Index into the active publications; moveInPublicationList wraps it within 0 to
     * _maxPublication - 1.
     */
    private int _currentPublication = 0;
    private int _maxPublication = 0;
    private final String TAG = INewsOnTheGoActivity.class.getSimpleName();
    private String dateString;
    private int _curGalleryPos;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Logs the heap limit in megabytes: maxMemory returns bytes, so 268435456 bytes logs as
        // 256.
        Log.d("onCreate", "Max mem in MB: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024));
        
        // On the first launch the list cannot be built yet, so a loading screen is shown until
        // initialization finishes.
        if(!INewsApp.isInitialized)
        {
            this.setContentView(R.layout.loadscn);
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if(INewsApp.isTablet()) {
                ImageView im = (ImageView) this.findViewById(R.id.loaderbackground);
                if(im != null)
                    im.setImageResource(R.drawable.loader2x);
            }

            // initializeApp must be called before the task starts, because the task loops until
            // INewsApp.isInitialized turns true and then builds the main view.
            INewsApp.initializeApp(this);
            new WaitForInitializationTask().execute();
        }
        else
        {
        	// When already initialized, the counters are set before the list is built so swipe
        	// handling matches the subscription count.
        	ArrayList<PublicationInfo> list = getActiveSubscriptions();
        	
            _maxPublication = list.size();
            _multiplePubs = list.size() > 1;
            
            this.switchToMainView();
        }
                
        // Created on both paths, after the view is set up; onTouchEvent reads it whenever
        // _multiplePubs is true.
        _gDetector = new GestureDetector(_gListener);        
    }
    
    /**
     * When a publication id is configured, entries with any other id are removed from the returned
     * list in place, matched case-insensitively. With ids A, B, C and configured id "b", only B is
     * kept; with an empty configured id the list is returned untouched. The loop runs backwards so
     * each removal only shifts entries that were already checked.
     */
    private ArrayList<PublicationInfo> getActiveSubscriptions() {
        ArrayList<PublicationInfo> list = INewsApp.getSubscriptionList();
        
        if(INewsApp.getPublicationId().length() > 0) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!list.get(i).Id.equalsIgnoreCase(INewsApp.getPublicationId())) {
                    list.remove(i);
                }
            }
        }
        return list;
    }
    
    /**
     * Does nothing if the id is unknown. Without a date string in INewsApp, the reader gets the
     * publication's latest rundate formatted as MM-dd-yyyy; otherwise it gets the picked date and
     * a from_cal flag.
     */
    public void openPublicationForReading(String pubId) {
	        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
	        PublicationInfo pub = INewsApp.findPublication(pubId);
	        
	        if(pub != null){
	        	if(INewsApp.getDateStr() == null){
	        		Intent intent = new Intent(this.getApplicationContext(), ReaderActivity.class);
	                intent.putExtra("publicationId", pub.Id);
	                intent.putExtra("rundate", sdf.format(pub.LatestRundate));
	                this.startActivity(intent);
	        	} else {
	        		Intent intent = new Intent(this.getApplicationContext(), ReaderActivity.class);
	                intent.putExtra("publicationId", pub.Id);
	                intent.putExtra("rundate", INewsApp.getDateStr());
	                intent.putExtra("from_cal", true);
	                this.startActivity(intent);
	        	}
	        }
    }
    
public void switchToCalendarView(String pubId) {
    	
    	// Without a network connection only a toast is shown and the calendar is not started.
    	if(!INewsApp.isNetworkAvailable()) {
	        Toast.makeText(this, "Unable to load rundates. There is no internet connection.", Toast.LENGTH_LONG).show();
    	} else {
    		PublicationInfo pub = INewsApp.findPublication(pubId);
    		pd = ProgressDialog.show(this , "Please wait" , "Loading available rundates for " + pub.Name );
			String pubName = pub.Name;
	    	
	    	// Calendar.MONTH is zero-based and no part is padded, so the fifth day of March is
	    	// sent with month 2 and day 5.
	    	Calendar c = Calendar.getInstance();
	        int mYear = c.get(Calendar.YEAR);
	        int mMonth = c.get(Calendar.MONTH);
	        int mDay = c.get(Calendar.DAY_OF_MONTH);
			
			Intent intent = new Intent(this, CalendarViewActivity.class);
			intent.putExtra("date", mYear + "-" + mMonth + "-" + mDay);
			intent.putExtra("pub_id", pubId);
			intent.putExtra("pub_name", pubName);
			// The chosen date comes back through onActivityResult.
			startActivityForResult(intent, PICK_DATE_REQUEST);
    	}
    	
    }
	
	/**
	 * Returns the Configuration constant for portrait or landscape, and 0 for any other
	 * orientation value.
	 */
	private int getScreenOrientation(){
		int orientation =getResources().getConfiguration().orientation;
		
		switch(orientation){
			case Configuration.ORIENTATION_PORTRAIT:
                return Configuration.ORIENTATION_PORTRAIT;
			case Configuration.ORIENTATION_LANDSCAPE:
                return Configuration.ORIENTATION_LANDSCAPE;
		}
		
		return 0;
	}
    
    @SuppressLint("NewApi")
	public void switchToMainView() {
    	ArrayList<PublicationInfo> list = this.getActiveSubscriptions();
        // A single-publisher build with no active subscription goes straight to subscribing.
        // CONFIG_ACTIVITY_REQUEST brings it back to onActivityResult, which sets up the list there.
        if(INewsApp.isSinglePublisher() && list.isEmpty()) {
            Intent intent = new Intent(this, SinglePubSubscribe.class);
        	intent.putExtra("publisher_id", INewsApp.getPublisherId());
        	if(INewsApp.getPublicationId().length() > 0) {
        		intent.putExtra("publication_id", INewsApp.getPublicationId());
        	}
        	startActivityForResult(intent, INewsApp.CONFIG_ACTIVITY_REQUEST);            
        } else {

            this.setContentView(R.layout.altmain);
            // invalidateOptionsMenu exists only from Honeycomb on; calling it rebuilds the menu,
            // so onCreateOptionsMenu runs again for the new view.
            if(INewsApp.getDroidVer() >= Build.VERSION_CODES.HONEYCOMB)
                this.invalidateOptionsMenu();
            
            if(!INewsApp.isNetworkAvailable())
            	Toast.makeText(this, "It appears that you are not connected to the internet. An internet connection is required to be able to " +
        				"download new content", Toast.LENGTH_LONG).show();
            // Publishers are passed to the adapter so each publication can be matched to its
            // publisher Code for image loading.
            ArrayList<PublisherInfo> publishers = INewsApp.getActivePublishers();
            
            lv = (ListView) this.findViewById(R.id.pub_lv);
            lv.setVisibility(View.VISIBLE);
            lv.setDivider(null);
            lv.setAdapter(new PublicationAdapter(INewsApp.getContext(), publishers, list));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                	// Rows map to publications first and settings after them. With two
                	// subscriptions, positions 0 and 1 open publications and position 2 opens
                	// settings. With none, only position 0 does anything. The size is read from
                	// INewsApp.getSubscriptionList on every click.
                	int listSize = INewsApp.getSubscriptionList().size();
                	
                    if(listSize == 0 && position == 0){ // if no publications added
                    	openSettingsPanel(null);
                    }if(listSize > 0 && position == listSize){ // if there are pubs open settings
                    	openSettingsPanel(null);
                    }else if(position < listSize){ //open pub to read
                    	PublicationInfo pi = INewsApp.getSubscriptionList().get(position);
                    	// Clearing the date makes openPublicationForReading use the latest rundate
                    	// instead of an archive date.
                    	INewsApp._dateStr = null;
                    	openPublicationForReading(pi.Id);
                    }
                }
            });
        }
    }
        
    public String getDateString() {
		return this.dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}
	
	public int getCurrentGalleryPosition() {
		return _curGalleryPos;
	}

	public void setCurrentGalleryPosition(int curGalleryPos) {
		this._curGalleryPos = curGalleryPos;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // The settings item is removed when auto login is supported, so only the archive path
	    // remains.
	    inflater.inflate(R.menu.archive_current, menu);
	    if(INewsApp.supportsAutoLogin()){
	    	menu.removeItem(R.id.settings);
	    }
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.getActiveSubscriptions();
	    switch (item.getItemId()) {
            case R.id.archive:
            	// No subscriptions shows a toast, one goes straight to its calendar, and more than
            	// one asks which publication to use first.
            	if(INewsApp.getSubscriptionList().size() == 0) {
            		Toast.makeText(this, "You must add a subscription before accessing the archive.", Toast.LENGTH_LONG).show();
            	} else {
            		if(INewsApp.getSubscriptionList().size() == 1){
                		PublicationInfo pi = INewsApp.getSubscriptionList().get(0);
                		this.switchToCalendarView(pi.Id);
                	} else {
                		this.buildDialog();
                	}	
            	}
                return true;
            case R.id.settings:
            	// A single-publisher build opens the subscribe screen with from_menu set, without
            	// a request code, so onActivityResult is not involved.
            	if(INewsApp.isSinglePublisher()) {
                    Intent intent = new Intent(this.getApplicationContext(), SinglePubSubscribe.class);
                    intent.putExtra("publisher_id", INewsApp.getPublisherId());
                    intent.putExtra("from_menu", true);
                    this.startActivity(intent);
            	} else {
            		this.openSettingsPanel(null);
            	}
            	return true;
            // Unknown items fall through and still return true, reporting the selection as
            // handled.
            default:
            	break;
	    }
	    return true;
	}

	private void buildDialog() {
		// The spinner is filled in subscription-list order, so the selected spinner index is also
		// the index into getSubscriptionList used by the Ok handler.
		final String[] items = new String[INewsApp.getSubscriptionList().size()];
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Archive Access");
		builder.setIcon(this.getResources().getDrawable(R.drawable.calender));
		builder.setMessage("Select a publication to view available rundates.");
		for(int i = 0; i < INewsApp.getSubscriptionList().size(); i++) {
			items[i] =  INewsApp.getSubscriptionList().get(i).Name;
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_layout, items);
		final Spinner sp = new Spinner(this);
		sp.setAdapter(dataAdapter);
		builder.setView(sp);
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	PublicationInfo pi = INewsApp.getSubscriptionList().get(sp.getSelectedItemPosition());
	        	dialog.dismiss();
	        	INewsOnTheGoActivity.this.switchToCalendarView(pi.Id);
	        }
	    });
	    
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	@Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
	    
	    builder.show();
	}

    /**
     * The View argument is ignored; the calls here pass null. The result comes back as
     * CONFIG_ACTIVITY_REQUEST.
     */
    public void openSettingsPanel(View v) {
    	Intent intent = new Intent(this.getApplicationContext(), ConfigActivity.class);
    	this.startActivityForResult(intent, INewsApp.CONFIG_ACTIVITY_REQUEST);
    }

    public void openSingleSettingsPanel(View v) {
        Intent intent = new Intent(this.getApplicationContext(), SinglePubSubscribe.class);
        this.startActivityForResult(intent, INewsApp.CONFIG_ACTIVITY_REQUEST);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
            // CONFIG_ACTIVITY_REQUEST comes back from the settings and subscribe screens.
            // Subscriptions may have changed, so the counts and the list are rebuilt.
            case INewsApp.CONFIG_ACTIVITY_REQUEST:
            	ArrayList<PublicationInfo> list = this.getActiveSubscriptions();
                ArrayList<PublisherInfo> publishers = INewsApp.getActivePublishers();
            	_maxPublication = list.size();
                _multiplePubs = list.size() > 1;
                // Multi-publisher builds keep the current layout and only replace the adapter.
                // Single-publisher builds inflate altmain again, because the subscribe-first path
                // in switchToMainView never set that layout.
                if(!INewsApp.isSinglePublisher()) {
                	lv = (ListView) this.findViewById(R.id.pub_lv);
                	lv.setDivider(null);
                    lv.setBackgroundColor(Color.BLACK);
                    lv.setAdapter(new PublicationAdapter(INewsApp.getContext(), publishers, list));
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                        	int listSize = INewsApp.getSubscriptionList().size();
                        	
                            if(listSize == 0 && position == 0){ // if no publications added
                            	openSettingsPanel(null);
                            }if(listSize > 0 && position == listSize){ // if there are pubs open settings
                            	openSettingsPanel(null);
                            }else if(position < listSize){ //open pub to read
                            	PublicationInfo pi = INewsApp.getSubscriptionList().get(position);
                            	INewsApp._dateStr = null;
                            	openPublicationForReading(pi.Id);
                            }
                        }
                    });
                } else {
                	this.setContentView(R.layout.altmain);
                	lv = (ListView) this.findViewById(R.id.pub_lv);
                	lv.setDivider(null);
                    lv.setBackgroundColor(Color.BLACK);
                    lv.setAdapter(new PublicationAdapter(INewsApp.getContext(), publishers, list));
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                        	// Single-publisher rows only open publications; no row leads to
                        	// settings here.
                        	int listSize = INewsApp.getSubscriptionList().size();
                        	
                            if(position < listSize){ //open pub to read
                            	PublicationInfo pi = INewsApp.getSubscriptionList().get(position);
                            	INewsApp._dateStr = null;
                            	openPublicationForReading(pi.Id);
                            }
                        }
                    });
                }
                
                break;
            case PICK_DATE_REQUEST:
            	if(resultCode == RESULT_OK){
            		// Storing the picked date makes openPublicationForReading send it to the
            		// reader with from_cal instead of the latest rundate. A cancelled pick leaves
            		// everything unchanged.
            		INewsApp._dateStr = intent.getStringExtra("date");
            		this.openPublicationForReading(intent.getStringExtra("pub_id"));
            	}
            	break;
        }
    }

    public void prepareMainUI() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	// Touches are consumed only when there is more than one publication to swipe between.
    	return _multiplePubs ? _gDetector.onTouchEvent(e) : false;
    }
    
    @Override
    public void onClick(View view) {
    	if(view.getId() == R.id.frontPage) openPublicationForReading(_pubId);
    }

    /**
     * Wraps at both ends. With three publications, moving -1 from 0 gives 2, and moving +1 from 2
     * gives 3, which wraps to 0.
     */
    private void moveInPublicationList(int dir) {
    	_currentPublication += dir;
    	if(_currentPublication < 0) _currentPublication = _maxPublication-1;
    	else if(_currentPublication >= _maxPublication) _currentPublication = 0;
    	prepareMainUI();
    }
    
    /**
     * Turns a horizontal fling into a step through the publication list: -1 for a leftward fling
     * and +1 for a rightward one.
     */
    final class MainGestureDetector extends GestureDetector.SimpleOnGestureListener
    {    	
    	private static final int SWIPE_MIN_DISTANCE = 120;
    	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    	
    	@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    			float velocityY)
    	{
    		boolean result = false;
    		
    		// Flings slower than 200 pixels per second horizontally are ignored before any
    		// distance is checked.
    		if(Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) return result;
    		
    		if(e1 != null && e2 != null) {
    		try {    			
    			// For example, velocityX -250 passes the speed check; e1 at x 400 and e2 at x 250
    			// give rawDist -150, and 150 exceeds 120, so the step is -1.
    			float rawDist = (e2.getX() - e1.getX());
    			float chkDist = Math.abs(rawDist);
    			boolean left = (rawDist < 0);
    			if(chkDist > SWIPE_MIN_DISTANCE) {
    				moveInPublicationList(left ? -1 : 1);
    				result = true;
    			}    			
    		} catch(Exception ex) {
    			// Any failure while reading the events is logged and the fling is reported as not
    			// handled.
    			Log.e("MyNews", "Fling attemped without complete data");
    		}
    		}
    		return result;
    	}    
    }

    /**
     * Gallery adapter with one image per publication. Outside single-publisher builds it adds a
     * trailing slot, which shows newhere when the list is empty and addhere otherwise.
     */
    private class PubImageAdapter extends BaseAdapter
    {
    	private Context _context;
    	private ArrayList<PublicationInfo> _list;
    	private ArrayList<PublisherInfo> _publishers;
    	
		public PubImageAdapter(Context c, ArrayList<PublisherInfo> publishers, ArrayList<PublicationInfo> list) {
			_context = c;
			_list = list;
			_publishers = publishers;
		}

		@Override
		public int getCount() {
			// The extra slot has no item; getItem returns null and getItemId returns 0 for it.
			return INewsApp.isSinglePublisher() ? _list.size() : (_list.size() + 1);
		}

		@Override
		public Object getItem(int position) {
			return position < _list.size() ? _list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position < _list.size() ? _list.get(position).Name.hashCode() : 0;
		}
		
		@Override
		public View getView(int index, View recycled, ViewGroup parent) {
			Gallery.LayoutParams lp;
			int _deviceHeight = INewsApp.getDeviceHeight();
			int _deviceWidth = INewsApp.getDeviceWidth();
			if (recycled == null) {
				img = new ImageView(_context);
			} else {
				img = (ImageView) recycled;
			}

			// The image fills the screen minus margins: on 480x800 this gives 440 by 702, with 58
			// more pixels taken off the height.
			lp = new Gallery.LayoutParams(_deviceWidth - 40, _deviceHeight - 58 - 40);
			img.setLayoutParams(lp);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			if(index < _list.size())
			{
				PublicationInfo pi = _list.get(index);

				PublisherInfo publisher = null;
				// The publication's publisher is found by comparing PublisherId to each publisher
				// Id; the first match supplies the Code for the cache lookup.
				for(int i = 0; i < _publishers.size(); i++)
				{
					if(_publishers.get(i).Id.equals(pi.PublisherId))
					{
						publisher = _publishers.get(i);
						break;
					}
				}
				
				Drawable drw;
				String key = "";
				if(INewsApp.isTablet())
				{
					// Tablets request the FRONT_PAGE_48 image and others FRONT_PAGE_16; the key
					// prefix keeps the two sizes apart in the cache.
					key = "page_48_"+pi.Id;
					Log.d("Front Page", key);

					drw = INewsApp.getImgCache().getItem(key, pi.Id, publisher.Code, DrawableCache.FRONT_PAGE_48, img, ImageView.ScaleType.FIT_CENTER, false);
				}
				else
				{
					key = "page_16_"+pi.Id;
					drw = INewsApp.getImgCache().getItem(key, pi.Id, publisher.Code, DrawableCache.FRONT_PAGE_16, img, ImageView.ScaleType.FIT_CENTER, false);
				}
				img.setImageDrawable(drw);
			}
			else
			{
				int id = R.drawable.newhere;
				if(_list.size() > 0) id = R.drawable.addhere;
				img.setImageResource(id);
			}
			return img;
		}
    }
    
    /**
     * Polls the init flag every 100 ms off the UI thread; an exception during sleep ends the wait
     * early. onPostExecute then runs on the UI thread to set the counters and build the main view.
     */
    private class WaitForInitializationTask extends AsyncTask<Void, Void, Void>
    {
		@Override
		protected Void doInBackground(Void... params)
		{
			while(!INewsApp.isInitialized)
			{
				//Wait for application initialization to finish before querying data
				try { Thread.sleep(100); }
				catch(Exception ex) { Log.w("iNewsApp", "WaitForInitializationTask::" + ex.getMessage()); break; }
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			ArrayList<PublicationInfo> list = getActiveSubscriptions();
			if(list != null)
			{
				_maxPublication = list.size();
				_multiplePubs = list.size() > 1;
			}
			switchToMainView();				
		}    	
    }
    
    /**
     * List adapter for the publication shelf: one row per publication plus placeholder rows that
     * show an add or create prompt or an empty shelf image.
     */
    private class PublicationAdapter extends ArrayAdapter<PublicationInfo>
    {
    	private Context _context;
		private ArrayList<PublicationInfo> list;
    	private ArrayList<PublisherInfo> publishers;
    	private ImageView img;
    	
    	public PublicationAdapter(Context c, ArrayList<PublisherInfo> pInfo, ArrayList<PublicationInfo> pubInfo) {
    		super(c, R.layout.publist_item, pubInfo);
    		_context = c;
    		publishers = pInfo;
    		list = pubInfo;
    	}
    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // A new row is inflated only when no recycled view is supplied; the inflate call uses
            // no parent.
            if (rowView == null) {
	            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.publist_item, null);
            } else {
            	rowView = convertView;
            }
 
            img = (ImageView)rowView.findViewById(R.id.pub_img);
            if(position < list.size()) {
            	PublicationInfo pi = list.get(position);
            	PublisherInfo pub = null;
 				
				for(int i = 0; i < publishers.size(); i++) {
					if(publishers.get(i).Id.equals(pi.PublisherId)) {
						pub = publishers.get(i);
						break;
					}
				}
				
				// In portrait the row's minimum height follows a 600 by 450 proportion of the
				// device width. A 480 px width gives scale 0.8 and height 360, and enables
				// adjustViewBounds because the scale is below 1. A 1200 px width gives 900.
				if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	                double scale = (double) INewsApp.getDeviceWidth() / (double) 600;
	                double height = 450 * scale;
	                if(scale < 1)
	                    img.setAdjustViewBounds(true);
	                img.setMinimumHeight((int) height);
	            }
								
				Bitmap bmp;
				String key = "";
				if(INewsApp.isTablet()) {
					key = "newspaper_page_48_"+pi.Id;
					// Cache keys and sizes follow the same tablet versus phone split as
					// PubImageAdapter, under a newspaper_ prefix.
					bmp = INewsApp.getImgCache().getNewspaperBitmap(key, pi.Id, pub.Code, DrawableCache.FRONT_PAGE_48, img, ImageView.ScaleType.FIT_CENTER);
				} else {
					key = "newspaper_page_16_"+pi.Id;
					bmp = INewsApp.getImgCache().getNewspaperBitmap(key, pi.Id, pub.Code, DrawableCache.FRONT_PAGE_16, img, ImageView.ScaleType.FIT_CENTER);
				}
				img.setImageBitmap(bmp);
					
            } else if(list.size() == 0) {
            	if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	                int deviceWidth = INewsApp.getDeviceWidth();
	                double scale = (double) deviceWidth / (double) 600;
	                double height = 450 * scale;
	                if(scale < 1)
	                    img.setAdjustViewBounds(true);
	                img.setMinimumHeight((int) height);
            	}
            	if(position == 0) {
                    img.setImageBitmap(BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.touchtocreate));
            	} else {
            		img.setImageBitmap(BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.shelf_bg));
            	}
            } else if(list.size() == 1) {
            	if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	                int deviceWidth = INewsApp.getDeviceWidth();
	                double scale = (double) deviceWidth / (double) 600;
	                double height = 450 * scale;
	                if(scale < 1)
	                    img.setAdjustViewBounds(true);
	                img.setMinimumHeight((int) height);
            	}
            	if(position == 1 && !INewsApp.isSinglePublisher()) {
                    img.setImageBitmap(BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.touchtoadd));
            	} else {
            		img.setImageBitmap(BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.shelf_bg));
            	}
            } else {
            	if(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
	                int deviceWidth = INewsApp.getDeviceWidth();
	                double scale = (double) deviceWidth / (double) 600;
	                double height = 450 * scale;
	                if(scale < 1)
	                    img.setAdjustViewBounds(true);
	                img.setMinimumHeight((int) height);
            	}
            	img.setImageBitmap(BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.touchtoadd));
            }
            return rowView;
        }
    	
    	@Override
    	public int getCount() {
    		// Pads short lists to at least three rows: 0 publications give 3 rows, 1 gives 3, and
    		// n of 2 or more give n + 1.
    		return list.size() == 0 ? list.size() + 3 : (list.size() == 1 ? list.size() + 2 : list.size() + 1);
    	}
    	
    	/**
    	 * Same mapping as the activity's own getScreenOrientation: portrait, landscape, or 0.
    	 */
    	private int getScreenOrientation(){
    		if (INewsOnTheGoActivity.this.getResources().getConfiguration().orientation
    		        == Configuration.ORIENTATION_PORTRAIT) {
    		    return Configuration.ORIENTATION_PORTRAIT;
    		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          		return Configuration.ORIENTATION_LANDSCAPE;
    	    }
			return 0;
    		
    	}
    }
}
