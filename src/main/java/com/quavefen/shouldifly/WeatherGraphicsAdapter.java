/*
 * Supplies one view per weather graphic, with its name as a label and an image that Universal
 * Image Loader fetches from the URL at the same index. A star badge is added when the graphic is
 * in the user's favourites. names and urls are parallel arrays, and the count comes from names, so
 * urls must be at least as long.
 */
package com.quavefen.shouldifly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;
import com.quavefen.shouldifly.types.UserPrefs;

public class WeatherGraphicsAdapter extends BaseAdapter {
	Context context;
	String[] names;
	String[] urls;
	/**
	 * Prefixed to names that lack their own category, to build the favourite key.
	 */
	String category;
	
	public WeatherGraphicsAdapter(Context context, String[] names, String[] urls, String category){
		this.context=context;
		this.names=names;
		this.urls=urls;
		this.category = category;
	}
	
	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new view is inflated on every call, so each item gets a fresh label, image and badge
	    // state.
	    View v = inflater.inflate(R.layout.weather_graphic, null);
	    
	    TextView tv = ((TextView)v.findViewById(R.id.grid_item_label)); 
	    tv.setText(names[position]);
	    
	    ImageView iv = ((ImageView)v.findViewById(R.id.grid_item_image));
	    ImageLoader.getInstance().displayImage(urls[position], iv);
	    
	    String favoriteKey;
	    
	    // A name that already contains " → " is used as the key as is; otherwise the category is
	    // prefixed, so category "Radar" and name "Loop" give "Radar → Loop".
	    if (names[position].contains(" → ")) {
	    	favoriteKey= names[position];
	    } else {
	    	favoriteKey= category + " → " + names[position];
	    }
	    
	    if (UserPrefs.getFavoriteGraphics(context).contains(favoriteKey)){
	    	// The badge is attached to the image view, so the star sits on the graphic rather than
	    	// on the label.
	    	BadgeView badge = new BadgeView(context, iv);
	    	badge.setText("★");
	    	badge.show();
	    }
	    
	    return v;
	}

	
}
