/*
 * Checks CalendarAdapter's month grid under Robolectric: the blank cells before day one, the day
 * labels it serves as items, and how the rundate items given to it set each day's text colour. The
 * adapter keeps working from the Calendar it was built with. After the test moves that same
 * Calendar to another month, refreshDays rebuilds the cells.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import com.TalteBex.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarAdapterTest {

	@Test
	public void monthStartingMidWeekHasBlankCellsAndItsRundatesInRed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar april = Calendar.getInstance();
		april.set(2026, Calendar.APRIL, 20);
		CalendarAdapter adapter = new CalendarAdapter(activity, april);

		// 1 April 2026 is a Wednesday: three blank cells, then 30 days.
		assertEquals(33, adapter.getCount());
		assertEquals("", adapter.getItem(2));
		assertEquals("1", adapter.getItem(3));
		// getMonth returns 3 here, the same zero-based value as Calendar.APRIL, and the first
		// field of each CalendarItem below is compared in that form.
		assertEquals(3, adapter.getMonth());

		ArrayList<CalendarItem> rundates = new ArrayList<CalendarItem>();
		rundates.add(new CalendarItem("3", "05", "126"));
		rundates.add(new CalendarItem("3", "12", "125"));
		rundates.add(new CalendarItem("4", "13", "126"));
		rundates.add(new CalendarItem("3", "14", "126"));
		adapter.setItems(rundates);
		GridView grid = new GridView(activity);
		// Only the items whose fields are "3" and "126" turn their day red. Day 12 differs in the
		// third field and day 13 in the first, so both stay black.
		assertEquals(Color.RED, colourOfDay(adapter, grid, 5));
		assertEquals(Color.RED, colourOfDay(adapter, grid, 14));
		assertEquals(Color.BLACK, colourOfDay(adapter, grid, 12));
		assertEquals(Color.BLACK, colourOfDay(adapter, grid, 13));

		// The same Calendar object is moved to May, so refreshDays picks up the change: 5 blanks
		// plus 31 days. The item with month "4" now matches, which turns day 13 red.
		april.set(Calendar.MONTH, Calendar.MAY);
		adapter.refreshDays();
		assertEquals(5 + 31, adapter.getCount());
		assertEquals(Color.RED, colourOfDay(adapter, grid, 13));
	}

	/**
	 * Finds the cell whose item is the day's number and builds a fresh view for it, since
	 * convertView is null. It then reads the text colour of that view's date TextView, and it
	 * fails the test if no cell carries that day.
	 */
	private static int colourOfDay(CalendarAdapter adapter, GridView grid, int day) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(Integer.toString(day))) {
				return ((TextView) adapter.getView(i, null, grid).findViewById(R.id.date)).getCurrentTextColor();
			}
		}
		throw new AssertionError("no cell for day " + day);
	}
}
