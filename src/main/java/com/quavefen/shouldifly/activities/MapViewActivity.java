/*
 * Plots each airport of the list passed in the intent as a marker titled with its identifier, with
 * a pin colour that follows the airport's list-row background.
 */
package com.quavefen.shouldifly.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.AirportList;
import com.quavefen.shouldifly.types.Airports;

/**
 * Map of the listed airports: one pin per airport, coloured as its report.
 * Extras: "airport_details" (AirportList) and "map_title".
 */
public class MapViewActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);
		setTitle(getIntent().getStringExtra("map_title"));

		AirportList list = (AirportList) getIntent().getSerializableExtra("airport_details");
		GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		for (Airports a : list.getAirports()) {
			int colour = a.getBackgroundColor();
			// Turns the row drawable into a pin: list_item_green_box gives the green pin,
			// list_item_red_box gives the red one, and any other background gives the yellow one.
			int pin = colour == R.drawable.list_item_green_box ? R.drawable.airport_pin_green
					: colour == R.drawable.list_item_red_box ? R.drawable.airport_pin_red : R.drawable.airport_pin_yellow;
			// Each marker sits at the airport's latitude and longitude, and its title is the
			// identifier.
			map.addMarker(new MarkerOptions().position(new LatLng(a.getLat(), a.getLng()))
					.title(a.getIdentifier()).icon(BitmapDescriptorFactory.fromResource(pin)));
		}
	}
}
