/*
 * Records a page's id, the name of its section and its printed page number.
 */
package com.ObriLor;

public final class EPage {

	private String _id = "";
	private String _sec = "";
	private int _num = 0;

	public EPage(String id, String sec, int num) {
		_id = id;
		_sec = sec;
		_num = num;
	}

	public String getId() {
		return _id;
	}

	public String getSection() {
		return _sec;
	}

	public int getPage() {
		return _num;
	}
}
