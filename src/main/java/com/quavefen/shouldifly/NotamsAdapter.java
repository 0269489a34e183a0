/*
 * Binds an array of ParsedNotam to plain TextView rows. Each row shows the friendly text in a
 * typewriter font loaded from assets, gets a background chosen from the risk score, and opens a
 * dialog with the raw text when tapped. The array is handed to ArrayAdapter and also kept in
 * notams, so both are read with the same position.
 */
package com.quavefen.shouldifly;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavefen.shouldifly.types.ParsedNotam;

public class NotamsAdapter extends ArrayAdapter<ParsedNotam> {
	
	ParsedNotam[] notams;
	private final Context context;
	
	public NotamsAdapter(Context context, int textViewResourceId, ParsedNotam[] objects) {
		super(context, textViewResourceId, objects);
		this.notams = objects;
		this.context = context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The row comes from ArrayAdapter using textViewResourceId, so that resource must be a
		// bare TextView for this cast to hold.
		TextView v = (TextView) super.getView(position, convertView, parent);
		if (v != null){
            Typeface font = Typeface.createFromAsset( context.getAssets(), "american-typewriter.ttf" );
			v.setTypeface(font);
        }
		
		v.setText(notams[position].friendly);
		
		// set red if a red NOTAM
		if (notams[position].risk > 50){
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.details_raw_data_background_red));			
		} 
		// set yellow if a yellow NOTAM
		else if (notams[position].risk > 20){
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.details_raw_data_background_yellow));			
		} 
		// set green if a green NOTAM
		else {
			v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.details_raw_data_background));			
		}
		
		// on click we have a popup
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	            dialog.setMessage(notams[position].raw);
	            dialog.setPositiveButton("OK", null);
	            dialog.show();
	        }
	     });
		
		return v;
	}
};
