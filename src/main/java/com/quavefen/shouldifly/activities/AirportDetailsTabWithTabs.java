/*
 * Shows one airport's details as four swipeable pages, each paired with an action bar tab.
 * onCreate reads the Airports object from the launching intent, builds the pager from
 * SectionsPagerAdapter and adds one tab per page in the same order, so a tab's position is always
 * its page's position. Two listeners keep them in step: a swipe selects the matching tab, and
 * selecting a tab moves the pager. Every page fragment is built around the same airport instance.
 */
package com.quavefen.shouldifly.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.fragments.DetailsCurrentTabFragment;
import com.quavefen.shouldifly.fragments.DetailsForecastTabFragment;
import com.quavefen.shouldifly.fragments.DetailsHistoricalTabFragment;
import com.quavefen.shouldifly.fragments.DetailsNotamsTabFragment;
import com.quavefen.shouldifly.types.Airports;

public class AirportDetailsTabWithTabs extends FragmentActivity implements
		ActionBar.TabListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	Airports airport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_airport_details_tab_with_tabs);

		// The "airport_details" extra must be present, because the title and every page fragment
		// read from it.
		airport = (Airports) getIntent().getSerializableExtra("airport_details");

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(airport.getIdentifier());

		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// When swiping between tabs, select the corresponding action bar tab.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// Adding the first tab also selects it, which calls onTabSelected, so the adapter and
		// pager must be set up before this loop runs.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		// A Time Machine row opens the forecast.
		if (getIntent().getBooleanExtra("launchToTaf", false))
			actionBar.setSelectedNavigationItem(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A screen opened from the widget is alone in its task, so Up opens the list.
			if (getIntent().getBooleanExtra("widget_launch", false))
				startActivity(new Intent(this, MainAirportList.class));
			// finish runs in both cases, so from the widget the list starts and this screen
			// closes.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Supplies page fragments and titles by position; getItem, getCount and getPageTitle must list
	 * the same four pages in the same order, since tabs come from the titles and pages from
	 * getItem. FragmentPagerAdapter calls getItem only when it holds no fragment yet for a
	 * position.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new DetailsCurrentTabFragment(airport);
			case 1:
				return new DetailsForecastTabFragment(airport);
			case 2:
				return new DetailsNotamsTabFragment(airport);
			default:
				// Position 3, and any position past the known cases, gives the historical page.
				return new DetailsHistoricalTabFragment(airport);
			}
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return "Current";
			case 1:
				return "Forecast";
			case 2:
				return "NOTAMs";
			default:
				return "Historical";
			}
		}
	}
}
