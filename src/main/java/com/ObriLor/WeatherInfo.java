/*
 * Holds one reading of current weather as display-ready strings, filled from XML DOM nodes whose
 * children use "aws:" element names, plus a list of parsed forecasts. Each setter turns a node
 * into text through a private helper. Every helper catches its own exceptions, logs them and
 * returns "", so a bad node blanks that field instead of stopping the parse.
 */
package com.ObriLor;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class WeatherInfo {
	public String Temp = "";
	public String Image = "";
	public String Sunrise = "";
	public String Sunset = "";
	public String FeelsLike = "";
	public String WindSpeed = "";

	public Drawable Icon = null;
	public ArrayList<WeatherForecast> Forecast = new ArrayList<WeatherForecast>();

	public void setTemperature(Node node) {
		Temp = getTemperatureFromNode(node);
	}
	
	public void setImage(String image) {
		// A null image keeps the previous value rather than clearing it.
		if (image != null) {
			Image = image;
		}
	}
	
	public void setSunrise(Node node) {
		Sunrise = getTimeFromNode(node);
	}
	
	public void setSunset(Node node) {
		Sunset = getTimeFromNode(node);
	}
	
	public void setFeelsLike(Node node) {
		FeelsLike = getTemperatureFromNode(node);
	}
	
	public void setWindSpeed(Node node) {
		WindSpeed = getSpeedFromNode(node);
	}
	
	public void addForecastFromNode(Node node) {
		WeatherForecast forecast = new WeatherForecast();
		// A forecast is kept only when its own parse reports success, so the list never holds
		// half-filled entries.
		if (forecast.parseForecastNode(node)) {
			Forecast.add(forecast);
		}
	}
	
	private String getTimeFromNode(Node node) {
		String result = "";
	
		try {
			String hour = "", minute = "", amPm = "";
			NodeList childNodes = node.getChildNodes();
			for(int i =0; i < childNodes.getLength(); i++) {
				
				Node childNode = childNodes.item(i);
				
				String childNodeName = childNode.getNodeName();
				// Missing children or attributes leave their part empty, e.g. hour "6", minute
				// "05", abbrv "AM" gives "6:05 AM".
				if (childNodeName.equals("aws:hour")) {
					NamedNodeMap attributes =  childNode.getAttributes();
					hour = "";
					try {
						hour = attributes.getNamedItem("number").getTextContent();
					}
					catch (Exception _ex) {}
				}
				else if (childNodeName.equals("aws:minute")) {
					NamedNodeMap attributes =  childNode.getAttributes();
					try {
						minute = attributes.getNamedItem("number").getTextContent();
					}
					catch (Exception _ex) { minute = ""; }
				}
				else if (childNodeName.equals("aws:am-pm")) {
					NamedNodeMap attributes =  childNode.getAttributes();
					try {
						amPm = attributes.getNamedItem("abbrv").getTextContent();
					}
					catch (Exception _ex) { amPm = ""; }
				}
				
				
			}
			
			// The separators are added even when parts are empty, so the result is never "" once
			// the loop finishes.
			result = hour + ":" + minute + " " + amPm;
		}
		catch (Exception ex) {
			Log.e("WeatherInfo", ex.toString());
		}
		
		return result;
	}
	
	private String getTemperatureFromNode(Node node) {
		String result = "";
		try {
			// The value is the node's first child text and the unit is its "units" attribute; if
			// either is absent a call on null throws and the field stays "".
			String temp = node.getFirstChild().getTextContent();
			String units = node.getAttributes().getNamedItem("units").getTextContent();
			
			if (temp != null && units != null) {
				// The units text carries a literal "&deg;" entity, so "72" with units "&deg;F"
				// becomes "72°F".
				result = temp + units.replace("&deg;", "\u00B0");
			}
		}
		catch(Exception ex) {
			Log.e("WeatherInfo", ex.toString());
		}
		return result;
	}
	
	private String getSpeedFromNode(Node node) {
		String result = "";
		try {
			String speed = node.getFirstChild().getTextContent();
			String units = node.getAttributes().getNamedItem("units").getTextContent();
			
			if (speed != null && units != null) {
				// Unlike temperature, a space separates value and unit, e.g. "10" and "mph" give
				// "10 mph".
				result = speed + " " + units;
			}
		}
		catch(Exception ex) {
			Log.e("WeatherInfo", ex.toString());
		}
		return result;
	}
}
