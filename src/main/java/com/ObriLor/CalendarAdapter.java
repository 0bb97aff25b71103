/*
 * Builds the day cells of a month grid and colours a day red when the item list holds a rundate
 * for it. refreshDays fills the cell list from the kept Calendar. getView reads that list and
 * checks each numbered cell through hasRundate, which matches month, year and day against every
 * item. After moving the calendar to another month, refreshDays must be called before the cells
 * match the new month.
 */
package com.ObriLor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Day cells of the shown month, with a week starting on Sunday as DaysAdapter titles it: blank
 * cells before the first day, then one cell per day. Days with a rundate in the shown month and
 * year are drawn in red.
 */
public class CalendarAdapter extends BaseAdapter {

	private Context _context;
	private Calendar _month;
	private ArrayList<String> _days = new ArrayList<String>();
	private ArrayList<CalendarItem> _items = new ArrayList<CalendarItem>();

	/**
	 * The calendar is kept, not copied, so moving it to another month and calling refreshDays shows
	 * that month.
	 */
	public CalendarAdapter(Context context, Calendar month) {
		_context = context;
		_month = month;
		refreshDays();
	}

	/**
	 * Works on a clone, so setting day 1 never moves the caller's calendar. There is one blank per
	 * weekday before the first day: a month starting on Wednesday (DAY_OF_WEEK 4) gets blanks for
	 * 1, 2 and 3, so a 30-day month gives 33 cells.
	 */
	public void refreshDays() {
		_days.clear();
		Calendar first = (Calendar) _month.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		for (int i = Calendar.SUNDAY; i < first.get(Calendar.DAY_OF_WEEK); i++) {
			_days.add("");
		}
		int last = _month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= last; day++) {
			_days.add(Integer.toString(day));
		}
	}

	/**
	 * 0-based, as CalendarItem months are.
	 */
	public int getMonth() {
		return _month.get(Calendar.MONTH);
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList<CalendarItem> getItems() {
		return _items;
	}

	/**
	 * Replaces the list without copying it; the new items are only seen when cells are next drawn.
	 */
	public void setItems(ArrayList<CalendarItem> items) {
		_items = items;
	}

	public int getCount() {
		return _days.size();
	}

	public Object getItem(int position) {
		return _days.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every field is parsed as an int, so the item day "07" matches the cell "7". The month is
	 * compared 0-based on both sides, and the item year plus 1900 must equal the calendar year.
	 */
	private boolean hasRundate(String day) {
		for (CalendarItem item : _items) {
			if (Integer.parseInt(item.getMonth()) == _month.get(Calendar.MONTH)
					&& Integer.parseInt(item.getYear()) + 1900 == _month.get(Calendar.YEAR)
					&& Integer.parseInt(item.getDay()) == Integer.parseInt(day)) {
				return true;
			}
		}
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.calendar_item, null);
		}

		String day = _days.get(position);
		TextView date = (TextView) v.findViewById(R.id.date);
		date.setText(day);
		// Blank leading cells skip hasRundate, where parsing "" would throw NumberFormatException.
		date.setTextColor(day.length() > 0 && hasRundate(day) ? Color.RED : Color.BLACK);
		return v;
	}
}
