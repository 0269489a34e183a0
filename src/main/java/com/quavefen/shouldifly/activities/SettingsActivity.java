/*
 * Hosts four settings pages (minimums, defaults, filters, sync) in a ViewPager mirrored by
 * action-bar tabs. On the first visit it also runs a chain of dialogs that picks starting values
 * by pilot type and region, then offers to create or log in to a remote sync account. The pager
 * adapter tracks which page fragments currently exist, so profile changes from the tutorial or the
 * profile spinner can push fresh values into the live pages through refreshMinimumsFromChange. The
 * action bar shows either a profile spinner or a rename text field, chosen by inEditMode each time
 * the menu is rebuilt. Leaving by Up, or by Back when this is the task root, copies the
 * per-profile limits to the current Parse user before finishing.
 */
package com.quavefen.shouldifly.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.fragments.DefaultsFragment;
import com.quavefen.shouldifly.fragments.FiltersFragment;
import com.quavefen.shouldifly.fragments.MinimumsFragment;
import com.quavefen.shouldifly.fragments.SyncFragment;
import com.quavefen.shouldifly.types.UserPrefs;

public class SettingsActivity extends FragmentActivity implements
		ActionBar.TabListener {

	/**
	 * Assigned after the tutorial dialogs are built, but their callbacks only run on later clicks,
	 * so by then this is set.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * True while the action bar shows the rename field instead of the spinner; menu clicks and the
	 * keyboard Done action flip it, and it takes effect when the menu is rebuilt.
	 */
	private boolean inEditMode;
	/**
	 * Set when the menu is first inflated and stays null before that, so the listeners that read
	 * it only run once a menu exists.
	 */
	Menu _menu = null;
	/**
	 * Profile names loaded once in onCreate; a rename writes into this array and then saves the
	 * whole list.
	 */
	String[] names;
	/**
	 * Index into names of the active profile, kept in step with the spinner and the stored
	 * selection.
	 */
	int selected = 0;

	/**
	 * The adapter removes pages that are not instantiated, so a null page is skipped. The casts
	 * rely on getItem placing MinimumsFragment at 0 and DefaultsFragment at 1.
	 */
	public void refreshMinimumsFromChange() {
		if (mSectionsPagerAdapter.getRegisteredFragment(0)!=null)
			((MinimumsFragment) mSectionsPagerAdapter.getRegisteredFragment(0))
				.resetValuesFromProfile();
		if (mSectionsPagerAdapter.getRegisteredFragment(1)!=null)
			((DefaultsFragment) mSectionsPagerAdapter.getRegisteredFragment(1))
					.resetValuesFromProfile();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Must run before the ParseUser calls in the sync dialog and in saveParseData.
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
				"YOUR_PARSE_CLIENT_KEY");

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle("");

		// Both values are read before the menu is first built, because onCreateOptionsMenu indexes
		// names with selected.
		names = UserPrefs.getProfileList(this);
		selected = UserPrefs.getSelectedProfile(this);

		// The first-run tutorial is four dialogs, each shown from the previous one's click
		// handler. The viewed flag is only saved after the region step, so leaving earlier brings
		// the tutorial back on the next visit.
		if (!UserPrefs.getUserPrefs(this).viewedSettingsTutorial()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("What Kind of Pilot Best Describes You? (4/7)");
			final ListView pilotTypeList = new ListView(this);
			String[] pilotTypes = new String[] { "Student Pilot", "Private Pilot", "Instrument Rated",
					"Airline Pilot" };
			ArrayAdapter<String> pilotTypeAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					pilotTypes);
			pilotTypeList.setAdapter(pilotTypeAdapter);
			builder.setView(pilotTypeList);
			// The user must pick a row; the item click dismisses the dialog itself.
			builder.setCancelable(false);
			final Dialog dialog = builder.create();

			pilotTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					dialog.dismiss();
					Log.i("Takeoff", "Selected pilot type.");
					// Positions follow the list order, and anything past 2 falls to the airline
					// case. Student and private only set the nearby distance. Instrument and
					// airline also overwrite the wind, ceiling and visibility limits: picking
					// "Instrument Rated" sets distance 80, crosswind 12, total wind 22, ceiling
					// 1000 and visibility 3.
					switch (position) {
					case 0:
						// student
						UserPrefs.setNearbyDistance(SettingsActivity.this, 30);
						EasyTracker.getTracker()
								.trackEvent("Profile", "Pilot Type", "Student",
										(long) 0);
						break;
					case 1:
						// private
						UserPrefs.setNearbyDistance(SettingsActivity.this, 50);
						EasyTracker.getTracker()
								.trackEvent("Profile", "Pilot Type",
										"Private Pilot", (long) 0);
						break;
					case 2:
						// instrument
						UserPrefs.setNearbyDistance(SettingsActivity.this, 80);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setMaxCrosswind(SettingsActivity.this, 12);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setMaxTotalWind(SettingsActivity.this, 22);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setMinCeiling(SettingsActivity.this, 1000);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setMinVisibility(SettingsActivity.this, 3);
						EasyTracker.getTracker()
								.trackEvent("Profile", "Pilot Type",
										"Instrument Rated", (long) 0);
						break;
					default:
						// airline
						UserPrefs
								.setNearbyDistance(SettingsActivity.this, 250);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setTimeInLocal(SettingsActivity.this, false);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setMaxCrosswind(SettingsActivity.this, 15);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setMaxTotalWind(SettingsActivity.this, 25);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setMinCeiling(SettingsActivity.this, 500);
						UserPrefs.getUserPrefs(SettingsActivity.this)
								.setMinVisibility(SettingsActivity.this, 1);
						EasyTracker.getTracker()
								.trackEvent("Profile", "Pilot Type",
										"Airline Pilot", (long) 0);
						break;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							SettingsActivity.this);
					builder.setTitle("Where Do You Mostly Fly? (5/7)");
					final ListView regionList = new ListView(
							SettingsActivity.this);
					String[] regions = new String[] { "United States",
							"Outside United States" };
					ArrayAdapter<String> regionAdapter = new ArrayAdapter<String>(
							SettingsActivity.this,
							android.R.layout.simple_list_item_1,
							android.R.id.text1, regions);
					regionList.setAdapter(regionAdapter);
					builder.setView(regionList);
					builder.setCancelable(false);
					final Dialog regionDialog = builder.create();

					regionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, int position, long id) {
							regionDialog.dismiss();

							// United States leaves the current unit settings alone; any other
							// choice turns off local time and switches to metric and Celsius.
							switch (position) {
							case 0:
								// United States
								break;
							default:
								// international
								UserPrefs.getUserPrefs(SettingsActivity.this)
										.setTimeInLocal(SettingsActivity.this,
												false);
								UserPrefs.getUserPrefs(SettingsActivity.this)
										.setMetric(SettingsActivity.this, true);
								UserPrefs.setTemperatureInFahrenheit(
										SettingsActivity.this, false);
								break;
							}

							// Pushes the values just applied into any pages already showing.
							refreshMinimumsFromChange();

							// Recorded only here, after both choices have been applied.
							UserPrefs.getUserPrefs(SettingsActivity.this)
									.setTutorialViewed(SettingsActivity.this,
											"viewed_settings_tutorial");

							AlertDialog.Builder b = new AlertDialog.Builder(
									SettingsActivity.this);
							b.setCancelable(false);
							b.setTitle("Takeoff is Personalized! (6/7)");
							b.setMessage("We have applied a set of minimums and defaults to get you started. You can come back any time by selecting Settings from the side menu.");
							b.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

											AlertDialog.Builder alert = new AlertDialog.Builder(
													SettingsActivity.this);

											alert.setTitle("Back Up with Takeoff Sync (7/7)");
											alert.setMessage("Takeoff Sync backs up all your settings, airports and routes safely, and allows you to always keep your settings in sync between all your devices, and the web! Completely free and no email needed. Enter a username to begin.");

											// Set an EditText view to get user
											// input
											final EditText input = new EditText(
													SettingsActivity.this);
											alert.setView(input);

											alert.setPositiveButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															final Editable value = input
																	.getText();

															// Accepts 6 to 12 characters inclusive. The name is
															// lowercased for both signup and login, so
															// "Pilot123" (8 characters) passes and is sent as
															// "pilot123".
															if (value
																	.toString()
																	.length() >= 6
																	&& value.toString()
																			.length() <= 12) {
																ParseUser user = new ParseUser();
																user.setUsername(value
																		.toString()
																		.toLowerCase());
																user.setPassword("YOUR_SYNC_PASSWORD");
																final ProgressDialog progressDialog = new ProgressDialog(
																		SettingsActivity.this);
																progressDialog
																		.setCancelable(true);
																progressDialog
																		.setMessage("Connecting to Takeoff Sync...");
																progressDialog
																		.setIndeterminate(true);
																progressDialog
																		.show();

																// Any signup error falls back to logging in with the
																// same credentials, so a name entered before
																// reconnects to that account. On success the
																// progress dialog is handed to refreshFromRemote;
																// only the login-failure path dismisses it here.
																user.signUpInBackground(new SignUpCallback() {
																	public void done(
																			ParseException e) {
																		if (e != null) {
																			// Sign up failed; try
																			// logging in instead
																			Log.e("Takeoff",
																					"Failed to sign up for remote: "
																							+ e.getLocalizedMessage());

																			ParseUser
																					.logInInBackground(
																							value.toString()
																									.toLowerCase(),
																							"YOUR_SYNC_PASSWORD",
																							new LogInCallback() {
																								@Override
																								public void done(
																										ParseUser user,
																										ParseException e) {
																									if (e != null) {
																										Log.e("Takeoff",
																												"Failed to log in to remote: "
																														+ e.getLocalizedMessage());
																										progressDialog
																												.dismiss();

																									} else {
																										UserPrefs
																												.refreshFromRemote(
																														SettingsActivity.this,
																														true,
																														progressDialog);
																									}
																								}
																							});
																		} else {
																			UserPrefs
																					.refreshFromRemote(
																							SettingsActivity.this,
																							true,
																							progressDialog);
																		}
																	}
																});
															} else {
																// The sync prompt has already closed when OK was
																// pressed, so this message is all the user sees
																// after an invalid name.
																AlertDialog.Builder b = new AlertDialog.Builder(
																		SettingsActivity.this);
																b.setTitle("Invalid Username");
																b.setMessage("Please enter a username between 6 and 12 characters long.");
																b.setPositiveButton(
																		"OK",
																		null);
																b.show();
															}

														}
													});

											alert.setNegativeButton(
													"Not Now",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {

														}
													});

											alert.show();

										}
									});
							b.show();
						}
					});

					regionDialog.show();

				}
			});

			dialog.show();
		}

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Swiping selects the matching tab here, and onTabSelected handles the other direction.
		mViewPager.setAdapter(mSectionsPagerAdapter);

		// When swiping between different app sections, select the corresponding
		// tab.
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter.
			// Also specify this Activity object, which implements the
			// TabListener interface, as the
			// callback (listener) for when this tab is selected.
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings_minimums, menu);
		// Kept so the spinner listener and the rename button can reach the action views later.
		_menu = menu;
		// The menu is rebuilt on every invalidateOptionsMenu, so only this branch decides which
		// action view is visible and what the rename button shows.
		if (inEditMode) {
			_menu.findItem(R.id.menuEditProfileName).setTitle("Done");
			_menu.findItem(R.id.menuSort).setVisible(false);
			_menu.findItem(R.id.menuProfileText).setVisible(true);
			_menu.findItem(R.id.menuEditProfileName).setIcon(
					android.R.drawable.ic_menu_save);
			final EditText text = (EditText) _menu
					.findItem(R.id.menuProfileText).getActionView();
			// Clearing and then appending leaves the field holding exactly the current profile
			// name.
			text.setText("");
			text.append(names[selected]);
			text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Names of 1 to 16 characters are saved and leave edit mode; any other
						// length shows a toast and stays in edit mode. Done is reported as handled
						// either way.
						if (v.getText().toString().length() < 1
								|| v.getText().toString().length() > 16) {
							Toast.makeText(SettingsActivity.this,
									"Please enter a 1 to 16 letter name.",
									Toast.LENGTH_SHORT).show();
						} else {

							names[selected] = v
									.getText().toString();
							UserPrefs.setProfileList(SettingsActivity.this,
									names);
							inEditMode = false;
							invalidateOptionsMenu();
						}
						handled = true;
					}
					return handled;
				}
			});
			text.requestFocus();
			// Simulate a tap so the keyboard opens, then move the cursor to the end
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					text.dispatchTouchEvent(MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, 0, 0, 0));
					text.dispatchTouchEvent(MotionEvent.obtain(
							SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
							0, 0, 0));
					text.setSelection(text.getText().length());
				}
			}, 120);
		} else {

			_menu.findItem(R.id.menuEditProfileName).setTitle("Rename");
			_menu.findItem(R.id.menuSort).setVisible(true);
			_menu.findItem(R.id.menuProfileText).setVisible(false);
			_menu.findItem(R.id.menuEditProfileName).setIcon(
					android.R.drawable.ic_menu_edit);
			Spinner spinner = (Spinner) _menu.findItem(R.id.menuSort)
					.getActionView();
			// The spinner lists the names array, and setSelection restores the active profile as
			// its shown item.
			SpinnerAdapter adapter = new ArrayAdapter<String>(
					this, R.layout.simple_spinner_item, names);
			spinner.setAdapter(adapter);
			spinner.setSelection(selected);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Saves the new index, refreshes the live pages, and preloads the hidden
					// rename field so edit mode starts from this name. It may also fire when the
					// spinner first appears, which just re-applies the current profile.
					selected = position;
					EditText text = (EditText) _menu
							.findItem(R.id.menuProfileText).getActionView();
					UserPrefs.getUserPrefs(SettingsActivity.this)
							.setSelectedProfile(SettingsActivity.this, selected);
					refreshMinimumsFromChange();
					text.setText("");
					text.append(names[selected]);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});
			spinner.requestFocus();

		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean rval = true;

		switch (item.getItemId()) {
		// Up copies the profile limits to Parse before closing.
		case android.R.id.home:
			saveParseData();
			finish();
			break;
		// Outside edit mode this enters it. In edit mode it saves the typed name under the same 1
		// to 16 rule as Done. An invalid length breaks out before invalidateOptionsMenu, so edit
		// mode and the menu stay unchanged.
		case R.id.menuEditProfileName:
			if (inEditMode) {
				EditText text = (EditText) _menu.findItem(R.id.menuProfileText)
						.getActionView();
				if (text.getText().toString().length() <= 0
						|| text.getText().toString().length() > 16) {
					break;
				}
				names[selected] = text.getText()
						.toString();
				UserPrefs.setProfileList(this, names);
				inEditMode = false;

			} else {
				inEditMode = true;
			}
			invalidateOptionsMenu();
			break;
		default:
			rval = super.onOptionsItemSelected(item);
		}
		return rval;
	}

	/**
	 * Does nothing unless a Parse user is logged in. Otherwise it writes four limits for profiles
	 * 0, 1 and 2 under keys such as "Profile_1_max_crosswind", then queues a save that Parse
	 * completes when it can. The loop is fixed at three profiles whatever the length of names.
	 */
	private void saveParseData(){
		ParseUser current = ParseUser.getCurrentUser();
		if (current != null) {
			for (int i=0;i<3;i++){
				current.put("Profile_"+i+"_min_ceiling",UserPrefs.getUserPrefs(this).getMinCeilingForProfile(this, i));
				current.put("Profile_"+i+"_min_visibility",UserPrefs.getUserPrefs(this).getMinVisibilityForProfile(this, i));
				current.put("Profile_"+i+"_max_total_wind",UserPrefs.getUserPrefs(this).getMaxTotalWindForProfile(this, i));
				current.put("Profile_"+i+"_max_crosswind",UserPrefs.getUserPrefs(this).getMaxCrosswindForProfile(this, i));
			}
			current.saveEventually();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the task-root case saves to Parse; in every other case the default handling runs
		// without saving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isTaskRoot()) {
				saveParseData();
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees this screen's visible span.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());

		// After the page switch, the minimums page reloads from the selected profile, if it
		// currently exists.
		if (mViewPager.getCurrentItem() == 0) {
			MinimumsFragment mins = (MinimumsFragment) mSectionsPagerAdapter
					.getRegisteredFragment(0);
			if (mins != null) {
				mins.resetValuesFromProfile();
			}
		}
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
	 * Records each page fragment when the pager instantiates it and forgets it on destroyItem, so
	 * getRegisteredFragment never returns a destroyed page.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			Fragment fragment = null;
			// Position 3 and anything higher give SyncFragment; getCount keeps positions to 0–3.
			switch (position) {
			case 0:
				fragment = new MinimumsFragment();
				break;
			case 1:
				fragment = new DefaultsFragment();
				break;
			case 2:
				fragment = new FiltersFragment();
				break;
			default:
				fragment = new SyncFragment();
				break;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			// super.instantiateItem can return a fragment the FragmentManager restored without
			// calling getItem, so recording it here covers both new and restored pages.
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			// Show 4 total pages.
			return 4;
		}

		/**
		 * Returns null for any position not currently instantiated.
		 */
		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return "Minimums";
			case 1:
				return "Defaults";
			case 2:
				return "Filters";
			case 3:
				return "Sync";
			}
			// Positions outside 0–3 get no title.
			return null;
		}
	}

}
