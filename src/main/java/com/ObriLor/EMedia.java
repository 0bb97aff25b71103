/*
 * Holds one photo or video attached to a story: its id, rank, type, name, caption and title. The
 * short constructor starts the three text fields empty so that a streaming parser can build them
 * up in pieces through the append methods.
 */
package com.ObriLor;

public final class EMedia {

	/**
	 * These are the type values; the carousel shows a play icon for VIDEO and looks up a cached
	 * image for any other type.
	 */
	public static final int PHOTO = 0;
	public static final int VIDEO = 1;

	private String _id = "";
	private String _name = "";
	private String _cap = "";
	private String _title = "";
	private int _rank = 0;
	private int _type = 0;

	public EMedia(String id, String name, String cap, String title, int rank, int type) {
		_id = id;
		_name = name;
		_cap = cap;
		_title = title;
		_rank = rank;
		_type = type;
	}

	public EMedia(String id, int rank, int type) {
		_id = id;
		_name = "";
		_cap = "";
		_title = "";
		_rank = rank;
		_type = type;
	}

	public void appendName(String name) {
		_name += name;
	}

	public void appendTitle(String title) {
		_title += title;
	}

	public void appendCaption(String cap) {
		_cap += cap;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getCaption() {
		return _cap;
	}

	public String getTitle() {
		return _title;
	}

	public int getRank() {
		return _rank;
	}

	public int getType() {
		return _type;
	}
}
