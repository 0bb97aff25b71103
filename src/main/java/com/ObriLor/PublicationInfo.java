/*
 * A plain record of one publication: its names, ids, publisher, subscription, subscriber, latest
 * run date and analytics id.
 */
package com.ObriLor;

import java.util.Date;

final class PublicationInfo {
	public String Name;
	public String Id;
	public String PublisherId;
	public String Prefix;
	public SubscriptionInfo Subscription;
	public UserInfo Subscriber;
	public Date LatestRundate;
	public String AnalyticsId;
}
