/*
 * Drives SettingsActivity under Robolectric and checks that each control writes UserPrefs and that
 * the screen reads it back. open() builds a fresh activity and reassigns the shared fields a and
 * prefs. Calling it again within a test reopens the screen over the same stored preferences, which
 * is how persistence is checked. The small helpers act on whatever dialog, view or tab is current
 * and settle after each action so later reads see the result. setUp signs out any account, so
 * every sync flow starts logged out.
 */
package com.quavefen.shouldifly.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.parse.ParseUser;
import com.quavefen.shouldifly.AppTestHelper;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Replaced on every open(), so references taken before a reopen point at the old activity.
	 */
	SettingsActivity a;
	UserPrefs prefs;

	@Before
	public void setUp() {
		// Without this, a user signed in by an earlier test would change the sync button text and
		// the login assertions.
		ParseUser.logOut();
	}

	/**
	 * With firstRun false the settings tutorial key is marked viewed first. With firstRun true it
	 * is left unset, and the test answers the dialogs the screen shows instead.
	 */
	void open(boolean firstRun) {
		if (!firstRun)
			UserPrefs.getUserPrefs(RuntimeEnvironment.getApplication())
					.setTutorialViewed(RuntimeEnvironment.getApplication(), "viewed_settings_tutorial");
		a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		prefs = UserPrefs.getUserPrefs(a);
		AppTestHelper.settle();
	}

	/**
	 * Reads a label's current text from the current activity; the view must be a TextView or the
	 * cast fails.
	 */
	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** An action view in the action bar. */
	View bar(int id) {
		// Searched from the window's decor view because action-bar views are not under the
		// activity's content.
		return a.getWindow().getDecorView().findViewById(id);
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks every row whose item equals choice in the latest alert dialog's list view. If nothing
	 * matches, nothing is clicked and the test goes on with the same dialog.
	 */
	void pick(String choice) {
		ListView list = (ListView) shadowOf(dialog()).getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (choice.equals(list.getAdapter().getItem(i)))
				list.performItemClick(null, i, 0);
		AppTestHelper.settle();
	}

	/**
	 * Assumes the latest dialog's custom view is an EditText; types the input and presses the
	 * positive button.
	 */
	void ok(String input) {
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(input);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestHelper.settle();
	}

	/**
	 * Selects an action bar navigation tab by index: tab 2 holds the radius seek bar and tab 3 the
	 * sync button, as the tests below use them.
	 */
	void tab(int i) {
		a.getActionBar().setSelectedNavigationItem(i);
		AppTestHelper.settle();
	}

	@Test
	public void questionnaireSetsMinimumsAndUnits() {
		open(true);
		// The two answers fill in the minimums and unit choices asserted below and mark the
		// settings tutorial viewed.
		pick("Instrument Rated");
		pick("Outside United States");
		assertEquals(80, UserPrefs.getNearbyDistance(a));
		assertEquals(1000, prefs.getMinCeiling(a));
		assertEquals(22, prefs.getMaxTotalWind(a));
		assertEquals(12, prefs.getMaxCrosswind(a));
		assertTrue(prefs.getMetric());
		assertFalse(prefs.getTimeInLocal(a));
		assertFalse(UserPrefs.getTemperatureInFahrenheit(a));
		// With metric on, visibility is shown in km.
		assertEquals("3km", text(R.id.minVisibilityValueLabel));
		assertTrue(prefs.viewedSettingsTutorial());

		// Accepting the next dialog leads to a username prompt. "pilot" is rejected, as the title
		// shows, and no account is created.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestHelper.settle();
		ok("pilot");
		assertEquals("Invalid Username", shadowOf(dialog()).getTitle());
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void minimumsStayInBoundsPerProfileAndProfilesRename() {
		open(false);
		// One increase moves the stored ceiling up a single step, giving 3100ft on the label.
		a.findViewById(R.id.minCeilingButtonIncrease).performClick();
		assertEquals("3100ft", text(R.id.minCeilingValueLabel));
		// Twelve decreases run past the lower bound: the value stops at 1kts on screen and in
		// prefs instead of going lower.
		for (int i = 0; i < 12; i++)
			a.findViewById(R.id.maxCrosswindButtonDecrease).performClick();
		assertEquals("1kts", text(R.id.maxCrosswindValueLabel));
		assertEquals(1, prefs.getMaxCrosswind(a));

		Spinner profiles = (Spinner) bar(R.id.my_menu_spinner);
		// The second profile shows its own values (3000ft, 10kts), untouched by the edits made to
		// the first profile.
		profiles.setSelection(1);
		AppTestHelper.settle();
		assertEquals(1, UserPrefs.getSelectedProfile(a));
		assertEquals("3000ft", text(R.id.minCeilingValueLabel));
		assertEquals("10kts", text(R.id.maxCrosswindValueLabel));

		shadowOf(a).clickMenuItem(R.id.menuEditProfileName);
		AppTestHelper.settle();
		EditText name = (EditText) bar(R.id.menuProfileEditText);
		assertEquals("Profile 2", name.getText().toString());
		// An empty name is rejected with a toast, and the stored name stays "Profile 2".
		name.setText("");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Please enter a 1 to 16 letter name.", ShadowToast.getTextOfLatestToast());
		assertEquals("Profile 2", UserPrefs.getProfileList(a)[1]);
		name.setText("Glider");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppTestHelper.settle();
		// A valid name is stored and the action-bar spinner shows it at once.
		assertEquals("Glider", UserPrefs.getProfileList(a)[1]);
		assertEquals("Glider", ((Spinner) bar(R.id.my_menu_spinner)).getSelectedItem());
	}

	@Test
	public void defaultsKeptAndMarkListsForReload() {
		// Stored before opening so the default-screen picker has a favourite to offer.
		UserPrefs.getUserPrefs(RuntimeEnvironment.getApplication()).addAirport(RuntimeEnvironment.getApplication(), "KSQL");
		open(false);
		// Both reload flags are cleared before each click, so every switch is shown on its own to
		// mark the nearby and favorites lists for reload.
		for (int id : new int[] { R.id.metricSwitch, R.id.clockSwitch, R.id.tempSwitch, R.id.timeSwitch }) {
			UserPrefs.setShouldReloadFor(a, "nearby", false);
			UserPrefs.setShouldReloadFor(a, "favorites", false);
			a.findViewById(id).performClick();
			assertTrue(UserPrefs.getShouldReloadFor(a, "nearby") && UserPrefs.getShouldReloadFor(a, "favorites"));
		}
		// After one click each, metric and the 24-hour clock are on and Fahrenheit and local time
		// are off; visibility then reads 5km.
		assertTrue(prefs.getMetric() && prefs.getClockInMilitary(a));
		assertFalse(UserPrefs.getTemperatureInFahrenheit(a) || prefs.getTimeInLocal(a));
		assertEquals("5km", text(R.id.minVisibilityValueLabel));

		// The spinner calls back after layout, as on a device.
		Spinner screen = (Spinner) a.findViewById(R.id.defaultScreen);
		screen.setSelection(1);
		AppTestHelper.settle();
		assertEquals("Favorites", prefs.getDefaultTab(a));
		// Counting shown dialogs lets the next step prove that choosing index 2 opens exactly one
		// picker.
		int shown = ShadowDialog.getShownDialogs().size();
		screen.setSelection(2);
		AppTestHelper.settle();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog picker = dialog();
		EditText airport = (EditText) picker.findViewById(R.id.dialogEditText);
		// Two letters fail the identifier check: a toast shows, the picker stays open and the
		// default tab keeps Favorites.
		airport.setText("KS");
		airport.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("Please enter a 3 or 4 digit airport identifier.", ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isShowing());
		assertEquals("Favorites", prefs.getDefaultTab(a));
		((ListView) picker.findViewById(R.id.dialogListView)).performItemClick(null, 0, 0);
		AppTestHelper.settle();
		assertEquals("KSQL", prefs.getDefaultTab(a));
		assertEquals("Nearby KSQL", screen.getSelectedItem());
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

		// Reopening reads the toggles and the default screen back from storage.
		open(false);
		assertTrue(((ToggleButton) a.findViewById(R.id.metricSwitch)).isChecked());
		screen = (Spinner) a.findViewById(R.id.defaultScreen);
		assertEquals("Nearby KSQL", screen.getSelectedItem());
		assertEquals("KSQL", prefs.getDefaultTab(a));
		screen.setSelection(3);
		AppTestHelper.settle();
		assertEquals("Graphics", prefs.getDefaultTab(a));

		open(false);
		assertEquals("Graphics", ((Spinner) a.findViewById(R.id.defaultScreen)).getSelectedItem());
		prefs.setTutorialViewed(a, "viewed_tutorial");
		// With Graphics as the default, the main list forwards straight to WeatherGraphicsList
		// when it is set up.
		MainAirportList main = Robolectric.buildActivity(MainAirportList.class).setup().get();
		assertEquals(WeatherGraphicsList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void radiusKeptAndSentWithNearbyRequest() {
		open(false);
		tab(2);
		assertEquals("50 nm", text(R.id.distanceProgressLabel));
		SeekBar seek = (SeekBar) a.findViewById(R.id.distanceSeek);
		// Moving the seek bar to its maximum gives 250 nm. The value is stored and the nearby list
		// is flagged for reload.
		seek.setProgress(seek.getMax());
		assertEquals("250 nm", text(R.id.distanceProgressLabel));
		assertEquals(250, UserPrefs.getNearbyDistance(a));
		assertTrue(UserPrefs.getShouldReloadFor(a, "nearby"));
		Location here = new Location("gps");
		// A location with no coordinates set is enough here; only the distance parameter is
		// checked.
		assertTrue(prefs.getRequestString(a, here).contains("&distance=250&"));
	}

	@Test
	public void syncSignsUpLogsInAndRestoresMinimums() {
		open(false);
		tab(3);
		Button sync = (Button) a.findViewById(R.id.takeoffSync);
		assertEquals("Enable Takeoff Sync", sync.getText().toString());
		sync.performClick();
		// "pilot" is rejected again, so the button keeps its enable text until the next valid
		// attempt.
		ok("pilot");
		assertEquals("Invalid Username", shadowOf(dialog()).getTitle());

		sync.performClick();
		ok("Pilot7");
		// "Pilot7" is accepted and shown in lower case, so the stored username is the lower-cased
		// form.
		assertEquals("Log Out - pilot7", sync.getText().toString());
		// Set while signed in; the later login is expected to bring this 1500 back.
		prefs.setMinCeiling(a, 1500);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());

		open(false);
		tab(3);
		sync = (Button) a.findViewById(R.id.takeoffSync);
		assertEquals("Log Out - pilot7", sync.getText().toString());
		// Clicking while signed in logs out and returns the button to its enable text.
		sync.performClick();
		assertEquals("Enable Takeoff Sync", sync.getText().toString());
		assertNull(ParseUser.getCurrentUser());
		// Changed while signed out, so logging back in has to replace this local 4000.
		prefs.setMinCeiling(a, 4000);

		sync.performClick();
		ok("pilot7");
		assertEquals("Log Out - pilot7", sync.getText().toString());
		// The account's saved 1500 overwrites the local value on login.
		assertEquals(1500, prefs.getMinCeiling(a));
	}
}
