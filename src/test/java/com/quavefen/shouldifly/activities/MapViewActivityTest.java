/*
 * Checks that the map reached from a loaded Nearby list shows the same airports as the list. The
 * test starts the helper server, fixes a device location and marks the main tutorial viewed, then
 * builds MainAirportList and lets its load finish. It clicks the map menu item and builds
 * MapViewActivity by hand from the intent the list started. It then compares the action bar titles
 * and matches each marker to the adapter row with the same index. tearDown stops the server after
 * every test.
 */
package com.quavefen.shouldifly.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavefen.shouldifly.AppTestHelper;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {

	/**
	 * Runs after each test, even a failing one, so the server started inside the test is not left
	 * running for later tests.
	 */
	@After
	public void tearDown() {
		AppTestHelper.stopServer();
	}

	/** The map item of a loaded Nearby list opens the map titled as the list, one pin per airport. */
	@Test
	public void mapItemShowsListedAirports() {
		AppTestHelper.startServer();
		Context app = RuntimeEnvironment.getApplication();
		// At this location the loaded list is expected to hold more than one row, so the
		// per-marker loop below checks more than a single pin.
		AppTestHelper.setLocation(app, 37.62, -122.38);
		// Stored before the activity is built so the flag is already in place when setup runs.
		UserPrefs.getUserPrefs(app).setTutorialViewed(app, "viewed_tutorial");
		MainAirportList main = Robolectric.buildActivity(MainAirportList.class).setup().get();
		// Lets the list finish loading so the adapter read next holds the airports rather than an
		// empty list.
		AppTestHelper.settle();
		ListAdapter rows = ((ListView) main.findViewById(R.id.airportList)).getAdapter();
		assertTrue(rows.getCount() > 1);

		// The shadow click only records the started intent. The map activity is then built from
		// that intent, so it gets exactly the extras the list sent.
		shadowOf(main).clickMenuItem(R.id.menu_list_map);
		Intent intent = shadowOf(main).getNextStartedActivity();
		MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();

		assertEquals(main.getActionBar().getTitle(), map.getActionBar().getTitle());
		List<MarkerOptions> markers = ((SupportMapFragment) map.getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap().markers;
		// The check is by index: marker i must belong to row i, so the map has to add its pins in
		// adapter order and with no extra ones.
		assertEquals(rows.getCount(), markers.size());
		for (int i = 0; i < markers.size(); i++) {
			Airports a = (Airports) rows.getItem(i);
			assertEquals(a.getIdentifier(), markers.get(i).getTitle());
			// Coordinates are compared with a 1e-6 tolerance because they are doubles passed
			// through the map model.
			assertEquals(a.getLat(), markers.get(i).getPosition().latitude, 1e-6);
			assertEquals(a.getLng(), markers.get(i).getPosition().longitude, 1e-6);
		}
	}
}
