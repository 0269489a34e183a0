/*
 * Wraps the "UserPrefs" preferences file with typed getters and setters. Most are static helpers
 * that take a Context and write through one-key put calls, saved with apply. Minimums are stored
 * per profile under "Profile_<n>" keys and are read and written for the selected profile unless a
 * profile is named; changing them sets the shared needsReload flag. The warning helpers compare
 * weather values with those minimums and turn the level into drawable ids, and withChoices adds
 * the same minimums and display choices to every weather request. Stored server responses carry a
 * time and a reload flag per tag.
 */
package com.quavefen.shouldifly.types;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.parse.ParseUser;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's settings, minimums, favourites and stored server responses, kept in the
 * SharedPreferences file "UserPrefs" so they survive a restart. One instance per app.
 * Warning levels: 0 green, 1 yellow (within a quarter of the limit), 2 red (past the limit).
 */
public class UserPrefs {
	static final String PREFS = "UserPrefs";
	static final String WEATHER_URL = "http://weather-service.example/weather.json?";
	/**
	 * The number of profile slots; getProfileList and refreshFromRemote loop over it.
	 */
	static final int PROFILES = 3;
	static final int MAX_RECENT_ROUTES = 10;
	// Keys per profile, the same names SettingsActivity.saveParseData puts on the remote user.
	static final String[] MINIMUM_KEYS = { "_min_ceiling", "_min_visibility", "_max_total_wind", "_max_crosswind" };
	/**
	 * Defaults in MINIMUM_KEYS order: ceiling, visibility, total wind, crosswind.
	 */
	static final int[] MINIMUM_DEFAULTS = { 3000, 5, 20, 10 };
	// By level; the plain form (index 0) is the no-warning icon on the dark details screen.
	static final int[] CLOUD_ICONS = { R.drawable.cloud_icon, R.drawable.cloud_icon_dark,
		R.drawable.cloud_icon_yellow, R.drawable.cloud_icon_red };
	static final int[] VISIBILITY_ICONS = { R.drawable.visibility_icon, R.drawable.visibility_icon_dark,
		R.drawable.visibility_icon_yellow, R.drawable.visibility_icon_red };
	/**
	 * Name suffixes in the same order as the icon arrays, with index 0 being the plain name.
	 */
	static final String[] LEVEL_SUFFIXES = { "", "_dark", "_yellow", "_red" };

	/**
	 * The shared instance, replaced when a different application context asks for it.
	 */
	private static UserPrefs userPrefs;
	private final Context context;
	/**
	 * Set whenever the selected profile or a minimum changes, or when remote minimums are copied
	 * in; nothing in this class clears it.
	 */
	public boolean needsReload = false;

	private UserPrefs(Context appContext) {
		context = appContext;
	}

	/**
	 * Keeps the application context rather than the caller's, so an Activity passed in is not the
	 * one held by the shared instance.
	 */
	public static synchronized UserPrefs getUserPrefs(Context context) {
		Context app = context.getApplicationContext();
		if (userPrefs == null || userPrefs.context != app)
			userPrefs = new UserPrefs(app);
		return userPrefs;
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static void put(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	static void put(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	static void put(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	// --- profiles and minimums

	public static String[] getProfileList(Context context) {
		// Three slots, each named by its stored name, or "Profile 1" to "Profile 3" when none is
		// stored.
		String[] names = new String[PROFILES];
		for (int i = 0; i < PROFILES; i++)
			names[i] = prefs(context).getString("Profile_" + i + "_name", "Profile " + (i + 1));
		return names;
	}

	public static void setProfileList(Context context, String[] names) {
		for (int i = 0; i < names.length; i++)
			put(context, "Profile_" + i + "_name", names[i]);
	}

	public static int getSelectedProfile(Context context) {
		return prefs(context).getInt("selected_profile", 0);
	}

	public void setSelectedProfile(Context context, int profile) {
		put(context, "selected_profile", profile);
		needsReload = true;
	}

	int getMinimum(Context context, int profile, int which) {
		// The key is the profile followed by the suffix, e.g. profile 1 ceiling reads
		// "Profile_1_min_ceiling" and falls back to 3000.
		return prefs(context).getInt("Profile_" + profile + MINIMUM_KEYS[which], MINIMUM_DEFAULTS[which]);
	}

	void setMinimum(Context context, int which, int value) {
		// Always writes to the currently selected profile, never to a named one.
		put(context, "Profile_" + getSelectedProfile(context) + MINIMUM_KEYS[which], value);
		needsReload = true;
	}

	public int getMinCeilingForProfile(Context context, int profile) { return getMinimum(context, profile, 0); }
	public int getMinVisibilityForProfile(Context context, int profile) { return getMinimum(context, profile, 1); }
	public int getMaxTotalWindForProfile(Context context, int profile) { return getMinimum(context, profile, 2); }
	public int getMaxCrosswindForProfile(Context context, int profile) { return getMinimum(context, profile, 3); }

	public int getMinCeiling(Context context) { return getMinCeilingForProfile(context, getSelectedProfile(context)); }
	public int getMinVisibility(Context context) { return getMinVisibilityForProfile(context, getSelectedProfile(context)); }
	public int getMaxTotalWind(Context context) { return getMaxTotalWindForProfile(context, getSelectedProfile(context)); }
	public int getMaxCrosswind(Context context) { return getMaxCrosswindForProfile(context, getSelectedProfile(context)); }

	public void setMinCeiling(Context context, int value) { setMinimum(context, 0, value); }
	public void setMinVisibility(Context context, int value) { setMinimum(context, 1, value); }
	public void setMaxTotalWind(Context context, int value) { setMinimum(context, 2, value); }
	public void setMaxCrosswind(Context context, int value) { setMinimum(context, 3, value); }

	/** current + change, kept within min..max. */
	public static int getValueFromChange(int current, int change, int min, int max) {
		// For example, current 9800, change 500, min 0 and max 10000 give 10000, and a change of
		// -10000 gives 0.
		return Math.max(min, Math.min(max, current + change));
	}

	// --- warning levels

	static int levelBelow(float value, float minimum) {
		// The level for a value that must stay at or above a minimum, e.g. with minimum 3000: 2500
		// is 2, 3500 (under 3750) is 1, and 4000 is 0.
		return value < minimum ? 2 : (value < minimum * 1.25f ? 1 : 0);
	}

	static int levelAbove(int value, int maximum) {
		// The level for a value that must stay at or below a maximum, e.g. with maximum 20: 25 is
		// 2, 16 (over 15) is 1, and 15 is 0.
		return value > maximum ? 2 : (value > maximum * 0.75f ? 1 : 0);
	}

	public int getCeilingColorBasic(Context context, int ceiling) {
		return levelBelow(ceiling, getMinCeiling(context));
	}

	public int getBasicTotalWindColor(Context context, int velocity) {
		return levelAbove(velocity, getMaxTotalWind(context));
	}

	public int getBasicCrosswindColor(Context context, int crosswind) {
		return levelAbove(crosswind, getMaxCrosswind(context));
	}

	// --- icons: index into LEVEL_SUFFIXES, the plain form only for no warning outside lists

	static int iconIndex(int level, boolean list) {
		// Level 0 maps to index 0 (plain) outside lists and to 1 ("_dark") in lists; levels 1 and
		// 2 always map to 2 and 3.
		return level == 0 && !list ? 0 : level + 1;
	}

	static int drawable(Context context, String name) {
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	static String strength(int knots) {
		// The name part by wind speed: 0 knots gives "_calm", 1 to 9 gives "_mid", and 10 or more
		// adds nothing.
		return knots == 0 ? "_calm" : (knots < 10 ? "_mid" : "");
	}

	/** The named weather icon in the level's form, else the cloud icon. */
	public int getCeilingColor(Context context, int ceiling, boolean list, String weatherIcon) {
		int index = iconIndex(getCeilingColorBasic(context, ceiling), list);
		// For example, a list row below the minimum with weatherIcon "rain" looks up "rain_red".
		// When that drawable is missing or weatherIcon is null, cloud_icon_red is used instead.
		int id = weatherIcon == null ? 0 : drawable(context, weatherIcon + LEVEL_SUFFIXES[index]);
		return id != 0 ? id : CLOUD_ICONS[index];
	}

	/**
	 * 0 is the open-ended top value ("6+sm"/"10+km"); forecasts also use 6.21 and 9.99 for it.
	 */
	public int getVisibilityColor(Context context, float visibility, boolean list, boolean forecast) {
		int level = 0;
		// Those top values always count as level 0, so they never trip the minimum.
		if (visibility != 0.0f && !(forecast && (visibility == 6.21f || visibility == 9.99f)))
			level = levelBelow(visibility, getMinVisibility(context));
		return VISIBILITY_ICONS[iconIndex(level, list)];
	}

	public int getTotalWindColor(Context context, int velocity, boolean right, boolean list) {
		// For example, 12 knots against a maximum of 20 in a list gives level 0, index 1 and the
		// name "wind_icon_dark". 5 knots on the right side gives "wind_icon_mid_dark_flipped".
		return drawable(context, "wind_icon" + strength(velocity)
				+ LEVEL_SUFFIXES[iconIndex(getBasicTotalWindColor(context, velocity), list)] + (right ? "_flipped" : ""));
	}

	public int getCrosswindColor(Context context, int crosswind, boolean right) {
		return drawable(context, "crosswind_icon" + strength(crosswind)
				+ LEVEL_SUFFIXES[getBasicCrosswindColor(context, crosswind) + 1] + (right ? "_flipped" : ""));
	}

	/** Ranked as Airports.getBackgroundColor: a present no-fly list is red. */
	public static int getWarningColor(Airports airport) {
		// No warnings gives the plain icon. Otherwise a non-null no-fly list gives red, and
		// anything else gives yellow.
		if (airport.getTotalWarningCount() == 0)
			return R.drawable.warning_icon_details;
		return airport.getNoFlyReasons() != null ? R.drawable.warning_icon_details_red
				: R.drawable.warning_icon_details_yellow;
	}

	// --- requests

	String withChoices(Context context, String mode) {
		// Appends the selected profile's four minimums, then metric and local time as 1 or 0, e.g.
		// defaults give "&ceiling=3000&visibility=5&wind=20&crosswind=10&metric=0&local=1".
		return WEATHER_URL + mode
				+ "&ceiling=" + getMinCeiling(context) + "&visibility=" + getMinVisibility(context)
				+ "&wind=" + getMaxTotalWind(context) + "&crosswind=" + getMaxCrosswind(context)
				+ "&metric=" + (getMetric() ? 1 : 0) + "&local=" + (getTimeInLocal(context) ? 1 : 0);
	}

	/** The favourites when location is null, else the airports within the nearby distance of it. */
	public String getRequestString(Context context, Location location) {
		// Without a location the favourites go as one encoded string. With one, the latitude,
		// longitude and current nearby distance are sent instead.
		if (location == null)
			return withChoices(context, "airports=" + Uri.encode(getAirportListString()));
		return withChoices(context, "lat=" + location.getLatitude() + "&lng=" + location.getLongitude()
				+ "&distance=" + getNearbyDistance(context));
	}

	public String getRequestStringForAirport(Context context, String airport) {
		// The identifier is trimmed and upper-cased before encoding, so " ksfo" and "KSFO" make
		// the same request.
		return withChoices(context, "near=" + Uri.encode(airport.trim().toUpperCase())
				+ "&distance=" + getNearbyDistance(context));
	}

	public String getRequestStringForRoute(Context context, String route) {
		return withChoices(context, "route=" + Uri.encode(route.trim().toUpperCase())
				+ "&distance=" + getNearbyDistance(context));
	}

	// --- stored responses, per tag

	public static void setLastJsonResponseFor(Context context, String tag, String json) {
		// One edit stores the body, its time in milliseconds and a cleared reload flag, so storing
		// a response undoes setShouldReloadFor(tag, true).
		prefs(context).edit().putString("json_" + tag, json)
				.putLong("json_time_" + tag, System.currentTimeMillis())
				.putBoolean("reload_" + tag, false).apply();
	}

	public static String getLastJsonResponseFor(Context context, String tag) {
		return prefs(context).getString("json_" + tag, null);
	}

	public static long getLastJsonResponseTimeFor(Context context, String tag) {
		// Gives 0 when nothing was ever stored for the tag.
		return prefs(context).getLong("json_time_" + tag, 0);
	}

	public static boolean hasLastJsonResponseFor(Context context, String tag) {
		return getLastJsonResponseFor(context, tag) != null;
	}

	public static boolean getShouldReloadFor(Context context, String tag) {
		// Defaults to false, so a tag that was never flagged does not reload.
		return prefs(context).getBoolean("reload_" + tag, false);
	}

	public static void setShouldReloadFor(Context context, String tag, boolean reload) {
		put(context, "reload_" + tag, reload);
	}

	public static String getLastResponseFor(Context context, String key) {
		// Plain responses use their own "response_" keys, kept apart from the tagged JSON ones.
		return prefs(context).getString("response_" + key, null);
	}

	public static void setLastResponseFor(Context context, String key, String response) {
		put(context, "response_" + key, response);
	}

	// --- favourite airports, kept in order as "KSFO,KOAK"

	static String[] airports(Context context) {
		// An empty stored string becomes an empty array, because splitting "" on commas would give
		// one empty entry.
		String list = prefs(context).getString("airports", "");
		return list.length() == 0 ? new String[0] : list.split(",");
	}

	static void setAirports(Context context, List<String> airports) {
		StringBuilder b = new StringBuilder();
		for (String a : airports)
			b.append(b.length() > 0 ? "," : "").append(a);
		put(context, "airports", b.toString());
	}

	public String[] getAirportList() {
		return airports(context);
	}

	/** sorted: alphabetical instead of the user's order. */
	public String[] getAirportList(boolean sorted) {
		// airports builds a new array on each call, so sorting it leaves the stored order
		// unchanged.
		String[] list = airports(context);
		if (sorted)
			Arrays.sort(list);
		return list;
	}

	public int getAirportCount() {
		return airports(context).length;
	}

	public String getAirportListString() {
		return prefs(context).getString("airports", "");
	}

	public boolean airportListContains(String airport) {
		// Compares ignoring case and trims only the argument; addAirport stores entries already
		// trimmed and upper-cased.
		for (String a : airports(context))
			if (a.equalsIgnoreCase(airport.trim()))
				return true;
		return false;
	}

	public void addAirport(Context context, String airport) {
		// Duplicates in any case are ignored, and new airports go last.
		if (airportListContains(airport))
			return;
		List<String> list = new ArrayList<String>(Arrays.asList(airports(context)));
		list.add(airport.trim().toUpperCase());
		setAirports(context, list);
	}

	public void removeAirport(Context context, String airport) {
		List<String> list = new ArrayList<String>();
		for (String a : airports(context))
			if (!a.equalsIgnoreCase(airport.trim()))
				list.add(a);
		setAirports(context, list);
	}

	/** Moves exactly as AirportArrayAdapter.moveAirport, so screen and stored order agree. */
	public static void moveAirport(Context context, int from, int to) {
		// to is checked against the size before the remove, e.g. [A,B,C,D] moved from 0 to 2 gives
		// [B,C,A,D], and a to of 4 or more changes nothing.
		List<String> list = new ArrayList<String>(Arrays.asList(airports(context)));
		if (to < list.size()) {
			list.add(to, list.remove(from));
			setAirports(context, list);
		}
	}

	// --- recent routes, newest first

	public static String[] getRecentRoutes(Context context) {
		try {
			// Stored as a JSON array string. A missing key reads as "[]", and unreadable JSON
			// gives an empty array.
			JSONArray routes = new JSONArray(prefs(context).getString("recent_routes", "[]"));
			String[] result = new String[routes.length()];
			for (int i = 0; i < result.length; i++)
				result[i] = routes.getString(i);
			return result;
		} catch (JSONException e) {
			return new String[0];
		}
	}

	public static void addRecentRoute(Context context, String route) {
		// For example, existing [A,B,C] plus " b " stores [B,A,C]: the new route goes first, its
		// older copy is dropped, and at most MAX_RECENT_ROUTES are kept.
		String normal = route.trim().toUpperCase();
		JSONArray routes = new JSONArray();
		routes.put(normal);
		for (String r : getRecentRoutes(context))
			if (!r.equals(normal) && routes.length() < MAX_RECENT_ROUTES)
				routes.put(r);
		put(context, "recent_routes", routes.toString());
	}

	// --- favourite graphics

	public static Set<String> getFavoriteGraphics(Context context) {
		// Returns a copy because the set SharedPreferences hands out must not be changed; add and
		// remove edit the copy and store it back.
		return new HashSet<String>(prefs(context).getStringSet("favorite_graphics", new HashSet<String>()));
	}

	public static void addToFavoriteGraphics(Context context, String name) {
		Set<String> faves = getFavoriteGraphics(context);
		faves.add(name);
		prefs(context).edit().putStringSet("favorite_graphics", faves).apply();
	}

	public static void removeFromFavoriteGraphics(Context context, String name) {
		Set<String> faves = getFavoriteGraphics(context);
		faves.remove(name);
		prefs(context).edit().putStringSet("favorite_graphics", faves).apply();
	}

	// --- display choices

	public boolean getMetric() {
		return prefs(context).getBoolean("metric", false);
	}

	public void setMetric(Context context, boolean metric) {
		put(context, "metric", metric);
	}

	public boolean getClockInMilitary(Context context) {
		return prefs(context).getBoolean("clock_military", false);
	}

	public void setClockInMilitary(Context context, boolean military) {
		put(context, "clock_military", military);
	}

	public static boolean getTemperatureInFahrenheit(Context context) {
		return prefs(context).getBoolean("temperature_fahrenheit", true);
	}

	public static void setTemperatureInFahrenheit(Context context, boolean fahrenheit) {
		put(context, "temperature_fahrenheit", fahrenheit);
	}

	public boolean getTimeInLocal(Context context) {
		return prefs(context).getBoolean("time_local", true);
	}

	public void setTimeInLocal(Context context, boolean local) {
		put(context, "time_local", local);
	}

	/** "Nearby", "Favorites", "Graphics" or an airport identifier. */
	public String getDefaultTab(Context context) {
		// Gives "Nearby" when nothing was chosen.
		return prefs(context).getString("default_tab", "Nearby");
	}

	public void setDefaultTab(Context context, String tab) {
		put(context, "default_tab", tab);
	}

	/** Nautical miles. */
	public static int getNearbyDistance(Context context) {
		// Gives 50 when nothing was set; FiltersFragment keeps the value between 10 and 250.
		return prefs(context).getInt("nearby_distance", 50);
	}

	public static void setNearbyDistance(Context context, int distance) {
		put(context, "nearby_distance", distance);
	}

	// --- first-run flags

	public boolean viewedTutorial() {
		// setTutorialViewed marks whatever key it is given, so callers must pass these same key
		// strings to mark them seen.
		return getTutorialViewed(context, "viewed_tutorial");
	}

	public boolean viewedSettingsTutorial() {
		return getTutorialViewed(context, "viewed_settings_tutorial");
	}

	public void setTutorialViewed(Context context, String key) {
		put(context, key, true);
	}

	public static boolean getTutorialViewed(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	// --- sync

	/**
	 * After a log-in: copies the minimums the remote user holds onto the profiles, dismisses the
	 * dialog and, when refresh is set and the context is SettingsActivity, shows the new values.
	 */
	public static void refreshFromRemote(Context context, boolean refresh, ProgressDialog dialog) {
		// Copies only the minimums the remote user holds, all in one edit; local values for keys
		// it lacks stay as they were. The dialog is dismissed even when no one is logged in.
		ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			SharedPreferences.Editor editor = prefs(context).edit();
			for (int i = 0; i < PROFILES; i++)
				for (String suffix : MINIMUM_KEYS)
					if (user.has("Profile_" + i + suffix))
						editor.putInt("Profile_" + i + suffix, user.getInt("Profile_" + i + suffix));
			editor.apply();
			getUserPrefs(context).needsReload = true;
		}
		if (dialog != null)
			dialog.dismiss();
		if (refresh && context instanceof SettingsActivity)
			((SettingsActivity) context).refreshMinimumsFromChange();
	}
}
