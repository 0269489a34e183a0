/*
 * Shows a grid of weather graphics built from two parallel arrays, one of names and one of URLs,
 * and sets up the shared image loader with a disc cache. The title and both arrays come from the
 * saved state when the screen is recreated; otherwise they come from the launching intent's
 * extras, with defaults for anything missing. A tap opens one graphic in WeatherGraphicFull, and a
 * long press adds the graphic to the favorites kept in UserPrefs or removes it.
 * onSaveInstanceState writes the same three keys that onCreate reads back.
 */
package com.quavefen.shouldifly.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.WeatherGraphicsAdapter;
import com.quavefen.shouldifly.types.UserPrefs;

public class WeatherGraphicsActivity extends Activity {
	
	String[] nameArray;
	String[] urlArray;
	String title;
	WeatherGraphicsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_graphics);
		getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // By default, every image loaded through the singleton is cached on disc and fades in over
        // 500 ms.
        DisplayImageOptions opt = new DisplayImageOptions.Builder()
        .cacheOnDisc()
        .displayer(new FadeInBitmapDisplayer(500))
        .build();

        // In this library, LimitedAgeDiscCache treats cached files older than its age limit, here
        // 300 seconds, as expired.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .discCache(new LimitedAgeDiscCache(getCacheDir(), 300))
        .defaultDisplayImageOptions(opt)
        .build();

        // Configures the process-wide ImageLoader singleton, which is the same instance the scroll
        // listener below pauses.
        ImageLoader.getInstance().init(config);
		
		// Saved state takes precedence over the intent, so a rotated screen keeps the arrays it
		// already had.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			nameArray = savedInstanceState.getStringArray("names");
			urlArray = savedInstanceState.getStringArray("urls");
		} else {
			Intent i = getIntent();

			if (i.getStringExtra("title") != null) {
				title = i.getStringExtra("title");
			} else {
				title = "Weather Graphics";
			}
			
			if (i.getStringArrayExtra("names") != null) {
				nameArray = i.getStringArrayExtra("names");
			} else {
				// A missing array becomes empty rather than null, so the adapter and the click
				// handlers always get an array; with zero items the grid shows its empty view.
				nameArray = new String[0];
			}
			
			if (i.getStringArrayExtra("urls") != null) {
				urlArray = i.getStringArrayExtra("urls");
			} else {
				urlArray = new String[0];
			}
		}
		
		setTitle(title);

		GridView gv = (GridView) findViewById(R.id.gridView);
		gv.setEmptyView(findViewById(R.id.empty));
		
		// The flags are pauseOnScroll false and pauseOnFling true, so loading continues during a
		// slow drag but pauses during a fling.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
		gv.setOnScrollListener(listener);
		
		adapter = new WeatherGraphicsAdapter(this, nameArray, urlArray, title);
		gv.setAdapter(adapter);
		
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent i = new Intent(getApplicationContext(), WeatherGraphicFull.class);
				// The grid position indexes both arrays, so names and urls must be the same length
				// and in the same order.
				i.putExtra("url", urlArray[position]);
				i.putExtra("title", nameArray[position]);
				
				// Start image activity
				startActivity(i);
			}
		});
		
		gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Names that already contain " → ", such as the entries of the favorites list, are
				// stored as they are. Other names get the screen title as a prefix: title "Radar"
				// and name "Loop" become "Radar → Loop", which matches the keys of urlTable in
				// WeatherGraphicsList.
				if (nameArray[position].contains(" → ")) {
					toggleFavorites(nameArray[position]);
				} else {
					toggleFavorites(title+" → "+nameArray[position]);
				}

				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});

		// Hide loading progress
		findViewById(R.id.loading_text).setVisibility(View.GONE);
	}
	
	/**
	 * Removes the key if it is already a favorite and adds it otherwise, then refreshes the grid
	 * so the change shows at once.
	 */
	protected void toggleFavorites(String favorite) {
		if (UserPrefs.getFavoriteGraphics(this).contains(favorite)) {
			UserPrefs.removeFromFavoriteGraphics(this, favorite);
		} else {
			UserPrefs.addToFavoriteGraphics(this, favorite);
		}
		
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("names", nameArray);
		outState.putStringArray("urls", urlArray);
		outState.putString("title", title);
	}
	
	   /** Defines callbacks for the override menu item selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Reports the screen's start and stop to analytics in matching pairs.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
