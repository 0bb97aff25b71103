/*
 * Parses the server's user object in load and answers lookups by publication id. Until a load
 * succeeds, the user id is null and the subscription list is empty.
 */
package com.ObriLor;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user a device is registered as, with the user's subscriptions.
 */
final class UserInfo
{
	private String _userId;
	private ArrayList<SubscriptionInfo> _subscriptions = new ArrayList<SubscriptionInfo>();

	public String getUserId()
	{
		return _userId;
	}

	/**
	 * Returns null when the user has no subscription to that publication.
	 */
	public SubscriptionInfo findSubscription(String publicationId)
	{
		for (SubscriptionInfo si : _subscriptions)
		{
			// A linear search; the first match wins if ids repeat.
			if (si.getPublicationId().equals(publicationId))
			{
				return si;
			}
		}
		return null;
	}

	/**
	 * Returns false and leaves the previous values in place if "UserId" or "Subscriptions" is
	 * missing or cannot be read. Each subscription holds "PublicationId", "Publisher" and
	 * "Publication".
	 */
	public boolean load(JSONObject json)
	{
		boolean bRet = false;

		// Every key listed here must be present, or loading stops before any parsing.
		String[] dataMembers = new String[]
		{
			"UserId",
			"Subscriptions"
		};

		//Verify that the object has all required data members
		for(int i=0; i<dataMembers.length; i++)
		{
			if(!json.has(dataMembers[i]))
			{
				Log.d("UserInfo:load", "JSONObject missing required data to parse.  Expected: " + dataMembers[i]);
				return bRet;
			}
		}

		try
		{
			// The fields are assigned only after everything has parsed, which is what keeps the
			// old values on bad input. For example, one subscription missing "Publisher" throws
			// before _userId or _subscriptions change.
			ArrayList<SubscriptionInfo> subscriptions = new ArrayList<SubscriptionInfo>();
			JSONArray list = json.getJSONArray("Subscriptions");
			// An empty array gives an empty list and still returns true.
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject sub = list.getJSONObject(i);
				subscriptions.add(new SubscriptionInfo(sub.getString("PublicationId"), sub.getString("Publisher"), sub.getString("Publication")));
			}
			_userId = json.getString("UserId");
			_subscriptions = subscriptions;
			bRet = true;
		}
		catch (Exception e)
		{
			Log.e("UserInfo:load", e.toString());
		}

		return bRet;
	}
}
