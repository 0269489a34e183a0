/*
 * Shows airport weather reports for one of four sources: airports near the device, airports near a
 * chosen identifier, airports along a route, or the user's favorites. updateWeather is the central
 * entry point. It picks the source from isNearbyFragment, nearbyAirport and nearRoute, gets a
 * location when one is needed, and starts GetAirportWeatherTask. That task reuses the JSON
 * response stored in UserPrefs under the getCacheTag key or downloads a new one, then installs an
 * AirportArrayAdapter and builds the Time Machine slider offsets. Favorites are added through a
 * dialog, then ValidateAirportTask, then completeAddingAirport or failureAddingAirport.
 * readyToLoad holds back loads until onCreateView has decided whether the first-run tutorial must
 * come first.
 */
package com.quavefen.shouldifly.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.quavefen.shouldifly.AirportArrayAdapter;
import com.quavefen.shouldifly.AirportFutureArrayAdapter;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.MainAirportList;
import com.quavefen.shouldifly.activities.MapViewActivity;
import com.quavefen.shouldifly.activities.SettingsActivity;
import com.quavefen.shouldifly.types.AirportList;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.ChipsFiltersTextView;
import com.quavefen.shouldifly.types.DragSortListView;
import com.quavefen.shouldifly.types.Forecast;
import com.quavefen.shouldifly.types.FutureReport;
import com.quavefen.shouldifly.types.UserPrefs;
import com.quavefen.shouldifly.widget.ShouldIFlyWidgetProvider;

import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls setRetainInstance(true) in onCreate, so the same instance keeps its fields, running task
 * and location listener when the activity is recreated, and gets a new view each time.
 */
public class MainListFragment extends Fragment {

	/**
	 * The weather load in flight; updateWeather starts no second load while this one's status is
	 * anything but FINISHED, and onStop cancels it.
	 */
	GetAirportWeatherTask currentTask = null;
	/**
	 * The airport validation request in flight, cancelled in onStop so its result is not delivered
	 * to a stopped screen.
	 */
	ValidateAirportTask validateTask = null;
	/**
	 * One spinner is shared by the location wait, the weather load and airport validation; each
	 * starter dismisses any visible one before it shows its own.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Holds the "No Airports Found" dialog so it is shown at most once while non-null; onStop
	 * dismisses it and sets it back to null.
	 */
	AlertDialog warningDialog;
	/**
	 * Non-null once updateWeather has created the listener for device location; the timeout task
	 * unregisters it and sets it to null so a later load registers a new one.
	 */
	LocationListener locationListener = null;
	/**
	 * The fix used for the last device-location load, reused when the listener already exists and
	 * updateWeather runs again.
	 */
	Location lastLocation = null;
	/**
	 * True for the three location-based lists (device, near airport, along route) and false only
	 * for Favorites; getCacheTag and the menu both branch on it.
	 */
	boolean isNearbyFragment = true;
	/**
	 * updateWeather does nothing while this is false; onCreateView sets it, or the first-run
	 * tutorial button sets it.
	 */
	public boolean readyToLoad = false;
	/**
	 * Keeps the "Your First Report" tutorial to one showing per fragment instance.
	 */
	boolean shownFirstReport = false;
	/**
	 * The adapter for current reports, replaced after every load; its values feed the map, the
	 * Time Machine and drag-to-reorder.
	 */
	AirportArrayAdapter adapter;
	AirportFutureArrayAdapter futureAdapter;
	/**
	 * Set only when a device-location load starts from a last known fix; beenLongEnoughToUpdate
	 * requires both this time and the stored response time to be old enough.
	 */
	long lastAttemptedLoad;
	/**
	 * Identifier whose surrounding airports are listed; when set, getCacheTag gives "nearby_" plus
	 * the trimmed upper-case identifier.
	 */
	String nearbyAirport = null;
	/**
	 * Comma separated waypoints of the route being shown, which select the "near_route_" cache
	 * tag.
	 */
	String nearRoute = null;
	/**
	 * Runs the 20 second location timeout; it is replaced rather than reused, because a cancelled
	 * Timer cannot schedule tasks.
	 */
	Timer locationTimeoutTimer = new Timer();
	/**
	 * Maps slider positions to hours ahead; position 0 is always 0, meaning current conditions,
	 * once setupTimeMachine has built it.
	 */
	ArrayList<Integer> timeMachineList;
	
	/**
	 * Starts in a location-based mode that lists airports near the given identifier instead of
	 * near the device.
	 */
	public MainListFragment(String _nearbyAirport) {
		super();
    	this.isNearbyFragment = true;
    	this.nearbyAirport = _nearbyAirport;
	}
	
	/**
	 * Starts in a location-based mode for a comma separated route, which getCacheTag keys as
	 * "near_route_" plus the route.
	 */
	public MainListFragment(String _nearRoute, boolean route) {
		super();
    	this.isNearbyFragment = true;
    	this.nearRoute = _nearRoute;
	}
	
	/**
	 * Starts in Nearby mode for the device location.
	 */
	public MainListFragment() {
		super();
		isNearbyFragment = true;
	}
	
	/**
	 * Starts in Nearby mode when true, or in Favorites when false.
	 */
	public MainListFragment(boolean startInNearby) {
		super();
		isNearbyFragment = startInNearby;
	}
	
	/**
	 * Switches between device Nearby and Favorites and drops any airport or route focus, so
	 * getCacheTag falls back to "nearby" or "favorites". The shown list is cleared first, so old
	 * reports never sit under the new title while the load runs.
	 */
	public void toggleToNearby(boolean toggleTo)
	{
		isNearbyFragment = toggleTo;
		nearbyAirport = null;
		nearRoute = null;
		if (adapter != null)
		{
			adapter.clear();
		}
		getActivity().setTitle((toggleTo ? "Nearby" : "Favorites"));
		getActivity().invalidateOptionsMenu();
		EasyTracker.getTracker().trackView("Main List - " + (isNearbyFragment ? "Nearby" : "Favorites"));
		if (toggleTo)
		{
			LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(
					android.location.LocationManager.NETWORK_PROVIDER);
			boolean isGpsEnabled = locationManager.isProviderEnabled(
					android.location.LocationManager.GPS_PROVIDER);
			// With both providers off there is nothing to locate with, so it returns before
			// loading; the list stays empty until the user enables location or picks "Not Now",
			// which switches to Favorites.
			if (!isNetworkEnabled && !isGpsEnabled) {
				showEnableLocationPrompt();
				EasyTracker.getTracker().trackEvent("weather_loading", getCacheTag(), "location_disabled", 1L);
				return;
			}
		}
		// Forced, so updateWeather flags the tag for reload and downloads new data; nothing loads
		// unless readyToLoad is already true.
		updateWeather(true);
		
		// The tutorial button calls updateWeather(true) again; if the load started just above has
		// not finished, that second call is skipped by the in-progress check.
		if (isNearbyFragment && !UserPrefs.getUserPrefs(getActivity()).viewedTutorial())
		{
			AlertDialog.Builder tutorial1;
			tutorial1 = new AlertDialog.Builder(getActivity());
			tutorial1.setTitle("Welcome to Takeoff! (1/7)");
	        tutorial1.setCancelable(false);
	        tutorial1.setMessage("Let's start by getting the weather for nearby airports, and showing you around Takeoff!\n\nThis app is informational in nature and is designed to assist pilots and aircrews for flight planning and familiarization. Use of this app does not satisfy the requirements of 14 C.F.R. § 91.103 and is not a substitute for a briefing through a Flight Service Station or DUATS.");
	        tutorial1.setPositiveButton("Let's Get Started!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	        	updateWeather(true);
	            }
			}
	        );
	        tutorial1.show();
		}else if (!isNearbyFragment && UserPrefs.getUserPrefs(getActivity()).getAirportCount() == 0)
		{
			AlertDialog.Builder tutorial1;
			tutorial1 = new AlertDialog.Builder(getActivity());
			tutorial1.setTitle("Favorites");
	        tutorial1.setMessage("The Favorites tab lets you add your favorite airports for easy access. Let's get started by adding a favorite airports.");
	        tutorial1.setPositiveButton("Choose Airports", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	        	addAirport();
	            }
			}
	        );
	        tutorial1.show();
		}
	}
	
	/**
	 * Decides whether loading may start (readyToLoad), sets the title for the current mode, and
	 * wires the Time Machine slider to swap between current and forecast reports.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		AlertDialog.Builder tutorial1;
		super.onCreateView(inflater, viewGroup, savedInstanceState);
		
		if (savedInstanceState != null)
		{
			// Restores the tab from the "isNearby" key, keeping the current value when the key is
			// absent.
			isNearbyFragment = savedInstanceState.getBoolean("isNearby", isNearbyFragment);
		}
		
		// On first run in Nearby mode readyToLoad stays false until the non-cancellable dialog's
		// button is pressed, so loads requested by lifecycle callbacks before then do nothing; the
		// currentTask check keeps the dialog away when a retained instance already started a load.
		if (isNearbyFragment && !UserPrefs.getUserPrefs(getActivity()).viewedTutorial() && currentTask == null)
		{
			tutorial1 = new AlertDialog.Builder(getActivity());
			tutorial1.setTitle("Welcome to Takeoff! (1/7)");
	        tutorial1.setCancelable(false);
	        tutorial1.setMessage("Let's start by getting the weather for nearby airports, and showing you around Takeoff!\n\nThis app is informational in nature and is designed to assist pilots and aircrews for flight planning and familiarization. Use of this app does not satisfy the requirements of 14 C.F.R. § 91.103 and is not a substitute for a briefing through a Flight Service Station or DUATS.");
	        tutorial1.setPositiveButton("Let's Get Started!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				readyToLoad = true;
	        	updateWeather(true);
	            }
			}
	        );
	        tutorial1.show();
		}else if (!isNearbyFragment && UserPrefs.getUserPrefs(getActivity()).getAirportCount() == 0)
		{
			readyToLoad = true;
			tutorial1 = new AlertDialog.Builder(getActivity());
			tutorial1.setTitle("Favorites (1/7)");
	        tutorial1.setMessage("The Favorites tab lets you add your favorite airports for easy access. Let's get started by adding a favorite airport.");
	        tutorial1.setPositiveButton("Choose Airport", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	        	addAirport();
	            }
			}
	        );
	        tutorial1.show();
		}else if (beenLongEnoughToUpdate(getCacheTag(), 10))
		{
			UserPrefs.setShouldReloadFor(getActivity(), getCacheTag(), true);
			readyToLoad = true;
		}else
			readyToLoad = true;
		
		View rootView = inflater.inflate(R.layout.fragment_main_list, viewGroup, false);
        
        // Same priority as getCacheTag: a focused airport wins over a route, then the Nearby or
        // Favorites tab.
        if (nearbyAirport != null)
			getActivity().setTitle("Nearby " + nearbyAirport.trim().toUpperCase());
		else if (nearRoute != null)
			getActivity().setTitle("Near " + nearRoute.trim().toUpperCase());
		else if (isNearbyFragment)
			getActivity().setTitle("Nearby");
		else
			getActivity().setTitle("Favorites");
        
        final TextView timeMachineText = (TextView) rootView.findViewById(R.id.timeMachineLabel);
        SeekBar timeMachine = (SeekBar) rootView.findViewById(R.id.timeMachine);
        timeMachine.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// fromUser keeps out the programmatic setProgress(0) in resetTimeMachine; the
				// adapter check keeps out slides before any reports, when timeMachineList has not
				// been built yet.
				if (fromUser && adapter != null && !adapter.isEmpty())
				{
					// The position indexes timeMachineList, whose size sets the slider maximum;
					// with offsets 0 through 12, then 15 and 18, position 13 gives 15 hours ahead.
					int hoursAhead = timeMachineList.get(progress);
					showForecastsForHoursAhead(hoursAhead);
					if (timeMachineList.get(progress) > 0)
						timeMachineText.setText("+" + String.valueOf(timeMachineList.get(progress)) + "h");
					else
						timeMachineText.setText("Current");
				}
				
			}
		});
        return rootView;
	}
	
	/**
	 * The host activity must be a MainAirportList, since the cast throws otherwise; it is asked to
	 * show its content after each configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		((MainAirportList)getActivity()).showContent();
	}
	
	/**
	 * setRetainInstance keeps this instance when the activity is recreated; currentTask is pointed
	 * back at it so the running task still reaches this fragment's fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// On a new instance readyToLoad is still false here, so this call does nothing; it only
		// has an effect when a retained instance is created again.
		updateWeather(UserPrefs.getUserPrefs(getActivity()).needsReload);
        setRetainInstance(true);
        if (currentTask != null)
        	currentTask.fragment = this;
		super.onCreate(savedInstanceState);
	}
	
	String airportcodes;
	
	/**
	 * Stops everything that would touch the departing screen. A cancelled AsyncTask skips
	 * onPostExecute, and the cancelled timer is the reason onResume must create a new one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (validateTask != null)
			validateTask.cancel(true);
		if (currentTask != null)
			currentTask.cancel(true);
		if (locationTimeoutTimer != null)
			locationTimeoutTimer.cancel();
		if (warningDialog != null)
		{
			if (warningDialog.isShowing())
				warningDialog.dismiss();
			// Clearing the reference lets the "No Airports Found" warning show again after the
			// user returns.
			warningDialog = null;
		}
	}
	
	/**
	 * The retained fragment keeps its location listener through rotations; it goes when the
	 * fragment does.
	 */
	@Override
	public void onDestroy() {
		if (locationListener != null)
			((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}
	
    /**
     * Runs before super.onAttach, and on a first attach readyToLoad is still false, so the call
     * has no effect then.
     */
    @Override
	public void onAttach(Activity activity) {
		updateWeather(UserPrefs.getUserPrefs(getActivity()).needsReload);
		super.onAttach(activity);
	}

	@Override
    public void onResume() {
        // A cancelled Timer cannot schedule tasks, so a new one is needed after onStop. It is made
        // before the load, which may schedule the location timeout on it; the old one is
        // cancelled so its thread ends.
        if (locationTimeoutTimer != null)
        	locationTimeoutTimer.cancel();
        locationTimeoutTimer = new Timer();
		// When needsReload is false, updateWeather only reloads if the stored data is older than
		// 300 seconds or no reports are shown yet.
		updateWeather(UserPrefs.getUserPrefs(getActivity()).needsReload);
		super.onResume();
    }
    
	/**
	 * Rebuilds the action bar each time it is invalidated. The drawer-open case leaves it empty,
	 * and the other case hides items that do not apply.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from piling up when the menu is invalidated after a mode
		// change.
		menu.clear();
		if (((MainAirportList)getActivity()).isDrawerOpen())
			super.onCreateOptionsMenu(menu, inflater);
		else
		{
			inflater.inflate(R.menu.activity_airport_list, menu);
			if (isNearbyFragment)
			{
				// Items are hidden by position in the activity_airport_list resource, so
				// reordering that resource changes which items the location-based modes lose.
				menu.getItem(0).setVisible(false);
				menu.getItem(1).setVisible(false);
			}
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS)
			{
				// Position 3 is hidden when Google Play services is unavailable; it relies on the
				// same resource order.
				menu.getItem(3).setVisible(false);
			}
			super.onCreateOptionsMenu(menu, inflater);
		}
	}
	
	/**
	 * Handles this fragment's menu items and returns false for any other id, so the activity can
	 * handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case R.id.menu_add_airport:
			addAirport();
			return true;
        case R.id.menu_edit_list:
            // mCallback puts the list into drag-to-sort and fling-to-delete mode for as long as
            // the action mode lasts.
            getActivity().startActionMode(mCallback);
    		return true;
        case R.id.menu_list_timemachine:
        	
        	// The tutorial flag is only saved when OK is pressed, so a dismissed explanation
        	// appears again the next time the item is tapped.
        	if (!UserPrefs.getTutorialViewed(getActivity(), "time_machine"))
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setTitle("Time Machine");
	            builder.setMessage("Time Machine allows you to see forecast weather for a given time at your airports. To change the time, slide your finger along the bar at the bottom. The bottom of each report will show the valid times from the forecast. Tap this menu item again to turn Time Machine off.");
	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			UserPrefs.getUserPrefs(getActivity()).setTutorialViewed(getActivity(), "time_machine");
	                }
	    		});
	            builder.setCancelable(true);
	            builder.show();
        	}
        	LinearLayout timeMachineBar = (LinearLayout) getActivity().findViewById(R.id.timeMachineBar);
        	if (timeMachineBar.getVisibility() == View.GONE)
        	{
        		timeMachineBar.setVisibility(View.VISIBLE);
        		EasyTracker.getTracker().sendEvent("Time Machine", getCacheTag(), "Enable", 0L);
        	}else
        	{
        		// Turning the bar off also resets the slider and puts the current-report adapter
        		// back, so forecast rows do not stay on screen.
        		timeMachineBar.setVisibility(View.GONE);
        		resetTimeMachine();
        		showForecastsForHoursAhead(0);
        	}
        	return true;
        case R.id.menu_list_map:
        	// The map opens only when there are reports; the airports travel as a serializable
        	// AirportList, along with the current action bar title.
        	if (adapter != null && adapter.values != null && adapter.values.length > 0)
				{
					Intent myIntent = new Intent(getActivity(), MapViewActivity.class);
					Bundle b = new Bundle();
					AirportList al = new AirportList();
					al.setAirports(adapter.values);
					b.putSerializable("airport_details", al);
					b.putString("map_title", getActivity().getActionBar().getTitle().toString());
					myIntent.putExtras(b);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(myIntent);
				}
				return true;
		case R.id.menu_list_refresh:
			// Refresh is throttled to one per 2 seconds; a tap 1 second after a load started does
			// nothing.
			if (beenLongEnoughToUpdate(getCacheTag(), 2))
			{
				UserPrefs.setShouldReloadFor(getActivity(), getCacheTag(), true);
				updateWeather(true);
			}
			return true;
		case R.id.menu_list_raw_taf:
	    	// Opens a browser page of TAF and METAR text for the stations in UserPrefs' airport
	    	// list string, whichever list is on screen.
	    	Intent browserIntent =
	    		new Intent(Intent.ACTION_VIEW, Uri.parse("http://aviationweather.gov/adds/tafs/?station_ids="+UserPrefs.getUserPrefs(getActivity()).getAirportListString()+"&std_trans=translated&submit_both=Get+TAFs+and+METARs"));
			startActivity(browserIntent);
			return true;
		}
		
		return false;
	}
	
    /**
     * Edit mode for the list. onPrepareActionMode attaches the drop and remove listeners and turns
     * off clicks; onDestroyActionMode detaches the drop listener and turns clicks back on.
     */
    public AbsListView.MultiChoiceModeListener mCallback = new AbsListView.MultiChoiceModeListener() {
    	
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			DragSortListView lv = (DragSortListView) getActivity().findViewById(R.id.airportList); 
			lv.setDropListener(null);
			lv.setClickable(true);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			DragSortListView lv = (DragSortListView) getActivity().findViewById(R.id.airportList); 
			// The adapter and the stored list are moved with the same indices, so both must start
			// in the same order for the saved order to match the screen.
			lv.setDropListener(new DragSortListView.DropListener(){
			    @Override
			    public void drop(int from, int to) {
			        adapter.moveAirport(from, to);
			        UserPrefs.moveAirport(getActivity(), from, to);
			    }
			});
			lv.setClickable(false);
			lv.setRemoveListener(new DragSortListView.RemoveListener() {
				
				@Override
				public void remove(int which) {
					// The airport is read before it is removed from the adapter; the saved list is
					// updated by identifier, not by position.
					Airports airport = adapter.getItem(which);
                	UserPrefs.getUserPrefs(getActivity()).removeAirport(getActivity(), airport.getIdentifier());
                	adapter.removeAirport(airport);
				}
			});
			mode.setTitle("Drag Name to Sort, Fling to Delete");
			return true;
		}
	};
    
	/**
	 * True only when both the stored response for tag and lastAttemptedLoad are more than
	 * inSeconds old. For example, with inSeconds 300, a response saved 400 seconds ago and an
	 * attempt 100 seconds ago give false.
	 */
	public boolean beenLongEnoughToUpdate(String tag, int inSeconds)
	{		
		return (UserPrefs.getLastJsonResponseTimeFor(getActivity(), tag) < System.currentTimeMillis() - (inSeconds * 1000)
				&& lastAttemptedLoad < System.currentTimeMillis() - (inSeconds * 1000));
	}
	
	/**
	 * Updates the weather according to whether or not we previously reloaded.
	 * 
	 * @param forceReload  Whether to force a reload from the web or not.
	 */
	public void updateWeather(boolean forceReload)
	{
		// Only loads that are forced or older than 300 seconds are flagged for reload. Otherwise,
		// reports already on screen end the call; with an empty list the task uses the stored JSON
		// when there is one.
		if (readyToLoad)
		{
			if (forceReload || beenLongEnoughToUpdate(getCacheTag(), 300))
			{
				UserPrefs.setShouldReloadFor(getActivity(), getCacheTag(), true);
				Log.i("ShouldIFly", "Update Weather: Reset last JSON response due to time or force");
			}else if (adapter != null && adapter.getCount() > 0)
				return;
			
			// The slider is reset because the reports it was built from are about to be replaced.
			resetTimeMachine();
			
			// A skipped request is not queued; the user or a later lifecycle call must ask again.
			if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				Log.w("ShouldIFly", "Skipping task since one seems to be in progress already.");
			}else 
			{
				// Device-location mode: it loads from the freshest fix it has, then listens for
				// updates; only when no fix exists does it wait with a spinner and a timeout.
				if (isNearbyFragment && nearbyAirport == null && nearRoute == null)
				{
					// Acquire a reference to the system Location Manager
					LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					Location lastKnownLocation = null;
					//Get last known locations via GPS and network, and use the newer one
					Location lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					Location lastKnownLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					
					// Takes the newer of the two cached fixes by timestamp; a GPS fix at 10:00 and
					// a network fix at 10:05 pick the network one.
					if (lastKnownLocationGPS != null && lastKnownLocationNetwork != null)
						if (lastKnownLocationGPS.getTime() > lastKnownLocationNetwork.getTime())
							lastKnownLocation = lastKnownLocationGPS;
						else
							lastKnownLocation = lastKnownLocationNetwork;
					else if (lastKnownLocationGPS != null)
						lastKnownLocation = lastKnownLocationGPS;
					else if (lastKnownLocationNetwork != null)
						lastKnownLocation = lastKnownLocationNetwork;
					
					if (lastKnownLocation != null)
					{
						lastLocation = lastKnownLocation;
						lastAttemptedLoad = System.currentTimeMillis();
	
						// Loading starts from the cached fix before any listener is registered, so
						// a list appears without waiting for a new fix.
						startGettingWeather(lastKnownLocation);
					}
	
					// The listener is created once and stays registered; later calls take the
					// lastLocation branch below instead.
					if (locationListener == null)
					{
						// Define a listener that responds to location updates
						locationListener = new LocationListener() {
						    public void onLocationChanged(Location location) {
						    	// Called when a new location is found.
						    	if (locationTimeoutTimer != null)
						    	{
						    		locationTimeoutTimer.cancel();
						    		locationTimeoutTimer = new Timer();
						    	}
						    	// Updates within 60 s of the last load or response are ignored, so
						    	// frequent fixes do not restart the download. Fixes are ignored too
						    	// while a list other than Nearby is shown.
						    	if (isNearbyFragment && nearbyAirport == null && nearRoute == null && beenLongEnoughToUpdate(getCacheTag(), 60))
						    	{
							    	lastLocation = location;
									startGettingWeather(location);
						    	}
						    }

							public void onStatusChanged(String provider, int status, Bundle extras) {}
							public void onProviderEnabled(String provider) {}
							public void onProviderDisabled(String provider) {
								
							}
					  	};
					  	try
					  	{
						    boolean isNetworkEnabled = locationManager.isProviderEnabled(
									android.location.LocationManager.NETWORK_PROVIDER);
						    boolean isGpsEnabled = locationManager.isProviderEnabled(
									android.location.LocationManager.GPS_PROVIDER);
						    
						  	// Network is preferred and only one provider is registered; updates
						  	// come no more than every 300000 ms and after moving 5000 m, which are
						  	// the minTime and minDistance arguments.
						  	if (isNetworkEnabled)
								locationManager.requestLocationUpdates(
										android.location.LocationManager.NETWORK_PROVIDER, 300000 /* if possible, every 5 min. */, 5000, locationListener);
						  	else if (isGpsEnabled)
								locationManager.requestLocationUpdates(
										android.location.LocationManager.GPS_PROVIDER, 300000 /* if possible, every 5 min. */, 5000, locationListener);
						  	else
						  	{
						  		// With no provider and no cached fix there is nothing to load, so
						  		// the enable-location prompt replaces the spinner and timeout.
						  		if (lastKnownLocation == null)
						  		{
						  			showEnableLocationPrompt();
						  			return;
						  		}
						  	}
						  	// A last known location is already loading, so no timeout or progress dialog is needed
						  	if (lastKnownLocation != null)
						  		return;
					  	}catch(Exception e) {
					  		// Any failure in the provider calls, such as a SecurityException for a
					  		// missing location permission, ends the load with this alert.
					  		AlertDialog.Builder locationErrorAlert = new AlertDialog.Builder(getActivity());
			                locationErrorAlert.setTitle("Cannot Find Your Location");
			                locationErrorAlert.setMessage("We are unable to determine your location, which means we can't locate nearby airports for you. Check if your GPS or network connection is off, and try again.");
			                locationErrorAlert.setPositiveButton("OK", null);
			                locationErrorAlert.show();
			                return;
					  	}
					  	
					  	// Runs on the Timer's own thread 20 seconds later. If the location spinner
					  	// is still up, it unregisters and clears the listener, so the next load
					  	// registers again, then on the UI thread offers switching to Favorites; a
					  	// fix arriving first cancels the timer, so this never runs.
					  	TimerTask t = new TimerTask() {
							@Override
							public void run() {
								if (MainListFragment.this != null && progressDialog != null && progressDialog.isShowing())
								{
									progressDialog.dismiss();
									progressDialog = null;
									LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
									locationManager.removeUpdates(locationListener);
							    	locationListener = null;
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
									        b.setTitle("Cannot Find Your Location");
									        b.setMessage("Takeoff was unable to find your location using GPS or your wireless network. Please check that you have a GPS signal, or are connected to a wireless network supporting location. For now, Takeoff will switch to the Favorites tab.");
											b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									    		public void onClick(DialogInterface dialog, int whichButton) {
									    			toggleToNearby(false);
									            }
								    		});
											b.show();
										}
									});
								}
							}
					  	};
					  	// A fresh Timer is made because onStop may have cancelled the previous
					  	// one; the previous one is cancelled so its thread ends.
					  	if (locationTimeoutTimer != null)
					  		locationTimeoutTimer.cancel();
					  	locationTimeoutTimer = new Timer();
					  	// Timeout of 20000 ms.
					  	locationTimeoutTimer.schedule(t, 20000);
					  	progressDialog = new ProgressDialog(getActivity());
					  	progressDialog.setTitle("Getting Location...");
						progressDialog.setMessage("Please wait while we try to find your location.");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(true);
						progressDialog.setIndeterminate(true);
						progressDialog.show();
				  	}else
				  	{
				  		// The listener already exists and the last fix is reused; with no fix
				  		// nothing loads until onLocationChanged delivers one.
				  		if (lastLocation != null)
				  			startGettingWeather(lastLocation);
				  	}
				} else if (nearbyAirport != null) {
					startGettingWeatherNear(nearbyAirport);
				} else if (nearRoute != null) {
					startGettingWeatherNearRoute(nearRoute);
				} else {
					// A null location makes the request string and startGettingWeather's checks
					// select Favorites.
					startGettingWeather(null);
				}
			}
		}
	}
	
	/**
	 * Builds slider offsets from the furthest forecast end among the reports: hourly up to 12,
	 * then every 3 hours, then every 12, ending at the longest forecast. For example, longest 8
	 * gives 0 through 8, longest 14 gives 0 through 12 then 14, and longest 20 gives 0 through 12,
	 * 15, 18, 20.
	 */
	public void setupTimeMachine()
	{
		// Whole hours from now to the latest forecast end, never negative.
		int longestForecast = (int) getLongestForecastEntry();
		timeMachineList = new ArrayList<Integer>();
		if (longestForecast<12)
		{
			//Display 0 - longest forecast in one hour jumps
			addRangeToList(timeMachineList, 0, longestForecast, 1);
		}else if (longestForecast<=15)
		{
			//Display 0-12h, + longest forecast
			addRangeToList(timeMachineList, 0, 12, 1);
			timeMachineList.add(longestForecast);
		}else if (longestForecast<=18)
		{
			//Display 0-12h, +15h, + longest forecast
			addRangeToList(timeMachineList, 0, 12, 1);
			timeMachineList.add(15);
			timeMachineList.add(longestForecast);
		}else if (longestForecast<=21)
		{
			//Display 0-12h, +15-18h, + longest forecast
			addRangeToList(timeMachineList, 0, 12, 1);
			addRangeToList(timeMachineList, 15, 18, 3);
			timeMachineList.add(longestForecast);
		}else if (longestForecast<=24)
		{
			//Display 0-12h, +15-21h, + longest forecast
			addRangeToList(timeMachineList, 0, 12, 1);
			addRangeToList(timeMachineList, 15, 21, 3);
			timeMachineList.add(longestForecast);
		}else if (longestForecast<=27)
		{
			//Display 0-12h, +15-24h, + longest forecast
			addRangeToList(timeMachineList, 0, 12, 1);
			addRangeToList(timeMachineList, 15, 24, 3);
			timeMachineList.add(longestForecast);
		}else if (longestForecast<=30)
		{
			//Display 0-12h, +15-27h, + longest forecast
			addRangeToList(timeMachineList, 0, 12, 1);
			addRangeToList(timeMachineList, 15, 27, 3);
			timeMachineList.add(longestForecast);
		}else if (longestForecast<=36)
		{
			//Display 0-12h, +15-30h, + longest forecast
			addRangeToList(timeMachineList, 0, 12, 1);
			addRangeToList(timeMachineList, 15, 30, 3);
			timeMachineList.add(longestForecast);
		}else if (longestForecast<=48)
		{
			//Display 0-12h, +15-30h, 36h, + longest forecast
			addRangeToList(timeMachineList, 0, 12, 1);
			addRangeToList(timeMachineList, 15, 30, 3);
			timeMachineList.add(36);
			timeMachineList.add(longestForecast);
		}else
		{
			//Display 0-12h, +15-30h, then every 12h from 36h while below 100h, + longest forecast
			int cur = 0;
			addRangeToList(timeMachineList, 0, 12, 1);
			addRangeToList(timeMachineList, 15, 30, 3);
			cur = 36;
			// Offsets continue every 12h from 36 and stop before 100, then the longest forecast
			// follows unless it was the last one added. For example, longest 60 adds 36, 48, 60,
			// and longest 130 adds 36 through 96, then 130.
			for (;cur<=longestForecast; cur += 12)
			{
				if (cur<100)
					timeMachineList.add(cur);
				else
					break;
			}
			// Avoids adding the longest forecast twice when the 12-hour steps land on it, as with
			// longest 60 ending at 60. The Integer is unboxed, so this compares values.
			if (timeMachineList.get(timeMachineList.size() - 1) != longestForecast)
			{
				timeMachineList.add(longestForecast);
			}
		}
		SeekBar bar = (SeekBar) getActivity().findViewById(R.id.timeMachine);
		// The maximum is the last index, so every slider position is a valid index into
		// timeMachineList.
		bar.setMax(timeMachineList.size()-1);
	}
	
	/**
	 * Scans every report's TAF forecasts for the latest end time. It starts at the current time,
	 * so reports without forecasts or with unparsable end times give 0.
	 */
	private long getLongestForecastEntry()
	{
		long longestEntry;
		longestEntry = getCurrentUtcTime().getTime();
		long currentTime = longestEntry;
		
		for (Airports airport : adapter.values)
		{
			if (airport.getTafData() != null && airport.getTafData().getForecasts() != null)
			{
				for (Forecast forecast : airport.getTafData().getForecasts())
				{
					Date d = getDateFromString(forecast.getToTime(false));
					if (d != null && d.getTime() > longestEntry)
						longestEntry = d.getTime();
				}
			}
		}

		// Integer division drops part hours, so 29.5 hours ahead gives 29.
		return (longestEntry - currentTime) / DateUtils.HOUR_IN_MILLIS;
	}
	
	/**
	 * Adds lowerBound, then each step, through upperBound inclusive: (15, 21, 3) adds 15, 18 and
	 * 21; a bound off the step is not added.
	 */
	private void addRangeToList(ArrayList<Integer> list, int lowerBound, int upperBound, int increment)
	{
		for (int i = lowerBound; i<=upperBound; i+=increment)
			list.add(i);
	}
	
	/**
	 * Looks the views up through the activity, so the fragment's layout must be attached. It does
	 * not restore the current-report adapter; callers that need that call
	 * showForecastsForHoursAhead(0).
	 */
	private void resetTimeMachine()
	{
		LinearLayout timeMachineBar = (LinearLayout) getActivity().findViewById(R.id.timeMachineBar);
		timeMachineBar.setVisibility(View.GONE);
		SeekBar timeMachineSlider = (SeekBar) getActivity().findViewById(R.id.timeMachine);
		timeMachineSlider.setProgress(0);
		TextView timeMachineLabel = (TextView) getActivity().findViewById(R.id.timeMachineLabel);
		timeMachineLabel.setText("Current");
	}
	
	/**
	 * "Enable Location" opens the system location settings; "Not Now" switches to Favorites, so
	 * the user is not left on an empty Nearby list.
	 */
	private void showEnableLocationPrompt()
	{
		AlertDialog.Builder noLocationAlert = new AlertDialog.Builder(getActivity());
        noLocationAlert.setTitle("Cannot Find Your Location");
        noLocationAlert.setMessage("It appears you have disabled GPS or network location. Please enable them, and then press back. This will allow us to find airports near you.");
        noLocationAlert.setPositiveButton("Enable Location", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    			startActivity(settingsIntent);
            }
    		});
        noLocationAlert.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			toggleToNearby(false);
            }
    		});
        noLocationAlert.show();
	}
	
	/**
	 * Gets the weather for the lat/lon specified, or for the favorites when no location is given.
	 * 
	 * @param location The location to get weather for.
	 */
	private void startGettingWeather(Location location) {
		// Dismisses the location wait spinner, since a location is now available.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// A location fix or timer can arrive after the fragment is detached; with no activity,
		// nothing is started.
		if (getActivity() != null) {
			
			// The spinner is only shown when the task will download, meaning there is no stored
			// JSON for the tag or it is flagged for reload; loads from storage show no spinner.
			// The literal tags match what getCacheTag gives in these two modes.
			if (location == null && (UserPrefs.getLastJsonResponseFor(getActivity(), "favorites") == null || 
					UserPrefs.getShouldReloadFor(getActivity(), "favorites")) ||
				location != null && (UserPrefs.getLastJsonResponseFor(getActivity(), "nearby") == null ||
					UserPrefs.getShouldReloadFor(getActivity(), "nearby"))
					)
			{
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setTitle("Getting Weather...");
				progressDialog.setMessage("Please wait while we load the latest weather reports.");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			}
			
			currentTask = new GetAirportWeatherTask(this);
			// UserPrefs builds the request from the location, or the Favorites request when the
			// location is null.
			currentTask.execute(UserPrefs.getUserPrefs(getActivity()).getRequestString(getActivity(), location));
		}
	}
	
	/**
	 * Same flow as startGettingWeather, keyed by getCacheTag; the spinner text reads
	 * this.nearbyAirport, which updateWeather only passes when it is non-null.
	 */
	private void startGettingWeatherNear(String airport)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (UserPrefs.getLastJsonResponseFor(getActivity(), getCacheTag()) == null || 
				UserPrefs.getShouldReloadFor(getActivity(), getCacheTag())
				)
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("Getting "+this.nearbyAirport.toUpperCase()+" Weather...");
			progressDialog.setMessage("Please wait while we load the latest weather reports near "+this.nearbyAirport.toUpperCase()+".");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		currentTask = new GetAirportWeatherTask(this);
		currentTask.execute(UserPrefs.getUserPrefs(getActivity()).getRequestStringForAirport(getActivity(), airport));
	}
	
	/**
	 * For a nonzero offset, shows one forecast row per airport, taken from the first TAF forecast
	 * whose window includes now plus hoursAhead at either end; airports with no such forecast are
	 * left out. Zero puts the current-report adapter back, which was never changed. For example,
	 * at 14:00 with hoursAhead 6, a forecast from 18:00 to 24:00 matches 20:00.
	 */
	public void showForecastsForHoursAhead(int hoursAhead)
	{
		DragSortListView list = (DragSortListView) getActivity().findViewById(R.id.airportList);
		
		if (hoursAhead != 0)
		{
			ArrayList<FutureReport> futureList = new ArrayList<FutureReport>();
			
			Date currentUtcTime = getCurrentUtcTime();
			long futureMillis = 0;
			futureMillis = currentUtcTime.getTime() + (hoursAhead*60*60*1000);
			Date futureUtcTime = new Date(futureMillis);
			for (Airports airportForFuture : adapter.values)
			{
				if (airportForFuture.getTafData() != null && airportForFuture.getTafData().getForecasts() != null)
				{
					for (Forecast f : airportForFuture.getTafData().getForecasts())
					{
						Date fromTime = null;
						Date toTime = null;
						fromTime = getDateFromString(f.getFromTime(false));
						toTime = getDateFromString(f.getToTime(false));
						
						if (fromTime != null && toTime != null && 
								fromTime.getTime() <= futureUtcTime.getTime() &&
								toTime.getTime() >= futureUtcTime.getTime())
						{
							FutureReport report = new FutureReport();
							report.identifier = airportForFuture.getIdentifier();
							report.time_ago = airportForFuture.getTafData().getIssueTimeAgo();
							report.forecast = f;
							report.airport_details = airportForFuture;
							report.issuingAirport = airportForFuture.getNearbyTafIdentifier();
							// Distance text is only set for positive distances, in the unit chosen
							// by the metric preference.
							if (airportForFuture.getDistance() != null && airportForFuture.getDistance() > 0)
								report.distance = airportForFuture.getDistanceText(UserPrefs.getUserPrefs(getActivity()).getMetric());
							futureList.add(report);
							// Stops at the first match so each airport gives at most one row.
							break;
						}
					}
				}
			}
			FutureReport[] futureArray = new FutureReport[futureList.size()];
			int cnt = 0;
			for (FutureReport f : futureList)
				futureArray[cnt++] = f;
			AirportFutureArrayAdapter newAdapter = new AirportFutureArrayAdapter(getActivity(), futureArray);
			list.setAdapter(newAdapter);
			list.invalidate();
		}else
		{
			list.setAdapter(adapter);
			list.invalidate();
		}
	}
	
	/**
	 * Returns a Date shifted by the zone offset (raw offset plus DST savings when in daylight time
	 * now), so its local-time fields read as the current UTC time; getDateFromString also reads
	 * fields in the local zone, so the two compare directly. For example, in a UTC-5 zone without
	 * DST, 09:00 local is moved forward 5 hours to 14:00.
	 */
	private Date getCurrentUtcTime()
	{
		Calendar c = Calendar.getInstance();
		TimeZone z = c.getTimeZone();
		int offset = z.getRawOffset();
		if (z.inDaylightTime(new Date())){
		    offset = offset + z.getDSTSavings();
		}
		int offsetHrs = offset / 1000 / 60 / 60;
		// Keeps the minutes part of offsets such as +5:30, which gives 5 hours and 30 minutes to
		// subtract.
		int offsetMins = offset / 1000 / 60 % 60;         

		c.add(Calendar.HOUR_OF_DAY, (-offsetHrs));
		c.add(Calendar.MINUTE, (-offsetMins));       

		return c.getTime();
	}
	
	/**
	 * Parses with no zone, so the fields are read in the device's default zone. Returns null when
	 * the text does not match; DateFormat.parse stops at the end of the pattern, so trailing text
	 * such as a zone suffix is ignored.
	 */
	public Date getDateFromString(String dateString)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date value = null;
		try
		{
			value = format.parse(dateString);
        	
		}catch (ParseException e) {}
		
		return value;
	}

	/**
	 * Same flow as startGettingWeatherNear, with the route request built by UserPrefs and a
	 * route-specific spinner message.
	 */
	private void startGettingWeatherNearRoute(String route) {
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (UserPrefs.getLastJsonResponseFor(getActivity(), getCacheTag()) == null || 
				UserPrefs.getShouldReloadFor(getActivity(), getCacheTag())
				)
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle("Getting Weather...");
			progressDialog.setMessage("Please wait while we load the latest weather reports near your route.");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		currentTask = new GetAirportWeatherTask(this);
		currentTask.execute(UserPrefs.getUserPrefs(getActivity()).getRequestStringForRoute(getActivity(), route));
	}
	
	/**
	 * Joins trimmed entries with commas, optionally with spaces and in upper case; {" kjfk",
	 * "lax"} with both flags gives "KJFK, LAX". An empty array gives an empty string.
	 */
	public static String getCommaSeparatedStringFromArray(String[] array, boolean addSpace, boolean toUpper)
	{
		StringBuilder b = new StringBuilder();
		for (String s : array)
		{
			b.append(s.trim());
			b.append(',');
			if (addSpace)
				b.append(' ');
		}
        
        if (b.length() > 0)
        {
	        // Removes the trailing separator; with addSpace the final space is removed too.
	        b.deleteCharAt(b.length()-1); //Get rid of final comma
	        if (addSpace)
	        	b.deleteCharAt(b.length()-1); //Get rid of final space
        }
        if (toUpper)
        	return b.toString().toUpperCase();
        else
        	return b.toString();
	}
	
	/**
	 * Reads airport codes from a chips input, sets aside the ones already saved, and sends the
	 * rest to validation. It refuses to open once the saved list holds 40 or more entries.
	 */
	private void addAirport()
	{
		if (UserPrefs.getUserPrefs(getActivity()).getAirportList().length > 39)
		{
			AlertDialog.Builder tooManyAirportsAlert = new AlertDialog.Builder(getActivity());
            tooManyAirportsAlert.setTitle("Cannot Add Airport");
            tooManyAirportsAlert.setMessage("You have reached the maximum number of airports allowed. To add another airport, please remove an existing airport first.");
            tooManyAirportsAlert.setPositiveButton("OK", null);
            tooManyAirportsAlert.show();
            return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Enter Airport Identifiers");
        alert.setMessage("Enter the 3 or 4 letter airport identification code for your favorites, separated by a space. Airports added must report METARs.");

        final ChipsFiltersTextView input = (ChipsFiltersTextView)getActivity().getLayoutInflater().inflate(R.layout.chip_filters_view, null);
        alert.setView(input);

        final MainListFragment mainFragment = this;
        
        alert.setPositiveButton("Add Airports", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
        	StringBuilder s = new StringBuilder();
        	// Rfc822Tokenizer splits the chip text into tokens whose address is the code; "KLAX,
        	// KSFO" becomes "KLAX,KSFO," with a trailing comma.
        	for (Rfc822Token t :  Rfc822Tokenizer.tokenize(input.getText().toString()))
        	{
        		s.append(t.getAddress());
        		s.append(",");
        	}
        	
            airportcodes = s.toString();
            // At least 4 characters means at least one 3-letter code plus its comma, such as
            // "LAX,"; shorter input shows the invalid-code alert and reopens this dialog.
            if (airportcodes.length() >= 4)
            {
            	ArrayList<String> alreadyAdded = new ArrayList<String>();
            	ArrayList<String> notYetAdded = new ArrayList<String>();
            	// split drops the trailing empty string left by the final comma.
            	String[] toAdd = airportcodes.split(",");
                for (String airport : toAdd)
                {
                	if (UserPrefs.getUserPrefs(getActivity()).airportListContains(airport))
                	{
                		alreadyAdded.add(airport);
                	}else
                	{
                		notYetAdded.add(airport);
                	}
                }
                
                final String[] needToAdd = new String[notYetAdded.size()];
                for (int i=0; i<notYetAdded.size(); i++)
                {
                	needToAdd[i] = notYetAdded.get(i);
                }
                String[] alreadyAddedArray = new String[alreadyAdded.size()];
                for (int i=0; i<alreadyAdded.size(); i++)
                {
                	alreadyAddedArray[i] = alreadyAdded.get(i);
                }
                
                // Codes already added are reported first, and validation of the rest waits for OK;
                // needToAdd is empty when every code was already saved, and validation still runs
                // with it.
                if (!alreadyAdded.isEmpty())
                {
                	//Already Added
                	AlertDialog.Builder alreadyAddedAlert = new AlertDialog.Builder(mainFragment.getActivity());
                	alreadyAddedAlert.setTitle("Airport Already Added");
                	alreadyAddedAlert.setMessage("You have already added "+getCommaSeparatedStringFromArray(alreadyAddedArray, true, true)+". If you aren't seeing weather, it may be because the airport is currently not reporting weather, or the weather report was invalid.");
                	alreadyAddedAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				validateAirportEntry(needToAdd);
                    }
        			});
                	alreadyAddedAlert.show();
                }else
                {
                	validateAirportEntry(needToAdd);
                }
            }else
            {
            	AlertDialog.Builder invalidCodeAlert = new AlertDialog.Builder(mainFragment.getActivity());
            	invalidCodeAlert.setTitle("Invalid Airport Code");
            	invalidCodeAlert.setMessage("Enter the 3 or 4 letter airport identification code. E.g. KLAX or LAX. Airports added must report METARs.");
            	invalidCodeAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				mainFragment.addAirport();
                }
    			});
            	invalidCodeAlert.show();
            }
        }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
            	// The reminder only appears on first run with no saved airports, when the
            	// Favorites list would stay empty.
            	if (!UserPrefs.getUserPrefs(getActivity()).viewedTutorial() && UserPrefs.getUserPrefs(getActivity()).getAirportCount() == 0)
            	{
            		//Alert the user that they need an airport to get a report.
            		AlertDialog.Builder addAirportReminder = new AlertDialog.Builder(mainFragment.getActivity());
                	addAirportReminder.setTitle("Add An Airport");
                	addAirportReminder.setMessage("You need to add an airport in order to get a report. You can add an airport any time by pressing the + in the top right.");
                	addAirportReminder.setPositiveButton("Add Airport", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				addAirport();
                    }
        			});
                	addAirportReminder.setNegativeButton("Not Now", null);
                	addAirportReminder.show();
            	}
            }
        });

        alert.show();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The view name includes the cache tag, so each mode and each focused airport or route is
		// counted apart.
		EasyTracker.getTracker().trackView("Main List - " + getCacheTag());
	}
	
	/**
	 * Formats epoch milliseconds with the given pattern in the default zone; onPostExecute uses
	 * "hh:mma MM/dd/yyyy" for the "Last Updated" line.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
	{
	  // Create a DateFormatter object for displaying date in specified format.
	  DateFormat formatter = new SimpleDateFormat(dateFormat);

	  // Create a calendar object that will convert the date and time value in milliseconds to date. 
	  Calendar calendar = Calendar.getInstance();
	  calendar.setTimeInMillis(milliSeconds);
	  return formatter.format(calendar.getTime());
	}
	
	/**
	 * The codes are passed as one array, which becomes params[0] in ValidateAirportTask; the
	 * spinner text is singular or plural by count.
	 */
	protected void validateAirportEntry(String[] toAdd)
	{
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(toAdd.length>1 ? "Validating Airports..." : "Validating Airport...");
		progressDialog.setMessage(toAdd.length>1 ? "Please wait while we check if these airports report weather." : "Please wait while we check if this airport reports weather.");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		validateTask = new ValidateAirportTask();
		validateTask.execute(toAdd);
	}
	
	/**
	 * Key for the stored JSON, the reload flags and analytics. For example, " kjfk " near an
	 * airport gives "nearby_KJFK", the route "kjfk,kbos" gives "near_route_KJFK,KBOS", otherwise
	 * "nearby" or "favorites".
	 */
	private String getCacheTag()
	{
		String cacheTag;
		if (isNearbyFragment)
			if (nearbyAirport != null)
				cacheTag = "nearby_" + nearbyAirport.trim().toUpperCase();
			else if (nearRoute != null)
				cacheTag = "near_route_" + nearRoute.trim().toUpperCase();
			else
				cacheTag = "nearby";
		else
			cacheTag = "favorites";
		
		return cacheTag;
	}
	
	/**
	 * A stored response counts only while the current tag is not flagged for reload, so a forced
	 * load always goes to the network.
	 */
	private boolean hasStoredResponse(String tag)
	{
		boolean returnVal = UserPrefs.hasLastJsonResponseFor(getActivity(), tag);
		if (UserPrefs.getShouldReloadFor(getActivity(), getCacheTag()))
			returnVal = false;
		return returnVal;
	}
	
	/**
	 * Saves each non-null validated code and shows a toast with the count ("Added 1 airport." or
	 * "Added 3 airports.") and an "Add More" button, then forces a reload so the new airports
	 * appear.
	 */
	protected void completeAddingAirport(String[] results) {
		int added = 0;
		for (String airport : results)
			if (airport != null)
			{
				UserPrefs.getUserPrefs(getActivity()).addAirport(getActivity(), airport);
				added++;
			}
		
		SuperActivityToast t = new SuperActivityToast(getActivity(), SuperToast.Type.BUTTON);
		t.setText("Added "+added + (added>1?" airports.":" airport."));
		t.setButtonText("Add More");
		t.setButtonOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				addAirport();
			}
		});
		t.setDuration(4500);
		t.show();
		updateWeather(true);
	}
	
	/**
	 * Lists the codes validation rejected, upper-cased and comma separated, and offers to reopen
	 * the add dialog.
	 */
	protected void failureAddingAirport(String[] results) {
		AlertDialog.Builder invalidCodeAlert = new AlertDialog.Builder(getActivity());
    	invalidCodeAlert.setTitle(results.length>1 ? "Invalid Airport Codes" : "Invalid Airport Code");
    	invalidCodeAlert.setMessage("We were unable to find: " + getCommaSeparatedStringFromArray(results, true, true) + ". Please try again with proper 3 or 4 character airport codes. The airport must report METARs for Takeoff to function with it.");
    	invalidCodeAlert.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			addAirport();
        }
	});
    	invalidCodeAlert.setNegativeButton("Not Now", null);
    	invalidCodeAlert.show();
	}
	
	/**
	 * Routes are shown with arrows in place of commas, so "kjfk,kbos" becomes "KJFK→KBOS".
	 */
	public String getTitleForTag()
	{
		return (nearRoute != null ? nearRoute.toUpperCase().replaceAll(",", "→") 
				: (nearbyAirport != null ? "Nearby " + nearbyAirport.toUpperCase()
						: (!isNearbyFragment ? "Favorites" : "Nearby")));
	}
	
	/**
	 * Focuses the location-based list on airports near the given identifier and forces a load. The
	 * shown list is cleared first, so old reports are not displayed under the new title.
	 */
	public void toggleToNearbyAirport(String airport)
	{
		isNearbyFragment = true;
		nearbyAirport = airport;
		nearRoute = null;
		if (adapter != null)
		{
			adapter.clear();
		}
		EasyTracker.getTracker().trackView("Nearby " + airport.toUpperCase());
		updateWeather(true);
		getActivity().setTitle("Nearby " + airport.toUpperCase());
		getActivity().invalidateOptionsMenu();
	}
	
	public void toggleToNearRoute(String route)
	{
		// Routes are stored comma separated, but shown with arrows
		String commaRoute = route.replaceAll("→", ",");
		isNearbyFragment = true;
		nearRoute = commaRoute;
		nearbyAirport = null;
		if (adapter != null)
		{
			adapter.clear();
		}
		// Recent routes are saved in comma form, the same form used for the request and the cache
		// tag.
		UserPrefs.addRecentRoute(getActivity(), commaRoute);
		EasyTracker.getTracker().trackView("On Route " + commaRoute.toUpperCase());
		updateWeather(true);
		getActivity().setTitle(commaRoute.toUpperCase().replaceAll(",", "→"));
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Loads reports off the UI thread. It returns the stored list when hasStoredResponse allows,
	 * and otherwise downloads and stores the response. Every failure returns null, and
	 * onPostExecute then falls back to stored JSON.
	 */
	private class GetAirportWeatherTask extends AsyncTask<String, Void, List<Airports>> {
		MainListFragment fragment;
		
		public GetAirportWeatherTask(MainListFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected List<Airports> doInBackground(String... params) {
			try {
				// The tag is read once when the task starts, and the downloaded response is saved
				// under it.
				String cacheTag = getCacheTag();
				if (hasStoredResponse(cacheTag))
				{
					Log.i("ShouldIFly", "Main Update: Using stored json data");
					AirportList list = getAirportList(UserPrefs.getLastJsonResponseFor(getActivity(), getCacheTag()));
					return  list.getAirports();
				}else if (fragment.isNearbyFragment || !fragment.isNearbyFragment && UserPrefs.getUserPrefs(fragment.getActivity()).getAirportCount() > 0)
				{
					Log.i("ShouldIFly", "Main Update: No stored response, fetching live data");
	
		            DefaultHttpClient http = new DefaultHttpClient();
		            
		            HttpGet httpMethod = new HttpGet();
		            httpMethod.setURI(new URI(params[0]));
		            
		        	long start_time = System.currentTimeMillis();
	
		            // Blocking request, which runs here on the background thread.
		            HttpResponse response = http.execute(httpMethod);
		            int responseCode = response.getStatusLine().getStatusCode();
		            
		            // Only status 200 is handled; any other status, or a response with no body,
		            // returns null with no message.
		            switch (responseCode) {
		            case HttpStatus.SC_OK:
		            	if (fragment == null) {
		            		this.cancel(true);
		            		return null;
		            	}
		            	
		            	long duration = System.currentTimeMillis() - start_time;
		            	
		            	Log.i("ShouldIFly", "Weather load for " + (fragment.isNearbyFragment ? "nearby " : "favorites ") + ": " + duration);
		            	EasyTracker.getTracker().trackTiming("weather_loading", duration, getCacheTag(), null);
		            	
		            	// The pending-reload flag is cleared as soon as a 200 arrives, before the
		            	// body is checked.
		            	UserPrefs.getUserPrefs(fragment.getActivity()).needsReload = false;
		            	
		                HttpEntity entity = response.getEntity();
		                if (entity != null) {
		                    String responseBody = EntityUtils.toString(entity);
		                   
		                    // A plain substring check on the body; an airport or route that is not
		                    // found throws to reach the matching catch and its specific toast.
		                    if (fragment.nearbyAirport != null && responseBody.contains("\"found\":false"))
		                    	throw new IllegalArgumentException("No weather for " + fragment.nearbyAirport);
		                    if (fragment.nearRoute != null && responseBody.contains("\"found\":false"))
		                    	throw new IllegalStateException();
		                    
		                    // The raw body is stored before parsing, together with its time, which
		                    // beenLongEnoughToUpdate reads.
		                    UserPrefs.setLastJsonResponseFor(fragment.getActivity(), cacheTag, responseBody);
							Log.i("ShouldIFly", "Main Update: Set stored data from response");
			                AirportList list = getAirportList(responseBody);
			                UserPrefs.setLastResponseFor(fragment.getActivity(), "licensing_enforced", list.getEnforced());
			                return list.getAirports();
		                }
		                break;
		            }
				}
			}catch (IllegalArgumentException iae) {
				if (fragment == null) {
              		this.cancel(true);
              		return null;
              	}
				
				Log.i("ShouldIFly", "Main Update: Exception: " + iae.getLocalizedMessage());
				EasyTracker.getTracker().trackException("weather_loading", iae, false);
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                    	SuperActivityToast t = new SuperActivityToast(getActivity(), SuperToast.Type.BUTTON);
                    	t.setText("We couldn't find the airport: " + fragment.nearbyAirport.trim().toUpperCase() + ". Please try a different identifier.");
                    	t.setButtonText("Retry");
                    	t.setButtonOnClickListener(new View.OnClickListener()
                    	{
							@Override
							public void onClick(View v) {
								((MainAirportList)getActivity()).sideListView.performItemClick(null, 3, 0);
							}
                    	});
                    	t.setDuration(4500);
                    	t.show();
					}
				});
			}catch (IllegalStateException ise) {
				if (fragment == null) {
              		this.cancel(true);
              		return null;
              	}
				
				Log.i("ShouldIFly", "Main Update: Exception: " + ise.getLocalizedMessage());
				EasyTracker.getTracker().trackException("weather_loading", ise, false);
				fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                    	SuperActivityToast t = new SuperActivityToast(getActivity(), SuperToast.Type.BUTTON);
                    	t.setText("We couldn't find 2 valid waypoints in your route. Please try again and check your waypoints.");
                    	t.setButtonText("Retry");
                    	t.setButtonOnClickListener(new View.OnClickListener()
                    	{
							@Override
							public void onClick(View v) {
								((MainAirportList)getActivity()).sideListView.performItemClick(null, 4, 0);
							}
                    	});
                    	t.setDuration(4500);
                    	t.show();
					}
				});
			}catch (Exception e) {
				e.printStackTrace();
				if (fragment == null) {
              		this.cancel(true);
              		return null;
              	}
				Log.i("ShouldIFly", "Main Update: Exception: " + e.getLocalizedMessage());
				EasyTracker.getTracker().trackException("weather_loading", e, false);
            	if (fragment != null)
            		fragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
	                        SuperToast t = SuperToast.createLightSuperToast(getActivity(), "There was a problem getting the weather from our servers. Please check your connection and try again.", 3500, android.R.style.Animation_Translucent);
	                        t.show();
						}
		            });
			}
			return null;
		}
		
		/**
		 * Returns null when Gson throws on the text; Gson also returns null for a null string,
		 * which happens when nothing is stored.
		 */
		protected AirportList getAirportList(String jsonString)
		{
			AirportList list = null;
			try {
		        Gson gson = new Gson();
		        list = gson.fromJson(jsonString, AirportList.class);
			}catch(Exception e) { }
	        
	        return list;
		}
		
        /**
         * Runs on the UI thread. A null result falls back to the stored JSON with a "Last Updated"
         * line, or to an empty list when nothing parses; a result replaces the adapter, updates
         * the home widget for Favorites and rebuilds the Time Machine.
         */
        @Override
        protected void onPostExecute(List<Airports> result) {
        	super.onPostExecute(result);
        	boolean freshResult = false;
        	if (fragment != null)
        	{
	        	if (result == null)
	        	{
	        		AirportList list = getAirportList(UserPrefs.getLastJsonResponseFor(getActivity(), getCacheTag()));
	        		if (list != null)
	        		{
		        		//Set the list to the existing one.
		        		result = list.getAirports();
		        		fragment.getView().findViewById(R.id.outdatedWarning).setVisibility(View.VISIBLE);
		        		long time = UserPrefs.getLastJsonResponseTimeFor(getActivity(), getCacheTag()); 
		        		((TextView) fragment.getView().findViewById(R.id.outdatedWarning)).setText("Last Updated: " + getDate(time, "hh:mma MM/dd/yyyy"));
	        		}else
	        		{
	        			Airports[] emptyAirports = new Airports[0];
	        			fragment.adapter = new AirportArrayAdapter(fragment.getActivity(), emptyAirports);
	                	// freshResult is still false here, so the empty adapter is marked as
	                	// coming from cache.
	                	fragment.adapter.fromCache = !freshResult;
	    				DragSortListView listV = (DragSortListView) fragment.getActivity().findViewById(R.id.airportList);
	    				listV.setAdapter(fragment.adapter);
	    				listV.invalidate();
	        		}
	        	}else
	        	{
	        		if (fragment != null)
	        			fragment.getView().findViewById(R.id.outdatedWarning).setVisibility(View.GONE);
	        		// Any non-null result counts as fresh here, whether doInBackground read it
	        		// from storage or downloaded it.
	        		freshResult = true;
	        	}
				if (result != null) {
	        		Airports[] airportArray = result.toArray(new Airports[] {});
	        		
					EasyTracker.getTracker().trackEvent("weather_loading", getCacheTag(), "airports_found", (long) airportArray.length);
	
	            	// First-run tutorial steps 2 and 3: OK shows the personalization step and
	            	// opens the side menu, and "Continue" opens Settings and marks the tutorial as
	            	// viewed.
	            	if (!UserPrefs.getUserPrefs(fragment.getActivity()).viewedTutorial() && result.size() > 0 && !shownFirstReport)
	            	{
	            		shownFirstReport = true;
	                	AlertDialog.Builder firstReportAlert = new AlertDialog.Builder(fragment.getActivity());
	                	firstReportAlert.setTitle("Your First Report! (2/7)");
	                	firstReportAlert.setCancelable(false);
	                	firstReportAlert.setMessage("The color of the box behind the airport identifier indicates if the weather is within your minimums. Each of the icons represent your minimums, and will light up yellow or red if warnings are found.\n\nTo see more details, forecasts, and text reports, tap any of the reports.");
	                	firstReportAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {

	                    	AlertDialog.Builder personalizeAlert = new AlertDialog.Builder(fragment.getActivity());
	                    	personalizeAlert.setTitle("Personalize Takeoff (3/7)");
	                    	personalizeAlert.setCancelable(false);
	                    	personalizeAlert.setMessage("Takeoff uses your personal minimums (or comfort level) to determine warnings for you. We are going to ask you a few questions to determine a set of minimums to get you started.");
	                    	personalizeAlert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int whichButton) {
	            				
	            				Intent myIntent = new Intent(fragment.getActivity(), SettingsActivity.class);
	        			    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			    	fragment.getActivity().getApplicationContext().startActivity(myIntent);
	            				UserPrefs.getUserPrefs(fragment.getActivity()).setTutorialViewed(fragment.getActivity(), "viewed_tutorial");
	                        }
	            			});
	                    	personalizeAlert.show();
	        			((MainAirportList)fragment.getActivity()).showMenu();
	                    }
	        			});
	                	firstReportAlert.show();
	            	}
	        		
	        		// "nearby" matches both the device tag and "nearby_" tags but not
	        		// "near_route_" tags; warningDialog keeps the alert to one showing until
	        		// onStop clears it.
	        		if (result.size() == 0 && getCacheTag().contains("nearby") && warningDialog == null) {
	        			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
	        	        b.setTitle("No Airports Found");
	        	        b.setMessage("We were unable to find any airports in the area. To broaden your search:\n\n - Select Settings from side menu\n - Tap on Filters\n - Drag the radius slider");
	        	        b.setPositiveButton("OK", null);
	        	        warningDialog = b.show();
	        		}
	        		
	            	fragment.adapter = new AirportArrayAdapter(fragment.getActivity(), airportArray);
	            	fragment.adapter.fromCache = !freshResult;
					DragSortListView list = (DragSortListView) fragment.getActivity().findViewById(R.id.airportList);
					list.setAdapter(fragment.adapter);
					list.invalidate();
	    			
	    			
	    			//Update the widget after we get the results
		        	if (!fragment.isNearbyFragment)
		        	{
		                RemoteViews remoteViews = new RemoteViews (fragment.getActivity().getPackageName(),
		                		R.layout.main_appwidget_layout);
		                ComponentName thisWidget = new ComponentName(fragment.getActivity(), ShouldIFlyWidgetProvider.class);
		                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(fragment.getActivity());
		                // Get all ids
		                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		                for (int widgetId : appWidgetIds) {
		                	Log.i("ShouldIFly", "Main Update: onWidgetViewDataChanged");
		                	appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widgetAirportList);
		                }
	
		                //Now update all widgets
		                Log.i("ShouldIFly", "Main Update: updateAppWidget");
	
		                appWidgetManager.updateAppWidget(new ComponentName(fragment.getActivity().getPackageName(), ShouldIFlyWidgetProvider.class.getName()), remoteViews);
		        	}
	            }
				
				if (fragment.progressDialog != null) {
					fragment.progressDialog.dismiss();
					fragment.progressDialog = null;
				}
				
				// Runs after the new adapter is set, since the offsets come from adapter.values;
				// an empty list gives a single "Current" position.
				setupTimeMachine();
			}
        }
	}
	
	/**
	 * Checks codes with the server. It returns a pair of arrays: [0] holds the "valid" codes
	 * followed by the "corrected" ones, and [1] holds the "invalid" codes. It returns null on
	 * failure or when the status is not 200.
	 */
	private class ValidateAirportTask extends AsyncTask<String[], Void, String[][]> {

		@Override
		protected String[][] doInBackground(String[]... params) {
			try {
	            DefaultHttpClient http = new DefaultHttpClient();
	            
	            HttpGet httpMethod = new HttpGet();
	            // Codes are joined with commas, with no spaces and no change of case.
	            httpMethod.setURI(new URI("http://weather-service.example/validate_multiple.json?airports=" + getCommaSeparatedStringFromArray(params[0], false, false)));

	            HttpResponse response = http.execute(httpMethod);
	            int responseCode = response.getStatusLine().getStatusCode();
	            
	            switch (responseCode) {
	            case HttpStatus.SC_OK:
	                HttpEntity entity = response.getEntity();
	                if (entity != null) {
	                    String responseBody = EntityUtils.toString(entity);
	                    
	                    JSONObject json = new JSONObject(responseBody);
	                    
	                    ArrayList<String> valid = new ArrayList<String>();
	                    JSONArray validJson = json.getJSONArray("valid");
	                    for (int i=0; i<validJson.length(); i++)
	                    {
	                    	valid.add(validJson.getString(i));
	                    }
	                    
	                    // Corrected codes are added after valid ones; they are what gets saved, in
	                    // place of what was typed.
	                    JSONArray corrected = json.getJSONArray("corrected");
	                    for (int i=0; i<corrected.length(); i++)
	                    {
	                    	valid.add(corrected.getString(i));
	                    }
	                    
	                    ArrayList<String> invalidAirports = new ArrayList<String>();
	                    JSONArray invalid = json.getJSONArray("invalid");
	                    for (int i=0; i<invalid.length(); i++)
	                    {
	                    	invalidAirports.add(invalid.getString(i));
	                    }
	                    
	                    String[] validArray = new String[valid.size()];
	                    for (int i=0; i<valid.size(); i++)
	                    	validArray[i] = valid.get(i);
	                    String[] invalidArray = new String[invalidAirports.size()];
	                    for (int i=0; i<invalidAirports.size(); i++)
	                    	invalidArray[i] = invalidAirports.get(i);
	                    
	                    String[][] validAndInvalid = new String[2][];
	                    validAndInvalid[0] = validArray;
	                    validAndInvalid[1] = invalidArray;
	                    
	                    return validAndInvalid;
	                }
	                break;
	            }
			}catch (Exception e) {
				e.printStackTrace();
            	// Posted to the UI thread because toasts need it; Retry reopens the add-airport
            	// dialog.
            	getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                    	SuperActivityToast t = new SuperActivityToast(getActivity(), SuperToast.Type.BUTTON);
                    	t.setText("There was a problem validating these airports. Please check your connection and try again.");
                    	t.setButtonText("Retry");
                    	t.setButtonOnClickListener(new View.OnClickListener()
                    	{
							@Override
							public void onClick(View v) {
								addAirport();
							}
                    	});
                    	t.setDuration(3500);
                    	t.show();
					}
	            });
			}
			
			return null;
		}
		
        @Override
        protected void onPostExecute(String[][] results) {
        	// Both outcomes can follow one request: valid ["KLAX"] with invalid ["XYZ"] gives an
        	// "Added 1 airport." toast and then the invalid-code dialog.
        	super.onPostExecute(results);
        	
        	if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
        	
        	if (results != null && results[0] != null && results[0].length>0)
        	{
        		completeAddingAirport(results[0]);
        	}
        	
        	if (results != null && results[1] != null && results[1].length>0)
        	{
        		failureAddingAirport(results[1]);
        	}
        }
	}
}
