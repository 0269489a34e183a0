/*
 * Runs the start screen: a DrawerLayout whose drawer is the side ListView and whose content frame
 * holds one MainListFragment. A tap on the side list does one of three things: it switches that
 * fragment's mode through listFragment(), opens a dialog that collects an airport or route for it,
 * or starts another activity. After any handled tap the drawer closes. The fragment is added only
 * on a first start, with its mode picked from the default tab in UserPrefs. The home button reads
 * and changes the drawer state through showMenu, showContent and isDrawerOpen.
 */
package com.quavefen.shouldifly.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.quavefen.shouldifly.CustomListAdapter;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.fragments.MainListFragment;
import com.quavefen.shouldifly.types.UserPrefs;

import java.util.Arrays;

/**
 * The start screen: MainListFragment in the content frame and, in the drawer, the side list of
 * modes and shortcuts. The first mode follows the default screen chosen in Settings.
 */
public class MainAirportList extends Activity {

	public ListView sideListView;
	DrawerLayout drawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airport_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The list's menu depends on isDrawerOpen, so it is rebuilt when the drawer moves.
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();
			}
		});

		// Positions match CustomListAdapter's icons; "Airports" and "Shortcuts" are headers.
		sideListView = (ListView) findViewById(R.id.shortcuts_list);
		sideListView.setAdapter(new CustomListAdapter(this, R.layout.custom_list, Arrays.asList(
				"Airports", "Nearby", "Favorites", "Nearby Airport", "Near Route", "Graphics", "Shortcuts", "Settings")));
		sideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// view is null when a Retry toast calls performItemClick.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 6 are headers and fall to default, which returns before
				// showContent, so the drawer stays open.
				switch (position) {
				case 1:
					listFragment().toggleToNearby(true);
					break;
				case 2:
					listFragment().toggleToNearby(false);
					break;
				case 3:
					askForAirport();
					break;
				case 4:
					askForRoute();
					break;
				case 5:
					startActivity(new Intent(MainAirportList.this, WeatherGraphicsList.class));
					break;
				case 7:
					startActivity(new Intent(MainAirportList.this, SettingsActivity.class));
					break;
				default:
					return;
				}
				showContent();
			}
		});

		// A retained fragment is already back in the frame after a restart.
		if (savedInstanceState == null) {
			// Nearby and Graphics both start the list in nearby mode, and Graphics also opens
			// WeatherGraphicsList on top of it. Favorites starts the favourites list. Any other
			// stored value is handed over as an airport identifier, e.g. "KSFO" builds
			// MainListFragment("KSFO").
			String tab = UserPrefs.getUserPrefs(this).getDefaultTab(this);
			MainListFragment fragment;
			if (tab.equals("Nearby") || tab.equals("Graphics"))
				fragment = new MainListFragment(true);
			else if (tab.equals("Favorites"))
				fragment = new MainListFragment(false);
			else
				fragment = new MainListFragment(tab);
			getFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
			if (tab.equals("Graphics"))
				startActivity(new Intent(this, WeatherGraphicsList.class));
		}
	}

	/**
	 * Casts whatever fragment sits in fragment_holder. onCreate adds one on a first start, and the
	 * restored state brings it back after a restart.
	 */
	MainListFragment listFragment() {
		return (MainListFragment) getFragmentManager().findFragmentById(R.id.fragment_holder);
	}

	/**
	 * Nearby an airport: typed (Go on the keyboard) or picked from the favorites.
	 */
	void askForAirport() {
		View v = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
		EditText text = (EditText) v.findViewById(R.id.dialogEditText);
		ListView list = (ListView) v.findViewById(R.id.dialogListView);
		// The favourites come back sorted alphabetically. With none, the list and its label are
		// hidden, so only the text field shows.
		final String[] favorites = UserPrefs.getUserPrefs(this).getAirportList(true);
		if (favorites.length > 0)
			list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, favorites));
		else {
			list.setVisibility(View.GONE);
			v.findViewById(R.id.dialogTextView).setVisibility(View.GONE);
		}
		// show() returns the dialog, so the listeners below can dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Nearby Airport").setView(v).show();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				listFragment().toggleToNearbyAirport(favorites[position]);
			}
		});
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				// The actionId is not checked, so any editor action dismisses the dialog and uses
				// the text as typed.
				dialog.dismiss();
				listFragment().toggleToNearbyAirport(tv.getText().toString());
				return true;
			}
		});
	}

	/**
	 * Near a route: waypoints typed apart by spaces or commas (Go on the keyboard), or a recent
	 * route picked. Routes are passed on comma separated.
	 */
	void askForRoute() {
		View v = LayoutInflater.from(this).inflate(R.layout.route_dialog, null);
		EditText text = (EditText) v.findViewById(R.id.routeDialogEditText);
		ListView list = (ListView) v.findViewById(R.id.recentListView);
		final String[] recent = UserPrefs.getRecentRoutes(this);
		// The recent list is set even when empty, and then it shows no rows.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, recent));
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Near Route").setView(v).show();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				listFragment().toggleToNearRoute(recent[position]);
			}
		});
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
				dialog.dismiss();
				// Each run of spaces and commas becomes one comma, e.g. " KSFO  KLAX, KDEN " trims
				// to "KSFO  KLAX, KDEN" and becomes "KSFO,KLAX,KDEN".
				listFragment().toggleToNearRoute(tv.getText().toString().trim().replaceAll("[\\s,]+", ","));
				return true;
			}
		});
	}

	public void showMenu() {
		drawerLayout.openDrawer(sideListView);
	}

	public void showContent() {
		drawerLayout.closeDrawer(sideListView);
	}

	public boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(sideListView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens or closes the drawer; onCreate enabled it for this.
		if (item.getItemId() == android.R.id.home) {
			if (isDrawerOpen())
				showContent();
			else
				showMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// activityStart here pairs with activityStop in onStop, so the analytics tracker sees each
		// visible period of this screen.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
