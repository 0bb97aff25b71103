/*
 * Tests the archive flow from the shelf menu. It covers the publication picker, the
 * CalendarViewActivity month grid whose day colours come from CalendarAdapter, moving between
 * months, and opening a chosen rundate in ReaderActivity. Each test signs in through AppDriver.
 * The expected editions are dated relative to today, so every expected day is computed from the
 * current date.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.TalteBex.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/**
	 * Blank leading cells hold "" and never match, so the index found already includes the month's
	 * blank offset.
	 */
	private static int cellOf(GridView grid, int day) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItem(i).equals(Integer.toString(day))) {
				return i;
			}
		}
		// Reached for a day outside the shown month, such as 31 in a 30-day month.
		throw new AssertionError("no cell for day " + day);
	}

	private static int colourOf(GridView grid, int day) {
		// A null convertView makes CalendarAdapter inflate a new cell, so the colour reflects the
		// current item list.
		TextView date = (TextView) grid.getAdapter().getView(cellOf(grid, day), null, grid).findViewById(R.id.date);
		return date.getCurrentTextColor();
	}

	@Test
	public void archivePicksAPublicationShowsItsRundatesAndOpensOne() {
		INewsOnTheGoActivity shelf = AppDriver.signIn();
		shadowOf(shelf).clickMenuItem(R.id.archive);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select a publication to view available rundates.", shadowOf(picker).getMessage().toString());
		((Spinner) shadowOf(picker).getView()).setSelection(0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent request = AppDriver.nextStarted(CalendarViewActivity.class);
		CalendarViewActivity calendar = AppDriver.start(CalendarViewActivity.class, request);
		assertEquals("Available rundates for Lakeview Gazette Daily", ((TextView) calendar.findViewById(R.id.tv_title)).getText().toString());
		GridView grid = (GridView) calendar.findViewById(R.id.gridview);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Rundates arrive asynchronously, so the test waits until today's cell turns red.
		AppDriver.waitUntil("the rundates", () -> colourOf(grid, today) == Color.RED);

		// The daily has no edition three days ago; in the first days of a month that day lies in the
		// month before, so a day after today is taken then.
		int other = today > 3 ? today - 3 : today + 1;
		assertEquals(Color.BLACK, colourOf(grid, other));
		shadowOf(grid).performItemClick(cellOf(grid, other));
		shadowOf(Looper.getMainLooper()).idle();
		// A day without a rundate keeps the calendar open and explains why with a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are no rundates available for "));

		// An edition five weeks old lies in an earlier month.
		Calendar old = Calendar.getInstance();
		old.add(Calendar.DAY_OF_MONTH, -35);
		TextView title = (TextView) calendar.findViewById(R.id.title);
		// Clicks previous until the title names the month of 35 days ago; depending on today, that
		// takes one or two clicks.
		while (!title.getText().toString().equals(AppDriver.daysAgo(35, "MMMM yyyy"))) {
			calendar.findViewById(R.id.previous).performClick();
		}
		// That edition's day is red in the earlier month, which shows that items match in months
		// other than the current one.
		assertEquals(Color.RED, colourOf(grid, old.get(Calendar.DAY_OF_MONTH)));
		calendar.findViewById(R.id.next).performClick();
		// Moving to day 1 and then one month on gives the month after the shown one, as a title to
		// compare against.
		old.set(Calendar.DAY_OF_MONTH, 1);
		old.add(Calendar.MONTH, 1);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(old.getTime()), title.getText().toString());

		while (!title.getText().toString().equals(AppDriver.daysAgo(0, "MMMM yyyy"))) {
			calendar.findViewById(R.id.next).performClick();
		}
		// Clicking a red day finishes the calendar with a result. returnResult passes that result
		// to the shelf, which then starts the reader.
		shadowOf(grid).performItemClick(cellOf(grid, today));
		AppDriver.returnResult(shelf, request, calendar);
		Intent reading = AppDriver.nextStarted(ReaderActivity.class);
		// The reader gets the date dash-separated with the from_cal flag, while the loaded edition
		// reports it slash-separated.
		assertEquals(AppDriver.daysAgo(0, "MM-dd-yyyy"), reading.getStringExtra("rundate"));
		assertTrue(reading.getBooleanExtra("from_cal", false));
		AppDriver.start(ReaderActivity.class, reading);
		// Three sections is what today's edition is expected to hold.
		AppDriver.waitUntil("the chosen edition", () -> INewsApp.getEEdition().getRundate().equals(AppDriver.daysAgo(0, "MM/dd/yyyy"))
				&& INewsApp.getEEdition().getSectionCount() == 3);
	}

	@Test
	public void oneConfiguredPublicationGoesStraightToItsCalendar() {
		// With a single publication id set, the archive item skips the picker and passes that id
		// as "pub_id".
		INewsApp._publicationId = "LVG-W";
		shadowOf(AppDriver.signIn()).clickMenuItem(R.id.archive);
		Intent request = AppDriver.nextStarted(CalendarViewActivity.class);
		assertEquals("LVG-W", request.getStringExtra("pub_id"));
	}

	@Test
	public void archiveWithoutSubscriptionsAsksForOne() {
		// With no publisher id, the app is launched without signing in, so the shelf has no
		// subscriptions.
		INewsApp._publisherId = "";
		INewsOnTheGoActivity shelf = AppDriver.launch();
		AppDriver.waitUntil("the shelf", () -> shelf.findViewById(R.id.pub_lv) != null);
		shadowOf(shelf).clickMenuItem(R.id.archive);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You must add a subscription before accessing the archive.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the archive of the shelf's first publication and returns the calendar's request.
	 */
	private static Intent archiveRequest() {
		shadowOf(AppDriver.signIn()).clickMenuItem(R.id.archive);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) shadowOf(picker).getView()).setSelection(0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return AppDriver.nextStarted(CalendarViewActivity.class);
	}

	private static String monthShown(CalendarViewActivity calendar) {
		return ((TextView) calendar.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void monthsChangeFromTheLastDayOfALongMonth() {
		Intent request = archiveRequest();
		// As asked on March 31st and on January 31st (months count from 0).
		CalendarViewActivity calendar = AppDriver.start(CalendarViewActivity.class, new Intent(request).putExtra("date", "2026-2-31"));
		calendar.findViewById(R.id.previous).performClick();
		assertEquals("February 2026", monthShown(calendar));
		calendar = AppDriver.start(CalendarViewActivity.class, new Intent(request).putExtra("date", "2026-0-31"));
		calendar.findViewById(R.id.next).performClick();
		assertEquals("February 2026", monthShown(calendar));
	}

	@Test
	public void theSameDayOfAnotherYearOpensNoEdition() {
		CalendarViewActivity calendar = AppDriver.start(CalendarViewActivity.class, archiveRequest());
		GridView grid = (GridView) calendar.findViewById(R.id.gridview);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// The daily's edition of a week ago lies in this month when today is past the 28th.
		int day = today > 28 ? today - 7 : today;
		AppDriver.waitUntil("the rundates", () -> colourOf(grid, day) == Color.RED);
		// Twelve steps back reach the same month a year earlier. The same day is not red there,
		// because CalendarAdapter also compares the year.
		for (int i = 0; i < 12; i++) {
			calendar.findViewById(R.id.previous).performClick();
		}
		shadowOf(grid).performItemClick(cellOf(grid, day));
		shadowOf(Looper.getMainLooper()).idle();
		// There is no edition, so the calendar does not finish.
		assertFalse(calendar.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are no rundates available for "));
	}
}
