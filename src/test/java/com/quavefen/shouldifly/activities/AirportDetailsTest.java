/*
 * Robolectric tests for the airport details screen, reached the way a user reaches it. list opens
 * MainAirportList on the airports nearby one identifier, tap clicks its first row and captures the
 * intent, and details builds AirportDetailsTabWithTabs from that intent on a chosen tab. Each
 * tab's fragment is found by the tag the pager's fragment adapter gives it, and its views are read
 * as text, row lists or background resource ids. Several tests stop the server midway and rebuild
 * the details from the same intent to reach the stored-copy and offline paths.
 */
package com.quavefen.shouldifly.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quavefen.shouldifly.AppTestHelper;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class AirportDetailsTest {

	Context app;
	/**
	 * Set by list and read by tap, so each tap must follow the list call whose activity it should
	 * click in.
	 */
	MainAirportList main;

	@Before
	public void setUp() {
		AppTestHelper.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppTestHelper.stopServer();
		// Passing null makes TimeZone fall back to the JVM's own default, undoing currentTab's
		// Denver zone for the tests that follow.
		TimeZone.setDefault(null);
	}

	/** Opens the app on the airports nearby the given one; its own row is the first. */
	ListView list(String id) {
		UserPrefs prefs = UserPrefs.getUserPrefs(app);
		// Marking the tutorial viewed keeps the welcome dialog off the list; a default tab holding
		// an identifier opens the Nearby-that-airport mode with that airport first.
		prefs.setTutorialViewed(app, "viewed_tutorial");
		prefs.setDefaultTab(app, id);
		main = Robolectric.buildActivity(MainAirportList.class).setup().get();
		AppTestHelper.settle();
		return (ListView) main.findViewById(R.id.airportList);
	}

	/** Taps the first row; the intent it starts. */
	Intent tap(ListView l) {
		l.getAdapter().getView(0, null, l).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each tap's intent
		// can be read only once.
		return shadowOf(main).getNextStartedActivity();
	}

	static AirportDetailsTabWithTabs details(Intent intent, int tab) {
		AirportDetailsTabWithTabs a = Robolectric.buildActivity(AirportDetailsTabWithTabs.class, intent).setup().get();
		// The tab is selected before settle, so that the tab's own loads have started and settle
		// waits for them.
		a.getActionBar().setSelectedNavigationItem(tab);
		AppTestHelper.settle();
		return a;
	}

	static View page(AirportDetailsTabWithTabs a, int tab) {
		// The tag android:switcher:<pager id>:<position> is the one FragmentPagerAdapter gives its
		// fragments; if that tab's fragment was never created the lookup returns null and getView
		// throws.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Each list row's views, made by its adapter; the spacer rows left out. */
	static List<View> rows(View page, int listId) {
		ListView l = (ListView) page.findViewById(listId);
		List<View> out = new ArrayList<View>();
		// When headers exist, getAdapter() is the header-wrapping adapter, so the absolute
		// position i, counted from the header count, reaches the matching data row.
		for (int i = l.getHeaderViewsCount(); i < l.getCount() - l.getFooterViewsCount(); i++)
			out.add(l.getAdapter().getView(i, null, l));
		return out;
	}

	static List<String> texts(View page, int listId) {
		List<String> out = new ArrayList<String>();
		for (View row : rows(page, listId))
			out.add(((TextView) row).getText().toString());
		return out;
	}

	static int drawn(View v) {
		// Reads the drawable resource the background was created from, so colour boxes compare as
		// R.drawable ids.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Wind with gusts per runway end, a cloud layer, the no-fly reason and its red bar; then a clear sky; °F rounded. */
	@Test
	public void currentTab() {
		// UTC times on a device in another zone, 24-hour clock
		TimeZone.setDefault(TimeZone.getTimeZone("America/Denver"));
		UserPrefs.getUserPrefs(app).setTimeInLocal(app, false);
		UserPrefs.getUserPrefs(app).setClockInMilitary(app, true);
		Intent intent = tap(list("KPAO"));
		AirportDetailsTabWithTabs a = details(intent, 0);
		View p = page(a, 0);
		assertEquals("KPAO", a.getTitle());
		String observed = ((Airports) intent.getSerializableExtra("airport_details")).getReportTime();
		// The subtitle must hold the report's age, then five characters of the report time taken
		// from index 11 onward, then UTC; in Denver, UTC proves that setTimeInLocal(false) was
		// honoured.
		assertTrue(a.getActionBar().getSubtitle().toString().startsWith("15 minutes ago (" + observed.substring(11, 16) + " UTC "));
		// The \d{6}Z group accepts any observation time, so only the rest of the report is fixed.
		assertTrue(text(p, R.id.rawMetar).matches("KPAO \\d{6}Z 26014G22KT 10SM SCT035 19/08 A3000"));
		// The 12 kt steady crosswind, not the 19 kt gust value, is what is set against the 10 kt
		// maximum.
		assertEquals("• Crosswind 12kts on 31 is above your 10kts maximum", text(p, R.id.warningText));
		assertEquals(app.getColor(R.color.detail_bar_red), ((ColorDrawable) p.findViewById(R.id.colorBar).getBackground()).getColor());
		assertEquals("Scattered @ 3,500ft", text(p, R.id.cloudText));
		assertEquals("260° @ 14-22kts", text(p, R.id.windText));
		ViewGroup runways = (ViewGroup) p.findViewById(R.id.runwayWindsHolder);
		// Each runway end gives crosswind then headwind as steady-gust ranges; their 12:7 and
		// 19:11 ratios both fit a 60° angle between the 260° wind and the runway.
		assertEquals("[• 31:, 12-19kts, 7-11kts, 2,443x70ft asphalt, • 13:, 12-19kts, 7-11kts, 2,443x70ft asphalt]",
				AppTestHelper.texts(runways).toString());
		assertEquals(R.drawable.arrow_right_cross, shadowOf(((ImageView) runways.getChildAt(2).findViewById(R.id.runwayCrosswindIcon)).getDrawable()).getCreatedFromResId());
		assertEquals("Flight Rules: VFR", text(p, R.id.flightText));
		assertEquals("ATIS 135.27\nTower 118.60", text(p, R.id.frequencyText));
		// The up button only finishes the details; no new list activity is started.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		// A second list call builds a fresh MainAirportList and replaces main, so this tap clicks
		// in the new activity.
		intent = tap(list("KSQL"));
		p = page(details(intent, 0), 0);
		assertEquals("Sky Clear", text(p, R.id.cloudText));
		assertEquals("Variable @ 4kts", text(p, R.id.windText));
		assertEquals(View.GONE, p.findViewById(R.id.warningRow).getVisibility());
		// the same report with its cloud and reason lists sent empty
		Gson gson = new Gson();
		// The Airports extra goes through Gson so that its JSON fields can be edited, then comes
		// back as an object under the same extra key.
		JsonObject json = gson.toJsonTree(intent.getSerializableExtra("airport_details")).getAsJsonObject();
		for (String list : new String[] { "clouds", "no_fly_reasons", "warning_reasons" })
			json.add(list, new JsonArray());
		intent.putExtra("airport_details", gson.fromJson(json, Airports.class));
		p = page(details(intent, 0), 0);
		assertEquals("Sky Clear", text(p, R.id.cloudText));
		assertEquals("", text(p, R.id.warningText));

		// 12/11 °C: the list and the details agree on 53.6/51.8 °F rounded
		ListView l = list("KHAF");
		// 12 °C and 11 °C give 53.6 °F and 51.8 °F, rounded to 54 and 52; 94% is the relative
		// humidity for that temperature and dew point.
		assertEquals("54°F / 52°F (94%)", text(l.getAdapter().getView(0, null, l), R.id.tempIconValue));
		assertTrue(text(page(details(tap(l), 0), 0), R.id.tempText).startsWith("Temperature: 54°F (12°C) \nDew Point: 52°F (11°C)"));
	}

	/** The raw TAF under its caption, then one row per period boxed by its worst value. */
	@Test
	public void forecastTab() {
		// Tab 1 is the forecast; its subtitle gives the forecast's age, two hours here.
		AirportDetailsTabWithTabs a = details(tap(list("KSFO")), 1);
		assertTrue(a.getActionBar().getSubtitle().toString().startsWith("2 hours ago ("));
		// Row 0 is the raw TAF block and the period rows follow it, hence the subList from 1.
		List<View> rows = rows(page(a, 1), R.id.forecastListView);
		assertEquals("KSFO Forecast", text(rows.get(0), R.id.rawTafCaption));
		assertTrue(text(rows.get(0), R.id.rawTaf).startsWith("KSFO "));
		List<String> periods = new ArrayList<String>();
		for (View row : rows.subList(1, rows.size()))
			periods.add(text(row, R.id.cloudIconValue) + " " + drawn(row.findViewById(R.id.identifier)));
		// Each period's box takes the colour of its worst value: the third period's 1,200ft
		// ceiling is red, while the first two have no ceiling yet still differ, green and yellow.
		assertEquals(Arrays.asList("No Ceiling " + R.drawable.taf_list_item_green_box, "No Ceiling " + R.drawable.taf_list_item_yellow_box,
				"1,200ft " + R.drawable.taf_list_item_red_box), periods);
	}

	/** A Time Machine row opens the details on the Forecast tab. */
	@Test
	public void timeMachineRowOpensForecast() {
		ListView l = list("KSFO");
		shadowOf(main).clickMenuItem(R.id.menu_list_timemachine);
		AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
		intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((SeekBar) main.findViewById(R.id.timeMachine)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Built without details(), which would select a tab itself and hide whether the activity
		// chose tab 1 on its own.
		AirportDetailsTabWithTabs a = Robolectric.buildActivity(AirportDetailsTabWithTabs.class, tap(l)).setup().get();
		AppTestHelper.settle();
		// Both the action bar's selection and the pager's position are checked, as each can be set
		// without the other.
		assertEquals(1, a.getActionBar().getSelectedNavigationIndex());
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(a.getActionBar().getSubtitle().toString().startsWith("2 hours ago ("));
	}

	/** The NOTAMs on red, yellow and green by risk; when the server is down, the stored copy under the offline notice. */
	@Test
	public void notamsTab() {
		Intent intent = tap(list("KSFO"));
		List<View> rows = rows(page(details(intent, 2), 2), R.id.notamsListView);
		List<String> shown = new ArrayList<String>();
		for (View row : rows)
			shown.add(((TextView) row).getText() + " " + drawn(row));
		assertEquals(Arrays.asList("Runway 01R/19L closed daily 0600-1400. " + R.drawable.details_raw_data_background_red,
				"Taxiway A closed between A1 and A2. " + R.drawable.details_raw_data_background_yellow,
				"Crane 250ft above ground 0.5nm east of the field, lighted. " + R.drawable.details_raw_data_background), shown);
		rows.get(0).performClick();
		assertEquals("!SFO 01/123 SFO RWY 01R/19L CLSD 0600-1400 DLY", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		// The first load stored the NOTAMs, so rebuilding from the same intent with the server
		// down gives a red notice row plus the 3 stored rows, 4 in all.
		AppTestHelper.stopServer();
		rows = rows(page(details(intent, 2), 2), R.id.notamsListView);
		assertEquals(4, rows.size());
		assertEquals("*** These NOTAMs are from the last time you loaded them. We were unable to load the most current NOTAMs. ***",
				((TextView) rows.get(0)).getText().toString());
		assertEquals(R.drawable.details_raw_data_background_red, drawn(rows.get(0)));
		assertEquals("Runway 01R/19L closed daily 0600-1400.", ((TextView) rows.get(1)).getText().toString());
	}

	/** The historical METARs; when the server is down, the stored copy under its notice. */
	@Test
	public void historicalTab() {
		Intent intent = tap(list("KOAK"));
		// The historical tab reuses the notamsListView id for its list.
		List<String> metars = texts(page(details(intent, 3), 3), R.id.notamsListView);
		assertEquals(2, metars.size());
		assertTrue(metars.get(0).matches("KOAK \\d{6}Z .*"));

		AppTestHelper.stopServer();
		List<String> stored = texts(page(details(intent, 3), 3), R.id.notamsListView);
		assertEquals("*** These historical METARs are from the last time you loaded them. We were unable to load the most current reports. ***", stored.get(0));
		// The stored copy equals the earlier live list, shifted down by the notice row.
		assertEquals(metars, stored.subList(1, 3));
	}

	/** NOTAMs and Historical with the server down and nothing stored: the tabs and a toast say so. */
	@Test
	public void serverDownWithNothingStored() {
		Intent intent = tap(list("KSFO"));
		// Stopped before the details are first built, so nothing was stored for either tab in this
		// test.
		AppTestHelper.stopServer();
		AirportDetailsTabWithTabs a = details(intent, 2);
		assertEquals(Arrays.asList("Unable to retrieve NOTAMs. Please check your connection."), texts(page(a, 2), R.id.notamsListView));
		assertEquals("There was a problem retrieving your reports. Please check your connection and try again.", ShadowToast.getTextOfLatestToast());
		a.getActionBar().setSelectedNavigationItem(3);
		AppTestHelper.settle();
		assertEquals(Arrays.asList("Unable to retrieve historical METARs. Please check your connection."), texts(page(a, 3), R.id.notamsListView));
	}

	/** NOTAMs and Historical: airports without NOTAMs, one without past reports. */
	@Test
	public void noneFound() {
		assertEquals(Arrays.asList("No NOTAMs found."), texts(page(details(tap(list("KPAO")), 2), 2), R.id.notamsListView));
		// listed by the server with an empty list
		assertEquals(Arrays.asList("No NOTAMs found."), texts(page(details(tap(list("KSQL")), 2), 2), R.id.notamsListView));
		assertEquals(Arrays.asList("No historical METARs found."), texts(page(details(tap(list("KHAF")), 3), 3), R.id.notamsListView));
	}

	/** Details rebuilt by the system have no airport: the app restarts at the list. */
	@Test
	public void rebuiltDetailsReturnToList() {
		// setup() takes the activity to resumed; recreate then destroys and rebuilds it as the
		// system does on a configuration change.
		ActivityController<AirportDetailsTabWithTabs> c = Robolectric.buildActivity(AirportDetailsTabWithTabs.class, tap(list("KSFO"))).setup();
		c.recreate();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MainAirportList.class.getName(), next.getComponent().getClassName());
		// Exactly NEW_TASK | CLEAR_TASK, so the list starts in a fresh task and the rebuilt
		// details are dropped.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
	}
}
