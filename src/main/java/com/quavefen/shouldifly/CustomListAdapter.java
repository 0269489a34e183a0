/*
 * A BaseAdapter over a list of strings that inflates the given layout for each row and caches its
 * text and icon views in a ViewHolder tag. Rows whose text is exactly Airports or Shortcuts are
 * drawn as headers with a dark background and no icon. Every other row gets a clear background, a
 * small left indent and a visible icon. The icon is picked by position from a fixed array, and
 * getItem returns the position rather than the string.
 */
package com.quavefen.shouldifly;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * An adapter that renders a list of strings with an icon per position; "Airports" and "Shortcuts" are section headers
 *
 */
public class CustomListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<String> items;
	private int id;
	/**
	 * getView indexes this array by position, so the list may hold at most eleven items. Indexes 0
	 * and 6 hold a transparent colour instead of an icon.
	 */
	private int mIcons[] = { android.R.color.transparent, R.drawable.list_icon_nearby_3, R.drawable.list_icon_favorites,
			R.drawable.list_icon_nearby_2, R.drawable.list_icon_near_route_1, R.drawable.list_icon_graphics, android.R.color.transparent, 
			R.drawable.list_icon_settings_4, R.drawable.list_icon_duats, R.drawable.list_icon_tfrs, R.drawable.list_icon_settings_2 };

	/**
	 * Constructor to create the list adapter and pass in the context, layout and list of data
	 * @param context
	 * @param textViewResourceId
	 * @param values
	 */
	public CustomListAdapter(Context context, int textViewResourceId, List<String> values) 
	{
		super();
		id = textViewResourceId;		
		items = values;
		mInflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
	        View mView = convertView;
	        ViewHolder holder;
	        if (mView == null) {	        	
	        	mView = mInflater.inflate(id, null);
	           	holder = new ViewHolder();
	           	holder.text = (TextView) mView.findViewById(R.id.textViewCustom);
	           	holder.image = (ImageView) mView.findViewById(R.id.listIcon);
	           	
	           	mView.setTag(holder);
	        } else {
	        	holder = (ViewHolder) mView.getTag();
	        }

	        // A null entry leaves the recycled view's text, colours and icon visibility as they
	        // were; only the icon image is still set.
	        if (items.get(position) != null) {	        	
	        	holder.text.setTextColor(Color.WHITE);
	        	holder.text.setText(items.get(position));
		        	
	        	if (items.get(position).equals("Airports") || items.get(position).equals("Shortcuts")) {
	        		// ARGB colour with alpha 0xFA, so the header is almost opaque; the other rows
	        		// use alpha 0x00, which is fully transparent.
	        		mView.setBackgroundColor(0xFA222222);
		        	holder.image.setVisibility(View.GONE);
		        } else {
		        	holder.text.setPadding(5, 0, 0, 0);
		        	mView.setBackgroundColor(0x004A4A4A);
		        	holder.image.setVisibility(View.VISIBLE);
		        }
	        }
	       
	        holder.image.setImageResource(mIcons[position]);        	        
	        
	        return mView;
	}
	
	@Override
	public int getCount()
	{
	    return items.size();
	}

	@Override
	public Object getItem(int position) 
	{
	    // Returns the position as an Integer, not the string shown at that position.
	    return position;
	}

	@Override
	public long getItemId(int position) 
	{
	    return position;
	}
	
	private class ViewHolder
	{
		public TextView text;
		public ImageView image;
	}
}
