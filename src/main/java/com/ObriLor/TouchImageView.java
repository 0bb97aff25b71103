/*
 * A zoomable, pannable page-image view for an edition reader. Touch events drive a shared Matrix
 * for dragging, pinch zoom and double-tap reset. A single tap is mapped back into bitmap
 * coordinates and matched against link rectangles to open web, email, story or jump targets.
 * Horizontal flings find the current page and section, and gotoNextPage steps to the neighbouring
 * page. Every page change goes through selectPageImage, which shows the static progress dialog and
 * calls getItem. A cached file is drawn at once; otherwise run downloads it on a worker thread and
 * mHandler draws it, painting link overlays and storing each link's hit rectangle.
 */
package com.ObriLor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements Runnable so that getItem can hand this view to a new Thread, whose run() downloads
 * the page image and posts back to mHandler.
 */
public class TouchImageView extends ImageView implements Runnable {
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * CLICK is a pixel distance, not a mode. A touch whose up point lies under 10 px from its down
	 * point on both axes counts as a tap.
	 */
	static final int CLICK = 10;
	/**
	 * Moves of 3 px or less on both axes are ignored. Because last is not updated for them, small
	 * moves add up until one step passes the threshold.
	 */
	static final int DRAG_MIN = 3;
	/**
	 * Panning in ACTION_MOVE happens only in DRAG. onScaleBegin switches to ZOOM, which stops
	 * panning until the next ACTION_DOWN.
	 */
	int mode = NONE;
	
	/**
	 * last is the point of the previous applied pan step. start is the down point, kept for the
	 * tap test on ACTION_UP.
	 */
	PointF last = new PointF();
	PointF start = new PointF();
	float minScale = 1f;
	float maxScale = 2.5f;
	/**
	 * Scratch copy of the matrix values, filled by matrix.getValues in the touch and scale
	 * handlers before reading translation or scale.
	 */
	float[] m;
	
	/**
	 * Half the empty space left on each side of the fitted image, set by onMeasure. It is negative
	 * on an axis where the fitted image is larger than the view.
	 */
	float redundantXSpace, redundantYSpace;
	
	float width, height;
	/**
	 * origWidth and origHeight are the fitted image's on-screen size at saveScale 1. bmWidth and
	 * bmHeight are the bitmap's pixel size, recorded by setImageBitmap.
	 */
	float origWidth, origHeight, bmWidth, bmHeight;
	/**
	 * Pan limits: the X translation is kept within [-right, 0] and the Y translation within
	 * [-bottom, 0] by the drag and zoom-out clamps.
	 */
	float right, bottom;
	/**
	 * Zoom relative to the fit scale. 1 means fitted; it is kept between minScale and maxScale by
	 * onScale.
	 */
	float saveScale = 1f;
	
	/**
	 * Absolute matrix scale at fit, set by onMeasure, so a double tap can restore it.
	 */
	float _originalScale = 1f;
	
	/**
	 * Time of the previous tap in milliseconds, used to detect a double tap within 250 ms.
	 */
	private long _lastClick;
	
	String _pageId;
	private String _code;
	/**
	 * Links for the displayed page. The drawing paths give each one a rectangle in bitmap pixels
	 * that the tap handler tests.
	 */
	ArrayList<EPageLink> _localizedLinks;
	private EEdition ee;
	private ESection _section = null;
	private EPage _page = null;
	
	private String _filePath;
	private String _name;
	private String _id;
	private boolean _success;
	private boolean _landscape = false;
	private int _type, _pageIdx, _sectionIdx;
	private int _rez;
	
	/**
	 * Shared across all instances. selectPageImage creates and shows it, and each drawing path
	 * dismisses it and sets it back to null.
	 */
	public static ProgressDialog pd = null;
	
	Context context;
	
	ScaleGestureDetector mScaleDetector;
	private GestureDetector gestureDetector;
	Matrix matrix = new Matrix();
	
	/**
	 * Fling thresholds in pixels and pixels per second, checked in MyGestureDetector.onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	
	/**
	 * Set by the last accepted fling. It decides whether a new page slides in from the right edge
	 * (true) or from the left.
	 */
	private boolean rightToLeftSwipe;
	private String _pageIdString;
	/**
	 * Request types read by run() to build the server request. selectPageImage maps _rez 48 and 96
	 * to the first two and any other value to PAGE_IMAGE_144.
	 */
	private final int PAGE_IMAGE_48 = 0, PAGE_IMAGE_96 = 1, PAGE_IMAGE_144 = 2, MEDIA_IMAGE = 3;
	private final int PAGE_IMAGE_16 = 4, FRONT_PAGE = 5, MAX_TYPES = 5;
	
	public TouchImageView(Context context, ArrayList<EPageLink> 
			pageLinks, String pageId, String code, int pgIdx, int secIdx, int rez) {
		// Uses the link list passed in as it is. Page identity and indices seed the fields that
		// flings and page changes later update.
		super(context);
		super.setClickable(true);
		this.context = context;
		_pageId = pageId;
		_code = code;
		_pageIdx = pgIdx;
		_sectionIdx = secIdx;
		_rez = rez;
		
		this.setBackgroundColor(Color.WHITE);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(new MyGestureDetector());
		// This translate does not survive: onMeasure calls matrix.setScale, which replaces the
		// whole matrix before the first draw.
		matrix.setTranslate(1f, 1f);
		_localizedLinks = pageLinks;
		m = new float[9];
		setImageMatrix(matrix);
		// MATRIX scale type makes ImageView draw through the image matrix, so every postTranslate
		// and postScale shows on the next invalidate.
		setScaleType(ScaleType.MATRIX);
		
		//===========================================================================
		// Touch Listener
		//===========================================================================
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both detectors see every event before the manual handling below. A fling may
				// start a page change, and the scale detector may switch mode to ZOOM during this
				// same event.
				gestureDetector.onTouchEvent(event);
				mScaleDetector.onTouchEvent(event);
				
				// The translation is read before this event's delta is applied, so the clamps
				// below compare against the current position.
				matrix.getValues(m);
				float x = m[Matrix.MTRANS_X];
	            float y = m[Matrix.MTRANS_Y];
	            PointF curr = new PointF(event.getX(), event.getY());
	            
	            switch (event.getAction()) {
	            	case MotionEvent.ACTION_DOWN:
	                last.set(event.getX(), event.getY());
	                start.set(last);
	                mode = DRAG;
	                break;
	                
	            	case MotionEvent.ACTION_MOVE:
	                if (mode == DRAG) {
	                    float deltaX = curr.x - last.x;
	                    float deltaY = curr.y - last.y;
	                    
	                    // When the zoomed image is narrower than the view, horizontal movement is
	                    // dropped and only Y is clamped. For example, with y = -50 and deltaY =
	                    // 80, y + deltaY is 30 > 0, so deltaY becomes 50 and the top edge lands
	                    // exactly at 0.
	                    if (Math.abs(deltaX) > DRAG_MIN || Math.abs(deltaY) > DRAG_MIN) {
	                        // The zoomed size is rounded before it is compared with the view size
	                        // to choose which axes may pan.
	                        float scaleWidth = Math.round(origWidth * saveScale);
	                        float scaleHeight = Math.round(origHeight * saveScale);
	                        
	                        if (scaleWidth < width) {
	                            deltaX = 0; 
	                            if (y + deltaY > 0)
	                                deltaY = -y;
	                            else if (y + deltaY < -bottom)
	                                deltaY = -(y + bottom);
	                            
	                        } else if (scaleHeight < height) {
	                            deltaY = 0;
	                            if (x + deltaX > 0)
	                                deltaX = -x;
	                            else if (x + deltaX < -right)
	                                deltaX = -(x + right);
	                            
	                        } else {
	                            // The image overflows on both axes, so both are clamped. For
	                            // example, with right = 200, x = -180 and deltaX = -50, x + deltaX
	                            // is -230 < -200, so deltaX becomes -(x + right) = -20 and x stops
	                            // at -200.
	                            if (x + deltaX > 0)
	                                deltaX = -x;
	                            else if (x + deltaX < -right)
	                                deltaX = -(x + right);
	                            
	                            if (y + deltaY > 0)
	                                deltaY = -y;
	                            else if (y + deltaY < -bottom)
	                                deltaY = -(y + bottom);
	                        }
	                        
	                        matrix.postTranslate(deltaX, deltaY);
	                        // last moves only when a pan is applied, which is what lets
	                        // sub-threshold moves accumulate.
	                        last.set(curr.x, curr.y);
	                    }
	                }
	                break;
	
	            case MotionEvent.ACTION_UP:
	                mode = NONE;
	                int xDiff = (int) Math.abs(curr.x - start.x);
	                int yDiff = (int) Math.abs(curr.y - start.y);
	                // The tap test uses total travel from the down point, not the last move step.
	                boolean isClick = (xDiff < CLICK && yDiff < CLICK) ? true : false;
	                // Translation is captured before any double-tap reset, so the link hit test
	                // maps the tap with the position the user saw.
	                float transX = getTranslateX();
					float transY = getTranslateY();
					
	                if (isClick) {
	                	long ms = System.currentTimeMillis();
	                	// A second tap within 250 ms resets the zoom. setScale clears the
	                	// translation too, so the image returns to fit scale anchored at the view
	                	// origin rather than centred. Link handling below still runs for this tap.
	                	if (ms - _lastClick < 250) {
	                		saveScale = 1f;
	                		matrix.setScale(_originalScale, _originalScale);
	                		setImageMatrix(matrix);
							invalidate(); 
	                	}
	                	_lastClick = ms;
	                	
	                	// Converts the view point to bitmap pixels: subtract the translation, then
	                	// divide by the scale read at the start of the event. For example, transX
	                	// = -300, tap x = 100 and scaleX = 2 give (300 + 100) / 2 = 200.
	                	float finalX = 0.0f, finalY = 0.0f;
	                	if(transX < 0) {
	                		finalX = (-transX + event.getX());
	                	} else {
	                		finalX = (event.getX() - transX);
	                	}
	        
	                	if(transY < 0)
	                    	finalY = (-transY + event.getY());
	                	else
	                		finalY = (event.getY() - transY);
	                	
	                	float scaleY = m[Matrix.MSCALE_Y];
	                	float scaleX = m[Matrix.MSCALE_X];
	                	
	                	finalX = finalX / scaleX;
	                	finalY = finalY / scaleY;
	                	
	    				Log.d("ACTION_UP", "(" + finalX + ", " + finalY + ")");
	            		
	            		// Only the first link whose rectangle contains the point is acted on; the
	            		// break after the switch ends the loop.
	            		for(EPageLink epl : _localizedLinks) {
	            			if(epl.getRectangle().contains(finalX, finalY)) {
	            				Log.d("ACTION_UP", "Inside if statement");
	            				switch(epl.getType()) {
	            					case EPageLink.HTTP:
	            						String type = "HTTP";
	            						String data = epl.getLinkString();
	            						//HTTP Link:
	            						Log.d("ACTION_UP", "Type: " + type + ", Link: " + data);
	            						if(!data.contains("http://") && !data.contains("https://"))
	            							data = "http://" + data;
	            						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(data));
	                					INewsApp.getContext().startActivity(intent);
	            						break;
	            					case EPageLink.EMAIL:
	            						type = "Email";
	            						data = epl.getEmailString();
	            						//Email Link:
	            						Log.d("ACTION_UP", "Type: " + type + ", Link: " + data);
	            						// Builds a plain-text ACTION_SEND with the link's address
	            						// as the only recipient. It is started from the
	            						// application context returned by INewsApp.
	            						intent = new Intent(Intent.ACTION_SEND); 
	            	                    intent.setType("text/plain"); 
	            	                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { data }); 
	            	                    INewsApp.getContext().startActivity(intent);
	            						break;
	            					case EPageLink.JUMP:
	            						ee = INewsApp.getEEdition();
	            						type = "Jump";
	            						data = epl.getJumpPageIdString();
	            						//Jump Page Link:
	            						Log.d("ACTION_UP", "Type: " + type + ", Link: " + data);
	            						// The target page's links replace the current set and are
	            						// published to PageViewActivity before loading starts.
	            						// This makes the overlays drawn on the new image belong to
	            						// the new page.
	            						_localizedLinks = getPageLinks(data);
	            						PageViewActivity.pageLinks = _localizedLinks;
	            						// Recorded so that back returns to the page the jump came from.
	            						PageViewActivity.history.add(data);
	            						selectPageImage(data, _code);
	            						break;
	            					case EPageLink.STORY:
	            						type = "Story";
	            						data = epl.getStoryId();
	            						//Story Link:
	            						Log.d("ACTION_UP", "Type: " + type + ", Link: " + data);
	            						// Opens StoryActivity with the story id and the current
	            						// publisher code as extras.
	            						intent = new Intent(INewsApp.getContext(), StoryActivity.class);
	                					intent.putExtra("storyId", data);
	                					intent.putExtra("code", INewsApp.getCurrentPublisherCode());
	                					INewsApp.getContext().startActivity(intent);
	                					break;
	            					default:
	            						break;
	            				}
	            				break;
	            			}
	            		}
	            		// Called for every tap, whether or not a link matched.
	            		performClick();
	                }
	                break;
	
	            	// Lifting one finger of a pinch ends the gesture. The remaining finger does
	            	// not pan until a fresh ACTION_DOWN sets DRAG again.
	            	case MotionEvent.ACTION_POINTER_UP:
	            		mode = NONE;
	            		break;
	            }
				
				// The matrix is applied and the view redrawn after every event, including events
				// that changed nothing.
				setImageMatrix(matrix);
				invalidate();
				return true;
			}
		});
	}
	
	//===========================================================================
	// Override setImageBitmap
	//===========================================================================
	
	public void setImageBitmap(Bitmap bm) {
		// Bitmap dimensions change only for a non-null bitmap. Clearing with null, as both drawing
		// paths do before decoding, leaves bmWidth and bmHeight at the previous page's size until
		// the new bitmap is set.
		super.setImageBitmap(bm);
		if(bm != null) {
			bmWidth = bm.getWidth();
			bmHeight = bm.getHeight();
		}
	}
	
	//===========================================================================
	// Set Zoom limits
	//===========================================================================
	
	public void setMaxZoom(float x) {
		// Read only by onScale and by the zoom check in onFling. The current saveScale is not
		// re-clamped when a limit changes.
		maxScale = x;
	}
	
	public void setMinZoom(float x) {
		minScale = x;
	}
	
	//===========================================================================
	// Override on onMeasure
	//===========================================================================
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Recomputes the fit on every measure pass and resets saveScale to 1, which discards any
		// zoom. Before any bitmap is set, bmWidth is 0 and the float division gives infinity
		// rather than throwing.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		float scale;
		
		// Landscape fits the width only, so a tall page extends below the view and is reached by
		// vertical panning.
		if(_landscape) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = MeasureSpec.getSize(heightMeasureSpec);
			//Fit to screen width.
			float scaleX = width / bmWidth;
			scale = scaleX;
			matrix.setScale(scale, scale);
			
			// Center the image horizontally
			redundantXSpace = width - (scale * bmWidth);
			redundantYSpace = height - (scale * bmHeight);
			redundantXSpace /= (float)2;
			redundantYSpace /= (float)2;
			
			// Centres horizontally only and places the top 1 px down. redundantYSpace is still
			// computed: with width 800, bitmap 1000×1600 and height 480, scale is 0.8 and
			// redundantYSpace is (480 − 1280) / 2 = −400, giving origHeight 1280.
			matrix.postTranslate(redundantXSpace, 1);
			
			_originalScale = scale;
			saveScale = 1f;
		} else {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = MeasureSpec.getSize(heightMeasureSpec);
			//Fit to screen.
			float scaleX = width / bmWidth;
			float scaleY = height / bmHeight;
			// Portrait takes the smaller ratio so the whole page fits. For a 480×800 view and a
			// 1000×1600 bitmap, the ratios are 0.48 and 0.5, so scale is 0.48. The image is then
			// 480×768, with redundantYSpace 16 and redundantXSpace 0.
			scale = Math.min(scaleX, scaleY);
			matrix.setScale(scale, scale);
			_originalScale = scale;
			saveScale = 1f;
			
			// Center the image
			redundantYSpace = height - (scale * bmHeight);
			redundantXSpace = width - (scale * bmWidth);
			redundantYSpace /= (float)2;
			redundantXSpace /= (float)2;
			
			matrix.postTranslate(redundantXSpace, redundantYSpace);
		}
		
		// right reduces to origWidth × saveScale − width: how far the zoomed image overflows the
		// view horizontally. With origWidth 480, width 480 and saveScale 2, right is 480, so X may
		// range from −480 to 0. bottom is the same for height.
		origWidth = width - 2 * redundantXSpace;
		origHeight = height - 2 * redundantYSpace;
		right = width * saveScale - width - (2 * redundantXSpace * saveScale);
		bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
		setImageMatrix(matrix);
	}
	
	//===========================================================================
	// Override onDraw
	//===========================================================================
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	//===========================================================================
	// Scale Listener
	//===========================================================================
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
		    // Entering ZOOM stops drag panning for the rest of this gesture.
		    mode = ZOOM;
		    return true;
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
		    // Each event's factor is limited to [0.8, 1.2] so that a single jumpy reading cannot
		    // change the scale by much.
		    float mScaleFactor = (float)Math.min(Math.max(.8f, detector.getScaleFactor()), 1.2);
		    float origScale = saveScale;
		    saveScale *= mScaleFactor;
		    // If the product leaves [minScale, maxScale], the factor is recomputed so the matrix
		    // lands exactly on the limit. For example, saveScale 2.2 times 1.2 is 2.64 > 2.5, so
		    // the factor becomes 2.5 / 2.2 ≈ 1.136.
		    if (saveScale > maxScale) {
		        saveScale = maxScale;
		        mScaleFactor = maxScale / origScale;
		    } else if (saveScale < minScale) {
		        saveScale = minScale;
		        mScaleFactor = minScale / origScale;
		    }
		    
		    // Pan limits follow the new scale, so the clamps below and later drags use the zoomed
		    // overflow.
		    right = width * saveScale - width - (2 * redundantXSpace * saveScale);
	        bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
	        // While the zoomed image still fits the view on either axis, scaling is about the view
	        // centre, not the fingers. On zoom-out, the translation is pulled back into range on
	        // the axis that can pan.
	        if (origWidth * saveScale <= width || origHeight * saveScale <= height) {
	            matrix.postScale(mScaleFactor, mScaleFactor, width / 2, height / 2);
	            if (mScaleFactor < 1) {
	                matrix.getValues(m);
	                float x = m[Matrix.MTRANS_X];
	                float y = m[Matrix.MTRANS_Y];
	                if (mScaleFactor < 1) {
	                    // If the width fits, only Y is corrected; otherwise only X is, which
	                    // matches the single axis the drag code lets pan.
	                    if (Math.round(origWidth * saveScale) < width) {
	                        if (y < -bottom)
	                            matrix.postTranslate(0, -(y + bottom));
	                        else if (y > 0)
	                            matrix.postTranslate(0, -y);
	                    } else {
	                        if (x < -right)
	                            matrix.postTranslate(-(x + right), 0);
	                        else if (x > 0)
	                            matrix.postTranslate(-x, 0);
	                    }
	                }
	            }
	        } else {
	            // Once the image overflows both axes, scaling follows the pinch focus. Only
	            // shrinking is clamped, since zooming in cannot open a gap at an edge.
	            matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
	            matrix.getValues(m);
	            float x = m[Matrix.MTRANS_X];
	            float y = m[Matrix.MTRANS_Y];
	            if (mScaleFactor < 1) {
	                if (x < -right)
	                    matrix.postTranslate(-(x + right), 0);
	                else if (x > 0)
	                    matrix.postTranslate(-x, 0);
	                if (y < -bottom)
	                    matrix.postTranslate(0, -(y + bottom));
	                else if (y > 0)
	                    matrix.postTranslate(0, -y);
	            }
	        }
		    Log.d("onScale", Float.toString(saveScale));
		    return true;
		}
	}
	
	//===========================================================================
	// Translate Horizontal
	//===========================================================================
	
	public float getTranslateX() {
		// Uses a fresh array, so reading the translation does not disturb the shared scratch array
		// m.
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_X];
	}
	
	//===========================================================================
	// Translate Vertical
	//===========================================================================
	
	public float getTranslateY() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_Y];
	}
	
	//===========================================================================
	// Build list of links for current page.
	//===========================================================================
	
	private ArrayList<EPageLink> getPageLinks(String pageid) {
	  // Filters the edition-wide link list to links whose main id equals the page id, keeping
	  // their order. The result is a new list and is empty when nothing matches.
	  ArrayList<EPageLink> links = new ArrayList<EPageLink>();
	  for(EPageLink epl : INewsApp.getEEdition().getPageLinks()) {
	    if(epl.getMainId().equals(pageid)) {
	      links.add(epl);
	    }
	  }
	  return links;
	}
	
	//===========================================================================
	// Downloadable Item Setup (if it doesn't exist)...
	//===========================================================================
	
	public void getItem(String name, String id, String code, int type) {
			// The cache file is "<code>_<name>.data" in the app's private files directory. run()
			// rebuilds the same path from the stored fields.
			File privateStore = INewsApp.getContext().getFilesDir();
			Log.d("Files Dir", INewsApp.getContext().getFilesDir().toString());
			String fileName = String.format("%s_%s.data", code, name);
            Log.d("Filename", fileName);
            String filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, fileName);
            Log.d("File path", filePath);
            File file = new File(filePath);
            Log.d("File exists", Boolean.toString(file.exists()));
            // A zero-length file is treated as missing and downloaded again. A non-empty file is
            // drawn at once on the caller's thread, and no download starts.
            if(file.exists()) {
            	if(file.length() != 0) {
            		createDownloadIconFromFile(filePath);
            		return;
            	}
            }
			// These fields must be set before the thread starts, because run() reads them to build
			// both the request and the file name.
			_type = type;
			_code = code;
			_name = name;
			_id = id;
			Log.d("type, code, name, id", "type: " + _type + ", code: " + _code + ", name: " + _name + ", id: " + _id);
			Thread thread = new Thread(this);
			thread.start();
	}
	
	//===========================================================================
	// Load page image from file and draw link overlays
	//===========================================================================
	
	public void createDownloadIconFromFile(String filePath) {
		File file = new File(filePath);
	    if(file.exists()) {
	    	// The new page slides in over 250 ms, from the right after a right-to-left fling and
	    	// from the left otherwise.
	    	if (rightToLeftSwipe) {
                TranslateAnimation anim = new TranslateAnimation(getWidth(), 0.0f, 0.0f, 0.0f);
                anim.initialize((int) bmWidth, (int) bmHeight, getWidth(), getHeight());
                anim.setDuration(250);
                setAnimation(anim);
            } else {
                TranslateAnimation anim = new TranslateAnimation(-getWidth(), 0.0f, 0.0f, 0.0f);
                anim.initialize((int) bmWidth, (int) bmHeight, getWidth(), getHeight());
                anim.setDuration(250);
                setAnimation(anim);
            }
	    	
	    	// The old bitmap is recycled and the view cleared before the new file is decoded, so
	    	// two full page bitmaps are not held at once.
	    	Drawable draw = getDrawable();
	    	if(draw instanceof BitmapDrawable) {
	    		Bitmap old = ((BitmapDrawable) draw).getBitmap();
	    		if(old != null)
	    			old.recycle();
	    	}
	    	setImageBitmap(null);
		    
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds-only decode reads the file's pixel height without allocating pixels. That
			// height is needed to flip each link's Y coordinate below.
			opts.inJustDecodeBounds = true;
				
			BitmapFactory.decodeFile(filePath, opts);
			
			int imgWidth = opts.outWidth;
			int imgHeight = opts.outHeight;
			
			Log.d("Bitmap height", Integer.toString(imgHeight));
			Log.d("Bitmap width", Integer.toString(imgWidth));
			
			// Overlays are painted straight into this bitmap, so it must be mutable. getScalar's
			// value divides link coordinates into the decoded bitmap's pixels.
			Bitmap bm = BitmapUtil.createMutableBitmapFromFile(filePath);
			if(bm != null) {
				int scalar = BitmapUtil.getScalar();
				
				Canvas canvas = new Canvas(bm);			
				Paint paint = new Paint();
				paint.setColor(Color.YELLOW);
				paint.setAlpha(70);
				
				for(EPageLink epl : _localizedLinks) {
					epl.setResolution(_rez);
					float x = epl.getX() / scalar;
					// Link Y is measured up from the bottom edge, so the top is imgHeight − y − h.
					// For example, with imgHeight 1600, y 100, h 50 and scalar 2, the top is 1450
					// / 2 = 725 and the height is 25.
					float y = (imgHeight - epl.getY() - epl.getH()) / scalar;
					float w = epl.getW() / scalar;
					float h = epl.getH() / scalar;
					
					// The rectangle is stored on the link in the same bitmap-pixel space that the
					// tap handler converts touches into.
					epl.setRectangle(new RectF(x, y, x + w, y + h));
					canvas.drawRect(epl.getRectangle(), paint);
				}
				setImageBitmap(bm);
			} else {
				// On a decode failure, the hosting activity is closed; this cast requires the
				// view's context to be a PageViewActivity.
				Toast.makeText(INewsApp.getContext(), "Unable to load page.", Toast.LENGTH_LONG).show();
				((PageViewActivity) context).finish();
			}
			// Dismisses the shared dialog, so a caller must have set pd first, as selectPageImage
			// does.
			pd.dismiss();
			pd = null;
	    } else {
	    	setImageBitmap(null);
	    	pd.dismiss();
	    	pd = null;
	    }
	}
	
	private void selectPageImage(String id, String code) {
		// _pageId changes before loading, so later flings find their position from the new page.
		_pageId = id;
		pd = new ProgressDialog(context);
		pd.setTitle("Loading...");
		pd.setMessage("Downloading image...");
		pd.setCancelable(false);
		pd.setIndeterminate(false);
		pd.setMax(100);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.show();
		
		// The key separates cache files by resolution and page. With _rez 96 and page id 42, the
		// key is "page_96_42" and the type is PAGE_IMAGE_96; any _rez other than 48 or 96 gets
		// PAGE_IMAGE_144.
		String key = "page_" + _rez + "_" + _pageId;
		int type = PAGE_IMAGE_144;
		if(_rez == 96)
			type = PAGE_IMAGE_96;
		else if(_rez == 48)
			type = PAGE_IMAGE_48;
		
		getItem(key, _pageId, code, type);
	}
	
	//===========================================================================
	// Retrieve file from Web and store it...
	//===========================================================================
	
	@Override
	public void run() {
		// Runs on the worker thread that getItem starts. It touches no views; the result reaches
		// the UI only through mHandler.
		Log.d("THREAD", "THREAD STARTED");
		File privateStore = INewsApp.getContext().getFilesDir();
        String fileName = String.format("%s_%s.data", _code, _name);
        _filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, fileName);
        StringBuilder addy = new StringBuilder();
        // The request method and size parameter follow _type. Unknown types fall back to a page
        // request with the same size value as FRONT_PAGE.
        switch(_type) {
        	case PAGE_IMAGE_48:
        		addy.append(String.format("http://www.pageserver.example/%s/iPhone/Default.aspx?", _code));
        		addy.append("method=getPage");
        		addy.append(String.format("&id=%s&sz=%s", _id, 0));
        		Log.d("Page Image URL String:", addy.toString());
        		break;
        	case PAGE_IMAGE_96:
        		addy.append(String.format("http://www.pageserver.example/%s/iPhone/Default.aspx?", _code));
        		addy.append("method=getPage");
        		addy.append(String.format("&id=%s&sz=%s", _id, 1));
        		Log.d("Page Image URL String:", addy.toString());
        		break;
        	case PAGE_IMAGE_144:
        		addy.append(String.format("http://www.pageserver.example/%s/iPhone/Default.aspx?", _code));
        		addy.append("method=getPage");
        		addy.append(String.format("&id=%s&sz=%s", _id, 2));
        		Log.d("Page Image URL String:", addy.toString());
        		break;
        	case MEDIA_IMAGE:
        		addy.append(String.format("http://www.pageserver.example/%s/iPhone/Default.aspx?", _code));
        		addy.append(String.format("method=getPhoto&id=%s", _id));
        		Log.d("Media Image URL:", addy.toString());
        		break;
        	case FRONT_PAGE:
        		addy.append(String.format("http://www.pageserver.example/%s/iPhone/Default.aspx?", _code));
        		addy.append("method=getFront");
        		addy.append(String.format("&id=%s&sz=%s", _id, -2));
        		Log.d("Front Page URL String:", addy.toString());
        		break;
        	default:
        		addy.append(String.format("http://www.pageserver.example/%s/iPhone/Default.aspx?", _code));
        		addy.append("method=getPage");
        		addy.append(String.format("&id=%s&sz=%s", _id, -2));
        		Log.d("Page Image URL String:", addy.toString());
        		break;
        }
		
		OutputStream os = null;
		try {
			String url = addy.toString();
			// The whole response is buffered in memory, then written in one call. MODE_PRIVATE
			// replaces any existing file of that name.
			byte[] buffer = INewsApp.iNewsAPI.downloadImageBuffer(url, _name);
			os = INewsApp.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			os.write(buffer, 0, buffer.length);
			os.flush();
			os.close();
			_success = true;
		} catch (Exception ex) {
			Log.d("processEditionDoc:output", "Exception: " + ex);
			// A failed or partial download is not kept, so it is never taken for the page.
			try {
				if (os != null) os.close();
			} catch (Exception e) {
			}
			new File(_filePath).delete();
        }
		
		// The message is sent whether or not the download succeeded. The handler decides only by
		// whether the file exists, which is kept only after a whole download.
		mHandler.sendEmptyMessage(0);
	}
	
	//===========================================================================
    // Handle callback...
    //===========================================================================
    
    private Handler mHandler = new Handler() {
    	// The no-argument Handler is bound to the looper of the thread that built this view, so
    	// this code runs there. It repeats createDownloadIconFromFile's drawing on the downloaded
    	// file, with overlay alpha 60 instead of 70.
    	public void handleMessage(Message msg) {
    		File file = new File(_filePath);
    		if(file.exists()) {
    			if (rightToLeftSwipe) {
                    TranslateAnimation anim = new TranslateAnimation(getWidth(), 0.0f, 0.0f, 0.0f);
                    anim.initialize((int) bmWidth, (int) bmHeight, getWidth(), getHeight());
                    anim.setDuration(250);
                    setAnimation(anim);
                } else {
                    TranslateAnimation anim = new TranslateAnimation(-getWidth(), 0.0f, 0.0f, 0.0f);
                    anim.initialize((int) bmWidth, (int) bmHeight, getWidth(), getHeight());
                    anim.setDuration(250);
                    setAnimation(anim);
                }
    			
    			Drawable draw = getDrawable();
    	    	if(draw instanceof BitmapDrawable) {
    	    		Bitmap old = ((BitmapDrawable) draw).getBitmap();
    	    		if(old != null)
    	    			old.recycle();
    	    	}
    	    	setImageBitmap(null);
    			
    	    	BitmapFactory.Options opts = new BitmapFactory.Options();
    			opts.inJustDecodeBounds = true;
    				
    			BitmapFactory.decodeFile(_filePath, opts);
    			
    			int imgWidth = opts.outWidth;
    			int imgHeight = opts.outHeight;
    			
    			Log.d("Bitmap height", Integer.toString(imgHeight));
    			Log.d("Bitmap width", Integer.toString(imgWidth));
    			
    			Bitmap bm = BitmapUtil.createMutableBitmapFromFile(_filePath);
    			if(bm != null) {
    				int scalar = BitmapUtil.getScalar();
    				
    				Canvas canvas = new Canvas(bm);			
    				Paint paint = new Paint();
    				paint.setColor(Color.YELLOW);
    				paint.setAlpha(60);
    				
    				for(EPageLink epl : _localizedLinks) {
    					epl.setResolution(_rez);
    					float x = epl.getX() / scalar;
    					float y = (imgHeight - epl.getY() - epl.getH()) / scalar;
    					float w = epl.getW() / scalar;
    					float h = epl.getH() / scalar;
    					
    					epl.setRectangle(new RectF(x, y, x + w, y + h));
    					canvas.drawRect(epl.getRectangle(), paint);
    				}
    				
    				if(TouchImageView.this != null)
    					setImageBitmap(bm);
    			} else {
    				Toast.makeText(INewsApp.getContext(), "Unable to load page.", Toast.LENGTH_LONG).show();
    				((PageViewActivity) context).finish();
    			}
    			pd.dismiss();
    			pd = null;
    		} else {
    			// No file means the download failed. The view is cleared, a message shown, the
    			// activity closed and the dialog dismissed.
    			setImageBitmap(null);
    			Toast.makeText(INewsApp.getContext(), "Unable to load page.", Toast.LENGTH_LONG).show();
    			((PageViewActivity) context).finish();
    			pd.dismiss();
    			pd = null;
    		}
    	}
    };
	
	//===========================================================================
	// Sets landscape layout mode
	//===========================================================================
	
	public void isLandscape(boolean landscape) {
		// Takes effect only at the next onMeasure, which picks the width-only or whole-page fit.
		_landscape = landscape;
	}
	
	//===========================================================================
	// Private Class Fling Handler...
	//===========================================================================
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {
				// Flings with more than 250 px of vertical travel are rejected, and so is any
				// fling while zoomed past minScale. This keeps pans from turning pages.
				if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				
				// Ignore flings while the image is zoomed in...
				if(saveScale > minScale)
					return false;
				
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					ee = INewsApp.getEEdition();
					rightToLeftSwipe = true;
					int direction = 1;
					// Section and indices are re-derived from _pageId each time, because jumps and
					// earlier flings change the page. If the page is not found in its section,
					// _pageIdx keeps its previous value.
					EPage pg = INewsApp.findPageById(_pageId);
					_section = INewsApp.getEEdition().findSectionByName(pg.getSection());
					
					if(_section != null) {
						int idx = 0;
						Iterator iter = _section.getPageList().iterator();
						while(iter.hasNext()) {
							EPage pag = (EPage) iter.next();
							if(pag.getId().equals(_pageId)) {
								_pageIdx = idx;
								break;
							}
							idx++;
						}
						
						idx = 0;
						iter = INewsApp.getEEdition().getSections().iterator();
						while(iter.hasNext()) {
							ESection sec = (ESection) iter.next();
							if(sec.getName().equals(_section.getName())) {
								_sectionIdx = idx;
								break;
							}
							idx++;
						}
					}
					gotoNextPage(direction);
				} else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// left to right swipe
					ee = INewsApp.getEEdition();
					rightToLeftSwipe = false;
					int direction = -1;
					EPage pg = INewsApp.findPageById(_pageId);
					_section = INewsApp.getEEdition().findSectionByName(pg.getSection());
					
					if(_section != null) {
						int idx = 0;
						Iterator iter = _section.getPageList().iterator();
						while(iter.hasNext()) {
							EPage pag = (EPage) iter.next();
							if(pag.getId().equals(_pageId)) {
								_pageIdx = idx;
								break;
							}
							idx++;
						}
						
						idx = 0;
						iter = INewsApp.getEEdition().getSections().iterator();
						while(iter.hasNext()) {
							ESection sec = (ESection) iter.next();
							if(sec.getName().equals(_section.getName())) {
								_sectionIdx = idx;
								break;
							}
							idx++;
						}
					}
					gotoNextPage(direction);
				}
			} catch (Exception e) {
			}
			// Returns false in every case; the touch listener ignores the detector's result
			// anyway.
			return false;
		}
	}
	
	public void gotoNextPage(int dir) {
		// Does nothing when _pageIdx is -1 or no section has been found.
		if(_pageIdx != -1  && _section != null) {
			_pageIdx += dir;
			int max = _section.getPageList().size() - 1;
			
			// Stepping before the first page moves to the previous section's last page. Before
			// section 0 it wraps to the last section, stepping back once more if that section is
			// named "XYZZY".
			if(_pageIdx < 0) {
				_sectionIdx += dir;
				if(_sectionIdx < 0) {
					_sectionIdx = INewsApp.getEEdition().getSections().size() - 1;
					_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					if(_section.getName().equals("XYZZY")) {
						_sectionIdx--;
						_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					}
					_pageIdx = _section.getPageList().size() - 1;
				} else {
					_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					_pageIdx = _section.getPageList().size() - 1;
				}
			} else if(_pageIdx > max) {
				_sectionIdx += dir;
				if(_sectionIdx > INewsApp.getEEdition().getSections().size() - 1) {
					_sectionIdx = 0;
					_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					_pageIdx = 0;
				} else {
					_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					if(_section.getName().equals("XYZZY")) {
						_sectionIdx++;
						if(_sectionIdx > INewsApp.getEEdition().getSections().size() - 1)
							_sectionIdx = 0;
						_section = INewsApp.getEEdition().getSections().get(_sectionIdx);
					}
					_pageIdx = 0;
				}
			}
			
			// Loads the chosen page's links, then its image through selectPageImage. Any failure,
			// such as an index outside an empty section, is only logged.
			try {
				_page = _section.getPageList().get(_pageIdx);
				_pageIdString = _page.getId();
				_localizedLinks = getPageLinks(_pageIdString);
				selectPageImage(_pageIdString, _code);
				Log.d("gotoNextPage", Integer.toString(_sectionIdx));
				Log.d("gotoNextPage", Integer.toString(_pageIdx));
				Log.d("gotoNextPage", _pageIdString);
			} catch(Exception e) {
				Log.e("MYNEWS", e.toString());
			}
		}
	}
}
