/*
 * Wraps a newspaper service and a weather feed, all reached by HTTP GET with the request encoded
 * as a query string on a root URL. XML calls go through processRequest, which turns any error
 * element in the answer into null, and JSON calls go through processRequestForJson; both build the
 * same query from a publisher id, a method name and a parameter map, and the public getters then
 * read elements or attributes from the result. Binary downloads size their buffer from
 * Content-Length and fall back to readToEnd when the length is unknown. The static UserAgent,
 * userName and passWord are shared by every instance and read at request time, so they must be set
 * before any call made while INewsApp.useRTA() is true.
 */
package com.ObriLor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * No connection is kept between calls: each method opens its own HttpURLConnection and disconnects
 * it in a finally block, and only LastError is kept per instance.
 */
final class iNews
{
	// Defaults for MyNews API
	public static final String GENERIC_URL_ROOT = "http://www.paperroute.example/iPhone/Default.aspx?";
	/**
	 * The %s takes the publisher id, and the root ends in '?', so callers append "method=..."
	 * directly and then add each further parameter with '&'.
	 */
	public static final String PUBLISHER_URL_ROOT = "http://www.paperroute.example/%s/iPhone/Default.aspx?";
	/**
	 * Sent as the User-Agent header on every request this class makes, including the weather and
	 * image downloads.
	 */
	public static String UserAgent = "Mozilla 5.0 (iNewsApp; Windows; U; Windows NT 5.1; en-US; rv:1.8.0.11) ";
	/**
	 * Static and shared by all instances; read and URL-encoded only when a request is built, so a
	 * change takes effect on the next request.
	 */
	public static String userName = "";
	public static String passWord = "";
	public static final String DOMAIN = "www.paperroute.example";

	/**
	 * The %s takes the zip code; the XML answer holds current observations and is parsed by
	 * getWeatherInfo.
	 */
	public static final String WXBUG_URL = "http://YOUR_API_CODE.api.wxbug.net/getLiveWeatherRSS.aspx?ACode=YOUR_API_CODE&zipcode=%s&unittype=0&outputtype=1";
	/**
	 * Same substitution as WXBUG_URL; the answer holds the forecast list read by
	 * getExtendedWeather.
	 */
	public static final String WXBUG_EXTENDED_URL = "http://YOUR_API_CODE.api.wxbug.net/getForecastRSS.aspx?ACode=YOUR_API_CODE&zipcode=%s&unittype=0&outputtype=1";
	
	/**
	 * Written only by registerUser, from the message attribute of an error element, and never
	 * cleared afterwards.
	 */
	public String LastError = "";
	
	/**
	 * Retrieve latest rundate for a publication
	 * @param publisherId - the publisher to get a latest rundate for
	 * @param pubId - the publication to get a rundate for
	 * @param deviceId - the device id
	 * @return the rundate. Empty means no rundate.
	 */
	public String getLatestRundate(String publisherId, String pubId, String deviceId)
	{
		// Values are put in as given; only the credentials below are URL-encoded before going into
		// the map.
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("devId", deviceId);
		parms.put("id", pubId);
		
		// Putting usr into the map here makes processRequest skip its own credential step, so usr
		// and pwd appear only once in the URL.
		if (INewsApp.useRTA())
		{
			parms.put("usr", URLEncoder.encode(userName));
			parms.put("pwd", URLEncoder.encode(passWord));
		}
		
		Document doc = this.processRequest(publisherId, "getLatestRundate", parms);
		
		if (doc != null)
		{
			try
			{
				// Only the first publication element is read; if it has no runDate attribute,
				// getNamedItem returns null and the resulting exception is caught, so the caller
				// still gets the empty string.
				NodeList nl = doc.getElementsByTagName("publication");
				if (nl.getLength() > 0)
				{
					Node n = nl.item(0);
					return n.getAttributes().getNamedItem("runDate").getTextContent();
				}
			}
			catch (Exception ex)
			{
				Log.e("iNews::getLatestRundate", ex.getMessage() + "");
			}
		}
		
		return "";
	}
	
	/**
	 * Retrieve a publication
	 * @param publisherId - the publisher to get a publication for
	 * @param pubId - the publication ID
	 * @param rundate - the run date
	 * @param deviceId - the device id
	 * @return the downloaded publication bytes, or null on failure
	 */
	public byte[] getPublication(String publisherId, String pubId, String rundate, String deviceId)
	{
		// The URL is built here by hand instead of through processRequest because the answer is
		// raw publication bytes, not XML.
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("devId", deviceId);
		parms.put("id", pubId);
		parms.put("date", rundate);
		parms.put("links", "yes");
		parms.put("compress", "no");
		
		// Unlike processRequest, nothing else in this method appends credentials, so this is the
		// only place they are added.
		if (INewsApp.useRTA())
		{
			parms.put("usr", URLEncoder.encode(userName));
			parms.put("pwd", URLEncoder.encode(passWord));
		}
		
		StringBuilder sb = new StringBuilder();
		
		// URL and method type
		String url = String.format(PUBLISHER_URL_ROOT, publisherId);
		sb.append(url);
		// The parameters that follow come out in HashMap iteration order, not the order they were
		// put in, so their order in the URL is not fixed.
		sb.append("method=getPublicationEx");
		
		// Parameters
		for (String key : parms.keySet())
			sb.append(String.format("&%s=%s", key, parms.get(key)));
		
		byte[] buffer = null;
		
		try
		{
			// downloadStream catches its own exceptions and returns null, so a failed download
			// leaves buffer null either way.
			buffer = downloadStream(sb.toString());
		}
		catch (Exception ex)
		{
			Log.e("INewsAPI:getPublication", "Exception: " + ex);
		}
		
		return buffer;
	}
	
	/**
	 * Download the information in the requested URL as a byte array (buffer)
	 * @param webAddress - the url to request
	 * @return a byte array
	 */
	public byte[] downloadStream(String webAddress)
	{
		// Returns the body only when exactly Content-Length bytes arrive, or the whole body when
		// the length is unknown; every failure returns null.
		HttpURLConnection conn = null;
		
		try
		{
			URL url = new URL(webAddress);
			conn = (HttpURLConnection)url.openConnection();
			if (conn instanceof HttpURLConnection)
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				// Asking for an unencoded body keeps the Content-Length header counting the same
				// bytes that are read into the buffer below.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setRequestProperty("User-Agent", UserAgent);
				conn.connect();
				InputStream is = conn.getInputStream();
				
				byte[] data;
				long total = 0;
				int offset = 0;
				
				int length = conn.getContentLength();
				int read = 0;
				
				// A chunked answer gives no length (-1): it is read to its end
				if (length < 0)
					return readToEnd(is);
				
				try
				{
					// The whole body is held in a single array of the announced size.
					data = new byte[length];
				}
				catch (OutOfMemoryError oome)
				{
					// One garbage collection is requested and the allocation retried once; a
					// second OutOfMemoryError is an Error, not an Exception, so it is not caught
					// below and reaches the caller.
					System.gc();
					data = new byte[length];
				}

				// Read until the stream reports its end or the buffer is full
				while (read != -1 && offset < length)
				{
					// Each read asks only for the space still left. For example, with length 1000,
					// reads of 400 and 600 fill the buffer and end the loop, while a -1 after 400
					// stops it early.
					read = is.read(data, offset, length - offset);
					total += read;
					if (read > 0)
					{
						offset += read;
					}
				}
				
				// If the stream ended early, the partial array is dropped; for example, 600 of
				// 1000 bytes returns null.
				if (offset == length)
					return data;
				else
				{
					return null;
				}
			}
		}
		catch (Exception ex)
		{
			// The exception is logged at error level and each stack frame at debug level under the
			// "- STE" tag.
			Log.e("MyNewsMethod.downloadStream", ex.toString() + "");
			for (StackTraceElement ste : ex.getStackTrace())
			{
				Log.d("- STE", ste.toString() + "");
			}
		}
		finally
		{
			// The finally block also runs after a successful return, which is safe here because
			// the data is already copied into the array.
			if (conn != null)
				conn.disconnect();
		}
		
		return null;
	}
	
	/**
	 * Read a stream to its end, for an answer that gives no length
	 * @param is - the stream to read
	 * @return a byte array
	 */
	private static byte[] readToEnd(InputStream is) throws IOException
	{
		// Gathers 8192-byte chunks until read returns -1; an empty body gives an empty array, not
		// null. The stream is not closed here; the callers' disconnect releases it.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int read;
		
		while ((read = is.read(chunk)) != -1)
			all.write(chunk, 0, read);
		
		return all.toByteArray();
	}
	
	/**
	 * Download the image in the URL as a byte[]
	 * @param webAddress - the url to download
	 * @param label - the name for the object
	 * @return - the downloaded byte[]
	 */
	public byte[] downloadImageBuffer(String webAddress, String label)
	{
		// Uses the same sized read as downloadStream, but without the Accept-Encoding header or
		// the out-of-memory retry, and it reports progress as bytes arrive.
		HttpURLConnection conn = null;
		
		try
		{
			URL url = new URL(webAddress);
			conn = (HttpURLConnection)url.openConnection();
			if (conn instanceof HttpURLConnection)
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("User-Agent", UserAgent);
				conn.connect();
				
				long total = 0;
				// Equal to length; it is used as a divisor only inside the loop, and the loop runs
				// only when length is greater than zero.
				final int fileLength = conn.getContentLength();
				InputStream is = conn.getInputStream();
				
				int length = conn.getContentLength();
				int read = 0;
				int offset = 0;

				// A chunked answer gives no length (-1): it is read to its end
				if (length < 0)
					return readToEnd(is);
				
				byte[] data = new byte[length];
				while (read != -1 && offset < length)
				{
					read = is.read(data, offset, length - offset);
					
					total += read;
					// The percentage is total*100/fileLength, for example 30000 of 120000 bytes
					// gives 25. Because total is a long, the product does not overflow for large
					// files.
					if (PageViewActivity.pd != null)
						PageViewActivity.pd.setProgress((int)(total * 100 / fileLength));
					if (TouchImageView.pd != null)
						TouchImageView.pd.setProgress((int)(total * 100 / fileLength));
					if (read > 0)
						offset += read;
				}
				
				// As in downloadStream, a body shorter than announced returns null rather than a
				// partial image.
				if (offset == length)
					return data;
				else
					return null;
			}
		}
		catch (Exception ex)
		{
			Log.e("MyNewsMethod.downloadImageBuffer", ex.getMessage());
			for (StackTraceElement ste : ex.getStackTrace())
			{
				Log.d("- STE", ste.toString() + "");
			}
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		
		return null;
	}
	
	/**
	 * Download the information in the URL as a Drawable
	 * @param webAddress - the URL to request
	 * @param label - the label for the drawable
	 * @return a Drawable
	 */
	private Drawable downloadImage(String webAddress, String label)
	{
		// Returns null on any exception; createFromStream consumes the stream before the finally
		// block disconnects.
		HttpURLConnection conn = null;
		
		try
		{
			URL url = new URL(webAddress);
			conn = (HttpURLConnection)url.openConnection();
			if (conn instanceof HttpURLConnection)
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("User-Agent", UserAgent);
				conn.connect();
				InputStream is = conn.getInputStream();
				return Drawable.createFromStream(is, label);
			}
		}
		catch (Exception ex)
		{
			Log.e("MyNewsMethod.downloadImage", ex.getMessage() + "");
			for (StackTraceElement ste : ex.getStackTrace())
			{
				Log.d("- STE", ste.toString() + "");
			}
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		
		return null;
	}
	
	/**
	 * Download the information in the URL as a Drawable
	 * @param id - the media id
	 * @param publisherId - the publisher id
	 * @param label - the label for the object
	 * @return a Drawable
	 */
	public Drawable getStoryMedia(String id, String publisherId, String label)
	{
		// Contstruct the request
		StringBuilder sb = new StringBuilder();
		// The media id is inserted into the getPhoto request as given, without URL encoding.
		String url = String.format(PUBLISHER_URL_ROOT, publisherId);
		sb.append(url);
		sb.append(String.format("method=getPhoto&id=%s", id));
		
		return downloadImage(sb.toString(), label);
	}
	
	/**
	 * Write the audio file to private storage
	 * @param id - the story id
	 * @param publisherId - the publisher id
	 * @param ctxt - the context
	 */
	public void getStoryAudioToFile(String id, String publisherId, Context ctxt)
	{
		// Get the private storage directory path
		File privateStore = INewsApp.getContext().getFilesDir();
		// The name joins publisher and story id, for example "p1" and "77" give "p1_77.mp3", and
		// that name is what openFileOutput creates in the app's files directory.
		String fileName = String.format("%s_%s.mp3", publisherId, id);
		String storyAudioFile = String.format("%s%s%s", privateStore.getAbsolutePath(), File.separator, fileName);
		
		HttpURLConnection conn = null;
		StringBuilder addy = new StringBuilder();
		
		// Contstruct the request
		String url = String.format(PUBLISHER_URL_ROOT, publisherId);
		addy.append(url);
		addy.append(String.format("method=getAudio&sid=%s", id));
		
		try
		{
			URL url2 = new URL(addy.toString());
			conn = (HttpURLConnection)url2.openConnection();
			if (conn instanceof HttpURLConnection)
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("User-Agent", UserAgent);
				conn.connect();
				InputStream in = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(in);
				// A length of -1 means the server sent no Content-Length.
				int len = conn.getContentLength();
			    int total = 0;
			    // A chunked answer gives no length (-1): it is read to its end
			    byte[] data = (len < 0 ? readToEnd(bis) : new byte[len]);
			    // When readToEnd has already filled data, setting len and total to its size skips
			    // the loop and lets the completeness check pass.
			    if (len < 0)
			    	len = total = data.length;
			    int read = 0;
			    
			    // The loop reads until len bytes have arrived or the stream ends; each read is
			    // limited to the space left in data.
			    while (total < len && read != -1)
			    {
			    	read = bis.read(data, total, data.length - total);
			    	if (read != -1)
			    		total += read;
			    	
			    }
			    bis.close();
			    // A short body is logged and dropped, so no partial audio file is ever written.
			    if (total != len)
			    {
			    	Log.e("MyNewsMethod.getStoryAudioToFile", "Unable to download story audio! " + id);
			    	return;
			    }
			    
				// MODE_PRIVATE replaces any existing file of the same name, and the finally block
				// closes the file even if the write fails.
				FileOutputStream fos = ctxt.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					fos.write(data);
				}
				finally
				{
					fos.close();
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("MyNewsMethod.getStoryMediaToFile", ex.getMessage() + "");
			for (StackTraceElement ste : ex.getStackTrace())
			{
				Log.d("- STE", ste.toString() + "");
			}
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Write the media file to private storage
	 * @param id - the media id
	 * @param publisherId - the publisher id
	 * @param ctxt - the context
	 * @param filename - the filename for the image
	 */
	public void getStoryMediaToFile(String id, String publisherId, Context ctxt, String filename)
	{
		// Follows the same download-then-write flow as getStoryAudioToFile, but uses the getPhoto
		// method and the caller's filename.
		HttpURLConnection conn = null;
		StringBuilder addy = new StringBuilder();
		
		// Contstruct the request
		String url = String.format(PUBLISHER_URL_ROOT, publisherId);
		addy.append(url);
		addy.append(String.format("method=getPhoto&id=%s", id));
		
		try
		{
			URL url2 = new URL(addy.toString());
			conn = (HttpURLConnection)url2.openConnection();
			if (conn instanceof HttpURLConnection)
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("User-Agent", UserAgent);
				conn.connect();
				InputStream in = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(in);
				int len = conn.getContentLength();
			    int total = 0;
			    // A chunked answer gives no length (-1): it is read to its end
			    byte[] data = (len < 0 ? readToEnd(bis) : new byte[len]);
			    if (len < 0)
			    	len = total = data.length;
			    int read = 0;
			    
			    while (total < len && read != -1)
			    {
			    	read = bis.read(data, total, data.length - total);
			    	if (read != -1)
			    		total += read;
			    	
			    }
			    bis.close();
			    // If fewer bytes arrive than announced, the method returns without writing, so an
			    // earlier file with this name stays as it was.
			    if (total != len)
			    {
			    	Log.e("MyNewsMethod.getStoryMediaToFile", "Unable to download story media! " + id);
			    	return;
			    }
			    
				FileOutputStream fos = ctxt.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					fos.write(data);
				}
				finally
				{
					fos.close();
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("MyNewsMethod.getStoryMediaToFile", ex.getMessage() + "");
			for (StackTraceElement ste : ex.getStackTrace())
			{
				Log.d("- STE", ste.toString() + "");
			}
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
	
	/**
	 * Get the publisher logo
	 * @param id - the publisher id
	 * @param name the name to assign Drawables returns
	 * @return a Drawable (the publisher logo)
	 */
	public Drawable getPublisherLogo(String id, String name)
	{
		// Contstruct the request
		StringBuilder sb = new StringBuilder();
		String url = String.format(PUBLISHER_URL_ROOT, id);
		sb.append(url);
		sb.append("method=getLogo");
		
		return downloadImage(sb.toString(), name);
	}
	
	/**
	 * Get an ad image for a publisher
	 * @param id - the publisher id
	 * @param mediaId - the media id
	 * @return a Drawable (the ad image)
	 */
	public Drawable getAdImage(String id, String mediaId)
	{
		// Contstruct the request
		StringBuilder sb = new StringBuilder();
		String url = String.format(PUBLISHER_URL_ROOT, id);
		sb.append(url);
		sb.append(String.format("method=getAdImage&id=%s", mediaId));
		
		return downloadImage(sb.toString(), "BannerAd");
	}
	
	/**
	 * Retrieve ad information
	 * @param id - the publisher id
	 * @param deviceId - the device id
	 * @return ad information
	 */
	public AdInfo getBannerAd(String id, String deviceId)
	{
		// Returns null when the request fails, when there is no adcampaign element, or when the
		// first campaign lacks an id or url attribute; later campaigns are ignored.
		AdInfo ai = new AdInfo();
		
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("devId", deviceId);
		
		Document doc = this.processRequest(id, "getBannerAd", parms);
		
		if (doc != null)
		{
			NodeList nl = doc.getElementsByTagName("adcampaign");
			if (nl.getLength() > 0)
			{
				try
				{
					Node n = nl.item(0);
					ai.Id = n.getAttributes().getNamedItem("id").getTextContent();
					ai.Url = n.getAttributes().getNamedItem("url").getTextContent();
					return ai;
				}
				catch (Exception ex)
				{
					Log.e("getBannerAd", ex.toString() + "");
				}
			}
		}
		
		return null;
	}

	// Get the front page for a publication
	public Drawable getFront(String id, String frontId)
	{
		// Builds a getFront request for frontId with sz fixed at -2 and decodes the answer into a
		// Drawable.
		StringBuilder sb = new StringBuilder();
		String url = String.format(PUBLISHER_URL_ROOT, id);
		sb.append(url);
		sb.append("method=getFront");
		sb.append(String.format("&id=%s&sz=-2", frontId));
		
		return downloadImage(sb.toString(), "Front Page");
	}
	
	// Get a page for a publication
	public Drawable getPage(String id, String pageId, int sz, String deviceId)
	{
		// Unlike getFront, the size is the caller's sz, and the device id is also sent; the values
		// are inserted without URL encoding.
		StringBuilder sb = new StringBuilder();
		String url = String.format(PUBLISHER_URL_ROOT, id);
		sb.append(url);
		sb.append("method=getPage");
		sb.append(String.format("&id=%s&sz=%s", pageId, sz));
		sb.append(String.format("&devId=%s", deviceId));
		
		return downloadImage(sb.toString(), "Page Image");
	}
	
	public WeatherInfo getExtendedWeather(String zipcode)
	{
		// Makes two requests: getWeatherInfo first fills in current conditions, then the forecast
		// feed adds to the same object.
		WeatherInfo wi = getWeatherInfo(zipcode);
		
		String wURL = String.format(WXBUG_EXTENDED_URL, zipcode);
		Document doc = downloadUrl(wURL);
		
		if (doc != null)
		{
			Node n;
			String s;
			// If there is no aws:forecasts element, nl stays the empty search result, the loop
			// does nothing and only current conditions are returned.
			NodeList nl = doc.getElementsByTagName("aws:forecasts");
			
			if (nl.getLength() > 0)
			{
				nl = nl.item(0).getChildNodes();
			}
			
			for (int i = 0; i < nl.getLength(); i++)
			{
				n = nl.item(i);
				s = n.getNodeName();
				
				// Only direct children named aws:forecast are passed on; other children, such as
				// whitespace text nodes, are skipped.
				if (s.equals("aws:forecast"))
					wi.addForecastFromNode(n);
			}
		}
		
		return wi;
	}
	
	/** Get the weather information
	 * @param zipcode - the zipcode used to get the weather
	 */
	public WeatherInfo getWeatherInfo(String zipcode)
	{
		// Never returns null: if the download or parse fails, an unfilled WeatherInfo comes back.
		WeatherInfo wi = new WeatherInfo();
		
		String wURL = String.format(WXBUG_URL, zipcode);
		Document doc = downloadUrl(wURL);
		
		if (doc != null)
		{
			Node n;
			String s;
			// Only the children of the first aws:ob element are examined, and names not matched
			// below are ignored.
			NodeList nl = doc.getElementsByTagName("aws:ob");
			
			if (nl.getLength() > 0)
			{
				nl = nl.item(0).getChildNodes();
			}
			
			for (int i = 0; i < nl.getLength(); i++)
			{
				n = nl.item(i);
				s = n.getNodeName();
				if (s.equals("aws:temp"))
				{
					wi.setTemperature(n);
				}
				else if (s.equals("aws:current-condition"))
				{
					// The icon attribute's text is stored as the condition image.
					String img = n.getAttributes().getNamedItem("icon").getTextContent();
					wi.setImage(img);
				}
				else if (s.equals("aws:sunrise"))
				{
					wi.setSunrise(n);
				}
				else if (s.equals("aws:sunset"))
				{
					wi.setSunset(n);
				}
				else if (s.equals("aws:feels-like"))
				{
					wi.setFeelsLike(n);
				}
				else if (s.equals("aws:wind-speed"))
				{
					wi.setWindSpeed(n);
				}
			}
		}
		
		return wi;
	}
	
	// Get the rundates for a publication
	public ArrayList<Date> getRunDates(String id, String deviceId, String pubId)
	{
		// Unlike most callers of processRequest, this method URL-encodes both the device id and
		// the publication id itself.
		ArrayList<Date> l = new ArrayList<Date>();
		
		HashMap<String, String> itemParms = new HashMap<String, String>();
		itemParms.put("devId", URLEncoder.encode(deviceId));
		itemParms.put("id", URLEncoder.encode(pubId));
		
		Document doc = this.processRequest(id, "getRunDates", itemParms);
		// Null means the request or the parse failed, while an empty list means the server listed
		// no rundates.
		if (doc == null)
			l = null;
		else
		{
			try
			{
				Node n;
				NodeList nl = doc.getElementsByTagName("rundate");
				for (int i = 0; i < nl.getLength(); i++)
				{
					n = nl.item(i);
					// Each rundate's text is parsed with the Date(String) constructor; one
					// unparsable value throws, and the catch then turns the whole result into
					// null.
					l.add(new Date(n.getTextContent()));
				}
			}
			catch (Exception ex)
			{
				Log.e("iNews:getRunDates", ex.toString() + "");
				l = null;
			}
		}
		
		return l;
	}
	
	// Get the publisher list from the iNews server
	public ArrayList<PublisherInfo> getPublishers()
	{
		// An empty id selects GENERIC_URL_ROOT, and a null parameter map means no credentials are
		// appended even when RTA is on.
		ArrayList<PublisherInfo> l = new ArrayList<PublisherInfo>();
		
		Document doc = this.processRequest("", "getPublishers", null);
		if (doc != null)
		{
			try
			{
				Node n;
				NodeList nl = doc.getElementsByTagName("publisher");
				for (int i = 0; i < nl.getLength(); i++)
				{
					n = nl.item(i);
					Node nId = n.getAttributes().getNamedItem("id");
					Node nPfx = n.getAttributes().getNamedItem("prefix");
					Node nNme = n.getAttributes().getNamedItem("name");
					Node nCde = n.getAttributes().getNamedItem("code");
					Node nAna = n.getAttributes().getNamedItem("analyticsId");
					
					String sId = (nId != null ? nId.getTextContent() : "");
					String sPfx = (nPfx != null ? nPfx.getTextContent() : "");
					String sNme = (nNme != null ? nNme.getTextContent() : "");
					String sCde = (nCde != null ? nCde.getTextContent() : "");
					String sAna = (nAna != null ? nAna.getTextContent() : "");
					// An entry missing id, name or code is dropped; prefix and analyticsId may be
					// absent. For example, an entry with only id and name is skipped.
					if (sId.length() > 0 && sNme.length() > 0 && sCde.length() > 0)
					{
						PublisherInfo pi = new PublisherInfo(sId, sPfx, sNme, sCde);
						if (sAna.length() > 0)
						{
							pi.AnalyticsId = sAna;
						}
						l.add(pi);
					}
				}
			}
			catch (Exception ex)
			{
				Log.e("iNews:getPublishers", ex.getMessage() + "");
			}
		}
		
		return l;
	}
	
	// Register a user with the iNews servers
	public Boolean registerUser(String id, String user, String pwd, String did, String dname, String dver)
	{
		// The credentials are the ones passed in, not the static fields. Because the map contains
		// usr, processRequest does not append the static ones.
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("usr", URLEncoder.encode(user));
		parms.put("pwd", URLEncoder.encode(pwd));
		parms.put("devId", did);
		parms.put("devName", dname);
		parms.put("devVer", dver);
		
		// Returns true only when a document came back with no error element; a failed request or
		// parse gives false.
		Document doc = this.processRequest(id, "registerUser", parms);
		if (doc != null)
		{
			try
			{
				NodeList nl = doc.getElementsByTagName("error");
				if (nl.getLength() > 0)
				{
					LastError = nl.item(0).getAttributes().getNamedItem("message").getTextContent();
					return false;
				}
				else
					return true;
			}
			catch (Exception ex)
			{
				Log.e("iNews:registerUser", ex.getMessage() + "");
			}
		}
		
		return false;
	}
	
	public ArrayList<PublicationInfo> getPublicationList(String id, String deviceId)
	{
		// Each publication needs id, name and latest attributes; latest is parsed with
		// Date(String).
		ArrayList<PublicationInfo> l = new ArrayList<PublicationInfo>();
		
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("devId", deviceId);
		
		Document doc = this.processRequest(id, "getPublicationList", parms);
		if (doc != null)
		{
			try
			{
				NodeList nl = doc.getElementsByTagName("publication");
				// A failure partway through is caught and the list built so far is returned; for
				// example, if the third of five entries is bad, the caller gets two.
				for (int i = 0; i < nl.getLength(); i++)
				{
					PublicationInfo pi = new PublicationInfo();
					pi.Id = nl.item(i).getAttributes().getNamedItem("id").getTextContent();
					pi.Name = nl.item(i).getAttributes().getNamedItem("name").getTextContent();
					pi.LatestRundate = new Date(nl.item(i).getAttributes().getNamedItem("latest").getTextContent());
					l.add(pi);
				}
				
				return l;
			}
			catch (Exception ex)
			{
				Log.e("iNews:getPublicationList", ex.getMessage() + "");
			}
		}
		
		return l;
	}
	
	public UserInfo getUserInfo(String id, String deviceId)
	{
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("devId", deviceId);
		
		// Returns null when the request or JSON parse fails, or when UserInfo.load rejects the
		// object.
		JSONObject obj = this.processRequestForJson(id, "getUserInfo", parms);
		if (obj != null)
		{
			UserInfo ui = new UserInfo();
			if (ui.load(obj))
				return ui;
		}
		
		return null;
	}
	
	/**
	 * Retrieve all analytic ids from the server
	 * @return an AnalyticsInfo object
	 */
	public AnalyticsInfo getAnalyticsId()
	{
		// An empty map, not null, is passed, so with RTA on, constructRequestUrl appends the
		// static credentials; the empty id selects the generic root.
		HashMap<String, String> parms = new HashMap<String, String>();
		
		JSONObject obj = this.processRequestForJson("", "getAnalyticsId", parms);
		if (obj != null)
		{
			AnalyticsInfo ai = new AnalyticsInfo();
			if (ai.load(obj))
				return ai;
		}
		
		return null;
	}
	
	/**
	 * Parses XML from any URL without adding query parameters or checking for an error element;
	 * the weather methods use it.
	 */
	private Document downloadUrl(String url)
	{
		HttpURLConnection conn = null;
		
		try
		{
			URL url2 = new URL(url);
			conn = (HttpURLConnection)url2.openConnection();
			if (conn instanceof HttpURLConnection)
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("User-Agent", UserAgent);
				conn.connect();
				InputStream is = conn.getInputStream();
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(is);
				// normalize merges adjacent text nodes, so getTextContent on a child returns one
				// joined string.
				doc.getDocumentElement().normalize();
				
				return doc;
			}
		}
		catch (Exception ex)
		{
			Log.e("MyNewsMethod.downloadUrl", ex.getMessage() + "");
			for (StackTraceElement ste : ex.getStackTrace())
			{
				Log.d("- STE", ste.toString() + "");
			}
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		
		return null;
	}
	
	/**
	 * For example, id "abc", method "getUserInfo" and {devId=42} give the publisher root with abc
	 * for %s followed by method=getUserInfo&devId=42, plus &usr and &pwd when RTA is on.
	 */
	private String constructRequestUrl(String id, String method, HashMap<String, String> parms)
	{
		StringBuilder sb = new StringBuilder();
		
		if (id.length() == 0)
			sb.append(GENERIC_URL_ROOT);
		else
			sb.append(String.format(PUBLISHER_URL_ROOT, id));
		
		sb.append(String.format("method=%s", method));
		Log.d("MyNewsMethod", String.format("Preparing Request [method=%s]", method));

		if (parms != null)
		{
			for (String k : parms.keySet())
			{
				sb.append(String.format("&%s=%s", k, parms.get(k)));
				// The pwd value is masked as "***" in the log; other values, including usr, are
				// logged as given.
				Log.d("MyNewsMethod", String.format("Parameter[%s=%s]", k, "pwd".equals(k) ? "***" : parms.get(k)));
			}
		}
		
		if (INewsApp.useRTA())
		{
			// Add user credentials unless the parameters already carry them
			if (parms != null && !parms.containsKey("usr"))
			{
				sb.append(String.format("&usr=%s&pwd=%s", URLEncoder.encode(userName), URLEncoder.encode(passWord)));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Unlike processRequest, the answer is not checked for an error element; any server error
	 * reaches the caller only through how its load method handles the object.
	 */
	private JSONObject processRequestForJson(String id, String method, HashMap<String, String> parms)
	{
		String requestUrl = constructRequestUrl(id, method, parms);
		HttpURLConnection conn = null;
		BufferedReader br = null;

		try
		{
			URL url2 = new URL(requestUrl);
			conn = (HttpURLConnection)url2.openConnection();
			if (conn instanceof HttpURLConnection)
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("User-Agent", UserAgent);
				conn.connect();
				InputStream is = conn.getInputStream();
				
				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined without separators, which keeps the JSON text valid because
				// valid JSON has no raw line breaks inside its strings.
				br = new BufferedReader(new InputStreamReader(is));

				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}
				
				return new JSONObject(sb.toString());
			}
		}
		catch (Exception ex)
		{
			Log.e("MyNewsMethod.processRequest", ex + "");
			for (StackTraceElement ste : ex.getStackTrace())
			{
				Log.d("- STE", ste.toString() + "");
			}
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		
		return null;
	}
	
	/**
	 * Builds the same URL as constructRequestUrl inline, then parses the answer as XML. An error
	 * element anywhere in the document makes the result null, with its message logged at debug
	 * level.
	 */
	private Document processRequest(String id, String method, HashMap<String, String> parms)
	{
		// Contstruct the request
		StringBuilder sb = new StringBuilder();
		
		if (id.length() == 0)
			sb.append(GENERIC_URL_ROOT);
		else
			sb.append(String.format(PUBLISHER_URL_ROOT, id));
		
		sb.append(String.format("method=%s", method));
		Log.d("MyNewsMethod", String.format("Preparing Request [method=%s]", method));

		if (parms != null)
		{
			for (String k : parms.keySet())
			{
				sb.append(String.format("&%s=%s", k, parms.get(k)));
				Log.d("MyNewsMethod", String.format("Parameter[%s=%s]", k, "pwd".equals(k) ? "***" : parms.get(k)));
			}
		}
		
		if (INewsApp.useRTA())
		{
			// Add user credentials unless the parameters already carry them
			if (parms != null && !parms.containsKey("usr"))
			{
				sb.append(String.format("&usr=%s&pwd=%s", URLEncoder.encode(userName), URLEncoder.encode(passWord)));
			}
		}
		
		HttpURLConnection conn = null;
		
		try
		{
			URL url = new URL(sb.toString());
			conn = (HttpURLConnection)url.openConnection();
			if (conn instanceof HttpURLConnection)
			{
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setRequestProperty("User-Agent", UserAgent);
				conn.connect();
				InputStream is = conn.getInputStream();
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(is);
				doc.getDocumentElement().normalize();
				
				// Test for error...
				NodeList nl = doc.getElementsByTagName("error");
				if (nl.getLength() > 0)
				{
					Node n = nl.item(0);
					// If the error element has no message attribute, getNamedItem returns null and
					// the resulting exception is caught below, so the method still returns null.
					Log.d("MyNewsMethod.processRequest", "RequestError: " + n.getAttributes().getNamedItem("message").getTextContent());
					return null;
				}
				else
				{
					return doc;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("MyNewsMethod.processRequest", ex + "");
			for (StackTraceElement ste : ex.getStackTrace())
			{
				Log.d("- STE", ste.toString() + "");
			}
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
		
		return null;
	}
}
