/*
 * Supplies the weekday header row. The constructor builds seven short names once from the default
 * locale's DateFormatSymbols, and getView shows them in centred TextViews.
 */
package com.ObriLor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The seven weekday titles above the calendar, starting firstDay days after Sunday (0 starts on
 * Sunday, as CalendarAdapter's cells do).
 */
public class DaysAdapter extends BaseAdapter {

	private Context _context;
	private String[] _titles = new String[7];

	public DaysAdapter(Context context, int firstDay) {
		_context = context;
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			// getShortWeekdays is indexed by the Calendar constants, with SUNDAY at 1. So firstDay
			// 1 puts names[2] (Monday) first and names[1] (Sunday) last. firstDay must not be
			// negative, or the index falls below 1.
			_titles[i] = names[Calendar.SUNDAY + (firstDay + i) % 7];
		}
	}

	public int getCount() {
		return _titles.length;
	}

	public Object getItem(int position) {
		return _titles[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views come from this method, so they are always TextViews and the cast holds.
		TextView v = (TextView) convertView;
		if (v == null) {
			v = new TextView(_context);
			v.setGravity(Gravity.CENTER);
		}
		v.setText(_titles[position]);
		return v;
	}
}
