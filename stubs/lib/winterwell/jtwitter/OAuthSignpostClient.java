// Stand-in for jtwitter's OAuthSignpostClient: holds the consumer key and secret and the user's
// access token and secret.
package winterwell.jtwitter;

public class OAuthSignpostClient {

	private final String _accessToken;
	private final String _accessTokenSecret;

	public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret) {
		_accessToken = accessToken;
		_accessTokenSecret = accessTokenSecret;
	}

	boolean isAuthorised() {
		return _accessToken != null && _accessToken.length() > 0 && _accessTokenSecret != null && _accessTokenSecret.length() > 0;
	}

	String getAccessToken() {
		return _accessToken;
	}
}
