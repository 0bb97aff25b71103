/*
 * Holds the data for one grid cell of one of three kinds (story, media, weather), chosen by the
 * type code given at construction. Only two shared text slots exist, so the kind decides what they
 * mean: temperature, headline and image URL all use _text1, while body preview and code both use
 * _text2.
 */
package com.ObriLor;

import android.graphics.drawable.Drawable;

public class GridItem {

	/**
	 * Type codes passed to the constructors and returned by getType; nothing here checks that a
	 * type is one of these three values.
	 */
	public static final int STORY = 1;
	public static final int MEDIA = 2;
	public static final int WEATHER = 3;
	
	private int _type;
	
	private String _storyId;
	private String _text1;
	private String _text2;
	
	private Drawable _img;
	
	private WeatherInfo _wi;

	public GridItem(int type) {
		_type = type;
	}
	
	public GridItem(int type, String text1, String text2) {
		_type = type;
		_text1 = text1;
		_text2 = text2;
	}
	
	public int getType() {
		return _type;
	}
	
	public void setWeatherInfo(WeatherInfo wi) {
		_wi = wi;
	}
	public WeatherInfo getWeatherInfo() {
		return _wi;
	}
	
	public void setWeatherIcon(Drawable icon) {
		_img = icon;
	}

	public Drawable getWeatherIcon() {
		return _img;
	}
	
	/**
	 * This writes the same slot as setHeadline and setImageUrl, so the last of these setters to
	 * run wins.
	 */
	public void setTemp(String text) {
		_text1 = text;
	}
	
	public String getTemp() {
		return _text1;
	}
	
	public void setStoryId(String text) {
		_storyId = text;
	}

	public String getStoryId() {
		return _storyId;
	}

	public void setHeadline(String text) {
		_text1 = text;
	}

	public String getHeadline() {
		return _text1;
	}

	public void setBodyPreview(String text) {
		_text2 = text;
	}
	
	public String getBodyPreview() {
		return _text2;
	}
	
	public void setImageUrl(String text) {
		_text1 = text;
	}
	
	public String getImageUrl() {
		return _text1;
	}
	
	public void setCode(String text) {
		_text2 = text;
	}
	
	public String getCode() {
		return _text2;
	}
	
}
