/*
 * Holds one rundate as three strings exactly as given. It does no parsing or checking, so a
 * malformed value first fails where CalendarAdapter parses it.
 */
package com.ObriLor;

/**
 * One rundate of the archive calendar, as text: the month is 0-based, the day is zero-padded
 * below 10 and the year counts from 1900, as java.util.Date gives them.
 */
final class CalendarItem {

	private String _month;
	private String _day;
	private String _year;

	public CalendarItem(String month, String day, String year) {
		_month = month;
		_day = day;
		_year = year;
	}

	public String getMonth() {
		return _month;
	}

	public String getDay() {
		return _day;
	}

	public String getYear() {
		return _year;
	}
}
