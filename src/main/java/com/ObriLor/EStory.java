/*
 * Holds one story's title, body, page id, rank, breaking flag, update stamp and media, and derives
 * a preview and a short snippet from the body. setBody runs cleanUpBodyForPreview, which drops
 * leading short, e-mail and byline-like lines. When the body is appended piece by piece instead,
 * finalizeBody does the same job. getBodySnippet then cuts the preview at a period and caches the
 * result. The class is Parcelable, but only the id, title and body travel through a parcel.
 */
package com.ObriLor;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EStory implements Parcelable {

	private String _id = "";
	private String _pageId = "";
	private String _title = "";
	private String _body = "";
	private String _preview = "";
	private Boolean _breaking = false;
	private Boolean _placed = false;
	private int _rank = 0;
	private String _lastUpdate = "";
	private ArrayList<EMedia> _mediaList = new ArrayList<EMedia>();
	private Drawable _cachedThumb = null;
	private String _snippet = null;
	/**
	 * A line is checked against these prefixes only if it is at least 20 characters long, and the
	 * match is case-sensitive.
	 */
	private static String[] _ignorePrefixList = new String[] {
		"by ",
		"by:",
		"e-mail:",
		"phone:",
		"<a href=",
		"ASSOCIATED PRESS",
		"From staff reports",
	};

	public EStory(String id, String pageId) {
		_id = id;
		_pageId = pageId;
	}

	public EStory(String id, String title, String body) {
		_id = id;
		setTitle(title);
		setBody(body);
	}

	// Parcelling part
	public EStory(Parcel in) {
		// The array order of id, title and body must match writeToParcel; setBody rebuilds the
		// preview on the receiving side.
		String[] data = new String[3];
		in.readStringArray(data);
		_id = data[0];
		setTitle(data[1]);
		setBody(data[2]);

	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { _id, getTitle(), getBody() });
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public EStory createFromParcel(Parcel in) {
			return new EStory(in);
		}

		public EStory[] newArray(int size) {
			return new EStory[size];
		}
	};

	public void addMedia(EMedia m) {
		_mediaList.add(m);
	}

	public ArrayList<EMedia> getMediaList() {
		return _mediaList;
	}

	public void clearPlaced() {
		_placed = false;
	}

	public void setPlaced() {
		_placed = true;
	}

	public boolean isPlaced() {
		return _placed;
	}

	/**
	 * appendBody does not update the preview, so this must run once the whole body has been
	 * appended.
	 */
	public void finalizeBody() {
		cleanUpBodyForPreview();
	}

	// Skips leading short lines, e-mail lines and byline-like lines to build the preview text
	private void cleanUpBodyForPreview() {
		String s = _body;
		Pattern p = Pattern.compile("^[A-z0-9._%+-]+@[A-z0-9.-]+\\.[A-z]{2,4}$");
		Boolean moveOneLineLess = false;

		while (s.length() != 0) {
			// A '\r' anywhere in the text is used before any '\n', and text with no line break
			// ends the loop, so the final line is never examined. Example: "By A. Reporter\r\nCity
			// council voted ..." drops the 14-character first line and the '\n' after it. It then
			// stops at the council line, if that line has a break after it.
			int ndx = s.indexOf('\r');
			if (ndx == -1) {
				ndx = s.indexOf('\n');
				if (ndx == -1) {
					break;
				}
			}
			String line = s.substring(0, ndx);
			if (line.length() < 20) {
				s = s.substring(ndx + 1);
				if (s.startsWith("\n")) {
					s = s.substring(1);
				}
				continue;
			}
			Matcher m = p.matcher(line);
			if (m.find()) {
				s = s.substring(ndx + 1);
				if (s.startsWith("\n")) {
					s = s.substring(1);
				}
				continue;
			}
			moveOneLineLess = false;
			for (String prefix : _ignorePrefixList) {
				if (line.startsWith(prefix)) {
					s = s.substring(ndx + 1);
					if (s.startsWith("\n")) {
						s = s.substring(1);
					}
					moveOneLineLess = true;
					break;
				}
			}
			if (!moveOneLineLess) {
				break;
			}
		}
		_preview = s;
	}

	public void setTitle(String title) {
		 _title = title;
	}

	public void setBody(String body) {
		_body = body;
		cleanUpBodyForPreview();
	}

	public void setBreaking(Boolean b) {
		_breaking = b;
	}

	public void setRank(int rank) {
		_rank = rank;
	}

	public void setLastUpdate(String last) {
		_lastUpdate = last;
	}

	public String getLastUpdate() {
		return _lastUpdate;
	}

	public int getRank() {
		return _rank;
	}

	public String getPageId() {
		return _pageId;
	}

	public Boolean isBreaking() {
		return _breaking;
	}

	public String getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public String getBody() {
		return _body;
	}

	public String getBodySnippet() {
		if (_snippet == null) {
			// The cut moves from period to period while the index is below 100. Periods at 40, 90
			// and 130 give a snippet of the first 131 characters, and no period gives an empty
			// snippet. Html.fromHtml strips markup, and the result stays cached even if the body
			// changes later.
			int ndx = _preview.indexOf('.');
			if (ndx != -1) {
				while (ndx < 100) {
					int ndx2 = _preview.indexOf('.', ndx + 1);
					if (ndx2 == -1) {
						break;
					}
					ndx = ndx2;
				}
				if (ndx == -1) {
					_snippet = "";
				} else {
					_snippet = "" + Html.fromHtml(_preview.substring(0, ndx + 1));
				}
			} else {
				_snippet = "";
			}
		}
		return _snippet;
	}

	public boolean hasMedia() {
		return _mediaList.size() > 0;
	}

	public boolean hasCachedThumbnail() {
		return _cachedThumb != null;
	}

	public Drawable getCachedThumbnail() {
		return _cachedThumb;
	}

	public void setCachedThumbnail(Drawable thumb) {
		_cachedThumb = thumb;
	}

	public void appendTitle(String str) {
		_title += str;
	}

	public void appendBody(String str) {
		_body += str;
	}
}
