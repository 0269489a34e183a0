/*
 * Shows one remote image full screen. The title and URL come from the launching intent, or after
 * recreation from the state written in onSaveInstanceState. Each creation configures the shared
 * ImageLoader with an age-limited disk cache and a fade-in display, then loads the URL into the
 * image view.
 */
package com.quavefen.shouldifly.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quavefen.shouldifly.R;

public class WeatherGraphicFull extends Activity {

	String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_graphic_full);
		// Saved state takes priority so the same image and title return after recreation.
		if (savedInstanceState != null) {
			setTitle(savedInstanceState.getString("title"));
			url = savedInstanceState.getString("url");
		} else {
			Intent i = getIntent();
			String title = i.getStringExtra("title");
			url = i.getStringExtra("url");
			setTitle(title);
		}

		DisplayImageOptions opt = new DisplayImageOptions.Builder()
				.cacheOnDisc()
				.displayer(new FadeInBitmapDisplayer(500))
				.build();

		// Cached files older than the 300 age limit are dropped, so repeat views refetch stale
		// graphics.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.discCache(new LimitedAgeDiscCache(getCacheDir(), 300))
				.defaultDisplayImageOptions(opt).build();
		// Configures the process-wide loader before displayImage, which needs an initialized
		// instance.
		ImageLoader.getInstance().init(config);

		ImageView imageView = (ImageView) findViewById(R.id.full_image_view);
		ImageLoader.getInstance().displayImage(url, imageView);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores what onCreate reads back on recreation.
		outState.putString("title", getTitle().toString());
		outState.putString("url", url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = true;
		switch (item.getItemId()) {
		// Up just closes this screen, returning to whatever launched it.
		case android.R.id.home:
			finish();
			break;
		default:
			rval = super.onOptionsItemSelected(item);
		}
		return rval;
	}
}
