/*
 * Shows one newspaper page as a bitmap in a TouchImageView, with the page's link areas drawn over
 * it as translucent yellow boxes; the resolution is 96, or 144 on tablets. onCreate reads the page
 * id and code, filters the edition's links down to that page, finds the page's position in its
 * section and the section's position in the edition, builds the view and calls selectPageImage.
 * selectPageImage opens a progress dialog and calls getItem, which either decodes a cached file at
 * once or starts run() on a worker thread to download it. run() then signals mHandler, which
 * decodes the file on the main thread. The back key walks the static history list of page ids.
 */
package com.ObriLor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

public final class PageViewActivity extends Activity implements Runnable {

	/**
	 * Created by selectPageImage, then dismissed and set to null by whichever load path finishes;
	 * getItem also dismisses it when there is no network and no cached file.
	 */
	public static ProgressDialog pd = null;
	private String _pageId = "";
	private String _code = "";
	private TouchImageView _view = null;

	/**
	 * Only the current page's links, refilled by getPageLinks in onCreate and on back; their
	 * rectangles are set in bitmap coordinates when a page image is drawn.
	 */
	public static ArrayList<EPageLink> pageLinks = new ArrayList<EPageLink>();
	/**
	 * Page ids in visit order; onCreate appends only when started from an intent, not when
	 * restored from saved state.
	 */
	public static ArrayList<String> history = new ArrayList<String>();

	// These matrices will be used to scale points of the image
	protected Matrix matrix = new Matrix();

	// The 3 states (events) which the user is trying to perform
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

	// These are related to view settings
	int _mode = 0;
	int _rez = 96; // Default layout is 96
	int _typ = 1; // 1 is for layout type 96.

	// Remember some things for zooming
	PointF start = new PointF();
	PointF refLineStart = null;
	PointF refLineEnd = null;
	PointF prevLineStart = null;
	PointF prevLineEnd = null;
	PointF newStart = new PointF();
	PointF newEnd = new PointF();
	float oldAngle = 0f;
	PointF mid = new PointF();
	float oldDist = 1f;
	Float mRotateAngle = 0.0f;
	float scaleFactor =0f;


	public boolean _landscape;

	/**
	 * Image kinds passed to getItem and switched on in run(); selectPageImage only ever picks one
	 * of the first three.
	 */
	private final int PAGE_IMAGE_48 = 0;
	private final int PAGE_IMAGE_96 = 1;
	private final int PAGE_IMAGE_144 = 2;
	private final int MEDIA_IMAGE = 3;
	private final int PAGE_IMAGE_16 = 4;
	private final int FRONT_PAGE = 5;
	private final int MAX_TYPES = 5;

	/**
	 * Shared with the worker thread: getItem sets _type, _code, _name and _id before starting
	 * run(), and run() sets _filePath, which mHandler reads afterwards.
	 */
	private String _filePath;
	private boolean _success;
	private int _type;
	private String _name;
	private String _id;
	private String _acode;
	private EEdition ee;

	private ImageView.ScaleType _finalScale;

	private static final String TAG = "Touch";
	// These matrices will be used to move and zoom image
	Matrix savedMatrix = new Matrix();

	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private Bitmap page = null;
	
	/**
	 * Both stay -1 until onCreate finds the page; tearsheet tracking is skipped while either is
	 * -1.
	 */
	private int _pageIdx = -1;
	private int _sectionIdx = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(INewsApp.isTablet())
		{
			this._rez = 144;
			this._typ = 2;
		}

		// Saved state wins over the intent, so a recreated activity does not add its page to
		// history a second time.
		if (savedInstanceState != null) {
			_pageId = savedInstanceState.getString("pageId");
			_code = savedInstanceState.getString("code");
		}
		else {
			Bundle extras = getIntent().getExtras();
			// With no extras there is no page to show, so the activity closes before any view is
			// built.
			if (extras == null) {
				finish();
				return;
			}
			_pageId = extras.getString("pageId");
			_code = extras.getString("code");

			history.add(_pageId);
		}

		this.ee = INewsApp.getEEdition();
		// ee must be assigned first because getPageLinks iterates ee's links.
		pageLinks = getPageLinks(_pageId);

		EPage _pg = INewsApp.findPageById(_pageId);
		ESection section = INewsApp.getEEdition().findSectionByName(_pg.getSection());
		if (section != null) {
			// Linear search for the page's position within its section; if the page is absent,
			// _pageIdx stays -1.
			int idx = 0;
			for (EPage pg : section.getPageList()) {
				if (pg.getId().equals(this._pageId)) {
					this._pageIdx = idx;
					break;
				}
				idx++;
			}
		}

		// The section's position in the edition is found by comparing section names.
		int index = 0;
		for (ESection sec : INewsApp.getEEdition().getSections()) {
			if (sec.getName().equals(section.getName())) {
				this._sectionIdx = index;
				break;
			}
			index++;
		}

		_view = new TouchImageView(this, pageLinks, this._pageId, this._code, this._pageIdx, this._sectionIdx, this._rez);
		_view.isLandscape(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		_view.setBackgroundColor(Color.WHITE);
		_view.setMaxZoom(5f);
		// page is still null here, so the view starts empty until the image has loaded.
		_view.setImageBitmap(page);
		setContentView(_view);

		selectPageImage(_pageId, _code);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With history [A, B], back shows A and removes A's entry, leaving [B]; the next back
			// then finds one entry and falls through to closing.
			if (history.size() > 1) {
				_pageId = history.get(history.size() - 2);
				history.remove(history.size() - 2);
				// The code comes from the current publisher, not from the intent this activity
				// started with.
				_code = INewsApp.getCurrentPublisherCode();

				pageLinks = getPageLinks(_pageId);
				// The view hit-tests its own list and flings from its own page, so it gets the page
				// shown again and its links.
				_view._pageId = _pageId;
				_view._localizedLinks = pageLinks;
				setContentView(_view);

				selectPageImage(_pageId, _code);
				return true;
			}
			else {
				// At one or zero entries, the view's bitmap is released and history is emptied so
				// that the next viewer starts a fresh trail.
				if (_view != null) {
					_view.setImageBitmap(null);
					_view = null;
				}
				history.clear();
			}
		}
		// super runs only once history is exhausted, so back then closes the viewer.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("pageId", _pageId);
		outState.putString("code", _code);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private ArrayList<EPageLink> getPageLinks(String pageid) {
		ArrayList<EPageLink> links = new ArrayList<EPageLink>();
		for (EPageLink epl : ee.getPageLinks()) {
			if (epl.getMainId().equals(pageid)) {
				links.add(epl);
			}
		}
		return links;
	}

	/**
	 * The cache file is "<code>_<name>.data" in the app's files directory, e.g. code "abc" and
	 * name "page_96_42" give "abc_page_96_42.data".
	 */
	public void getItem(String name, String id, String code, int type) {
		File privateStore = INewsApp.getContext().getFilesDir();
		Log.d("Files Dir", INewsApp.getContext().getFilesDir().toString());

		String fileName = String.format("%s_%s.data", code, name);
		Log.d("Filename", fileName);

		String filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, fileName);
		Log.d("File path", filePath);

		File file = new File(filePath);
		Log.d("File exists", Boolean.toString(file.exists()));
		// A zero-length file counts as missing and is downloaded again.
		if (file.exists() && file.length() != 0) {
			createDownloadIconFromFile(filePath);
		}
		else {
			// Copied into fields because run() reads them on the worker thread instead of taking
			// parameters.
			_type = type;
			_code = code;
			_name = name;
			_id = id;

			Log.d("type, code, name, id", "type: " + _type + ", code: " + _code + ", name: " + _name + ", id: " + _id);

			if (INewsApp.isNetworkAvailable()) {
				Thread thread = new Thread(this);
				thread.start();
			}
			else {
				pd.dismiss();
				finish();
			}
		}
	}


	/**
	 * Runs on the caller's thread for a cached file; unlike mHandler, a missing file here clears
	 * the view but leaves the activity open.
	 */
	public void createDownloadIconFromFile(final String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode reads only the size; the height is needed to flip each link's y,
			// which is measured from the bottom.
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(filePath, opts);
			int imgWidth = opts.outWidth;
			int imgHeight = opts.outHeight;

			Log.d("Bitmap height", Integer.toString(imgHeight));
			Log.d("Bitmap width", Integer.toString(imgWidth));

			Bitmap bm = BitmapUtil.createMutableBitmapFromFile(filePath);
			int scalar = BitmapUtil.getScalar();
			if (bm != null) {
				Canvas canvas = new Canvas(bm);
				Paint paint = new Paint();
				paint.setColor(Color.YELLOW);
				paint.setAlpha(70);

				for (EPageLink epl : pageLinks) {
					// Each link is given the current resolution before its x, y, w and h are read.
					epl.setResolution(_rez);

					float x = epl.getX() / scalar;
					// Converts a bottom-origin y to a top edge, e.g. imgHeight 1000, y 100, h 50
					// and scalar 2 give (1000 - 100 - 50) / 2 = 425.
					float y = (imgHeight - epl.getY() - epl.getH()) / scalar;
					float w = epl.getW() / scalar;
					float h = epl.getH() / scalar;

					// Stored on the link objects themselves, which the view shares through its
					// link list.
					epl.setRectangle(new RectF(x, y, x + w, y + h));
					
					canvas.drawRect(epl.getRectangle(), paint);
				}

				page = bm;
				_view.setImageBitmap(bm);

				// Track tearsheet view
				EEdition edition = INewsApp.getEEdition();
				PublicationInfo pi = INewsApp.findPublication(edition.getId());
				if (_sectionIdx > -1 && _pageIdx > -1) {
					EPage pg = edition.getSections().get(_sectionIdx).getPageList().get(_pageIdx);
					INewsApp.trackTearsheetView(edition, pg, pi);
				}
			}
			else {
				Toast.makeText(INewsApp.getContext(), "Unable to load page.", Toast.LENGTH_LONG).show();;
				finish();
			}
			pd.dismiss();
			pd = null;
		}
		else {
			this.page = null;
			_view.setImageBitmap(null);
			pd.dismiss();
			pd = null;
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		int action = event.getAction();
		float currentX = event.getX();
		float currentY = event.getY();

		return false;
	}

	/**
	 * Each call opens a new progress dialog, replacing the reference held in pd.
	 */
	private void selectPageImage(String id, String code) {
		_pageId = id;

		pd = new ProgressDialog(this);
		pd.setTitle("Loading...");
		pd.setMessage("Downloading image...");
		pd.setCancelable(false);
		pd.setIndeterminate(false);
		pd.setMax(100);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();

		// For example, _rez 96 and page "42" give key "page_96_42" and PAGE_IMAGE_96; any
		// resolution other than 96 or 48 maps to PAGE_IMAGE_144.
		String key = "page_" + _rez + "_" + _pageId;
		int type = PAGE_IMAGE_144;
		if(_rez == 96) type = PAGE_IMAGE_96;
		else if(_rez == 48) type = PAGE_IMAGE_48;
		getItem(key, _pageId, code, type);

	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there, where
	 * the view may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Show the downloaded page image
			File file = new File(_filePath);
			// run() deletes the file after a failed download, so a missing file here means the
			// download failed, and the activity closes.
			if (file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(_filePath, opts);
				int imgWidth = opts.outWidth;
				int imgHeight = opts.outHeight;

				Log.d("Bitmap height", Integer.toString(imgHeight));
				Log.d("Bitmap width", Integer.toString(imgWidth));

				Bitmap bm = BitmapUtil.createMutableBitmapFromFile(_filePath);
				int scalar = BitmapUtil.getScalar();
				if (bm != null) {
					Canvas canvas = new Canvas(bm);
					Paint paint = new Paint();
					paint.setColor(Color.YELLOW);
					paint.setAlpha(70);

					for (EPageLink epl : pageLinks) {
						epl.setResolution(_rez);

						float x = epl.getX() / scalar;
						float y = (imgHeight - epl.getY() - epl.getH()) / scalar;
						float w = epl.getW() / scalar;
						float h = epl.getH() / scalar;

						epl.setRectangle(new RectF(x, y, x + w, y + h));
						
						canvas.drawRect(epl.getRectangle(), paint);
					}

					page = bm;
					// _view may be null if back released it while the download was running.
					if(_view != null) {
						_view.setImageBitmap(bm);
						// Track tearsheet view
						EEdition edition = INewsApp.getEEdition();
						PublicationInfo pi = INewsApp.findPublication(edition.getId());
						if (_sectionIdx > -1 && _pageIdx > -1) {
							EPage pg = edition.getSections().get(_sectionIdx).getPageList().get(_pageIdx);
							INewsApp.trackTearsheetView(edition, pg, pi);
						}
					}
				}
				else {
					Toast.makeText(INewsApp.getContext(), "Unable to load page.", Toast.LENGTH_LONG).show();;
					finish();
				}
			}
			else {
				page = null;
				if(_view != null) 
					_view.setImageBitmap(null);
				Toast.makeText(INewsApp.getContext(), "Unable to load page.", Toast.LENGTH_LONG).show();
				finish();
			}
			pd.dismiss();
			pd = null;

		}
	};

	@Override
	public void run() {
		Log.d("THREAD", "THREAD STARTED");
		File privateStore = INewsApp.getContext().getFilesDir();
		String fileName = String.format("%s_%s.data", _code, _name);
		_filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, fileName);

		StringBuilder addy = new StringBuilder();
		// The type selects the request method and size: 48, 96 and 144 send sz 0, 1 and 2, the
		// front page and unknown types send -2, and media asks for a photo with no size.
		switch (_type) {
			case PAGE_IMAGE_96:
				addy.append(String.format("http://www.paperapp.example/%s/iPhone/Default.aspx?", _code));
				addy.append("method=getPage");
				addy.append(String.format("&id=%s&sz=%s", _id, 1));
				Log.d("Page Image URL String:", addy.toString());
				break;
			case PAGE_IMAGE_144:
				addy.append(String.format("http://www.paperapp.example/%s/iPhone/Default.aspx?", _code));
				addy.append("method=getPage");
				addy.append(String.format("&id=%s&sz=%s", _id, 2));
				Log.d("Page Image URL String:", addy.toString());
				break;
			case PAGE_IMAGE_48:
				addy.append(String.format("http://www.paperapp.example/%s/iPhone/Default.aspx?", _code));
				addy.append("method=getPage");
				addy.append(String.format("&id=%s&sz=%s", _id, 0));
				Log.d("Page Image URL String:", addy.toString());
				break;
			case MEDIA_IMAGE:
				addy.append(String.format("http://www.paperapp.example/%s/iPhone/Default.aspx?", _code));
				addy.append(String.format("method=getPhoto&id=%s", _id));
				Log.d("Media Image URL:", addy.toString());
				break;
			case FRONT_PAGE:
				addy.append(String.format("http://www.paperapp.example/%s/iPhone/Default.aspx?", _code));
				addy.append("method=getFront");
				addy.append(String.format("&id=%s&sz=%s", _id, -2));
				Log.d("Front Page URL String:", addy.toString());
				break;
			default:
				addy.append(String.format("http://www.paperapp.example/%s/iPhone/Default.aspx?", _code));
				addy.append("method=getPage");
				addy.append(String.format("&id=%s&sz=%s", _id, -2));
				Log.d("Page Image URL String:", addy.toString());
				break;
		}

		OutputStream os = null;
		try {

			// Download Image From URL
			String url = addy.toString();
			byte[] buffer = INewsApp.iNewsAPI.downloadImageBuffer(url, _name);

			// openFileOutput in private mode writes into getFilesDir, which is where _filePath
			// points.
			os = INewsApp.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			os.write(buffer, 0, buffer.length);
			os.flush();
			os.close();
			_success = true;

		}
		catch (Exception ex) {
			Log.d("processEditionDoc:output", "Exception: " + ex);
			// A failed or partial download is not kept, so it is never taken for the page.
			try {
				if (os != null) os.close();
			}
			catch (Exception e) {
			}
			new File(_filePath).delete();
		}
		// Sent after both success and failure; the handler decides which by whether the file
		// exists.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d("onConfigurationChanged", "Orientation: " + newConfig.orientation);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			_view.isLandscape(true);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			_view.isLandscape(false);
		}

	}

}
