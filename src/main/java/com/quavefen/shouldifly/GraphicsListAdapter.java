/*
 * A BaseAdapter over a list of strings that inflates the given layout for each row and caches its
 * text view in a ViewHolder tag. Positions listed in sections are drawn as headers: black
 * background, 22dip text and small padding. Every other row gets a clear background, 24dip text
 * and a 20px indent. Both branches set all three properties, so a recycled row never keeps header
 * styling when it shows a plain item, or the reverse.
 */
package com.quavefen.shouldifly;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Array adapter for the graphics display list 
 *
 */
public class GraphicsListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private List<String> items;
	private List<Integer> sections;
	private int id;		

	/**
	 * Constructor for the adapter
	 * @param context the context of use of the adapter
	 * @param textViewResourceId the xml resource to render for each item in the list
	 * @param values the strings backing the list
	 * @param sectionIndexes the positions that are rendered as section headers
	 */
	public GraphicsListAdapter(Context context, int textViewResourceId, List<String> values, List<Integer> sectionIndexes) 
	{
		super();
		id = textViewResourceId;
		sections = sectionIndexes;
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
	           	
	           	mView.setTag(holder);
	        } else {
	        	holder = (ViewHolder) mView.getTag();
	        }

	        // A null entry leaves the recycled view's text and styling unchanged.
	        if (items.get(position) != null) {	        	
	        	holder.text.setTextColor(Color.WHITE);	        	
	        	holder.text.setText(items.get(position));
	        	
	        	// The position is autoboxed to an Integer, so contains compares by value against
	        	// the section indexes.
	        	if (sections.contains(position)) {	        	
	        		mView.setBackgroundColor(Color.BLACK);
		        	holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		        	holder.text.setPadding(5, 2, 0, 2);
		        } else {		        	
		        	mView.setBackgroundColor(Color.TRANSPARENT);
		        	holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		        	holder.text.setPadding(20, 5, 0, 5);
		        }
	        }	        
	        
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
	    // Unlike getItemId, this returns the string shown at the position.
	    return items.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
	    return position;
	}
	
	private class ViewHolder
	{
		public TextView text;		
	}
}
