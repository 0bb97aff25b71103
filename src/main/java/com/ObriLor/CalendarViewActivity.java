/*
 * Shows a month grid of one publication's run dates and returns the date the user taps. onCreate
 * reads the date, publication name and id from the intent, sets up swipe gestures and the previous
 * and next buttons, then starts RundateFetchTask. The task fetches run dates from the server,
 * turns them into CalendarItem strings in cal_items and signals mHandler, which passes them to the
 * adapter on the UI thread. A tap on a day that has a run date sets a result with the date and
 * publication id and closes the screen; any other day shows a toast. Moving between months always
 * resets to day 1 before the month changes.
 */
package com.ObriLor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TalteBex.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarViewActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener
{
	
	private final String  TAG = "CalendarViewActivity"; 
	private static ProgressDialog pd;
	private GestureLibrary gestLib;
	
    public Calendar 			month;
    public CalendarAdapter 		adapter;
    public Handler 				handler;
    /**
     * Filled only by RundateFetchTask and then passed to the adapter; months are stored 0-based
     * and years counted from 1900.
     */
    public ArrayList<CalendarItem> cal_items;
    public ArrayList<Date>      pubDates;
    private ArrayList<CalendarItem> stored_cal_items;
    private LinearLayout		day_ll;
    /**
     * Comes from the intent's pub_id extra; the fetch task uses it to look up the publication, and
     * it is sent back in the result.
     */
    private String 				pubInfoId;
    private TextView			messageTextView;
    private TextView			top_title;
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		
		messageTextView = (TextView)findViewById(R.id.message);
		SpannableString richtext = new SpannableString("Dates in red indicate days with available rundates.");
		// Characters 9 to 11 are the word "red", so only that word is coloured.
		richtext.setSpan(new ForegroundColorSpan(Color.RED), 9, 12, 0);
		messageTextView.setText(richtext, TextView.BufferType.SPANNABLE);
		top_title = (TextView) findViewById(R.id.tv_title);
		
		month = Calendar.getInstance();
		cal_items = new ArrayList<CalendarItem>();	
		pubDates = new ArrayList<Date>();
		
		// Must run after top_title is found and month is created, because it writes the title text
		// and sets month from the intent's date.
		onNewIntent(getIntent());
		
		//Load gestures for switching months with swipes
		gestLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		if (!gestLib.load()) 
		{
			finish();
		}
		GestureOverlayView gestureOverlay = (GestureOverlayView) findViewById(R.id.gest);
		// A transparent colour leaves no visible trail of the swipes.
		gestureOverlay.setGestureColor(Color.TRANSPARENT);//Invisible color
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);//Invisible color
    	gestureOverlay.addOnGesturePerformedListener(this);
		
		// Built after onNewIntent so the first grid shows the month from the intent, not today's
		// month.
		adapter = new CalendarAdapter(this, month);
		GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);
        
        //Init day titles
        GridView gv = (GridView) findViewById(R.id.gv_days);
        DaysAdapter adp = new DaysAdapter(this, 0);
        gv.setAdapter(adp);
        
        //Prefetch the rundates of this publication
        new RundateFetchTask().execute();
		
		    
		handler = new Handler();
		
		final TextView title = (TextView) findViewById(R.id.title);
	     title.setText(DateFormat.format("MMMM yyyy", month));
	        
		TextView previous = (TextView) findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener()
        {
		    	public void onClick(View v) 
		        {
		    		// In the first month, the year goes back by one and the month wraps to the
		    		// last month. Otherwise the day is set to 1 first so that, for example, day 31
		    		// moved into a 30-day month does not roll over into the month after.
		    		if(month.get(Calendar.MONTH)== month.getActualMinimum(Calendar.MONTH)) 
		    		{				
		                month.set((month.get(Calendar.YEAR)-1),month.getActualMaximum(Calendar.MONTH),1);
		            } 
		    		else 
		            {
		                month.set(Calendar.DAY_OF_MONTH, 1);
		                month.set(Calendar.MONTH,month.get(Calendar.MONTH)-1);
		            }
		            refreshCalendar();
		        }
        });     

		TextView next = (TextView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
	        {
	    		// Mirror of the previous button: the last month wraps to the first month of the
	    		// next year, and the day is reset to 1 before the month is incremented.
	    		if(month.get(Calendar.MONTH)== month.getActualMaximum(Calendar.MONTH)) 
	    		{				
	                month.set((month.get(Calendar.YEAR)+1),month.getActualMinimum(Calendar.MONTH),1);
	            } 
	    		else 
	            {
	                month.set(Calendar.DAY_OF_MONTH, 1);
	                month.set(Calendar.MONTH,month.get(Calendar.MONTH)+1);
	            }
	            refreshCalendar();
	        }
		});
		
		//Calendar clicked
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				//Compare the clicked day with the rundates of the shown month, in both one and two digit form
				TextView dateTextView = (TextView) v.findViewById(R.id.date);
				ImageView clickableHighlight = (ImageView) v.findViewById(R.id.holder);
	
				ArrayList<CalendarItem> items = adapter.getItems();
				ArrayList<String> day_items = new ArrayList<String>();

				Log.i(TAG, "Position: " + position);

				for(int i=0; i<items.size(); i++)
				{
					
					// Only items in the month and year the adapter shows are collected (item years
					// count from 1900). Days are kept as strings, so both the plain and the
					// zero-padded form are checked below.
					if(Integer.parseInt(items.get(i).getMonth())==adapter.getMonth() && Integer.parseInt(items.get(i).getYear()) + 1900 == month.get(Calendar.YEAR))
					{
						day_items.add(items.get(i).getDay());
					}
				}
				
				Log.i(TAG, "date.getText(): "+dateTextView.getText());
				
				
				// Cells with empty text are ignored, and this check must come before parseInt,
				// which throws on an empty string.
				if(dateTextView.getText().equals("")) return;
				
				
				// Stays null for days 10 and up, so only the plain form is matched for them; days
				// 1 to 9 are also tried as "01" to "09" to match the padded strings the fetch task
				// stores.
				String twoDigitDate = null;

				if (Integer.parseInt(dateTextView.getText().toString()) < 10)
						twoDigitDate = "0"+dateTextView.getText().toString();
											
				
				if(dateTextView instanceof TextView && !dateTextView.getText().equals("") 
						&&  (day_items.contains(dateTextView.getText()) || day_items.contains(twoDigitDate)) )
				{
	
					Intent intent = new Intent();
					
					
					String day = dateTextView.getText().toString();
					// For example, a tapped day 5 becomes "05", giving a result string of the form
					// MM-05-yyyy with a 1-based two-digit month.
					if(day.length()==1) day = "0" + day;
					
					intent.putExtra("date", DateFormat.format("MM", month)+"-"+day+"-"+DateFormat.format("yyyy", month));
					intent.putExtra("pub_id", pubInfoId);
					intent.putExtra("from_cal", true);
		    		// The caller receives the date, the publication id and from_cal=true through
		    		// onActivityResult once finish() closes this screen.
		    		setResult(RESULT_OK, intent);
		    		finish();

				}
	
				//if we get here, we have an invalid rundate
				else
				{
					
					String day = dateTextView.getText().toString();
					if(day.length()==1) day = "0" + day;
					
					// month.getTime().getMonth() is 0-based, which matches the index formatMonth
					// expects.
					Toast.makeText(getApplicationContext(), "There are no rundates available for " + 
													formatMonth(month.getTime().getMonth(), Locale.getDefault()) + " " + 
													day + 
													".", Toast.LENGTH_LONG).show();
				}
	
			}
		});
		
    }
    
    /**
     * Picks the locale's full month name by index, with 0 for the first month.
     */
    public String formatMonth(int month, Locale locale) 
    { 
    	String[] months = new DateFormatSymbols(locale).getMonths();
    	return months[month];
    } 
    
	/**
	 * Rebuilds the adapter's days for the current month and redraws the grid; calendarUpdater only
	 * logs the item count.
	 */
	public void refreshCalendar()
	{
		
		TextView title = (TextView) findViewById(R.id.title);
		
	
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater);
		title.setText(DateFormat.format("MMMM yyyy", month));
	}
    
    public Runnable calendarUpdater = new Runnable() 
    {

		public void run() 
		{
			Log.d(TAG, Integer.toString(adapter.getItems().size()));
		}
	};
	
	/**
	 * The date extra is split on '-' and its three parts go in order into Calendar.set(year,
	 * month, day), so the string must carry the year first and a 0-based month second.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		String date = intent.getStringExtra("date");
		String pub_name = intent.getStringExtra("pub_name");
		top_title.setText("Available rundates for " + pub_name);

		
		pubInfoId = intent.getStringExtra("pub_id");
		
		String[] date_ymd = date.split("-");
		month.set(Integer.parseInt(date_ymd[0]), Integer.parseInt(date_ymd[1]), Integer.parseInt(date_ymd[2]));

	}
	
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) 
	{
		// Only the first prediction is used, which is the highest-scoring one, and only if its
		// score is above 1.0.
		ArrayList<Prediction> predictions = gestLib.recognize(gesture);
		
		// We want at least one prediction
		if (predictions.size() > 0) 
		{
			Prediction prediction = predictions.get(0);

			// We want at least some confidence in the result
			if (prediction.score > 1.0) 
			{				
				// A "left" swipe moves to the previous month; any other recognised gesture name
				// moves to the next month, using the same day-1 rule as the buttons.
				if(prediction.name.equalsIgnoreCase("left"))
				{					
				  if(month.get(Calendar.MONTH)== month.getActualMinimum(Calendar.MONTH)) 
		    		{				
		                month.set((month.get(Calendar.YEAR)-1),month.getActualMaximum(Calendar.MONTH),1);
		            } 
		    		else 
		            {
		                month.set(Calendar.DAY_OF_MONTH, 1);
		                month.set(Calendar.MONTH,month.get(Calendar.MONTH)-1);
		            }
		            refreshCalendar();
				}
				else
				{
					 if(month.get(Calendar.MONTH)== month.getActualMaximum(Calendar.MONTH)) 
			    		{				
			                month.set((month.get(Calendar.YEAR)+1),month.getActualMinimum(Calendar.MONTH),1);
			            } 
			    		else 
			            {
			                month.set(Calendar.DAY_OF_MONTH, 1);
			                month.set(Calendar.MONTH,month.get(Calendar.MONTH)+1);
			            }
					 refreshCalendar();
				}
			}
		}
	}
	
	/**
	 * Runs the server fetch off the UI thread but adds to the activity's cal_items directly; the
	 * adapter only gets the list once mHandler handles the message.
	 */
	final class RundateFetchTask extends AsyncTask<Void, Void, Void>
	{			
		@Override
		protected Void doInBackground(Void... params) 
		{
			//Get pub and publisher to perform the fetch task with
			PublicationInfo publicationInfo = INewsApp.findPublication(pubInfoId);
			// The publisher is found through the publication's PublisherId, because the server
			// call needs the publisher Code together with the device id.
			PublisherInfo publisherInfo = INewsApp.findPublisher(publicationInfo.PublisherId);
			// This local list hides the activity's pubDates field, which therefore stays empty.
			ArrayList<Date> pubDates = new ArrayList<Date>();
			Log.d(TAG, "Your current device id is: " + INewsApp.getDeviceId_2());
			pubDates = INewsApp.iNewsAPI.getRunDates(publisherInfo.Code, INewsApp.getDeviceId_2(), pubInfoId);
					    				
		    for(int i = 0; i < pubDates.size(); i++)
			{
				Date cal_date = pubDates.get(i);
				
			       if(cal_date != null)
			        {
				        // Days below 10 are zero-padded so they match the two-digit form the click
				        // handler checks; month and year are stored as Date returns them, 0-based
				        // and since 1900.
				        if (cal_date.getDate() < 10)
				        {
				        	String date = "0" + Integer.toString(cal_date.getDate());
				        	cal_items.add(new CalendarItem(Integer.toString(cal_date.getMonth()), date , Integer.toString(cal_date.getYear())));
				        }
				        else
				        	cal_items.add(new CalendarItem(Integer.toString(cal_date.getMonth()), Integer.toString(cal_date.getDate()) , Integer.toString(cal_date.getYear())));
			        }
			}
		       	// Message 0 only signals completion; the handler does not read it.
		       	mHandler.sendEmptyMessage(0);
				return null;
			}
	}
	

	/**
	 * Created with the activity on the main thread, so handleMessage updates the adapter on the UI
	 * thread. It also dismisses any progress dialog held in the static pd fields of
	 * INewsOnTheGoActivity or ReaderActivity.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) 
        { 
            adapter.setItems(cal_items);
    		adapter.notifyDataSetChanged();
    		if(INewsOnTheGoActivity.pd != null) INewsOnTheGoActivity.pd.dismiss();
    		if(ReaderActivity.pd != null) ReaderActivity.pd.dismiss();
    		
        }
    };

}
