/*
 * Tests the home-screen widget: the provider layout, the refresh broadcast, and the
 * RemoteViewsFactory that turns favourites into rows. setUp starts the server and stores KSFO and
 * KOAK as favourites. loadedFactory calls onCreate and then onDataSetChanged, as a widget host
 * would, before any row is read. The tests then check the row texts, the fill-in intent that opens
 * details, and that stored rows survive a failed reload.
 */
package com.quavefen.shouldifly.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.quavefen.shouldifly.AppTestHelper;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.AirportDetailsTabWithTabs;
import com.quavefen.shouldifly.activities.MainAirportList;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Application app;

	@Before
	public void setUp() {
		AppTestHelper.startServer();
		app = RuntimeEnvironment.getApplication();
		UserPrefs.getUserPrefs(app).addAirport(app, "KSFO");
		UserPrefs.getUserPrefs(app).addAirport(app, "KOAK");
	}

	private RemoteViewsFactory loadedFactory() {
		// Robolectric runs the service's lifecycle; the empty intent carries no widget id.
		RemoteViewsFactory f = Robolectric.setupService(ShouldIFlyWidgetService.class).onGetViewFactory(new Intent());
		f.onCreate();
		// Must come after onCreate; this call performs the load, so getCount is 0 without it.
		f.onDataSetChanged();
		return f;
	}

	private List<String> row(RemoteViewsFactory f, int i) {
		// RemoteViews only record actions, so they are applied to a real view to read the
		// resulting texts.
		return AppTestHelper.texts(f.getViewAt(i).apply(app, new FrameLayout(app)));
	}

	@Test
	public void widgetListsFavoritesAndRefreshes() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(ShouldIFlyWidgetProvider.class, R.layout.main_appwidget_layout);
		TextView time = (TextView) widgets.getViewFor(id).findViewById(R.id.updateTime);
		assertTrue(time.getText().toString().startsWith("Updated: "));
		// Cleared so the check after the refresh proves the broadcast rewrote the label.
		time.setText("");
		// the host builds the widget anew from what each update sends
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		app.sendBroadcast(new Intent("com.quavefen.shouldifly.REFRESH_ACTION"));
		shadowOf(Looper.getMainLooper()).idle();
		View refreshed = widgets.getViewFor(id);
		assertTrue(((TextView) refreshed.findViewById(R.id.updateTime)).getText().toString().startsWith("Updated: "));
		assertTrue(refreshed.findViewById(R.id.refreshButton).hasOnClickListeners());

		RemoteViewsFactory f = loadedFactory();
		assertEquals(2, f.getCount());
		List<String> sfo = row(f, 0), oak = row(f, 1);
		// The report time is in local time (the default), so it carries no "UTC" label.
		assertTrue(sfo.remove(1).matches("\\d{1,2}:\\d\\d[AP]M"));
		oak.remove(1);
		assertEquals(Arrays.asList("KSFO", "n/a", "10sm", "12kts", "2kts", "61°F (68%)", "30.02\""), sfo);
		assertEquals(Arrays.asList("KOAK", "3", "1,200ft", "5sm", "8kts", "4kts", "57°F (88%)", "30.01\""), oak);

		RemoteViews first = f.getViewAt(0);
		Intent fill = null;
		// The fill-in intent is only stored inside the RemoteViews' recorded click action, so it
		// is read out by reflection.
		for (Object action : (List<?>) ReflectionHelpers.getField(first, "mActions"))
			if (action.getClass().getSimpleName().equals("SetOnClickResponse"))
				fill = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
		assertEquals(AirportDetailsTabWithTabs.class.getName(), fill.getComponent().getClassName());
		assertEquals("KSFO", ((Airports) fill.getSerializableExtra("airport_details")).getIdentifier());
		// The widget_launch extra is what makes Up from the details screen start the main list, as
		// checked below.
		assertTrue(fill.getBooleanExtra("widget_launch", false));

		// Up from a screen the widget opened goes to the list
		AirportDetailsTabWithTabs details = Robolectric.buildActivity(AirportDetailsTabWithTabs.class, fill).setup().get();
		shadowOf(details).clickMenuItem(android.R.id.home);
		assertTrue(details.isFinishing());
		assertEquals(MainAirportList.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownKeepsStoredFavorites() {
		// nothing stored yet: no rows
		AppTestHelper.stopServer();
		// With the server down and nothing stored, the factory has no rows.
		assertEquals(0, loadedFactory().getCount());
		AppTestHelper.startServer();
		RemoteViewsFactory f = loadedFactory();
		AppTestHelper.stopServer();
		// Forces a reload attempt while the server is down; the rows stored by the earlier load
		// must remain.
		UserPrefs.setShouldReloadFor(app, "favorites", true);
		f.onDataSetChanged();
		assertEquals(2, f.getCount());
		assertEquals("KOAK", row(f, 1).get(0));
	}
}
