/*
 * A record with no setters, read by UserInfo.findSubscription, which matches on the publication id
 * with equals.
 */
package com.ObriLor;

/**
 * One subscription of a user: the publication it covers, with the publisher and publication names
 * the server gives it.
 */
final class SubscriptionInfo {

	private String _publicationId;
	private String _publisher;
	private String _publication;

	public SubscriptionInfo(String publicationId, String publisher, String publication) {
		_publicationId = publicationId;
		_publisher = publisher;
		_publication = publication;
	}

	public String getPublicationId() {
		return _publicationId;
	}

	public String getPublisher() {
		return _publisher;
	}

	public String getPublication() {
		return _publication;
	}
}
