/*
 * Exercises the weather graphics screens: the category list, the grid each row opens, favourites
 * toggled by long press, and the full-image screen. Each screen is built from the intent the
 * previous one started, so the extras passed between them are tested too. The first test also
 * holds the serial AsyncTask executor with a latch. This shows that leaving the list before its
 * feed loads closes the progress dialog. The second test runs with the server stopped.
 */
package com.quavefen.shouldifly.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.GridView;
import android.widget.ListView;

import com.quavefen.shouldifly.AppTestHelper;
import com.quavefen.shouldifly.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherGraphicsTest {

	/**
	 * Settling lets the feed request finish so the list adapter is filled before use.
	 */
	private WeatherGraphicsList openList() {
		WeatherGraphicsList list = Robolectric.buildActivity(WeatherGraphicsList.class).setup().get();
		AppTestHelper.settle();
		return list;
	}

	/** Taps a category row and opens the grid it starts. */
	private WeatherGraphicsActivity openGrid(WeatherGraphicsList list, int position) {
		// Only records the started intent; the grid activity is then built from it.
		list.getListView().performItemClick(null, position, position);
		Intent grid = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(WeatherGraphicsActivity.class, grid).setup().get();
	}

	/** The texts of grid cell i, which include the star badge when it is a favourite. */
	private List<String> cell(WeatherGraphicsActivity grid, int i) {
		GridView gv = (GridView) grid.findViewById(R.id.gridView);
		return AppTestHelper.texts(gv.getAdapter().getView(i, null, gv));
	}

	@Test
	public void categoriesGridFavoritesAndFullImage() {
		AppTestHelper.startServer();
		// a screen left while the feed loads (held back here) takes its dialog with it
		final CountDownLatch hold = new CountDownLatch(1);
		// This task occupies the serial executor, so a load queued by the activity cannot run
		// until the latch is released, after the activity is gone.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		});
		try {
			ActivityController<WeatherGraphicsList> left = Robolectric.buildActivity(WeatherGraphicsList.class).setup();
			left.pause().stop().destroy();
			// The latest dialog, shown during setup, must be dismissed by the time the activity is
			// destroyed.
			assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Released in finally so the executor is never left blocked for the rest of the test,
			// even if the assertion fails.
			hold.countDown();
		}
		AppTestHelper.settle();
		WeatherGraphicsList list = openList();
		ListView lv = list.getListView();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(lv.getAdapter().getItem(i));
		// Section headers such as "Radar" are adapter items too, so positions count them: position
		// 3 is West Coast and 1 is Favorite Graphics.
		assertEquals(Arrays.asList("Favorites", "Favorite Graphics", "Radar", "West Coast", "National",
				"Satellite", "Visible", "Infrared", "Prognostic Charts", "Surface"), rows);

		WeatherGraphicsActivity grid = openGrid(list, 3);
		assertEquals("West Coast", grid.getTitle());
		GridView gv = (GridView) grid.findViewById(R.id.gridView);
		assertEquals(Arrays.asList("Composite Reflectivity"), cell(grid, 0));

		// A long press toggles the favourite: only the pressed cell gains the star, and its
		// neighbour is unchanged.
		gv.getOnItemLongClickListener().onItemLongClick(gv, null, 0, 0);
		assertEquals(Arrays.asList("★", "Composite Reflectivity"), cell(grid, 0));
		assertEquals(Arrays.asList("Base Reflectivity"), cell(grid, 1));
		WeatherGraphicsActivity faves = openGrid(list, 1);
		// A favourite is named "category → graphic" and keeps the original image URL.
		assertArrayEquals(new String[] { "West Coast → Composite Reflectivity" }, faves.nameArray);
		assertArrayEquals(new String[] { "http://graphics-feed.example/radar_west_composite.png" }, faves.urlArray);
		assertEquals(Arrays.asList("★", "West Coast → Composite Reflectivity"), cell(faves, 0));

		// A second long press on the same cell removes the favourite, leaving the Favorite
		// Graphics grid empty.
		gv.getOnItemLongClickListener().onItemLongClick(gv, null, 0, 0);
		assertEquals(Arrays.asList("Composite Reflectivity"), cell(grid, 0));
		assertEquals(0, openGrid(list, 1).nameArray.length);

		// A short press opens the full image, passing the cell's URL as the "url" extra; that
		// screen takes the cell's name as its title.
		gv.performItemClick(null, 1, 0);
		Intent full = shadowOf(grid).getNextStartedActivity();
		assertEquals(WeatherGraphicFull.class.getName(), full.getComponent().getClassName());
		assertEquals("http://graphics-feed.example/radar_west_base.png", full.getStringExtra("url"));
		assertEquals("Base Reflectivity",
				Robolectric.buildActivity(WeatherGraphicFull.class, full).setup().get().getTitle());
	}

	@Test
	public void feedDownShowsToastAndEmptyList() {
		AppTestHelper.stopServer();
		WeatherGraphicsList list = openList();
		assertEquals("There was a problem getting weather graphics. Please check your connection and try again.",
				ShadowToast.getTextOfLatestToast());
		// When the feed fails, only a toast is shown and no adapter is set at all.
		assertNull(list.getListAdapter());
	}
}
