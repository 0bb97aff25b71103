/*
 * Feeds a three-column grid that mixes story, media and weather cells built from a list of
 * GridItem. getView inflates the layout for each item's type, sizes the cell from INewsApp's
 * device width and stores its child views in a holder set as the view's tag, so recycled cells
 * skip the lookups. getItemViewType maps the three types to 0..2 so the grid reuses cells of the
 * same kind. Media thumbnails come from INewsApp's image cache, and weather cells show today's
 * values plus up to three forecast days filled by forecastHelper.
 */
package com.ObriLor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.TalteBex.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

class StoryGridAdapter extends BaseAdapter{
		
	/**
	 * Kept by reference, so later changes to the list show up on the next getCount and getView
	 * calls.
	 */
	private ArrayList<GridItem> _gridData;
	private Context _context = null;
	
	/**
	 * The %s placeholder is filled with the forecast image name with its extension removed.
	 */
	private static final String WXBUG_ICON = "http://img.weather.weatherbug.com/forecast/icons/localized/40x34/en/trans/%s.png";

	
	public StoryGridAdapter(Context context, ArrayList<GridItem> data)
	{
		this._gridData = data;
		this._context = context;
	}
	
	public int getCount() {
		return _gridData.size();
	}

	public Object getItem(int position) {
		return _gridData.get(position);
	}

	public long getItemId(int position) {
		// The id is the item's hashCode; since hasStableIds is true, the grid treats it as fixed
		// for as long as the item exists.
		return _gridData.get(position).hashCode();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Holders keep looked-up child views on a cell's tag; getView tells cell kinds apart by the
	 * holder class.
	 */
	static class StoryItemHolder{
		TextView storyPreview;
		TextView storyTitle;
	}
	
	static class MediaItemHolder{
		ImageView image;
	}
	
	static class WeatherItemHolder{
		TextView weatherTemp;
		ImageView weatherIcon;
		
		TextView todayFeelsLike;
		TextView todaySunrise;
		TextView todaySunset;
		TextView todayWindSpeed;
		
		ImageView dayOneIcon;
		TextView dayOneTitle;
		TextView dayOneHi;
		TextView dayOneLo;
		
		ImageView dayTwoIcon;
		TextView dayTwoTitle;
		TextView dayTwoHi;
		TextView dayTwoLo;
		
		ImageView dayThreeIcon;
		TextView dayThreeTitle;
		TextView dayThreeHi;
		TextView dayThreeLo;
		
	}
	
	/**
	 * Layouts may lack a field, so a missing view is skipped instead of failing.
	 */
	private void textHelper(TextView txt, String text)
	{
		if(txt != null)
		{
			txt.setText(text);
		}
	}
	
	/**
	 * num picks the day slot: 0, 1 or 2 for days one to three; any other value returns without
	 * touching the cell.
	 */
	private void forecastHelper(WeatherItemHolder holder, WeatherForecast fore, int num)
	{
		TextView titleView = null;
		TextView hiView = null;
		TextView loView = null;
		ImageView iconView = null;

		switch(num)
		{
			case 0:
				titleView = holder.dayOneTitle;
				hiView = holder.dayOneHi;
				loView = holder.dayOneLo;
				iconView = holder.dayOneIcon;
				break;
			case 1:
				titleView = holder.dayTwoTitle;
				hiView = holder.dayTwoHi;
				loView = holder.dayTwoLo;
				iconView = holder.dayTwoIcon;
				break;
			case 2:
				titleView = holder.dayThreeTitle;
				hiView = holder.dayThreeHi;
				loView = holder.dayThreeLo;
				iconView = holder.dayThreeIcon;
				break;
			default:
				return;
		}
		
		textHelper(titleView, fore.Title);
		textHelper(hiView, "Hi: " + fore.Hi);
		textHelper(loView, "Lo: " + fore.Lo);
		if(iconView != null)
		{
			if(fore.DrawableIcon == null)
			{
				String icon = null;
				// The name is cut at its first dot, so "rain.png" becomes "rain".
				int dotIndex = fore.Image.indexOf(".");
				
				icon = fore.Image.substring(0, dotIndex);
				
				try {
					URL wxIconUrl = new URL(String.format(WXBUG_ICON, icon));
					// The reader's WeatherTask fetches the icons off the UI thread; this fetch on
					// the calling thread is left for one it could not get. The downloaded icon is
					// cached on the forecast, so later binds skip the download. A failure is only
					// logged and the image is left unchanged.
					InputStream is = (InputStream)wxIconUrl.getContent();
					fore.DrawableIcon = Drawable.createFromStream(is, "Current Conditions");
					is.close();
					iconView.setImageDrawable(fore.DrawableIcon);
				} catch (Exception e) {
					Log.e("StoryGridAdapter", e.toString());
				}
			} else {
				iconView.setImageDrawable(fore.DrawableIcon);
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Log.d("Gridview position: ", Integer.toString(position));
		
		WeatherInfo wi = null;
		
		GridItem item = _gridData.get(position);
		
		int maxNumItems = 3;		//number of columns for story/media items.
		
		int widthAdj = 0;				//adjust width for blank space.
		
		int width = INewsApp.getDeviceWidth();
		INewsApp.getDeviceHeight();

		// Integer division: a width of 1280 gives 426 per column.
		int widthOfItem = width/maxNumItems;
		
		// widthAdj is 0 up to 1280, 1 from 1281 to 1599 and 3 from 1600; for example 1600 gives
		// 533 + 3 = 536 for a story next to a media cell.
		if(width > 1280) {
			widthAdj = 1;
			if(width >= 1600) {
				widthAdj = 3;
			}
		}
		
		switch(item.getType())
		{
			case GridItem.STORY:
				StoryItemHolder sih = null;
				if(v == null)
				{
					LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.griditem, null);
					
					// A story followed by a media cell gets the extra width; the last item in the
					// list gets no layout params here. Cells are 400 high above 1280 wide,
					// otherwise 200.
					if((position +1) < _gridData.size())
					{
						if(_gridData.get(position + 1).getType() == GridItem.MEDIA)
						{

							if(width > 1280) {
								v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem + widthAdj, 400));
							} else {
								v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem + widthAdj, 200));
							}
							
						} else {
							if(width > 1280) {
								v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 400));
							} else {	
								v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 200));
							}
						}
					}
					
					v.setPadding(8, 8, 8, 8);
					
					sih = new StoryItemHolder();
					sih.storyTitle = (TextView)v.findViewById(R.id.storyHeadline);
					sih.storyPreview = (TextView)v.findViewById(R.id.storyBodyPreview); 
					
					v.setTag(sih);
				} else {
					// A recycled cell that held another type gets a fresh holder looked up from
					// it; that holder is not set as the tag, so the lookup repeats on the next
					// reuse.
					if((v.getTag() instanceof MediaItemHolder) || (v.getTag() instanceof WeatherItemHolder))
					{
						sih = new StoryItemHolder();
						if((position +1) < _gridData.size())
						{
							if(_gridData.get(position + 1).getType() == GridItem.MEDIA)
							{
								if(width > 1280) {
									v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem + widthAdj, 400));
								} else {
									v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem + widthAdj, 200));
								}
							} else {
								if(width > 1280) {
									v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 400));
								} else {
									v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 200));
								}
							}
						}
						sih.storyPreview = (TextView)v.findViewById(R.id.storyBodyPreview);
						sih.storyTitle = (TextView)v.findViewById(R.id.storyHeadline);
					} else {
						sih = (StoryItemHolder)v.getTag();
						
						if((position +1) < _gridData.size())
						{
							if(_gridData.get(position + 1).getType() == GridItem.MEDIA)
							{
								if(width > 1280) {
									v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem + widthAdj, 400));
								} else {
									v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem + widthAdj, 200));
								}
							} else {
								if(width > 1280) {
									v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 400));
								} else {
									v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 200));
								}
							}
						}
					}
				}
				
				if(sih.storyPreview != null) {
					sih.storyPreview.setText(item.getBodyPreview());
				}
				
				if(sih.storyTitle != null) {
					sih.storyTitle.setText(item.getHeadline());
				}
				break;
				
			case GridItem.MEDIA:
				MediaItemHolder media = null;
				if(v == null)
				{
					LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.griditemmedia, null);
					
					if(width > 1280) {
						v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 400));
					} else {
						v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 200));
					}
					v.setPadding(8, 8, 8, 8);
					
					media = new MediaItemHolder();
					media.image = (ImageView)v.findViewById(R.id.storyMedia);
					
					v.setTag(media);
				} else {
					// A cell with a media holder, or no holder of the other two kinds, is reused
					// as is; otherwise the image view is looked up again.
					if((v.getTag() instanceof StoryItemHolder) == false && (v.getTag() instanceof WeatherItemHolder) == false)
					{
						media = (MediaItemHolder)v.getTag();
					} else {
						media = new MediaItemHolder();
						media.image = (ImageView)v.findViewById(R.id.storyMedia);
					}
				}
				
				if (media.image != null) {
					media.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					Bitmap b = null;
					// The literal "video" stands for a video item and shows the bundled play icon
					// instead of a thumbnail.
					if(item.getImageUrl().equals("video"))
					{
						b = (BitmapFactory.decodeResource(INewsApp.getContext().getResources(), R.drawable.play_list));
					} else {
						String img_name = "media_thumb_" + item.getImageUrl();
						// The cache key is "media_thumb_" plus the image URL; whatever bitmap this
						// returns is set on the view right away.
						b = INewsApp.getImgCache().getItemThumb(img_name, item.getImageUrl(), item.getCode(), DrawableCache.MEDIA_IMAGE, media.image, ImageView.ScaleType.FIT_CENTER);
					}
					media.image.setImageBitmap(b);
				}
				break;
				
			case GridItem.WEATHER:
				WeatherItemHolder wih = null;
				if(v == null)
				{
					LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.griditemweather, null);
					if(width > 1280) {
						v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 400));
					} else {
						v.setLayoutParams(new AbsListView.LayoutParams(widthOfItem, 200));
					}
					
					v.setPadding(8, 8, 8, 8);
					
					wih = new WeatherItemHolder();
					
					assembleWeatherItem(wih, v);
					
					v.setTag(wih);
				} else {
					if((v.getTag() instanceof StoryItemHolder) == false && (v.getTag() instanceof MediaItemHolder) == false)
					{
						wih = (WeatherItemHolder)v.getTag();
					} else {
						wih = new WeatherItemHolder();
						
						assembleWeatherItem(wih, v);
					}
				}
					
				// Read on every bind, so a recycled cell shows this item's weather too.
				wi = item.getWeatherInfo();
				if(wi != null)
				{
					textHelper(wih.weatherTemp, wi.Temp);
					wih.weatherIcon.setImageDrawable(item.getWeatherIcon());
					textHelper(wih.todayFeelsLike, wi.FeelsLike);
					textHelper(wih.todaySunrise, wi.Sunrise);
					textHelper(wih.todaySunset, wi.Sunset);
					textHelper(wih.todayWindSpeed, wi.WindSpeed);
					
					// At most three forecast days are shown; with fewer, the slots for the missing
					// days are left as they were.
					int sz = wi.Forecast.size();
					
					if(sz > 0)
					{
						forecastHelper(wih, wi.Forecast.get(0), 0);
					}
					
					if(sz > 1)
					{
						forecastHelper(wih, wi.Forecast.get(1), 1);
					}
					
					if(sz > 2)
					{
						forecastHelper(wih, wi.Forecast.get(2), 2);
					}
				}
				break;
			default:
				// An unknown item type produces no view.
				return null;
		}
		
		return v;
	}

	@Override
	public int getItemViewType(int position) {
		
		GridItem gr = _gridData.get(position);
		
		// Stays -1 for an unknown type; every known type maps inside 0..2, the range
		// getViewTypeCount allows.
		int ret = -1;
		
		switch(gr.getType())
		{
			case GridItem.STORY:
				ret = 1;
				break;
				
			case GridItem.MEDIA:
				ret = 2;
				break;
			
			case GridItem.WEATHER:
				ret = 0;
				break;
		}
		
		return ret;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	/**
	 * Ids missing from the layout leave null fields, which textHelper and forecastHelper skip.
	 */
	private void assembleWeatherItem(WeatherItemHolder wih, View v)
	{
		
		wih.weatherTemp = (TextView)v.findViewById(R.id.weatherTemp);
		wih.weatherIcon = (ImageView)v.findViewById(R.id.weatherIcon);
		
		wih.todayFeelsLike = (TextView)v.findViewById(R.id.todayFeelsLike);
		wih.todaySunrise = (TextView)v.findViewById(R.id.todaySunrise);
		wih.todaySunset = (TextView)v.findViewById(R.id.todaySunset);
		wih.todayWindSpeed = (TextView)v.findViewById(R.id.todayWindSpeed);
		
		wih.dayOneHi = (TextView)v.findViewById(R.id.dayOneHi);
		wih.dayOneIcon = (ImageView)v.findViewById(R.id.dayOneIcon);
		wih.dayOneLo = (TextView)v.findViewById(R.id.dayOneLo);
		wih.dayOneTitle = (TextView)v.findViewById(R.id.dayOneTitle);
		
		wih.dayTwoHi = (TextView)v.findViewById(R.id.dayTwoHi);
		wih.dayTwoIcon = (ImageView)v.findViewById(R.id.dayTwoIcon);
		wih.dayTwoLo = (TextView)v.findViewById(R.id.dayTwoLo);
		wih.dayTwoTitle = (TextView)v.findViewById(R.id.dayTwoTitle);
		
		wih.dayThreeHi = (TextView)v.findViewById(R.id.dayThreeHi);
		wih.dayThreeIcon = (ImageView)v.findViewById(R.id.dayThreeIcon);
		wih.dayThreeLo = (TextView)v.findViewById(R.id.dayThreeLo);
		wih.dayThreeTitle = (TextView)v.findViewById(R.id.dayThreeTitle);
	}
}
