/*
 * Application singleton that keeps app-wide state in static fields: device identity, the database,
 * publisher and subscription lists, the current e-edition and analytics trackers. onCreate records
 * device details and the instance. initializeApp must be called next, because it stores the
 * Context and starts LoaderTask, which fills the lists in the background and sets isInitialized
 * when done. Most static getters return null until then, and the tracking methods send each hit to
 * the app tracker and to the publication's own tracker.
 */
package com.ObriLor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import winterwell.jtwitter.Twitter;

public class INewsApp extends Application {

	/**
	 * Step order matters: the database must exist before settings and publications load, and
	 * _analyticsId must be set before initializeAnalytics, which creates the app tracker only for
	 * a non-empty id.
	 */
	private class LoaderTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			
			_dataBase = new DB(_context);
			
			_settings = _dataBase.loadSettings();

			AnalyticsInfo ai = iNewsAPI.getAnalyticsId();
			if (ai != null)
				_analyticsId = ai.getAnalyticsId();
			
			initializeAnalytics();
			
			_publisherList = iNewsAPI.getPublishers();
			
			_subscriptionList = _dataBase.loadPublications();
			_activePublisherList = new ArrayList<PublisherInfo>();
			
			// Runs before the active list is built because it fills _publisherList from stored
			// rows when the API returned none; it calls size() on that list, so getPublishers must
			// return a non-null list.
			RefreshPublisherListing();
			
			// Each subscription adds its first matching publisher, so two subscriptions from one
			// publisher add that publisher twice.
			for (PublicationInfo pi : _subscriptionList) {
				for (PublisherInfo r : _publisherList) {
					if (r.Id.equals(pi.PublisherId)) {
						_activePublisherList.add(r);
						break;
					}
				}
			}

			// Publications of the same publisher share one user info lookup
			HashMap<String, UserInfo> codes = new HashMap<String, UserInfo>();

			// This is the same _subscriptionList object, so the loop below updates the stored
			// PublicationInfo entries in place.
			ArrayList<PublicationInfo> subscriptions = getSubscriptionList();

			if (subscriptions != null && subscriptions.size() > 0) {
				for (PublicationInfo pi : subscriptions) {
					PublisherInfo publisher = findPublisher(pi.PublisherId);
					if (publisher != null) {
						// The key is added even when getUserInfo returns null, so a failed lookup
						// is reused for later publications with that code and is not retried. For
						// example, with two publications under code X, only the first makes the
						// network call.
						if (!codes.containsKey(publisher.Code)) {
							pi.Prefix = publisher.Prefix;
							pi.Subscriber = iNewsAPI.getUserInfo(publisher.Code, getDeviceId_2());
							pi.AnalyticsId = publisher.AnalyticsId; 

							if (pi.Subscriber != null) {
								pi.Subscription = pi.Subscriber
										.findSubscription(pi.Id);
							}

							codes.put(publisher.Code, pi.Subscriber);
						} else {

							pi.Prefix = publisher.Prefix;
							pi.Subscriber = codes.get(publisher.Code);
							pi.AnalyticsId = publisher.AnalyticsId; 
							// Subscription is resolved per publication Id; a null Subscriber
							// leaves it unchanged.
							if (pi.Subscriber != null) {
								pi.Subscription = pi.Subscriber
										.findSubscription(pi.Id);
							}
						}
					}
				}
			}

			return null;
		}

		/**
		 * Makes the stored publisher table match _publisherList by Id: stored rows missing from
		 * the list are deleted, and list entries missing from storage are inserted. When the list
		 * starts empty it is first copied from storage, so both passes then change nothing.
		 */
		private void RefreshPublisherListing() {
			Boolean found = false;
			ArrayList<PublisherInfo> srcList = _dataBase.loadPublishers();
			if (_publisherList.size() == 0) {
				for (PublisherInfo pi : srcList) {
					_publisherList.add(pi);
				}
			}
			
			for (PublisherInfo pi : srcList) 
			{
				found = false;
				for (PublisherInfo ti : _publisherList) {
					if (ti.Id.equals(pi.Id)) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					_dataBase.deletePublisher(pi.Id);
				}
			}
			
			
			for (PublisherInfo ti : _publisherList) {
				found = false;
				for (PublisherInfo pi : srcList) {
					if (ti.Id.equals(pi.Id)) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					_dataBase.insertPublisher(ti);
				}
			}
		}		
		
		/**
		 * Runs on the UI thread after doInBackground and is the only place that sets the ready
		 * flag; nothing here resets it.
		 */
		protected void onPostExecute(Void result) {
			isInitialized = true;
		}
	}

	/**
	 * Set in onCreate; restoreThirdPartySettings, recordThirdPartySettings and initializeApp use
	 * it, so they need onCreate to have run.
	 */
	private static INewsApp _instance;
	private static int __publisher;

	public static final iNews iNewsAPI = new iNews();
	/**
	 * Set only by initializeApp, so isNetworkAvailable, getDeviceWidth, getDeviceHeight and
	 * initializeAnalytics need that call first.
	 */
	private static Context _context;

	private static int _droidVer;
	private static String _deviceId;
	private static String _deviceName;
	private static String _deviceVer;

	public static Boolean isInitialized = false;
	private static DrawableCache _imgCache = new DrawableCache();

	public static final int CONFIG_ACTIVITY_REQUEST = 0;
	public static final int CONFIG_ADDSUB_REQUEST = 1;
	public static final int CONFIG_GPS_REQUEST = 2;

	public static int getDroidVer() {
		return _droidVer;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		_instance = this;

		// One try block covers every step, so a throw skips the rest; for example _deviceWidth
		// stays 0, which makes isTablet false.
		try {
			TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			_deviceId = tManager.getDeviceId();
			_deviceName = "DROID";
			_deviceVer = tManager.getDeviceSoftwareVersion();
			_droidVer = android.os.Build.VERSION.SDK_INT;

			String devInfo = Build.DEVICE + ";" + Build.MODEL + ";" + Build.MANUFACTURER + ";";
			iNews.UserAgent = "Mozilla 5.0 (MNOTG-Android; en-US; rv:1.8.0.11;" + devInfo + ") ";
			
			if (_deviceVer == null) {
				_deviceVer = "Unknown";
			}

			Log.d("onCreate", "Android Version: "+ _droidVer);
			
			WindowManager wManager = (WindowManager)
					getSystemService(WINDOW_SERVICE); 
			Display display = wManager.getDefaultDisplay();
			_deviceWidth = display.getWidth();

		} catch (Exception e) {
			Log.e("onCreate", e.getMessage());
		}

		// Placed after the try block so an id is still chosen when the telephony calls fail.
		checkDeviceId();

		if (_useRTA)
			restoreThirdPartySettings();
	}

	private void checkDeviceId() {
		
		if (_deviceId == null) {
			_deviceId = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// The Android ID is discarded; a stored random id is used instead
			_deviceId = null;
			
			if (_deviceId == null) {
				
				// The stored id stays the same across launches; on the first launch a random UUID
				// is generated and committed synchronously before it is used.
				SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
	
				if (settings.contains("device_id")
						&& settings.getString("device_id", null) != null) {
					_deviceId = settings.getString("device_id", null);
					Log.d("checkDeviceId", "Device Id: " + _deviceId);
					
				} else {
					String randomDeviceId = generateRandomDeviceId();
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("device_id", randomDeviceId);
					editor.commit();
					_deviceId = randomDeviceId;
					Log.d("checkDeviceId", "Device Id: " + _deviceId);
				}
			}
		}
	}

	/**
	 * Copies the stored credentials into iNews only when a "usr" entry exists; a missing "pwd"
	 * becomes an empty string.
	 */
	public static void restoreThirdPartySettings() {
		SharedPreferences thirdParty = _instance.getSharedPreferences("ThirdParty", Context.MODE_PRIVATE);
		if (thirdParty.contains("usr")) {
			iNews.userName = thirdParty.getString("usr", "");
			iNews.passWord = thirdParty.getString("pwd", "");
		}
	}
	
	
	/**
	 * Writes the pair that restoreThirdPartySettings reads back; commit blocks until the write
	 * finishes.
	 */
	public static void recordThirdPartySettings(String usr, String pwd) {
		SharedPreferences thirdParty = _instance.getSharedPreferences("ThirdParty", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = thirdParty.edit();
		editor.putString("usr", usr);
		editor.putString("pwd", pwd);
		editor.commit();
	}

	/**
	 * Grows with each addNewspaperFront and is not cleared here; the getter returns this list
	 * itself, so all callers share it.
	 */
	private static ArrayList<Bitmap> papers = new ArrayList<Bitmap>();
	
	public static ArrayList<Bitmap> getNewspaperFronts() {
		return papers;
	}
	
	public static void addNewspaperFront(Bitmap img) {
		papers.add(img);
	}
	

	private String generateRandomDeviceId() {
		return UUID.randomUUID().toString();
	}

	private void startInitialize() {
		new LoaderTask().execute();
	}

	/**
	 * Each call starts a new LoaderTask, which rebuilds the database handle and all lists.
	 */
	public static void initializeApp(Context context) {
		_context = context;
		_instance.startInitialize();
	}

	private static DB _dataBase;

	public static DB getDatabase() {
		return _dataBase;
	}

	public static String _dateStr = null;

	public static String getDateStr() {
		return _dateStr;
	}

	public static String getDeviceId_2() {
		return _deviceId;
	}

	public static String getDeviceName() {
		return _deviceName;
	}

	public static String getDeviceVer() {
		return _deviceVer;
	}

	private static int _deviceWidth = 0;
	private static int _deviceHeight = 0;

	/**
	 * Uses the width cached by onCreate or by the last getDeviceWidth call; a width of 720 pixels
	 * gives true, 480 gives false.
	 */
	public static boolean isTablet() {
		return (_deviceWidth >= 600);
	}

	/**
	 * With no active network getActiveNetworkInfo returns null, so the result is false.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cManager = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = cManager.getActiveNetworkInfo();
		if (nwInfo != null && nwInfo.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the display again on every call, so the value follows rotation and also refreshes the
	 * cache that isTablet reads.
	 */
	public static int getDeviceWidth() {
		
		WindowManager wManager = (WindowManager)
				_context.getSystemService(WINDOW_SERVICE); 
		
		Display display = wManager.getDefaultDisplay();
		_deviceWidth = display.getWidth();
		
		return _deviceWidth;
	}

	public static int getDeviceHeight() {
		
		WindowManager wManager = (WindowManager)
				_context.getSystemService(WINDOW_SERVICE); 

		Display display = wManager.getDefaultDisplay();
		_deviceHeight = display.getHeight();

		return _deviceHeight;
	}

	private static ArrayList<PublicationInfo> _subscriptionList;
	private static ArrayList<PublisherInfo> _publisherList;
	private static ArrayList<PublisherInfo> _activePublisherList;
	private static INewsSettings _settings;

	/**
	 * Linear search that returns the first Id match, or null when the list is not loaded yet or
	 * nothing matches.
	 */
	public static PublisherInfo findPublisher(String id) {
		if (_publisherList != null) {
			for (PublisherInfo r : _publisherList) {
				if (r.Id.equals(id)) {
					return r;
				}
			}
		}
		
		return null;
	}

	/**
	 * Unlike findPublisher this has no null check on the list, so it needs the loader to have
	 * finished.
	 */
	public static PublicationInfo findPublication(String id) {
		for (PublicationInfo pi : _subscriptionList) {
			if (pi.Id.equals(id)) {
				return pi;
			}
		}

		return null;
	}

	public static ArrayList<PublicationInfo> getSubscriptionList() {
		return _subscriptionList;
	}

	/**
	 * Changes only the in-memory list and then fills in the same fields as the loader. It always
	 * makes its own getUserInfo call on the calling thread and does not touch the active publisher
	 * list.
	 */
	public static void addSubscription(PublicationInfo pi) {
		_subscriptionList.add(pi);
		PublisherInfo publisher = findPublisher(pi.PublisherId);
		if (publisher != null) {
			pi.Prefix = publisher.Prefix;
			pi.Subscriber = iNewsAPI.getUserInfo(publisher.Code, getDeviceId_2());
			pi.AnalyticsId = publisher.AnalyticsId;
			if (pi.Subscriber != null) {
				pi.Subscription = pi.Subscriber
						.findSubscription(pi.Id);
			}
		}
	}

	/**
	 * Walks backwards so removing an entry does not shift indices not yet checked; every
	 * publication of the publisher is dropped. remove(Object) then drops only the first active
	 * entry equal to pi.
	 */
	public static void removeSubscription(PublisherInfo pi) {
		getDatabase().deletePublicationByPublisher(pi.Id);

		for (int i = _subscriptionList.size()-1; i >= 0 ; i--) {
			if (_subscriptionList.get(i).PublisherId.equals(pi.Id)) {
				_subscriptionList.remove(i);
			}
		}

		_activePublisherList.remove(pi);
	}

	public static ArrayList<PublisherInfo> getPublisherList() {
		return _publisherList;
	}

	public static ArrayList<PublisherInfo> getActivePublishers() {
		return _activePublisherList;
	}

	public static void addActivePublisher(PublisherInfo publisher) {
		_activePublisherList.add(publisher);
	}

	public static INewsSettings getSettings() {
		return _settings;
	}

	public static DrawableCache getImgCache() {
		return _imgCache;
	}

	private static EEdition _eedition;

	/**
	 * Requires setEEdition to have run; searches sections in order and returns the first page
	 * whose Id matches, or null.
	 */
	public static EPage findPageById(String id) {
		for (ESection sec : _eedition.getSections()) {
			for (EPage page : sec.getPageList()) {
				if (page.getId().equals(id)) {
					return page;
				}
			}
		}
		return null;
	}

	public static EStory findStoryById(String id) {
		for (ESection sec : _eedition.getSections()) {
			for (EStory story : sec.getStoryList()) {
				if (story.getId().equals(id)) {
					return story;
				}
			}
		}
		return null;
	}


	public static void saveEEditionToDB(EEdition ee) {
		_dataBase.saveEEditionToDB(ee);
	}

	public static Context getContext() {
		return _context;
	}
	
	public static void setEEdition(EEdition ee) {
		_eedition = ee;
	}

	private static String _curPubCode;

	public static String getCurrentPublisherCode() {
		return _curPubCode;
	}

	public static void setCurrentPublisherCode(String code) {
		_curPubCode = code;
	}

	private static String _curPubName;

	public static String getCurrentPublisherName() {
		return _curPubName;
	}

	public static void setCurrentPublisherName(String name) {
		_curPubName = name;
	}

	public static EEdition getEEdition() {
		return _eedition;
	}

	/**
	 * The defaults are all empty or false; a non-empty _publisherId turns on single-publisher mode
	 * in isSinglePublisher.
	 */
	protected static String _publisherId = "";
	protected static String _publicationId = "";

	protected static String _fbAppId = "";
	protected static String _fbAppUrl = "https://play.google.com/store/apps/details?id=com.TalteBex";

	protected static String _twitterKey = "";
	protected static String _twitterSecret = "";
	
	protected static boolean _useRTA = false;
	protected static String _sentVia = "";
	protected static String _autoLoginUserName = "";
	protected static String _autoLoginPassWord = "";
	protected static String _zipOverride = "";
	
	public static String getSentViaString() {
		return _sentVia;
	}

	public static String getPublisherId() {
		return _publisherId;
	}

	public static String getPublicationId() {
		return _publicationId;
	}

	public static String getTwitterConsumerKey() {
		return _twitterKey;
	}

	public static String getTwitterConsumerSecret() {
		return _twitterSecret;
	}

	public static String getFacebookAppId() {
		return _fbAppId;
	}

	public static String getFacebookAppUrl() {
		return _fbAppUrl;
	}
	
	public static boolean useRTA() {
		return _useRTA;
	}

	/**
	 * Needs both values to be non-empty; a user name with an empty password gives false.
	 */
	public static boolean supportsAutoLogin() {
		return (_autoLoginPassWord.length() > 0 && _autoLoginUserName.length() > 0);
	}
	
	public static String getAutoLoginUserName() {
		return _autoLoginUserName;
	}

	public static String getAutoLoginPassWord() {
		return _autoLoginPassWord;
	}

	
	public static boolean hasZipOverride() {
		return _zipOverride.length() > 0;
	}
	
	public static String getZipOverride() {
		return _zipOverride;
	}
	
	private static Twitter twitter = null;

	public static Twitter getTwitterInstance() {
		return twitter;
	}

	public static void setTwitterInstance(Twitter tw) {
		twitter = tw;
	}

	public static boolean isSinglePublisher() {
		return (_publisherId.length() > 0);
	}

	/**
	 * A date containing a hyphen is parsed as month-day-year with hyphens, otherwise with slashes.
	 * Only the first publication with a matching Id is updated, and on a parse failure it keeps
	 * its old LatestRundate.
	 */
	public static void updateSubscriptionDate(String pubId, String runDate) {
		SimpleDateFormat dtFormat;
		if (runDate.contains("-"))
			dtFormat = new SimpleDateFormat("MM-dd-yyyy");
		else
			dtFormat = new SimpleDateFormat("MM/dd/yyyy");
		
		for (PublicationInfo pi : _subscriptionList) {
			if (pi.Id.equals(pubId)) {
				try {
					pi.LatestRundate = dtFormat.parse(runDate);
				} catch (Exception ex) {
					Log.d("INewsApp:updateSubDate", ""+ex);
				}
				break;
			}
		}
	}

	private static GoogleAnalytics _ga;
	private static Tracker _tracker;
	private static String _analyticsId = "";
	
	/**
	 * _ga is always obtained, but _tracker stays null for an empty id, and the track methods then
	 * skip the app-level send.
	 */
	public static void initializeAnalytics() {
		_ga = GoogleAnalytics.getInstance(_context);
		if (_analyticsId != null && _analyticsId.length() > 0) {		
			_tracker = _ga.getTracker(_analyticsId);
		}
	}
	
	/**
	 * The whole map is built before any send, so a bad rundate or a null Subscription or
	 * Subscriber aborts both sends, and the exception is only logged.
	 */
	public static void trackTearsheetView(EEdition edition, EPage page, PublicationInfo publicationInfo) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(edition.getRundate()));
						
			// MONTH is zero-based, so adding 1 restores the calendar month; %d drops leading
			// zeros, which turns a month of 03 into 3.
			String sDate = String.format("%d/%d/%d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR)); 
			
			Map<String, String> map = MapBuilder
			        .createAppView()
			        .set(Fields.customDimension(1), publicationInfo.Prefix)
			        .set(Fields.customDimension(2), publicationInfo.Subscription.getPublisher())
			        .set(Fields.customDimension(3), sDate)
			        .set(Fields.customDimension(4), publicationInfo.Subscription.getPublication())
			        .set(Fields.customDimension(5), page.getSection())
			        .set(Fields.customDimension(6), "" + page.getPage())
			        .set(Fields.customDimension(7), "")
			        .set(Fields.customDimension(11), publicationInfo.Subscriber.getUserId())
			        .set(Fields.customMetric(2),  "1")
			        .set(Fields.customDimension(13), "Android")
			        .build();
	
			if (_tracker != null) {
				// The screen name is set only around the send and then cleared, so it does not
				// carry over to later hits from this tracker.
				_tracker.set("&uid", publicationInfo.Subscriber.getUserId());
				_tracker.set("&cd", "Tearsheet");
				_tracker.send(map);
				_tracker.set("&cd", null);
			}
			
			// The publication's own property gets the same map, so both trackers record identical
			// dimensions.
			if (publicationInfo.AnalyticsId != null && publicationInfo.AnalyticsId.length() > 0) {
				Tracker track = _ga.getTracker(publicationInfo.AnalyticsId);
				if (track != null) {
					track.set("&uid", publicationInfo.Subscriber.getUserId());
					track.set("&cd", "Tearsheet");
					track.send(map);
					track.set("&cd", null);
				}
			}
			
		} catch (Exception e) {
			Log.e("trackTearsheetView", e.toString());
		}	

		
	}

	/**
	 * Works like trackTearsheetView but counts metric 1 instead of 2 and adds the story title.
	 * Page dimensions are set only when page is non-null, so a story opened without a page still
	 * sends a hit.
	 */
	public static void trackStoryView(EEdition edition, EPage page, EStory story, PublicationInfo publicationInfo) {
		try {

			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(sdf.parse(edition.getRundate()));
						
			String sDate = String.format("%d/%d/%d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR)); 
			
			MapBuilder mb = MapBuilder
			        .createAppView()
			        .set(Fields.customDimension(1), publicationInfo.Prefix)
			        .set(Fields.customDimension(2), publicationInfo.Subscription.getPublisher())
			        .set(Fields.customDimension(3), sDate)
			        .set(Fields.customDimension(4), publicationInfo.Subscription.getPublication());
			
			if (page != null)
				mb.set(Fields.customDimension(5), page.getSection())
			      .set(Fields.customDimension(6), "" + page.getPage());
			
			mb.set(Fields.customDimension(7), "")
			        .set(Fields.customDimension(8), story.getTitle())
			        .set(Fields.customDimension(11), publicationInfo.Subscriber.getUserId())
			        .set(Fields.customMetric(1),  "1")
			        .set(Fields.customDimension(13), "Android");

			
			Map<String, String> map = mb.build();
	
			if (_tracker != null) {
				_tracker.set("&uid", publicationInfo.Subscriber.getUserId());
				_tracker.set("&cd", "Story");
				_tracker.send(map);
				_tracker.set("&cd", null);
			}

			if (publicationInfo.AnalyticsId != null && publicationInfo.AnalyticsId.length() > 0) {
				Tracker track = _ga.getTracker(publicationInfo.AnalyticsId);
				if (track != null) {
					track.set("&uid", publicationInfo.Subscriber.getUserId());
					track.set("&cd", "Story");
					track.send(map);
					track.set("&cd", null);
				}
			}

		} catch (Exception e) {
			Log.e("trackStoryView", e.toString());
		}	
	}

}
