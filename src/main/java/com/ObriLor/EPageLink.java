package com.ObriLor;

import android.graphics.RectF;

/**
 * Defined link on a page.
 */
public class EPageLink {

	/**
	 * Scale applied to the raw link coordinates at construction; e.g. x = 0.5 becomes 72 at this
	 * resolution.
	 */
	public static final float DEFAULT_REZ = 144f;	// DO NOT CHANGE THIS!!!

	public static final int HTTP = 0;
	public static final int EMAIL = 1;
	public static final int JUMP = 2;
	public static final int STORY = 3;

	private String _main_id;	// ID of the page the link is on
	private int _number;		// The actual physical page number
	private int _type;			// HTTP, EMAIL, JUMP or STORY (see above for these static values)
	private float _x;			// x (left) position of the link on the page at the targeted resolution
	private float _y;			// y (top) position of the link on the page at the targeted resolution
	private float _w;			// width of the link on the page at the targeted resolution
	private float _h;			// height of the link on the page at the targeted resolution
	private float _ix;			// x (left) position of the link on the page at the default resolution
	private float _iy;			// y (top) position of the link on the page at the default resolution
	private float _iw;			// width of the link on the page at the default resolution
	private float _ih;			// height of the link on the page at the default resolution
	private String _link;		// link if type is HTTP
	private String _email;		// email address string if type is EMAIL
	private String _jump_page_id;	// jump page id string if type is JUMP
	private String _story_id;	// story id string if type is STORY
	private RectF _rectangle;


	/**
	 * The unscaled values are kept in _ix.._ih so setResolution can rescale later. Data goes to
	 * the one field matching the type; an unknown type keeps no data.
	 */
	public EPageLink(String mainId, int num, int type, float x, float y, float w, float h, String data) {
		_main_id = mainId;
		_number = num;
		_type = type;
		_ix = x;
		_iy = y;
		_iw = w;
		_ih = h;
		_x = x * DEFAULT_REZ;
		_y = y * DEFAULT_REZ;
		_w = w * DEFAULT_REZ;
		_h = h * DEFAULT_REZ;

		if (_type == HTTP) {
			_link = data;
			_email = null;
			_jump_page_id = null;
		} else if (_type == EMAIL) {
			_email = data;
			_link = null;
			_jump_page_id = null;
		} else if (_type == JUMP) {
			_jump_page_id = data;
			_email = null;
			_link = null;
		} else if (_type == STORY) {
			_story_id = data;
			_email = null;
			_link = null;
		}
	}

	/**
	 * Always scales from the stored base values, so repeated calls never compound; values from
	 * setX..setH are replaced by the next call.
	 */
	public void setResolution(float rez) {
		_x = _ix * rez;
		_y = _iy * rez;
		_w = _iw * rez;
		_h = _ih * rez;
	}

	public String getMainId() {
		return _main_id;
	}

	public int getPageNum() {
		return _number;
	}

	public int getType() {
		return _type;
	}

	public float getX() {
		return _x;
	}

	public float getY() {
		return _y;
	}

	public float getW() {
		return _w;
	}

	public float getH() {
		return _h;
	}

	/**
	 * Null until setRectangle is called.
	 */
	public RectF getRectangle() {
		return _rectangle;
	}

	public void setX(float x) {
		_x = x;
	}

	public void setY(float y) {
		_y = y;
	}

	public void setW(float w) {
		_w = w;
	}

	public void setH(float h) {
		_h = h;
	}

	public void setRectangle(RectF rect) {
		_rectangle = rect;
	}

	public String getLinkString() {
		return _link;
	}

	public String getEmailString() {
		return _email;
	}

	public String getJumpPageIdString() {
		return _jump_page_id;
	}

	public String getStoryId() {
		return _story_id;
	}

	public String toString() {
		return "Type: " + getType() + "\nx: " + getX() + "\ny: " + getY();
	}
}
