/*
 * Caches images from the feed server as files in the app's private files directory, named
 * "<code>_<cacheName>.data". Each public get method decodes a non-empty cached file at once.
 * Otherwise it starts one of four AsyncTask subclasses and returns a shared placeholder; that task
 * downloads the bytes through INewsApp.iNewsAPI, stores a file, and sets the result on the given
 * ImageView on the UI thread. The get/task pairs differ in how the image is decoded: scaled to the
 * view, capped near 200 pixels, full size, or composed onto a shelf graphic. performCleanUp
 * deletes every cached file for one code.
 */
package com.ObriLor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.TalteBex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Holds only the lazily loaded placeholders; the cached images live on disk, so separate instances
 * share the files but each decodes its own placeholders.
 */
final class DrawableCache 
{
	/**
	 * Type codes select the request each download task builds. Getters accept only 0 through 6, so
	 * a caller passing MEDIA_IMAGE_THUMB (7) or a negative value gets the placeholder and no
	 * download starts.
	 */
	public static final int PAGE_IMAGE_48 = 0;
	public static final int	PAGE_IMAGE_96 = 1;
	public static final int PAGE_IMAGE_144 = 2;
	public static final int MEDIA_IMAGE = 3;
	public static final int PAGE_IMAGE_16 = 4;
	public static final int FRONT_PAGE_16 = 5;
	public static final int FRONT_PAGE_48 = 6;
	public static final int MEDIA_IMAGE_THUMB = 7;
	 
	//default image
	private Drawable 		_downloadIcon;
	/**
	 * _downloadIcon and this field hold the same R.drawable.deferload resource, as a Drawable and
	 * as a Bitmap; each is decoded on first request and the same instance is handed to every later
	 * caller.
	 */
	private Bitmap			_downloadIconBitmap;
	/**
	 * Placeholder for the newspaper path, decoded from R.drawable.shelf_load on first use and then
	 * reused.
	 */
	private Bitmap			_shelfDownloadIconBitmap;
	
	/**
	 * Inclusive upper bound checked by every getter: any type above 6 is rejected.
	 */
	private final int		MAX_TYPES = 6;
	
    // Constructor
	public DrawableCache()
	{

	}
	
	// Perform Cleanup
	public void performCleanUp(String code)
	{
		String fileName = "";
		// The trailing underscore matches the "%s_%s.data" naming, so code "ab" removes
		// "ab_x.data" but not "abc_x.data".
		String prefix = code + "_";
		// fileList and deleteFile work on the app's private files directory, the same one
		// getFilesDir returns to the getters, so these are exactly the cache files.
		String[] files = INewsApp.getContext().fileList();
	
		for (int a=0;a<files.length;a++)
		{
			fileName = files[a];
			if (fileName.startsWith(prefix) == true)
			{
				INewsApp.getContext().deleteFile(fileName);
			}
		}
	}
    
	// Get Thumbnail Bitmap
	public Bitmap getItemThumb(String cacheName, String identifier, String code, int type, ImageView view, ScaleType finalScale)
	{
		Bitmap     		drawData = null;
	    
	    // An out-of-range type returns the placeholder before any file lookup or download.
	    if (type < 0 || type > MAX_TYPES) {
	    	return getDownloadIconBitmap();
	    }
	    
	    // Build Path
	    File privateStore = INewsApp.getContext().getFilesDir();
	    // Example: code "abc" and cacheName "p1" give ".../files/abc_p1.data". The tasks build the
	    // same name, so a finished download is found here on the next call.
	    String file = String.format("%s_%s.data", code, cacheName);
	    String path = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, file); 

	    //
	    // First Check the File System For Data
	    //
		File f = new File(path);
		// A zero-length file counts as missing, so it leads to a fresh download instead of a
		// decode attempt.
		if (f.exists() && f.length() != 0)
		{
			// Decodes with a sample size that brings the image toward 200 pixels per side; a
			// decode failure falls back to the placeholder.
			drawData = createDownloadIconFromBitmap(path, true);
			if (drawData == null)
				drawData = getDownloadIconBitmap();
		}
		else
		{
			// AsyncTask.execute must be called from the UI thread. The task replaces the view's
			// image when it finishes, and each call that finds no file starts its own task.
			new DownloadThumbBitmapForCacheTask(view, type, cacheName, code, identifier, finalScale).execute();
			// Returned at once so the caller has something to show while the download runs.
			drawData = getDownloadIconBitmap();
		}
		
		return drawData;
	}
	
	public Bitmap getItemBitmap(String cacheName, String identifier, String code, int type, ImageView view, ScaleType finalScale)
	{
		Bitmap     		drawData = null;
	    
	    if (type < 0 || type > MAX_TYPES) {
	    	return getDownloadIconBitmap();
	    }
	    
	    // Build Path
	    File privateStore = INewsApp.getContext().getFilesDir();
	    String file = String.format("%s_%s.data", code, cacheName);
	    String path = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, file); 

	    //
	    // First Check the File System For Data
	    //
		File f = new File(path);
		if (f.exists() && f.length() != 0)
		{
			// Full-size decode through BitmapUtil, with no downsampling.
			drawData = createDownloadImageFromBitmap(path);
			if (drawData == null)
				drawData = getDownloadIconBitmap();
		}
		else
		{
			// Same flow as getItemThumb, but the task decodes the finished file at full size.
			new DownloadBitmapForCacheTask(view, type, cacheName, code, identifier, finalScale).execute();
			drawData = getDownloadIconBitmap();
		}
		
		return drawData;
	}
	
	public Bitmap getNewspaperBitmap(String cacheName, String identifier, String code, int type, ImageView view, ScaleType finalScale)
	{
		Bitmap     		drawData = null;
	    
	    if (type < 0 || type > MAX_TYPES) {
	    	// This path uses the shelf placeholder instead of the general one.
	    	return getShelfDownloadIconBitmap();
	    }
	    
	    // Build Path
	    File privateStore = INewsApp.getContext().getFilesDir();
	    String file = String.format("%s_%s.data", code, cacheName);
	    String path = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, file); 

	    //
	    // First Check the File System For Data
	    //
		File f = new File(path);
		if (f.exists() && f.length() != 0)
		{
			// The cached file already holds the composed shelf picture written by
			// DownloadNewspaperForCacheTask, so it is decoded as is, with no further composing.
			drawData = createDownloadNewspaperImageFromBitmap(path);
			if (drawData == null)
				drawData = getShelfDownloadIconBitmap();
		}
		else
		{
			new DownloadNewspaperForCacheTask(view, type, cacheName, code, identifier, finalScale).execute();
			drawData = getShelfDownloadIconBitmap();
		}
		
		return drawData;
	}
	
	
	// Get Drawable
	public Drawable getItem(String cacheName, String identifier, String code,int type, ImageView view, ScaleType finalScale, boolean applyScalar)
	{
		Drawable     	drawData = null;
	    
	    if (type < 0 || type > MAX_TYPES)
			return getDownloadIcon();
	    
	    // Build Path
	    File privateStore = INewsApp.getContext().getFilesDir();
	    String file = String.format("%s_%s.data", code, cacheName);
	    String path = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, file);
	    
	    //
	    // First Check the File System For Data
	    //
		File f = new File(path);
		if (f.exists() && f.length() != 0)
		{
			// With applyScalar true the decode is sized to the view's current dimensions; before
			// layout those are 0, and the size check in the scaled overload then leaves the sample
			// factor at 1.
			if (applyScalar == false)
				drawData = createDownloadIconFromFile(path);
			else
				drawData = createDownloadIconFromFile(path, view.getWidth(), view.getHeight());
			if (drawData == null)
				drawData = getDownloadIcon();
		}
		else
		{
			// onPostExecute of this task decodes scaled to the view whatever applyScalar is.
			new DownloadImageForCacheTask(view, type, cacheName, code, identifier,finalScale, applyScalar).execute();
			drawData = getDownloadIcon();
		}
		
		return drawData;
	}
	
	// Download Icon
	public Drawable getDownloadIcon()
	{
		// Loaded on the first call and reused afterwards.
		if (_downloadIcon == null)
			_downloadIcon = INewsApp.getContext().getResources().getDrawable(R.drawable.deferload);
		
		return _downloadIcon;
	}
	
	public Bitmap getDownloadIconBitmap()
	{
		if (_downloadIconBitmap == null)
			_downloadIconBitmap = BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.deferload);
		
		return _downloadIconBitmap;
	}
	
	public Bitmap getShelfDownloadIconBitmap()
	{
		if(_shelfDownloadIconBitmap == null)
			_shelfDownloadIconBitmap = BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.shelf_load);
		
		return _shelfDownloadIconBitmap;
	}
	   
	// Create Drawable From File
	public Drawable createDownloadIconFromFile(String path)
	{
		BitmapDrawable retValue = null;
		File f = new File(path);
		if  (f.exists() )
		{
			// Create the bitmap
			Bitmap b = null;
			try
			{
				// PageViewActivity.pd is dismissed if set; an exception there is logged and the
				// decode still goes ahead.
				if(PageViewActivity.pd != null)
					PageViewActivity.pd.dismiss();
			}
			catch(Exception e)
			{
				Log.e("Drawablecache:createDownloadIconFromFile", "" + e.toString());
		    	 
			}
			// Full-size decode; a null result leaves retValue null so the caller substitutes the
			// placeholder.
			b = BitmapUtil.createNonmutableBitmapFromFile(path);
			if (b != null)
				retValue = new BitmapDrawable(b);
		}
		
		return retValue;
	}
	
	// Create Drawable From File
	// Resize relative to the size of the view
	public Drawable createDownloadIconFromFile(String path, int width, int height)
	{
		BitmapDrawable retValue = null;
		File f = new File(path);
		
		if  ( f.exists() )
		{
			// Create the bitmap
			Bitmap b = null;
			try
			{
				if(PageViewActivity.pd != null)
					PageViewActivity.pd.dismiss();
			}
			catch (Exception e)
			{
				 Log.e("Drawablecache:createDownloadIconFromFile", "" + e.toString());
		    	 
			}
		
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass fills only outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path,options);
			int scalar = 1;
			
			// Read the file Info
			if (width > 0 && height > 0)
			{
				
				// To Prevent from scaling too small, we want the dimensions 
				// To be atleast 2x the size
				int targetWidth = width*2;
				int targetHeight = height*2;
			
				int currentWidth = options.outWidth;
				int currentHeight = options.outHeight;
			
				// Example: a 2000x1500 image in a 300x200 view gives targets 600x400. Halving
				// gives 1000x750 (factor 2), then 500x375 (factor 4), which fits, so the file is
				// decoded at a quarter of each side.
				while (true)
	            {
	                if (currentWidth <= targetWidth && currentHeight <= targetHeight) {
	                        break;
	                }
	                currentWidth >>= 1;
	                currentHeight >>= 1;
	                scalar = scalar*2;
	                // After five halvings scalar is 32, which exceeds 20, so an image needing more
	                // than a 16x reduction per side is decoded with a factor of 16.
	                if (scalar > 20)
	                {
	                	scalar = 16;
	                	break;
	                }
	            }
			}
			
			// The factor goes to BitmapUtil; when the view had no size it stays 1 and the image
			// decodes at full size.
			b = BitmapUtil.createNonmutableBitmapFromFile(path, scalar);
			if (b != null)
				retValue = new BitmapDrawable(b);
		}
	
		return retValue;
	}
	
	// Decode the cached shelf newspaper image
	public Bitmap createDownloadNewspaperImageFromBitmap(String path)
	{
		Bitmap retValue = null;
		File f = new File(path);
		if  (f.exists() )
		{
			retValue = BitmapFactory.decodeFile(path);
		}
		
		return retValue;
	}	

	/**
	 * Full-size decode used by getItemBitmap; null when the file is missing or BitmapUtil returns
	 * null.
	 */
	public Bitmap createDownloadImageFromBitmap(String path)
	{
		Bitmap retValue = null;
		File f = new File(path);
		if  (f.exists() )
		{
			// Create the bitmap
			Bitmap b = null;
    	 
			b = BitmapUtil.createNonmutableBitmapFromFile(path);
			if (b != null)
				retValue = b;
		}
	
		
		return retValue;
	}
	
	// Create Bitmap From File
	public Bitmap createDownloadIconFromBitmap(String path, boolean resize)
	{
		Bitmap retValue = null;
		File f = new File(path);
		if  (f.exists() )
		{
			// Create the bitmap
			Bitmap b = null;
			//Scale the image down
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path,options);
			int scalar = 1;
			
			// Read the file Info
			int width = 0, height = 0;
			int currentWidth = 0, currentHeight = 0;
			int targetWidth = 0;
			int targetHeight = 0;
			
			width = options.outWidth;
			height = options.outHeight;
			
			currentWidth = width;
			currentHeight = height;
			
			// With resize false the sample size stays 1 and the file decodes at full size.
			if (resize)
			{
				targetWidth = 200;
				targetHeight = 200;
			
				// The factor grows by one per halving rather than doubling. Example: 800x600
				// becomes 400x300 (factor 2), then 200x150 (factor 3); BitmapFactory rounds a
				// sample size down to a power of two, so 3 acts as 2 and the decoded bitmap is
				// 400x300.
				while (true)
	            {
	                if (currentWidth <= targetWidth && currentHeight <= targetHeight) {
	                        break;
	                }
	                currentWidth >>= 1;
	                currentHeight >>= 1;
	                ++scalar;
	            }
			}
			
			// The second pass reuses the same Options object, now decoding pixels with the chosen
			// sample size.
			options.inJustDecodeBounds = false;
			options.inSampleSize = scalar;
			
			try 
	    	 {
				
	    		 // Only Exception is caught; after one the method logs and returns null.
	    		 b = BitmapFactory.decodeFile(path, options);
	    		
	    		 if (b != null)
	    		 {
	    			 Log.d("ORIG BITMAP SIZE", "W: " + width + " H: " +height);
	    			 Log.d("SCALED BITMAP SIZE", "W: " + currentWidth + " H: " + currentHeight);
	    			 retValue = b;
	    		 }
	    		
	    	 }
	    	 catch (Exception ex)
	    	 {
	    		 Log.e("DrawCache:createDownloadIconFromBitmap", "ERR: " + ex.toString());
	    	 }			
		}
	
		
		return retValue;
	}
	
	
	/**
	 * Inner, not static, so it can call the enclosing cache's decode helpers and placeholders.
	 */
	final class DownloadImageForCacheTask extends AsyncTask<Void, Void, Void> 
	{
		
		private ImageView 		_view;
		private int				_type;
		private String			_name;
		private String			_code;
		private String			_id;
		private String			_filePath;
		private boolean 		_success;
		private ScaleType		_finalScale;
		private boolean			_applyScalar; // Means we want to resize the image

		public  DownloadImageForCacheTask(ImageView image, int type, String name, String code, String id,ScaleType finalScale, boolean applyScalar)
		{
			_view = image;
			_type = type;
			_name = name;
			_code = code;
			_id = id;
			_success = false;
			_finalScale = finalScale;
			_applyScalar = applyScalar;
		}
		
		@Override
		protected Void doInBackground(Void... args0) {
		        
		
			// Build Path
		    File privateStore = INewsApp.getContext().getFilesDir();
		    String file = String.format("%s_%s.data", _code, _name);
		    // _filePath is set here and read in onPostExecute, which AsyncTask runs after
		    // doInBackground returns, so the value is visible there.
		    _filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, file);    
		    StringBuilder addy = new StringBuilder();
		
			// Builds the request address from the type, code and id. An unknown type returns
			// before any download, leaving no file.
			switch (_type)
			{
				case PAGE_IMAGE_48: // thumbnail
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 0));
					Log.d("Page Image URL String:", addy.toString());
				}
				break;
				
				case PAGE_IMAGE_96: // medium size
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 1));
					Log.d("Page Image URL String:", addy.toString());
				}
				break;
				
				case PAGE_IMAGE_144: // full size
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 2));
					Log.d("Page Image URL String:", addy.toString());
				}
				break;
				
				// Both photo types share the getPhoto request and send no sz value.
				case MEDIA_IMAGE:
				case MEDIA_IMAGE_THUMB:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append(String.format("method=getPhoto&id=%s",_id));
					Log.d("Media Image URL:", addy.toString());
				}
				break;
					
				case PAGE_IMAGE_16:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, -2));
					Log.d("Page Image URL String:", addy.toString());
				}
				break;
					

				// Front-page types use method getFront with the same id and sz pattern as the page
				// types.
				case FRONT_PAGE_16:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getFront");
					addy.append(String.format("&id=%s&sz=%s", _id, -2));
				}
				break;
					
				case FRONT_PAGE_48:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getFront");
					addy.append(String.format("&id=%s&sz=%s", _id, 0));
				}
				break;
					
				default:
					return null;
			}
			 	

	        try 
	        {
	    		// Blocking network call on the background thread; _name is passed along with the
	    		// address.
	    		byte []buffer = INewsApp.iNewsAPI.downloadImageBuffer(addy.toString(), _name);
	    		// Every type except MEDIA_IMAGE_THUMB writes the raw bytes to the cache file the
	    		// getters check.
	    		if  (_type != MEDIA_IMAGE_THUMB)
	    		{
	    			// openFileOutput takes the bare file name, which resolves to the same files
	    			// directory as _filePath; MODE_PRIVATE replaces any earlier content.
	    			OutputStream output = INewsApp.getContext().openFileOutput(file, Context.MODE_PRIVATE);
	    			try
	    			{
	    				output.write(buffer, 0, buffer.length);
	    				output.flush();
	    			}
	    			finally
	    			{
	    				// Closed in finally so the handle is released even if write throws; the
	    				// outer catch then deletes the file.
	    				output.close();
	    			}
	    		}
	    		else // Decode downsampled, nothing is written to the file
	    		{		    			
	    			BitmapFactory.Options opts = new BitmapFactory.Options();
	    		    opts.inSampleSize = 4;		    			
	    			BitmapFactory.decodeByteArray(buffer,0, buffer.length, opts);		    			
	    		}
	    	
	    		_success = true;
	        } 
	        catch (Exception e) 
	        {
	            // Any failure is logged and the task ends normally; a null buffer throws at
	            // buffer.length and lands here too. A partly written file is removed, so
	            // onPostExecute falls back to the placeholder and the next look downloads again.
	            Log.d("processEditionDoc:output", "Exception: " + e);
	            if (_type != MEDIA_IMAGE_THUMB)
	            	INewsApp.getContext().deleteFile(file);
	        }
		    
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the UI thread after doInBackground, also after a failure or an unknown type.
			super.onPostExecute(result);
			
			// Decodes scaled to the view's size at this moment, not at request time; a missing
			// file gives null and the placeholder is shown.
			Drawable draw = createDownloadIconFromFile(_filePath, _view.getWidth(),_view.getHeight());
			if (draw == null)
				draw = getDownloadIcon();
			
			if(PageViewActivity.pd != null)
				PageViewActivity.pd.dismiss();
			
			// The caller's final scale type is applied only now, together with the real image.
			_view.setScaleType(_finalScale);
			_view.setImageDrawable(draw);
		}
	}
	
	
	/**
	 * Same download and write steps as DownloadImageForCacheTask, but MEDIA_IMAGE_THUMB has no
	 * case here, so it falls to default and ends with no download.
	 */
	final class DownloadThumbBitmapForCacheTask extends AsyncTask<Void, Void, Void> 
	{
		
		private ImageView 		_view;
		private int				_type;
		private String			_name;
		private String			_code;
		private String			_id;
		private String			_filePath;
		private boolean 		_success;
		private ScaleType		_finalScale;

		public  DownloadThumbBitmapForCacheTask(ImageView image, int type, String name, String code, String id,ScaleType finalScale)
		{
			_view = image;
			_type = type;
			_name = name;
			_code = code;
			_id = id;
			_success = false;
			_finalScale = finalScale;
		}
		
		@Override
		protected Void doInBackground(Void... args0) {
		        
		
			// Build Path
		    File privateStore = INewsApp.getContext().getFilesDir();
		    String file = String.format("%s_%s.data", _code, _name);
		    _filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, file);    
		    StringBuilder addy = new StringBuilder();
		
			switch (_type)
			{
				case PAGE_IMAGE_48: // thumbnail
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 0));
				}
				break;
				
				case PAGE_IMAGE_96: // medium size
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 1));
				}
				break;
				
				case PAGE_IMAGE_144: // full size
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 2));
				}
				break;
				
				case MEDIA_IMAGE:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append(String.format("method=getPhoto&id=%s",_id));
				}
				break;
					
				case PAGE_IMAGE_16:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, -2));
				}
				break;
					

				case FRONT_PAGE_16:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getFront");
					addy.append(String.format("&id=%s&sz=%s", _id, -2));
				}
				break;
					
				case FRONT_PAGE_48:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getFront");
					addy.append(String.format("&id=%s&sz=%s", _id, 0));
				}
				break;
					
				default:
					return null;
			}
			 	

	        try 
	        {
	    		// A null buffer throws at buffer.length and goes to the catch, which deletes the
	    		// file.
	    		byte []buffer = INewsApp.iNewsAPI.downloadImageBuffer(addy.toString(), _name);
	    		
	    		OutputStream output = INewsApp.getContext().openFileOutput(file, Context.MODE_PRIVATE);
	    		try
	    		{
	    			output.write(buffer, 0, buffer.length);
	    			output.flush();
	    		}
	    		finally
	    		{
	    			output.close();
	    		}
	    		
	    		_success = true;
	        } 
	        catch (Exception e) 
	        {
	            Log.d("processEditionDoc:output", "Exception: " + e);
	            // A partly written file would later pass for a cached image
	            INewsApp.getContext().deleteFile(file);
	        }
		    
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			// Uses the same 200-pixel sample logic getItemThumb applies to cached files, so
			// freshly downloaded and cached thumbnails come out the same size.
			Bitmap thumb = createDownloadIconFromBitmap(_filePath, true);
			if (thumb == null)
				thumb = getDownloadIconBitmap();
			
			if(PageViewActivity.pd != null)
				PageViewActivity.pd.dismiss();
			
			_view.setScaleType(_finalScale);
			_view.setImageBitmap(thumb);
		}
	}
	
	/**
	 * Same download and write as the thumbnail task; only onPostExecute differs, decoding at full
	 * size.
	 */
	final class DownloadBitmapForCacheTask extends AsyncTask<Void, Void, Void> 
	{
		
		private ImageView 		_view;
		private int				_type;
		private String			_name;
		private String			_code;
		private String			_id;
		private String			_filePath;
		private boolean 		_success;
		private ScaleType		_finalScale;

		public  DownloadBitmapForCacheTask(ImageView image, int type, String name, String code, String id,ScaleType finalScale)
		{
			_view = image;
			_type = type;
			_name = name;
			_code = code;
			_id = id;
			_success = false;
			_finalScale = finalScale;
		}
		
		@Override
		protected Void doInBackground(Void... args0) {
		        
		
			// Build Path
		    File privateStore = INewsApp.getContext().getFilesDir();
		    String file = String.format("%s_%s.data", _code, _name);
		    _filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, file);    
		    StringBuilder addy = new StringBuilder();
		
			switch (_type)
			{
				case PAGE_IMAGE_48: // thumbnail
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 0));
				}
				break;
				
				case PAGE_IMAGE_96: // medium size
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 1));
				}
				break;
				
				case PAGE_IMAGE_144: // full size
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 2));
				}
				break;
				
				case MEDIA_IMAGE:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append(String.format("method=getPhoto&id=%s",_id));
				}
				break;
					
				case PAGE_IMAGE_16:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, -2));
				}
				break;
					

				case FRONT_PAGE_16:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getFront");
					addy.append(String.format("&id=%s&sz=%s", _id, -2));
				}
				break;
					
				case FRONT_PAGE_48:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getFront");
					addy.append(String.format("&id=%s&sz=%s", _id, 0));
				}
				break;
					
				default:
					return null;
			}
			 	

	        try 
	        {
	    		byte []buffer = INewsApp.iNewsAPI.downloadImageBuffer(addy.toString(), _name);
	    		
	    		OutputStream output = INewsApp.getContext().openFileOutput(file, Context.MODE_PRIVATE);
	    		try
	    		{
	    			output.write(buffer, 0, buffer.length);
	    			output.flush();
	    		}
	    		finally
	    		{
	    			output.close();
	    		}
	    		
	    		_success = true;
	        } 
	        catch (Exception e) 
	        {
	            Log.d("processEditionDoc:output", "Exception: " + e);
	            // A partly written file would later pass for a cached image
	            INewsApp.getContext().deleteFile(file);
	        }
		    
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			// The same full-size decode getItemBitmap uses for a cached file; null falls back to
			// the general placeholder.
			Bitmap bitmap = BitmapUtil.createNonmutableBitmapFromFile(_filePath);
			if (bitmap == null)
				bitmap = getDownloadIconBitmap();
			
			if(PageViewActivity.pd != null)
				PageViewActivity.pd.dismiss();
			
			_view.setScaleType(_finalScale);
			_view.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Unlike the other tasks, keeps the downloaded page in memory and writes only the composed
	 * shelf picture, so the cache file holds the final image.
	 */
	final class DownloadNewspaperForCacheTask extends AsyncTask<Void, Void, Void> 
	{
		
		private ImageView 		_view;
		private int				_type;
		private String			_name;
		private String			_code;
		private String			_id;
		private String			_filePath;
		private boolean 		_success;
		private ScaleType		_finalScale;
		/**
		 * Decoded page set on the background thread and read in onPostExecute; it stays null after
		 * any failure or an unknown type.
		 */
		private Bitmap _page;

		public  DownloadNewspaperForCacheTask(ImageView image, int type, String name, String code, String id,ScaleType finalScale)
		{
			_view = image;
			_type = type;
			_name = name;
			_code = code;
			_id = id;
			_success = false;
			_finalScale = finalScale;
		}
		
		@Override
		protected Void doInBackground(Void... args0) {
		        
		
			// Build Path
		    File privateStore = INewsApp.getContext().getFilesDir();
		    String file = String.format("%s_%s.data", _code, _name);
		    _filePath = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, file);    
		    StringBuilder addy = new StringBuilder();
		
			switch (_type)
			{
				case PAGE_IMAGE_48: // thumbnail
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 0));
				}
				break;
				
				case PAGE_IMAGE_96: // medium size
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 1));
				}
				break;
				
				case PAGE_IMAGE_144: // full size
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, 2));
				}
				break;
				
				case MEDIA_IMAGE:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append(String.format("method=getPhoto&id=%s",_id));
				}
				break;
					
				case PAGE_IMAGE_16:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getPage");
					addy.append(String.format("&id=%s&sz=%s", _id, -2));
				}
				break;
					

				case FRONT_PAGE_16:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getFront");
					addy.append(String.format("&id=%s&sz=%s", _id, -2));
				}
				break;
					
				case FRONT_PAGE_48:
				{
					addy.append(String.format("http://www.paperfeed.example/%s/iPhone/Default.aspx?", _code));
					addy.append("method=getFront");
					addy.append(String.format("&id=%s&sz=%s", _id, 0));
				}
				break;
					
				default:
					return null;
			}
			 	

	        try 
	        {
	    		byte []buffer = INewsApp.iNewsAPI.downloadImageBuffer(addy.toString(), _name);
	    		// decodeByteArray returns null for unreadable data. That leaves _page null, and
	    		// the placeholder is composed instead.
	    		_page = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
	    		_success = true;
	        } 
	        catch (Exception e) 
	        {
	            Log.d("processEditionDoc:output", "Exception: " + e);
	        }
		    
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			Bitmap crop = null;
			if (_page != null)
			{
				// Scales to 420x708 whatever the source aspect ratio, then keeps the top 420x295
				// strip.
				crop = Bitmap.createScaledBitmap(_page, 420, 708, true);
				crop = Bitmap.createBitmap(crop, 0, 0, 420, 295);
			}
			
			if(crop == null)
				crop = getDownloadIconBitmap();
			
			// Shelf and shadow are decoded from resources on each completion; unlike the
			// placeholders they are not kept.
			Bitmap shelf = BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.shelf);
			Bitmap shadow = BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.shadow);
			
			// The result takes the shelf's size; the page strip is drawn at offset 90,97 with the
			// shadow over both.
			Bitmap finalNewspaper = overlay(shelf, crop, shadow);
			
			if(PageViewActivity.pd != null)
				PageViewActivity.pd.dismiss();
			
			try
			{
				// Written from the UI thread to the same path getNewspaperBitmap checks, only when
				// the page came, so a failed download is tried again next time. PNG is lossless,
				// so the quality value 100 has no effect. A failed write is only logged, and the
				// composed bitmap is still shown.
				if (_page != null)
				{
					FileOutputStream fos = new FileOutputStream(_filePath);
					finalNewspaper.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				}
			}catch(Exception e)
			{
				Log.e("Save Bitmap", e.toString());
			}
			
			_view.setScaleType(_finalScale);
			_view.setImageBitmap(finalNewspaper);
		}
		
		/**
		 * Draw order matters: shelf first as background, then the page, then the shadow, each
		 * later draw covering earlier pixels. Any part of the page beyond the shelf bounds is
		 * clipped.
		 */
		private Bitmap overlay(Bitmap shelf, Bitmap page, Bitmap shadow)
		{
			Bitmap bmOverlay = Bitmap.createBitmap(shelf.getWidth(), shelf.getHeight(), shelf.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(shelf, 0, 0, null);
			canvas.drawBitmap(page, 90, 97, null);
			canvas.drawBitmap(shadow, 0, 0, null);
			return bmOverlay;
		}
	}
}
