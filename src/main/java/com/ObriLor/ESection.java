/*
 * Groups an edition's stories and pages under a section name, each list kept in the order items
 * were added. getAltName falls back to the main name when the alternate name is empty.
 */
package com.ObriLor;

import java.util.ArrayList;

final class ESection {

	private String _name = "";
	private String _alt = "";
	/**
	 * The getters return these live lists, so any change a caller makes shows through here.
	 */
	private ArrayList<EStory> _storyList = new ArrayList<EStory>();
	private ArrayList<EPage> _pageList = new ArrayList<EPage>();

	public ESection(String name, String alt) {
		_name = name;
		_alt = alt;
	}

	public String getName() {
		return _name;
	}

	public String getAltName() {
		if (_alt.length() == 0) {
			return _name;
		}
		return _alt;
	}

	public void addStory(EStory sty) {
		_storyList.add(sty);
	}

	public ArrayList<EStory> getStoryList() {
		return _storyList;
	}

	public void addPage(EPage pg) {
		_pageList.add(pg);
	}

	public ArrayList<EPage> getPageList() {
		return _pageList;
	}
}
