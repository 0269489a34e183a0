/*
 * Robolectric tests for the main list in each of its modes: Nearby by device location, Favorites,
 * Nearby an airport, Near a route, and the forecast time machine. start presets UserPrefs before
 * building the activity, so the tutorial is skipped and the chosen screen opens, then settles the
 * stub server's answers; rows reads each row's identifier, so lists compare as strings. Dialogs
 * are found by title among those shown and pressed through their buttons, toast buttons are found
 * by searching the view tree, and touch feeds raw MotionEvents for the edit-mode gestures. setUp
 * puts the device at 37.62, -122.38, which some tests override.
 */
package com.quavefen.shouldifly.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavefen.shouldifly.AirportFutureArrayAdapter;
import com.quavefen.shouldifly.AppTestHelper;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainAirportListTest {

	Context app;
	UserPrefs prefs;

	@Before
	public void setUp() {
		AppTestHelper.startServer();
		app = RuntimeEnvironment.getApplication();
		prefs = UserPrefs.getUserPrefs(app);
		AppTestHelper.setLocation(app, 37.62, -122.38);
	}

	@After
	public void tearDown() {
		AppTestHelper.stopServer();
	}

	/** Opens the app past the welcome on the given default screen, favourites preset. */
	MainAirportList start(String tab, String... favorites) {
		// viewed_tutorial marks the welcome as seen; firstRunWelcomesThenLoadsNearby shows the
		// flow without it.
		prefs.setTutorialViewed(app, "viewed_tutorial");
		prefs.setDefaultTab(app, tab);
		// Favourites are stored before the activity is built, in the given order, which is the
		// order Favorites lists them.
		for (String f : favorites)
			prefs.addAirport(app, f);
		MainAirportList a = Robolectric.buildActivity(MainAirportList.class).setup().get();
		AppTestHelper.settle();
		return a;
	}

	static ListView list(MainAirportList a) {
		return (ListView) a.findViewById(R.id.airportList);
	}

	static List<String> rows(MainAirportList a) {
		List<String> ids = new ArrayList<String>();
		ListView l = list(a);
		// The adapter is null before any load, such as when no location is known, and then the
		// result is empty.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			ids.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.identifier)).getText().toString());
		return ids;
	}

	/** The drawable a row's identifier box was set from. */
	static int box(MainAirportList a, int row) {
		ListView l = list(a);
		View v = l.getAdapter().getView(row, null, l).findViewById(R.id.identifier);
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** The latest showing dialog with this title. */
	static AlertDialog dialog(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched newest first, so after a dialog is reopened the live instance is returned and
		// not an earlier one with the same title.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			// String.valueOf turns a null title into the text null, so untitled dialogs neither
			// match nor throw.
			if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		}
		throw new AssertionError("no dialog " + title);
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Settling after the click lets any load the button started finish before the next
		// assertion.
		AppTestHelper.settle();
	}

	static String screen(MainAirportList a) {
		return AppTestHelper.texts(a.findViewById(android.R.id.content)).toString();
	}

	/** Taps the toast's button. */
	static boolean tap(View v, String text) {
		// Depth first from the given view, the first Button whose label equals text is clicked;
		// the tests start at android.R.id.content, where the toasts with buttons are drawn.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (tap(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static void type(AlertDialog d, int id, String text) {
		EditText e = (EditText) d.findViewById(id);
		e.setText(text);
		// IME_ACTION_GO acts as the keyboard's Go key, so these dialogs submit without a button
		// press.
		e.onEditorAction(EditorInfo.IME_ACTION_GO);
		AppTestHelper.settle();
	}

	/** Runs the drawer's slide, which moves on draw (computeScroll). */
	static void slide(MainAirportList a) {
		// Twenty steps of 50 ms move the looper clock a full second, long enough for the drawer to
		// finish opening or closing.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			a.findViewById(R.id.drawer_layout).computeScroll();
		}
	}

	/** The first run welcomes, loads Nearby, explains the report, opens the side list and Settings. */
	@Test
	public void firstRunWelcomesThenLoadsNearby() {
		// Without the tutorial flag the welcome holds back the first load: no rows until step 1 is
		// accepted, then the 8 nearby airports.
		MainAirportList a = Robolectric.buildActivity(MainAirportList.class).setup().get();
		AppTestHelper.settle();
		assertEquals("Nearby", a.getTitle());
		assertEquals(0, rows(a).size());
		press(dialog("Welcome to Takeoff! (1/7)"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(8, rows(a).size());

		press(dialog("Your First Report! (2/7)"), DialogInterface.BUTTON_POSITIVE);
		slide(a);
		assertTrue(a.isDrawerOpen());
		press(dialog("Personalize Takeoff (3/7)"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Accepting step 3 already marks the tutorial viewed, even though the titles count to 7.
		assertTrue(prefs.viewedTutorial());
	}

	/** The default screen chosen in Settings. */
	@Test
	public void opensOnTheDefaultScreen() {
		assertEquals("Favorites", start("Favorites", "KSJC").getTitle());
		MainAirportList near = start("KOAK");
		assertEquals("Nearby KOAK", near.getTitle());
		assertEquals("KOAK", rows(near).get(0));
		// With Graphics as the default, the Nearby list stays underneath and WeatherGraphicsList
		// is started on top.
		MainAirportList graphics = start("Graphics");
		assertEquals("Nearby", graphics.getTitle());
		assertEquals(WeatherGraphicsList.class.getName(),
				shadowOf(graphics).getNextStartedActivity().getComponent().getClassName());
	}

	/** The home button opens the side list; its entries switch the list or open a screen, and close it. */
	@Test
	public void sideListSwitchesModes() {
		MainAirportList a = start("Nearby", "KSJC");
		shadowOf(a).clickMenuItem(android.R.id.home);
		slide(a);
		assertTrue(a.isDrawerOpen());
		// Side list positions as these tests use them: 1 Nearby, 2 Favorites, 3 Nearby an airport,
		// 4 Near a route, 7 Settings.
		a.sideListView.performItemClick(null, 2, 0);
		AppTestHelper.settle();
		// A second slide lets the closing animation finish before isDrawerOpen is checked.
		slide(a);
		assertTrue(!a.isDrawerOpen());
		assertEquals("Favorites", a.getTitle());
		assertEquals("[KSJC]", rows(a).toString());
		a.sideListView.performItemClick(null, 1, 0);
		AppTestHelper.settle();
		assertEquals(8, rows(a).size());
		a.sideListView.performItemClick(null, 7, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** The airports around the device, nearest first, boxed by the user's minimums; no favourites menu. */
	@Test
	public void nearbyRowsColouredByMinimums() {
		MainAirportList a = start("Nearby");
		// The rows are ordered by distance from the fix set in setUp, nearest first.
		assertEquals("[KSFO, KHAF, KSQL, KOAK, KHWD, KPAO, KSJC, KLVK]", rows(a).toString());
		assertEquals(R.drawable.list_item_green_box, box(a, 0));
		assertEquals(R.drawable.list_item_red_box, box(a, 3)); // KOAK broken at 1,200ft
		assertEquals(R.drawable.list_item_yellow_box, box(a, 7)); // KLVK within a quarter of a limit
		// Add Airport is hidden outside Favorites, while Refresh stays.
		assertTrue(!shadowOf(a).getOptionsMenu().findItem(R.id.menu_add_airport).isVisible());
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.menu_list_refresh).isVisible());
	}

	/** Nearby rests on a location: with both providers off the prompt's "Not Now" falls back to Favorites. */
	@Test
	public void noLocationFallsBackToFavorites() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The fix is cleared and both the GPS and network providers disabled, so the activity has
		// no source of location.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainAirportList a = start("Nearby", "KSJC");
		press(dialog("Cannot Find Your Location"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Favorites", a.getTitle());
		assertEquals("[KSJC]", rows(a).toString());
	}

	/** Timer threads started since the given moment and still running. */
	static int timers(Set<Thread> before) throws InterruptedException {
		// The 200 ms pause gives cancelled timers' threads time to end before they are counted.
		Thread.sleep(200);
		int n = 0;
		// java.util.Timer names its thread Timer-N by default; leaving out the threads listed
		// before the activity was built ignores timers from elsewhere.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && !before.contains(t))
				n++;
		return n;
	}

	/** A GPS fix taken the given seconds into the run. */
	static Location fix(double lat, double lng, long seconds) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// elapsedRealtimeNanos sets the spacing between fixes: 0 s, then 301 s, one second past
		// the five-minute interval.
		l.setElapsedRealtimeNanos(seconds * 1000000000L);
		return l;
	}

	/**
	 * Nearby rests on the location listener: without a stored fix the first one loads Nearby, with one
	 * location timer left; a fix five minutes later (the listener's interval) leaves Favorites
	 * alone; leaving the app ends the listener.
	 */
	@Test
	public void locationFixesReloadOnlyNearby() throws InterruptedException {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With no stored fix, Nearby waits for the listener and starts with zero rows.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		prefs.setTutorialViewed(app, "viewed_tutorial");
		prefs.setDefaultTab(app, "Nearby");
		prefs.addAirport(app, "KSJC");
		ActivityController<MainAirportList> c = Robolectric.buildActivity(MainAirportList.class).setup();
		MainAirportList a = c.get();
		AppTestHelper.settle();
		assertEquals(0, rows(a).size());
		shadowOf(lm).simulateLocation(fix(37.62, -122.38, 0));
		AppTestHelper.settle();
		assertEquals(8, rows(a).size());
		assertEquals(1, timers(before));

		a.sideListView.performItemClick(null, 2, 0);
		AppTestHelper.settle();
		// Favorites loaded over a minute ago and due for a reload, as the widget marks it
		app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
				.putLong("json_time_favorites", System.currentTimeMillis() - 61000).apply();
		// The timestamp 61 s back and the reload flag make Favorites due for a reload; the title
		// and rows staying on Favorites show the fix did not switch back to Nearby.
		UserPrefs.setShouldReloadFor(app, "favorites", true);
		shadowOf(lm).simulateLocation(fix(37.51, -122.25, 301));
		AppTestHelper.settle();
		assertEquals("Favorites", a.getTitle());
		assertEquals("[KSJC]", rows(a).toString());

		// The activity is paused, stopped and destroyed in the order the system uses, and
		// afterwards the shadow holds no update listeners.
		c.pause().stop().destroy();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}

	/** Nearby and Nearby an airport rest on a non-empty answer: none in range tells how to widen the search. */
	@Test
	public void noAirportsInRangeSaysSo() {
		// 0, 0 lies far from every airport the stub knows.
		AppTestHelper.setLocation(app, 0, 0);
		MainAirportList a = start("Nearby");
		assertEquals(0, rows(a).size());
		// dialog throws when no showing dialog has this title, so the call itself is the
		// assertion.
		dialog("No Airports Found");
	}

	/** A valid, a corrected 3-letter and an invalid code; then one already added; then nothing. */
	@Test
	public void addsFavoritesCheckedByServer() {
		MainAirportList a = start("Favorites");
		// With no favourites stored, the Favorites step of the tutorial appears first, and
		// accepting it opens the add dialog.
		press(dialog("Favorites (1/7)"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog add = dialog("Enter Airport Identifiers");
		((TextView) shadowOf(add).getView()).setText("KSFO, sql, XXXX");
		press(add, DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen(a).contains("Added 2 airports."));
		assertTrue(shadowOf(dialog("Invalid Airport Code")).getMessage().toString().startsWith("We were unable to find: XXXX."));
		// Only the codes the server accepted are stored, in the order typed.
		assertArrayEquals(new String[] { "KSFO", "KSQL" }, prefs.getAirportList());
		assertEquals("[KSFO, KSQL]", rows(a).toString());

		shadowOf(a).clickMenuItem(R.id.menu_add_airport);
		add = dialog("Enter Airport Identifiers");
		((TextView) shadowOf(add).getView()).setText("ksfo");
		press(add, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(dialog("Airport Already Added")).getMessage().toString().startsWith("You have already added KSFO."));

		shadowOf(a).clickMenuItem(R.id.menu_add_airport);
		press(dialog("Enter Airport Identifiers"), DialogInterface.BUTTON_POSITIVE);
		// An empty field gives the format hint, and no airport is stored.
		assertTrue(shadowOf(dialog("Invalid Airport Code")).getMessage().toString().startsWith("Enter the 3 or 4 letter"));
		assertEquals(2, prefs.getAirportCount());
	}

	/** Adding a favourite rests on the server's check: without it the toast offers Retry, which asks again. */
	@Test
	public void validationFailureOffersRetry() {
		MainAirportList a = start("Favorites", "KSFO");
		// The server goes down after the list has loaded, so only the validation call fails.
		AppTestHelper.stopServer();
		shadowOf(a).clickMenuItem(R.id.menu_add_airport);
		AlertDialog add = dialog("Enter Airport Identifiers");
		((TextView) shadowOf(add).getView()).setText("KOAK");
		press(add, DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen(a).contains("There was a problem validating these airports. Please check your connection and try again."));
		assertEquals(1, prefs.getAirportCount());
		// Retry sits on the toast drawn in the content view; clicking it opens the add dialog
		// again.
		assertTrue(tap(a.findViewById(android.R.id.content), "Retry"));
		dialog("Enter Airport Identifiers");
	}

	static void touch(View v, int action, long time, float x, float y) {
		// Each event has downTime 0 and meta state 0; the spacing of the eventTime values sets the
		// drag and fling speeds the list sees, and recycle returns the event to its pool.
		MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** In edit mode a row dragged down moves, a row flung sideways goes; the stored order follows. */
	@Test
	public void editModeDragsAndFlings() {
		MainAirportList a = start("Favorites", "KSFO", "KOAK", "KSJC");
		shadowOf(a).clickMenuItem(R.id.menu_edit_list);
		ListView l = list(a);
		// Idling lets the list lay out in edit mode, so its child views and their sizes exist
		// before they are measured.
		shadowOf(Looper.getMainLooper()).idle();
		// x is the middle of the width; y0 is the middle of row 0 and y2 the same offset into row
		// 2, so the drag takes KSFO from the first row to the third.
		float x = l.getWidth() / 2f, y0 = l.getChildAt(0).getHeight() / 2f, y2 = l.getChildAt(2).getTop() + y0;
		// A slow vertical drag lasting 600 ms moves the row, giving KOAK, KSJC, KSFO.
		touch(l, MotionEvent.ACTION_DOWN, 0, x, y0);
		touch(l, MotionEvent.ACTION_MOVE, 300, x, y2);
		touch(l, MotionEvent.ACTION_UP, 600, x, y2);
		assertEquals("[KOAK, KSJC, KSFO]", rows(a).toString());
		assertArrayEquals(new String[] { "KOAK", "KSJC", "KSFO" }, prefs.getAirportList());

		// A fast sideways move, 290 px in 20 ms along the first row, flings it away, and that row
		// is now KOAK.
		touch(l, MotionEvent.ACTION_DOWN, 1000, 10, y0);
		touch(l, MotionEvent.ACTION_MOVE, 1010, 150, y0);
		touch(l, MotionEvent.ACTION_UP, 1020, 300, y0);
		assertEquals("[KSJC, KSFO]", rows(a).toString());
		assertArrayEquals(new String[] { "KSJC", "KSFO" }, prefs.getAirportList());
	}

	/** The airport's own row has no distance; the next airport's row made from it shows one. */
	static void recycledRowShowsDistance(MainAirportList a) {
		ListView l = list(a);
		// Row 0 is inflated fresh; passing it as convertView for row 1 checks that the adapter
		// turns distance back on in a reused view.
		View own = l.getAdapter().getView(0, null, l);
		assertEquals(View.GONE, own.findViewById(R.id.distance).getVisibility());
		assertEquals(View.VISIBLE, l.getAdapter().getView(1, own, l).findViewById(R.id.distance).getVisibility());
	}

	/** Nearby a typed airport; an unknown one gives a toast whose Retry asks again. */
	@Test
	public void nearbyAnAirport() {
		MainAirportList a = start("Nearby");
		a.sideListView.performItemClick(null, 3, 0);
		// Typed in lower case, the code is upper-cased in both the title and the first row.
		type(dialog("Nearby Airport"), R.id.dialogEditText, "koak");
		assertEquals("Nearby KOAK", a.getTitle());
		assertEquals("KOAK", rows(a).get(0));
		recycledRowShowsDistance(a);

		a.sideListView.performItemClick(null, 3, 0);
		type(dialog("Nearby Airport"), R.id.dialogEditText, "KZZZ");
		// An unknown airport empties the list instead of keeping the KOAK rows.
		assertTrue(screen(a).contains("We couldn't find the airport: KZZZ. Please try a different identifier."));
		assertEquals(0, rows(a).size());
		assertTrue(tap(a.findViewById(android.R.id.content), "Retry"));
		dialog("Nearby Airport");
	}

	/** Near a typed route, kept among the recent routes; one known waypoint gives a toast with Retry. */
	@Test
	public void nearARoute() {
		MainAirportList a = start("Nearby");
		a.sideListView.performItemClick(null, 4, 0);
		type(dialog("Near Route"), R.id.routeDialogEditText, "KSFO KSJC");
		// The title joins the waypoints with an arrow; the rows include both ends and an airport
		// between them.
		assertEquals("KSFO\u2192KSJC", a.getTitle());
		assertTrue(rows(a).containsAll(Arrays.asList("KSFO", "KSQL", "KSJC")));

		a.sideListView.performItemClick(null, 4, 0);
		type(dialog("Near Route"), R.id.routeDialogEditText, "KSFO, KZZZ");
		// The route with one unknown waypoint has fewer than 2 valid ones, so it is refused.
		assertTrue(screen(a).contains("We couldn't find 2 valid waypoints in your route. Please try again and check your waypoints."));
		assertTrue(tap(a.findViewById(android.R.id.content), "Retry"));
		ListView recent = (ListView) dialog("Near Route").findViewById(R.id.recentListView);
		// Recent routes are kept with commas and no spaces, so KSFO KSJC becomes KSFO,KSJC; the
		// newest comes first, including the refused route.
		assertEquals("KSFO,KZZZ", recent.getAdapter().getItem(0));
		assertEquals("KSFO,KSJC", recent.getAdapter().getItem(1));
	}

	/** Refresh is ignored within 2 s (real time) of the last load. */
	static void waitPastRefreshGuard() throws InterruptedException {
		// 2.1 s leaves 100 ms of margin over the 2 s guard; Thread.sleep is used because the guard
		// counts real time, not the looper clock.
		Thread.sleep(2100);
	}

	/** Refresh fetches again; with the server down the stored copy stays under "Last Updated". */
	@Test
	public void refreshFallsBackToStoredCopy() throws InterruptedException {
		MainAirportList a = start("Nearby");
		// The nearby response time serves as a marker that a fetch really took place.
		long first = UserPrefs.getLastJsonResponseTimeFor(app, "nearby");
		waitPastRefreshGuard();
		shadowOf(a).clickMenuItem(R.id.menu_list_refresh);
		AppTestHelper.settle();
		// A later time than the first proves the refresh reached the server rather than being
		// ignored.
		assertTrue(UserPrefs.getLastJsonResponseTimeFor(app, "nearby") > first);

		AppTestHelper.stopServer();
		waitPastRefreshGuard();
		shadowOf(a).clickMenuItem(R.id.menu_list_refresh);
		AppTestHelper.settle();
		assertEquals("There was a problem getting the weather from our servers. Please check your connection and try again.",
				ShadowToast.getTextOfLatestToast());
		TextView warning = (TextView) a.findViewById(R.id.outdatedWarning);
		assertEquals(View.VISIBLE, warning.getVisibility());
		assertTrue(warning.getText().toString().startsWith("Last Updated: "));
		// The 8 stored rows stay shown under the banner.
		assertEquals(8, rows(a).size());
	}

	/** Refresh rests on a stored copy: without one the list stays empty and no banner shows. */
	@Test
	public void serverDownWithoutStoredCopy() {
		// Stopped before the first load, so no copy is ever stored.
		AppTestHelper.stopServer();
		MainAirportList a = start("Nearby");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem getting the weather"));
		assertEquals(0, rows(a).size());
		assertEquals(View.GONE, a.findViewById(R.id.outdatedWarning).getVisibility());
	}

	/** The slider shows each airport's forecast period N hours ahead. */
	@Test
	public void timeMachineShowsForecastRows() {
		MainAirportList a = start("Nearby");
		shadowOf(a).clickMenuItem(R.id.menu_list_timemachine);
		press(dialog("Time Machine"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.timeMachineBar).getVisibility());
		SeekBar bar = (SeekBar) a.findViewById(R.id.timeMachine);
		for (int i = 0; i < 6; i++)
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("+6h", ((TextView) a.findViewById(R.id.timeMachineLabel)).getText().toString());
		assertTrue(list(a).getAdapter() instanceof AirportFutureArrayAdapter);
		assertEquals(8, rows(a).size());
		assertEquals(R.drawable.taf_list_item_yellow_box, box(a, 0)); // KSFO +4h..+10h: 18kt
		// the last stop is the longest forecast: KLVK's ends 55 hours after the current hour
		while (bar.getProgress() < bar.getMax())
			bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Both +54h and +55h are accepted, since the exact last stop depends on the run's clock.
		assertTrue(((TextView) a.findViewById(R.id.timeMachineLabel)).getText().toString().matches("\\+5[45]h"));

		// turned off: the current conditions again
		shadowOf(a).clickMenuItem(R.id.menu_list_timemachine);
		assertEquals(View.GONE, a.findViewById(R.id.timeMachineBar).getVisibility());
		assertEquals("Current", ((TextView) a.findViewById(R.id.timeMachineLabel)).getText().toString());
		assertTrue(!(list(a).getAdapter() instanceof AirportFutureArrayAdapter));
		assertEquals(R.drawable.list_item_green_box, box(a, 0));

		// nearby an airport, ahead in time
		a.sideListView.performItemClick(null, 3, 0);
		type(dialog("Nearby Airport"), R.id.dialogEditText, "KOAK");
		// The intro was already accepted earlier in this test, so this time the menu item turns
		// the time machine on with no dialog.
		shadowOf(a).clickMenuItem(R.id.menu_list_timemachine);
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("KOAK", rows(a).get(0));
		// The distance rule must hold for forecast rows as well.
		recycledRowShowsDistance(a);
	}

	/** The raw TAF link names the favourites. */
	@Test
	public void rawTafsOfFavorites() {
		MainAirportList a = start("Favorites", "KSFO", "KOAK");
		shadowOf(a).clickMenuItem(R.id.menu_list_raw_taf);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// station_ids lists the favourites comma joined, in stored order, followed by another
		// parameter.
		assertTrue(browser.getDataString().contains("station_ids=KSFO,KOAK&"));
	}
}
