/*
 * Tests UserPrefs as a set of rules: colour levels against the limits, bounded value changes,
 * per-profile minimums, account restore, favourite ordering, stored responses per tag and request
 * URLs. setUp fixes the minimums for the selected profile: ceiling 1000, visibility 3, total wind
 * 20 and crosswind 12. Every expected level and query value below is derived from these.
 */
package com.quavefen.shouldifly.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.google.gson.Gson;
import com.parse.ParseUser;
import com.quavefen.shouldifly.AirportArrayAdapter;
import com.quavefen.shouldifly.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {
	Application app;
	UserPrefs prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = UserPrefs.getUserPrefs(app);
		prefs.setMinCeiling(app, 1000);
		prefs.setMinVisibility(app, 3);
		prefs.setMaxTotalWind(app, 20);
		prefs.setMaxCrosswind(app, 12);
	}

	/**
	 * Parses JSON into Airports, so a test can leave out fields entirely, as "{}" does.
	 */
	static Airports airport(String json) {
		return new Gson().fromJson(json, Airports.class);
	}

	@Test
	public void levelsTurnYellowWithinAQuarterOfTheLimitAndRedPastIt() {
		// With a ceiling minimum of 1000: 999 is below it (level 2), 1000 and 1249 are within 1.25
		// × 1000 = 1250 (level 1), and 1250 is clear (level 0). For a wind limit of 20 the band
		// runs the other way: 21 is over, 20 and 16 are above 0.75 × 20 = 15, and 15 is clear.
		int[] ceilings = { 999, 1000, 1249, 1250 };
		int[] winds = { 21, 20, 16, 15 };
		int[] levels = { 2, 1, 1, 0 };
		for (int i = 0; i < 4; i++) {
			assertEquals(levels[i], prefs.getCeilingColorBasic(app, ceilings[i]));
			assertEquals(levels[i], prefs.getBasicTotalWindColor(app, winds[i]));
		}
		// The crosswind limit of 12 gives 0.75 × 12 = 9: 9 is clear, 10 is cautionary and 13 is
		// over.
		assertEquals(0, prefs.getBasicCrosswindColor(app, 9));
		assertEquals(1, prefs.getBasicCrosswindColor(app, 10));
		assertEquals(2, prefs.getBasicCrosswindColor(app, 13));

		// icons the adapters compare, including the open-ended visibility
		assertEquals(R.drawable.visibility_icon_red, prefs.getVisibilityColor(app, 2.9f, true, false));
		assertEquals(R.drawable.visibility_icon_yellow, prefs.getVisibilityColor(app, 3.5f, true, false));
		assertEquals(R.drawable.visibility_icon_dark, prefs.getVisibilityColor(app, 3.75f, true, false));
		assertEquals(R.drawable.visibility_icon_dark, prefs.getVisibilityColor(app, 0f, true, false));
		prefs.setMinVisibility(app, 10);
		// With the last flag true the same 6.21 shows dark, while with it false it shows red
		// against the minimum of 10.
		assertEquals(R.drawable.visibility_icon_dark, prefs.getVisibilityColor(app, 6.21f, true, true));
		assertEquals(R.drawable.visibility_icon_red, prefs.getVisibilityColor(app, 6.21f, true, false));

		// The condition string picks the icon family: fog below the minimum gives the red fog
		// icon, and a null condition falls back to the cloud icon.
		assertEquals(R.drawable.fog_red, prefs.getCeilingColor(app, 999, true, "fog"));
		assertEquals(R.drawable.sunny, prefs.getCeilingColor(app, 99999, false, "sunny"));
		assertEquals(R.drawable.cloud_icon_yellow, prefs.getCeilingColor(app, 1000, true, "sunny"));
		assertEquals(R.drawable.cloud_icon_dark, prefs.getCeilingColor(app, 5000, true, null));
		assertEquals(R.drawable.wind_icon_red_flipped, prefs.getTotalWindColor(app, 21, true, true));
		assertEquals(R.drawable.wind_icon_mid, prefs.getTotalWindColor(app, 5, false, false));
		assertEquals(R.drawable.crosswind_icon_calm_dark, prefs.getCrosswindColor(app, 0, false));

		// No reason lists give the plain icon, and warning reasons give yellow. A no_fly_reasons
		// key gives red even when its list is empty.
		assertEquals(R.drawable.warning_icon_details, UserPrefs.getWarningColor(airport("{}")));
		assertEquals(R.drawable.warning_icon_details_yellow,
				UserPrefs.getWarningColor(airport("{\"warning_reasons\":[\"Ceiling\"]}")));
		assertEquals(R.drawable.warning_icon_details_red,
				UserPrefs.getWarningColor(airport("{\"warning_reasons\":[\"Ceiling\"],\"no_fly_reasons\":[]}")));
	}

	@Test
	public void getValueFromChangeKeepsWithinBounds() {
		// The result is kept within bounds: 100 − 100 stops at the minimum 100, 11950 + 100 stops
		// at 12000, and 5 + 1 = 6 is inside.
		assertEquals(100, UserPrefs.getValueFromChange(100, -100, 100, 12000));
		assertEquals(12000, UserPrefs.getValueFromChange(11950, 100, 100, 12000));
		assertEquals(6, UserPrefs.getValueFromChange(5, 1, 1, 30));
	}

	@Test
	public void profilesKeepTheirOwnMinimumsAndNames() {
		// Profile 1 gets its own ceiling, so after switching back to profile 0 the setUp value
		// 1000 is still in place.
		prefs.setSelectedProfile(app, 1);
		prefs.setMinCeiling(app, 800);
		UserPrefs.setProfileList(app, new String[] { "Day", "Night", "IFR" });
		prefs.setSelectedProfile(app, 0);

		assertEquals(1000, prefs.getMinCeiling(app));
		assertEquals(800, prefs.getMinCeilingForProfile(app, 1));
		// Profile 2 was never written, so it reads 3000 rather than any other profile's value.
		assertEquals(3000, prefs.getMinCeilingForProfile(app, 2));
		assertArrayEquals(new String[] { "Day", "Night", "IFR" }, UserPrefs.getProfileList(app));
	}

	@Test
	public void refreshFromRemoteReadsBackTheSavedMinimums() {
		ParseUser user = new ParseUser();
		user.setUsername("remotepilot");
		user.put("Profile_2_max_crosswind", 7);
		user.signUpInBackground(e -> { });
		// Running the main looper lets the sign-up callback complete before the restore reads the
		// current user.
		shadowOf(Looper.getMainLooper()).idle();

		// Called while the user is signed in; the account's Profile_2_max_crosswind of 7 is copied
		// into profile 2.
		UserPrefs.refreshFromRemote(app, true, null);
		ParseUser.logOut();

		assertEquals(7, prefs.getMaxCrosswindForProfile(app, 2));
		// Profile 0 keeps the local 12 because the account holds no value for it.
		assertEquals(12, prefs.getMaxCrosswindForProfile(app, 0));
	}

	@Test
	public void moveAirportKeepsTheAdaptersOrder() {
		String[] ids = { "KSFO", "KOAK", "KHWD", "KSQL" };
		Airports[] rows = new Airports[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Stored in lower case, yet getAirportList returns the identifiers matching the
			// adapter's upper-case ones.
			prefs.addAirport(app, ids[i].toLowerCase());
			rows[i] = airport("{\"identifier\":\"" + ids[i] + "\"}");
		}
		AirportArrayAdapter adapter = new AirportArrayAdapter(app, rows);
		int[][] moves = { { 0, 2 }, { 3, 1 }, { 1, 4 } };
		for (int[] m : moves) {
			adapter.moveAirport(m[0], m[1]);
			// The same moves are applied to the adapter and to the stored list; both must end in
			// the same order.
			UserPrefs.moveAirport(app, m[0], m[1]);
		}
		String[] order = prefs.getAirportList();
		for (int i = 0; i < ids.length; i++)
			assertEquals(adapter.values[i].getIdentifier(), order[i]);

		prefs.removeAirport(app, "khwd");
		assertFalse(prefs.airportListContains("KHWD"));
		assertEquals(3, prefs.getAirportCount());

		// Routes are stored upper-cased, and re-adding an existing route moves it to the front
		// with no duplicate, newest first.
		UserPrefs.addRecentRoute(app, "ksfo,ksjc");
		UserPrefs.addRecentRoute(app, "KOAK,KLVK");
		UserPrefs.addRecentRoute(app, "KSFO,KSJC");
		assertArrayEquals(new String[] { "KSFO,KSJC", "KOAK,KLVK" }, UserPrefs.getRecentRoutes(app));
	}

	@Test
	public void storedResponsesAndReloadFlagsArePerTag() {
		// With nothing stored, the time reads 0 rather than failing.
		assertFalse(UserPrefs.hasLastJsonResponseFor(app, "nearby"));
		assertEquals(0, UserPrefs.getLastJsonResponseTimeFor(app, "nearby"));

		UserPrefs.setShouldReloadFor(app, "nearby", true);
		assertFalse(UserPrefs.getShouldReloadFor(app, "favorites"));
		// Storing a response also clears that tag's reload flag and stamps the current time.
		UserPrefs.setLastJsonResponseFor(app, "nearby", "{\"airports\":[]}");

		assertEquals("{\"airports\":[]}", UserPrefs.getLastJsonResponseFor(app, "nearby"));
		assertTrue(UserPrefs.getLastJsonResponseTimeFor(app, "nearby") > System.currentTimeMillis() - 5000);
		assertFalse(UserPrefs.getShouldReloadFor(app, "nearby"));
		// Tags are exact keys, so "nearby_KSFO" is separate from "nearby".
		assertNull(UserPrefs.getLastJsonResponseFor(app, "nearby_KSFO"));
	}

	@Test
	public void requestsCarryTheMinimumsAndUnits() {
		prefs.setMetric(app, true);
		prefs.setTimeInLocal(app, false);
		UserPrefs.setNearbyDistance(app, 30);
		prefs.addAirport(app, "KSFO");
		prefs.addAirport(app, "KOAK");
		// The minimums and units are appended in this fixed order: metric=1 and local=0 come from
		// the flags, the rest from setUp.
		String choices = "&ceiling=1000&visibility=3&wind=20&crosswind=12&metric=1&local=0";
		String base = "http://weather-service.example/weather.json?";

		// With no location, the request lists the favourites joined by an encoded comma.
		assertEquals(base + "airports=KSFO%2CKOAK" + choices, prefs.getRequestString(app, null));
		Location here = new Location("gps");
		here.setLatitude(37.62);
		here.setLongitude(-122.38);
		assertEquals(base + "lat=37.62&lng=-122.38&distance=30" + choices, prefs.getRequestString(app, here));
		// The airport is trimmed and upper-cased before it goes into near=.
		assertEquals(base + "near=KSFO&distance=30" + choices, prefs.getRequestStringForAirport(app, " ksfo"));
		assertEquals(base + "route=KSFO%2CKSJC&distance=30" + choices, prefs.getRequestStringForRoute(app, "ksfo,ksjc"));
	}
}
