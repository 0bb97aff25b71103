// Stand-in for jtwitter's Twitter client: the statuses posted are kept in memory, per access token,
// instead of being sent to Twitter.
package winterwell.jtwitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Twitter {

	public static class Status {
		public final String text;

		Status(String text) {
			this.text = text;
		}
	}

	private static final Map<String, List<Status>> _timelines = new HashMap<String, List<Status>>();

	private final OAuthSignpostClient _client;

	public Twitter(String name, OAuthSignpostClient client) {
		_client = client;
	}

	/**
	 * Longer than 140 characters, or empty, is refused as Twitter refuses it.
	 */
	public Status updateStatus(String text) {
		// Posting is a network call, which Android refuses on the main thread.
		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			throw new android.os.NetworkOnMainThreadException();
		}
		if (!_client.isAuthorised()) {
			throw new TwitterException("401 Unauthorized: no access token");
		}
		if (text == null || text.length() == 0 || text.length() > 140) {
			throw new TwitterException("403 Forbidden: status must be 1 to 140 characters");
		}
		Status status = new Status(text);
		synchronized (_timelines) {
			List<Status> timeline = _timelines.get(_client.getAccessToken());
			if (timeline == null) {
				timeline = new ArrayList<Status>();
				_timelines.put(_client.getAccessToken(), timeline);
			}
			timeline.add(status);
		}
		return status;
	}

	public Status setStatus(String text) {
		return updateStatus(text);
	}

	/**
	 * The latest status posted with this access token, or null if there is none.
	 */
	public Status getStatus() {
		synchronized (_timelines) {
			List<Status> timeline = _timelines.get(_client.getAccessToken());
			return (timeline == null || timeline.isEmpty()) ? null : timeline.get(timeline.size() - 1);
		}
	}
}
