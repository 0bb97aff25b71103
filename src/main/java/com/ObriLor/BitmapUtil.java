package com.ObriLor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utility class which performs various operations on a Bitmap
 */
final class BitmapUtil
{
	/**
	 * Sample size for the one-argument decode. The create methods reset it to 1, and it grows by
	 * one after each OutOfMemoryError.
	 */
	private static int _scalar = 1;
	
	/**
	 * Reset scalar back to base value (1)
	 */
	public static void resetScalar() { _scalar = 1; }
	
	/**
	 * Returns current scalar value
	 */
	public static int getScalar() { return _scalar; }
	
	/**
     * Creates a mutable copy of the given bitmap by passing its raw pixel data through a
     * temporary memory-mapped file. The source bitmap is recycled.
     */
    @SuppressWarnings("resource")
	public static Bitmap convertToMutable(Bitmap imgIn) 
    	{
	        // Pixels pass through a file-backed buffer so the immutable source can be freed before
	        // the mutable copy is allocated. Any exception returns null.
	        try {
	            //this is the file going to use temporally to save the bytes. 
	            // This file will not be a image, it will store the raw image data.
	            File file = new File(INewsApp.getContext().getFilesDir().getAbsolutePath() + File.separator + "temp.tmp");
	 
	            //Get an access to the file
	            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
	 
	            //Create a new channel for the file
	            int width = imgIn.getWidth();
	            int height = imgIn.getHeight();
	            Bitmap.Config type = imgIn.getConfig();
	            
	            FileChannel channel = randomAccessFile.getChannel();
	            // Maps the whole pixel buffer, rowBytes × height. For example, a 200×100 ARGB_8888
	            // image has 800 bytes per row and needs 80,000 bytes.
	            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
	            
	            // Must run before recycle(), because a recycled bitmap's pixels can no longer be
	            // read.
	            imgIn.copyPixelsToBuffer(map);
	            //recycle the source bitmap, this will be no longer used.
	            imgIn.recycle();
	            System.gc();// try to force the bytes from the imgIn to be released
	            
	            //Create a new bitmap to load the bitmap again. Probably the memory will be available. 
	            Bitmap resultBitmap = Bitmap.createBitmap(width, height, type);
	            // copyPixelsToBuffer left the position at the end, so it is rewound before reading
	            // back.
	            map.position(0);
	            //load it back from temporary 
	            resultBitmap.copyPixelsFromBuffer(map);
	            //close the temporary file and channel , then delete that also
	            channel.close();
	            randomAccessFile.close();
	            
	 
	            // delete the temp file
	            file.delete();

	            return resultBitmap;
	        } catch (Exception e) {
	        	Log.e("BitmapUtil:convertToMutable", e.toString());
	            return null;
	        }
    	}
    
    /**
     * Utility method which decodes the contents of a file referenced by path
     */
    private static Bitmap decodeWithOptions(String filePath) throws OutOfMemoryError, Exception
	{
		return decodeWithOptions(filePath, _scalar);
	}
    
    /**
     * Attempts to create the bitmap at the defined scalar.  NOTE: Memory errors are not caught!
     */
    private static Bitmap decodeWithOptions(String filePath, int scalar) throws OutOfMemoryError, Exception
	{
		//Decode the result with the scale upgrade
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of n decodes at 1/n of each dimension. For example, 2 turns 2000×1000 into
		// 1000×500, a quarter of the pixels. The decoder rounds values that are not powers of two
		// down, so 3 behaves like 2.
		opts.inSampleSize = scalar;
		return BitmapFactory.decodeFile(filePath, opts);
	}
    
    /**
     * Will attempt to create the defined image.  To prevent memory errors the image will be resized and
     * the resulting bitmap may not be created at the same 1:1 aspect as it was on disk.
     * 
     * NOTE: The resulting bitmap is mutable
     * 
     * @param filePath Path to an image to load from disk
     * @return Resulting bitmap or null if an error occurred
     */
    public static Bitmap createMutableBitmapFromFile(String filePath)
    {
		// Starts again at full size, since _scalar keeps whatever value the previous load left.
		resetScalar();
		Bitmap temp = null;
		// Each OutOfMemoryError raises the sample size by one and retries. A decode that returns
		// normally, even with null, ends the loop.
		for(;;)
		{
			try
			{
				//Attempt to build a "fit" bitmap
				temp = decodeWithOptions(filePath);
				if(temp == null) temp = null;
				break;//Break the infinite loop
			}
			catch(OutOfMemoryError e)
			{
				// The raised value stays after the method returns and can be read through
				// getScalar().
				_scalar++;
				Log.d("BitmapUtil", "Scalar escalated to " + _scalar);
				temp = null;
				System.gc();//Release the memory immediately
			}
			catch (Exception e) 
			{
				//Decoding failed...retry
				Log.e("BitmapUtil", "decodeWithOptions Failed! " + e.toString());
			}
		}
		
		// convertToMutable recycles the decoded bitmap and may itself return null.
		if(temp != null) temp = convertToMutable(temp);
		return temp;
    }
    
    /**
     * Will attempt to create the defined image.  To prevent memory errors the image will be resized and
     * the resulting bitmap may not be create at the same 1:1 aspect as it was on disk.
     * 
     * @param filePath Path to an image to load from disk
     * @return Resulting bitmap or null if an error occurred
     */
    public static Bitmap createNonmutableBitmapFromFile(String filePath)
    {
		// Same retry loop as the mutable version, but without the copy step.
		resetScalar();
		Bitmap temp = null;
		for(;;)
		{
			try
			{
				//Attempt to build a "fit" bitmap
				temp = decodeWithOptions(filePath);
				if(temp == null) temp = null;
				break;//Break the infinite loop
			}
			catch(OutOfMemoryError e)
			{
				_scalar++;
				Log.d("BitmapUtil", "Scalar escalated to " + _scalar);
				temp = null;
				System.gc();//Release the memory immediately
			}
			catch (Exception e) 
			{
				//Decoding failed...retry
				Log.e("BitmapUtil", "decodeWithOptions Failed! " + e.toString());
			}
		}
		
		return temp;
    }
    
    /**
     * Will attempt to create the defined image.  To prevent memory errors the image will be resized and
     * the resulting bitmap may not be create at the same 1:1 aspect as it was on disk.
     * 
     * @param filePath Path to an image to load from disk
     * @param baseScalar Initial sample size to use when attempting to load the bitmap, subsequent calls 
     * will result in this value incrementing by 1.
     * @return Resulting bitmap or null if an error occurred
     */
    public static Bitmap createNonmutableBitmapFromFile(String filePath, int baseScalar)
    {
		// Uses a local counter, so this overload leaves _scalar and getScalar() unchanged.
		int scalar = baseScalar;
		Bitmap temp = null;
		for(;;)
		{
			try
			{
				//Attempt to build a "fit" bitmap
				temp = decodeWithOptions(filePath, scalar);
				if(temp == null) temp = null;
				break;//Break the infinite loop
			}
			catch(OutOfMemoryError e)
			{
				scalar++;
				Log.d("BitmapUtil", "Scalar escalated to " + scalar);
				temp = null;
				System.gc();//Release the memory immediately
			}
			catch (Exception e) 
			{
				//Decoding failed...retry
				Log.e("BitmapUtil", "decodeWithOptions Failed! " + e.toString());
			}
		}
		
		return temp;
    }
}
