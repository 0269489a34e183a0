/*
 * Puts a clicked row's child back on its normal list_item_bg background; the adapters post it 25
 * ms after turning that row white.
 */
package com.quavefen.shouldifly;

import android.view.View;

/**
 * 
 * Restores the normal background of a list item that was highlighted when clicked
 * 
 */
public class ListBackgroundRunnable implements Runnable {

	public View v = null;
	
	public ListBackgroundRunnable(View view) {
		this.v = view;
	}
	
	@Override
	public void run() {
		v.findViewById(R.id.airport_item_bg).setBackgroundResource(R.drawable.list_item_bg);		
	}
}
