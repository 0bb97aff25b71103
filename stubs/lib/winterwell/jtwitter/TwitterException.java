// Stand-in for jtwitter's TwitterException, unchecked as in jtwitter.
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {

	public TwitterException(String message) {
		super(message);
	}
}
