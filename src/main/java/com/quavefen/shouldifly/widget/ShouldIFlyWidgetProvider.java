package com.quavefen.shouldifly.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.AirportDetailsTabWithTabs;
import com.quavefen.shouldifly.activities.MainAirportList;

import java.text.DateFormat;
import java.util.Calendar;

public class ShouldIFlyWidgetProvider extends AppWidgetProvider {
	/**
	 * this broadcast receiver receives the intent we create on the refresh
	 * button click
	 */
	private static final String REFRESH_ACTION = "com.quavefen.shouldifly.REFRESH_ACTION";
	private static final String WIDGET_ID = "com.quavefen.shouldifly.WIDGET_ID";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.i("ShouldIFly", "onUpdate() entered");
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.i("ShouldIFly", "onUpdate: widget #" + appWidgetId);

			// here we create an intent to open the refresh service
			Intent serviceIntent = new Intent(context, ShouldIFlyWidgetService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Intent matching ignores extras. Putting the intent's own URI in its data makes each
			// widget's adapter intent distinct, so widgets don't share one list service binding.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.main_appwidget_layout);
			/**
			 * Here we setup the intent which points to the REFRESH_ACTION which
			 * will be fired on refresh button click
			 */
			Intent intentSync = new Intent();
			intentSync.setAction(REFRESH_ACTION);
			intentSync.putExtra(WIDGET_ID,
					      appWidgetId);
			// Request code 0 with no flags means every widget reuses one PendingIntent; onReceive
			// refreshes all widgets and does not read WIDGET_ID.
			PendingIntent pendingSync = PendingIntent.getBroadcast(context,
					0, intentSync, 0);

			// here the refresh button is registered on click event
			views.setOnClickPendingIntent(R.id.refreshButton, pendingSync);
			// Rows come from ShouldIFlyWidgetService; empty_view shows while the adapter has no
			// rows.
			views.setRemoteAdapter(R.id.widgetAirportList, serviceIntent);
			views.setEmptyView(R.id.widgetAirportList, R.id.empty_view);

			// here we create an intent that opens the app when the user taps on
			// a weather item
			Intent clickIntent = new Intent(context,
					AirportDetailsTabWithTabs.class);
			clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent clickPI = PendingIntent.getActivity(context, 0,
					clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Each row's fill-in intent is merged into this template to open the details screen
			// for that row. FLAG_UPDATE_CURRENT lets the latest extras replace older ones.
			views.setPendingIntentTemplate(R.id.widgetAirportList, clickPI);
			/**
			 * we also open the app when the user taps on the top bar area
			 */
			Intent openAppIntent = new Intent(context, MainAirportList.class);
			// Opens the main list in a fresh task, clearing any existing one.
			openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent openApp = PendingIntent.getActivity(context, 0,
					openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_top_bar, openApp);

			// here we setup the text view so the user sees when the widget was
			// last updated
			String updateString = DateFormat.getDateTimeInstance().format(
					Calendar.getInstance().getTime());
			views.setTextViewText(R.id.updateTime, "Updated: " + updateString);

			// Tells the list service to reload its data before the new views are pushed.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
					R.id.widgetAirportList);
			// here we refresh the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ShouldIFly", "onReceived() entered");

		if (intent.getAction().equals(REFRESH_ACTION)) {
			// we seed the widget manager
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			// then we get the ids of all our widgets
			int[] widgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(context,
							ShouldIFlyWidgetProvider.class));
			
			Log.i("ShouldIFly", "Found " + widgetIds.length +" widgets");
			
			// Each widget's list reloads and receives its whole layout again (list adapter,
			// click intents and the new timestamp), as a full update replaces the old one.
			onUpdate(context, appWidgetManager, widgetIds);
		} else if (intent.getAction().equals(
				AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			Log.i("ShouldIFly", "Widget update prompted.");
		}
		// The base class dispatches standard widget broadcasts such as ACTION_APPWIDGET_UPDATE to
		// onUpdate; the branch above only logs.
		super.onReceive(context, intent);
	}
}
