package com.velrania;

import com.ObriLor.INewsApp;

/**
 * Custom Application object to define host app definable constants.
 */
public class ETNApp extends INewsApp {
	@Override
	public void onCreate() {
		_publisherId  		= "YOUR_PUBLISHER_ID";
		_publicationId      = "";
		_fbAppId 			= "";
		_fbAppUrl			= "";
		_twitterKey  		= "";
		_twitterSecret 		= "";
		_useRTA      		= true;
        _sentVia            = "Lakeview Gazette Mobile";
		
		// Called last, so these fields already hold their values when the base onCreate runs.
		super.onCreate();
	}
}
