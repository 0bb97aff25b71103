/*
 * Holds an analytics id read from a JSON object. load first confirms that every required key is
 * present, logging and returning false at the first missing one, then reads the value. It returns
 * true only when the read succeeds, and on failure the previous id, null if never loaded, is left
 * in place.
 */
package com.ObriLor;

import android.util.Log;

import org.json.JSONObject;

public class AnalyticsInfo
{
	//----------------------------------------------------------------------------
	//-- PRIVATE 
	//----------------------------------------------------------------------------
	/**
	 * Analytics id
	 */
	private String _analyticsId;
	
	//----------------------------------------------------------------------------
	//-- PUBLIC
	//----------------------------------------------------------------------------
	public String getAnalyticsId() 
	{ 
		return _analyticsId;
	}
	
	public boolean load(JSONObject json)
	{
		boolean bRet = false;
		
		// Adding a key here makes load reject any JSON object that lacks it.
		String[] dataMembers = new String[]
		{
			"AnalyticsId"
		};
		
		//Verify that the object has all required data members
		for(int i=0; i<dataMembers.length; i++)
		{
			if(!json.has(dataMembers[i]))
			{
				Log.d("AnalyticsInfo:load", "JSONObject missing required data to parse.  Expected: " + dataMembers[i]);
				return bRet;
			}
		}
		
		try
		{
			// getString can still throw, for example on a JSON null, which the catch turns into a
			// false result.
			_analyticsId = json.getString("AnalyticsId");
			bRet = true;
		}
		catch (Exception e) 
		{
			Log.e("AnalyticsInfo:load", e.toString());
		}
		
		return bRet;
	}
}
