/*
 * Runs the reader on a large landscape screen so stories come as a grid with a weather tile. After
 * signing in with a zip, the tests wait for the tile, check the tile's current conditions,
 * forecast values and icons, and check that tapping it opens the weather page for that zip. They
 * also check that a recycled tile view is filled with the weather again. The weatherTile helper
 * finds the tile's position by item type, so the order of grid items is not assumed.
 */
package com.ObriLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.TalteBex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * On a tablet-sized screen the reader shows its stories as a grid, with the weather tile on the
 * first section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-large-land")
public class WeatherTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/**
	 * Linear scan for the first WEATHER item; returns -1 when there is none yet, which the wait
	 * conditions use until the tile arrives.
	 */
	private static int weatherTile(ListAdapter grid) {
		for (int i = 0; i < grid.getCount(); i++) {
			if (((GridItem) grid.getItem(i)).getType() == GridItem.WEATHER) {
				return i;
			}
		}
		return -1;
	}

	private static String text(View tile, int id) {
		return ((TextView) tile.findViewById(id)).getText().toString();
	}

	@Test
	public void gridShowsTheWeatherForTheSavedZipAndOpensItsPage() {
		// The zip given to signIn is the one the weather tile reports and the weather page
		// searches for.
		ReaderActivity reader = AppDriver.openReader(AppDriver.signIn("90210"), 0);
		GridView grid = (GridView) reader.findViewById(R.id.storyGridView);
		// On this screen size the layout has no list view, only the grid.
		assertNull(reader.findViewById(R.id.storyListView));
		// The adapter is set and the weather item added only after background loading, so both are
		// polled for.
		AppDriver.waitUntil("the weather tile", () -> grid.getAdapter() != null && weatherTile(grid.getAdapter()) >= 0);

		int position = weatherTile(grid.getAdapter());
		View tile = grid.getAdapter().getView(position, null, grid);
		assertEquals("81\u00B0F", text(tile, R.id.weatherTemp));
		assertEquals("83\u00B0F", text(tile, R.id.todayFeelsLike));
		assertEquals("6:55 AM", text(tile, R.id.todaySunrise));
		assertEquals("4:48 PM", text(tile, R.id.todaySunset));
		assertEquals("5 mph", text(tile, R.id.todayWindSpeed));
		assertEquals("Hi: 84", text(tile, R.id.dayOneHi));
		assertEquals("Lo: 60", text(tile, R.id.dayThreeLo));
		// A negative day count looks forward: daysAgo(-1, "EEEE") is tomorrow's weekday name.
		assertEquals(AppDriver.daysAgo(-1, "EEEE"), text(tile, R.id.dayTwoTitle));
		assertNotNull(((ImageView) tile.findViewById(R.id.weatherIcon)).getDrawable());
		assertNotNull(((ImageView) tile.findViewById(R.id.dayThreeIcon)).getDrawable());

		shadowOf(grid).performItemClick(position);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The saved zip ends the URL as search_text.
		assertEquals("http://m.weatherbug.com/Location/SearchResults?cid=&sectionid=2&btl=&search_text=90210", page.getDataString());
	}

	@Test
	public void aRecycledWeatherTileShowsTheWeatherAgain() {
		ReaderActivity reader = AppDriver.openReader(AppDriver.signIn("90210"), 0);
		GridView grid = (GridView) reader.findViewById(R.id.storyGridView);
		AppDriver.waitUntil("the weather tile", () -> grid.getAdapter() != null && weatherTile(grid.getAdapter()) >= 0);
		int position = weatherTile(grid.getAdapter());
		View tile = grid.getAdapter().getView(position, null, grid);
		// A tile the grid hands back for reuse shows what it showed last: here, no temperature.
		((TextView) tile.findViewById(R.id.weatherTemp)).setText("");
		assertEquals("81\u00B0F", text(grid.getAdapter().getView(position, tile, grid), R.id.weatherTemp));
	}
}
