/*
 * Supplies the rows of a home-screen collection widget that lists favourite airports. The host
 * calls onDataSetChanged to fill airportEntries, then getCount and getViewAt to build one row per
 * entry from that list. onDataSetChanged flags the "favorites" cache for reload once its stored
 * response time is more than ten seconds old. It fetches JSON over HTTP when no cached body exists
 * or a reload is flagged, and otherwise parses the cached JSON. Each row shows weather values and
 * warning icons, plus a click fill-in intent that opens the airport details screen with the row's
 * Airports object.
 */
package com.quavefen.shouldifly.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.AirportDetailsTabWithTabs;
import com.quavefen.shouldifly.types.AirportList;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.UserPrefs;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ShouldIFlyWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Hands the factory the application context and the host's intent, from which the factory
		// reads the widget id.
		return new ShouldIFlyRemoteViewsFactory(this.getApplicationContext(), intent);
	}

	class ShouldIFlyRemoteViewsFactory implements RemoteViewsFactory {

		private int mAppWidgetId;
		private Context mContext;
		/**
		 * Starts empty, so getCount returns 0 until onDataSetChanged assigns a parsed list; the
		 * list is replaced as a whole rather than edited.
		 */
		private List<Airports> airportEntries = new ArrayList<Airports>();

		public ShouldIFlyRemoteViewsFactory(Context applicationContext, Intent intent) {
			mContext = applicationContext;
			// Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id extra.
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		public int getCount() {
			return airportEntries.size();
		}

		public long getItemId(int position) {
			// Every row reports id 0, which matches hasStableIds returning false.
			return 0;
		}

		public RemoteViews getLoadingView() {
			// Returning null lets the host use its default loading view.
			return null;
		}

		@SuppressWarnings("deprecation")
		public RemoteViews getViewAt(int position) {
			// Construct a RemoteViews item based on the app widget item XML file,
			// and set the
			// text based on the position.
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_airport_list_item);
			// The position must be below getCount, and it indexes whatever list onDataSetChanged
			// last assigned.
			Airports a = airportEntries.get(position);
			rv.setTextViewText(R.id.identifier, a.getIdentifier());

			// The first flag is the 24-hour clock preference, and the second is the negation of
			// the local-time preference.
			rv.setTextViewText(R.id.time_ago, a.getWidgetReportTime(
					UserPrefs.getUserPrefs(mContext).getClockInMilitary(mContext),
					!UserPrefs.getUserPrefs(mContext).getTimeInLocal(mContext),
					true));

			rv.setTextViewText(R.id.warningCountText, String.valueOf(a.getTotalWarningCount()));

			rv.setTextViewText(R.id.cloudIconValue, a.getShortCeilingText());
			boolean isUsingMetric = UserPrefs.getUserPrefs(mContext).getMetric();
			rv.setTextViewText(R.id.visibilityIconValue, a.getVisibilityText(isUsingMetric));
			rv.setTextViewText(R.id.windIconValue, a.getTotalWindsText(false));
			rv.setTextViewText(R.id.crosswindIconValue, a.getCrosswindText(false));

			// Update colors
			UserPrefs prefs = UserPrefs.getUserPrefs(mContext);
			// Ceiling and visibility arrive as strings and are parsed here only to pick the colour
			// resource for each icon.
			rv.setImageViewResource(R.id.cloudIcon, prefs.getCeilingColor(mContext,
					Integer.parseInt(a.getCeiling()), true, a.getWeatherIcon()));
			rv.setImageViewResource(R.id.visibilityIcon, prefs.getVisibilityColor(mContext,
					Float.parseFloat(a.getVisibility()), true, false));
			// The crosswind side is passed as a boolean that is true only when the preferred
			// direction equals "right".
			rv.setImageViewResource(R.id.windIcon, prefs.getTotalWindColor(mContext,
					Integer.parseInt(a.getWinds().getVelocity()),
					a.getPreferredCrosswindDirection().equals("right"), true));
			rv.setImageViewResource(R.id.crosswindIcon, prefs.getCrosswindColor(mContext,
					a.getMinCrosswind(), a.getPreferredCrosswindDirection().equals("right")));
			
			rv.setImageViewResource(R.id.item_bg, a.getBackgroundColor());

			boolean isUsingFahrenheit = UserPrefs.getTemperatureInFahrenheit(mContext);
			rv.setTextViewText(R.id.tempIconValue,
					a.getTemperatureString(isUsingFahrenheit, true));
			rv.setTextViewText(R.id.pressureIconValue, a.getAltimeterString(isUsingMetric));

			// Matching is by substring of the reasons' toString(), so any reason text containing
			// "Temperature" turns the icon yellow.
			if (a.getWarningReasons() != null
					&& a.getWarningReasons().toString().contains("Temperature")) {
				rv.setImageViewResource(R.id.tempIcon, R.drawable.temp_icon_yellow_cell);
			} else {
				rv.setImageViewResource(R.id.tempIcon, R.drawable.temp_icon_cell);
			}
			if (a.getWarningReasons() != null && a.getWarningReasons().toString().contains("Density")) {
				rv.setImageViewResource(R.id.pressureIcon, R.drawable.altimeter_yellow_icon);
			} else {
				rv.setImageViewResource(R.id.pressureIcon, R.drawable.altimeter_icon);
			}
			// The icon turns yellow when either reason collection is non-null, even if it is
			// empty.
			if (a.getWarningReasons() != null || a.getNoFlyReasons() != null) {
				rv.setImageViewResource(R.id.warningCountIcon, R.drawable.warning_yellow);
			} else {
				rv.setImageViewResource(R.id.warningCountIcon, R.drawable.warning_black);
			}

			// A count of zero hides both the number and its icon, so the icon colour chosen above
			// only shows when there are warnings.
			if (a.getTotalWarningCount() == 0) {
				rv.setViewVisibility(R.id.warningCountText, View.GONE);
				rv.setViewVisibility(R.id.warningCountIcon, View.GONE);
			} else {
				rv.setViewVisibility(R.id.warningCountText, View.VISIBLE);
				rv.setViewVisibility(R.id.warningCountIcon, View.VISIBLE);
			}

			// Next, we set a fill-intent which will be used to fill-in the pending
			// intent template
			// which is set on the collection view.
			Intent fillInIntent = new Intent(mContext, AirportDetailsTabWithTabs.class);
			fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle b = new Bundle();
			// putSerializable requires Airports to be Serializable; the details activity receives
			// the whole object under this key.
			b.putSerializable("airport_details", a);
			b.putBoolean("widget_launch", true);
			fillInIntent.putExtras(b);

			rv.setOnClickFillInIntent(R.id.row_background, fillInIntent);
			return rv;
		}

		public int getViewTypeCount() {
			// All rows share the single widget_airport_list_item layout.
			return 1;
		}

		public boolean hasStableIds() {
			return false;
		}

		public void onCreate() {
			Log.i("ShouldIFly", "onCreate for Widget Service");
			// Since we reload the cursor in onDataSetChanged() which gets called
			// immediately after
			// onCreate(), we do nothing here.
		}

		public void onDataSetChanged() {
			Log.i("ShouldIFly", "onDataSetChanged() entered in Service");

			long lastResponseTime = UserPrefs.getUserPrefs(mContext).
					getLastJsonResponseTimeFor(mContext, "favorites");
			// The reload flag is set once the stored time is older than ten seconds; with a stored
			// time of 1000000 and a current time of 1012000, 1000000 < 1002000, so the flag is
			// set.
			if (lastResponseTime < System.currentTimeMillis() - 10000L) {
				UserPrefs.getUserPrefs(mContext).
						setShouldReloadFor(mContext, "favorites", true);
				Log.i("ShouldIFly", "Widget Update: Resetting lastJson due to time: " +
						UserPrefs.getUserPrefs(mContext).getLastJsonResponseTimeFor(mContext, "favorites")
						+ " vs current " + System.currentTimeMillis());
			} else {
				Log.i("ShouldIFly", "Widget Update: No need to reset lastJson. Has not been long enough: " +
						UserPrefs.getUserPrefs(mContext).getLastJsonResponseTimeFor(mContext, "favorites")
						+ " vs current " + System.currentTimeMillis());

			}
			try {
				// A live fetch happens when nothing is cached or the reload flag is set; otherwise
				// the else branch parses the cached body.
				if (UserPrefs.getUserPrefs(mContext).getLastJsonResponseFor(mContext, "favorites") == null
						|| UserPrefs.getUserPrefs(mContext).getShouldReloadFor(mContext, "favorites")) {
					Log.i("ShouldIFly", "Widget Update: No old response, fetching live data.");
					DefaultHttpClient http = new DefaultHttpClient();
					HttpGet httpMethod = new HttpGet();
					String data;

					httpMethod.setURI(getWeatherURI());
					HttpResponse response = http.execute(httpMethod);
					int responseCode = response.getStatusLine().getStatusCode();
					switch (responseCode) {
						case HttpStatus.SC_OK:
							Log.i("ShouldIFly", "Widget Update: Set last updated time to " + System.currentTimeMillis());
							HttpEntity entity = response.getEntity();
							// A 200 response with no entity leaves airportEntries as it was.
							if (entity != null) {
								data = EntityUtils.toString(entity);
								Gson gson = new Gson();
								//Use the new one
								UserPrefs.getUserPrefs(mContext).setLastJsonResponseFor(mContext, "favorites", data);
								AirportList alist = gson.fromJson(data, AirportList.class);
								airportEntries = alist.getAirports();
								Log.i("ShouldIFly", "Widget Update: Set new response from data.");
							}
							break;
						default:
							// With no cached body, Gson returns null and the getAirports call
							// throws, which sends control to the catch block below.
							Gson gson = new Gson();
							AirportList alist = gson.fromJson(UserPrefs.getUserPrefs(mContext).
									getLastJsonResponseFor(mContext, "favorites"), AirportList.class);
							airportEntries = alist.getAirports();
							Log.i("ShouldIFly", "Widget Update: Using saved json data.");
							break;
					}
				} else {
					// The cache exists and no reload is flagged, so no network request is made.
					Gson gson = new Gson();
					AirportList alist = gson.fromJson(
							UserPrefs.getUserPrefs(mContext).getLastJsonResponseFor(mContext, "favorites"),
							AirportList.class);
					airportEntries = alist.getAirports();
					Log.i("ShouldIFly", "Widget Update: Using saved json data.");
				}
			} catch (Exception e) {
				// The catch covers network failures, a null or bad URI and parse errors alike, and
				// each of them falls back to the cached JSON.
				e.printStackTrace();
				Log.e("ShouldIFly", "Widget Update: Exception: " + e.getLocalizedMessage());
				Gson gson = new Gson();
				AirportList alist = gson.fromJson(
						UserPrefs.getUserPrefs(mContext).getLastJsonResponseFor(mContext, "favorites"),
						AirportList.class);
				// Nothing saved yet parses to null, and the rows stay as they were.
				if (alist != null)
					airportEntries = alist.getAirports();
				Log.i("ShouldIFly", "Widget Update: Using saved json data.");
			}
		}

		private URI getWeatherURI() {
			URI uri = null;
			try {
				// The request string is built with a null second argument; a URISyntaxException
				// makes this method return null.
				uri = new URI(UserPrefs.getUserPrefs(mContext).getRequestString(mContext, null));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return uri;
		}

		/**
		 * Nothing is released here because the HTTP client is local to each onDataSetChanged call.
		 */
		public void onDestroy() {
			// In onDestroy() you should tear down anything that was setup for your
			// data source,
			// eg. cursors, connections, etc.
			Log.i("ShouldIFly", "onDestroy for Widget Service");
		}

	}
}
