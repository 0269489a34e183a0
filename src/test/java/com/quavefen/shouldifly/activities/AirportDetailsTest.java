package com.quavefen.shouldifly.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavefen.shouldifly.AppTestHelper;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class AirportDetailsTest {

	Context app;

	@Before
	public void setUp() {
		AppTestHelper.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppTestHelper.stopServer();
	}

	/** Taps the favourite's row on the main list and opens the details it starts on the given tab. */
	AirportDetailsTabWithTabs open(String id, int tab) {
		UserPrefs prefs = UserPrefs.getUserPrefs(app);
		prefs.setTutorialViewed(app, "viewed_tutorial");
		prefs.setDefaultTab(app, "Favorites");
		prefs.addAirport(app, id);
		MainAirportList main = Robolectric.buildActivity(MainAirportList.class).setup().get();
		AppTestHelper.settle();
		ListView l = (ListView) main.findViewById(R.id.airportList);
		l.getAdapter().getView(0, null, l).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		AirportDetailsTabWithTabs a = Robolectric.buildActivity(AirportDetailsTabWithTabs.class, intent).setup().get();
		a.getActionBar().setSelectedNavigationItem(tab);
		AppTestHelper.settle();
		return a;
	}

	static View page(AirportDetailsTabWithTabs a, int tab) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
	}

	static List<String> rows(View page, int listId) {
		ListView l = (ListView) page.findViewById(listId);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(AppTestHelper.texts(l.getAdapter().getView(i, null, l)).toString());
		return out;
	}

	@Test
	public void probe() {
		for (String id : new String[] { "KPAO", "KSQL", "KSFO", "KHWD", "KHAF", "KSJC" }) {
			AirportDetailsTabWithTabs a = open(id, 0);
			System.out.println("== " + a.getTitle() + " / " + a.getActionBar().getSubtitle());
			System.out.println(AppTestHelper.texts(page(a, 0)));
			a.getActionBar().setSelectedNavigationItem(1);
			AppTestHelper.settle();
			System.out.println("F " + a.getActionBar().getSubtitle() + rows(page(a, 1), R.id.forecastListView));
			a.getActionBar().setSelectedNavigationItem(2);
			AppTestHelper.settle();
			System.out.println("N " + rows(page(a, 2), R.id.notamsListView));
			a.getActionBar().setSelectedNavigationItem(3);
			AppTestHelper.settle();
			System.out.println("H " + rows(page(a, 3), R.id.notamsListView));
		}
	}
}
