/*
 * Shows the NOTAMs for one airport as ParsedNotam rows in a details tab. onCreateView builds the
 * list and shows what is already loaded, or a loading row. onResume starts GetNotamsTask once when
 * nothing is loaded; the task fetches JSON, turns it into ParsedNotam objects through
 * parseResponse, and onPostExecute puts them into notamsFound and a NotamsAdapter. parseResponse
 * writes the body to UserPrefs under a "notams_" key, and the failure paths read that stored body
 * back with an offline marker row in front. notamsFound is kept only in memory, since
 * onSaveInstanceState stores nothing extra.
 */
package com.quavefen.shouldifly.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.quavefen.shouldifly.NotamsAdapter;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.MainAirportList;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.ParsedNotam;
import com.quavefen.shouldifly.types.UserPrefs;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsNotamsTabFragment extends Fragment {

	/**
	 * Set only by the one-argument constructor; null makes onCreateView redirect to the airport
	 * list and onResume skip the fetch.
	 */
	Airports airport;
	
	ListView list;
	ProgressDialog progressDialog = null;
	/**
	 * Null until a task finishes with data; its first element is the offline marker when the
	 * result came from the cache.
	 */
	ParsedNotam[] notamsFound = null;
	
	/**
	 * Never cleared, so this instance runs at most one fetch.
	 */
	GetNotamsTask task = null;
	 
	public DetailsNotamsTabFragment () {
		
	}
	
	public DetailsNotamsTabFragment (Airports airport) {
		
		this.airport = airport;
	}
	
	public void setUserVisibleHint(boolean  isVisibleToUser) {
		
		super.setUserVisibleHint(isVisibleToUser);
		
		if (isVisibleToUser) {
			
		    getActivity().getActionBar().setSubtitle("");
		}
	}
	
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
    	
        super.onCreateView(inflater,container, savedInstanceState);
        
        View view = null;
    	
        // A fragment recreated through the no-argument constructor has no airport, so the user is
        // sent back to the airport list with the task stack cleared and a null view is returned.
        if(airport == null) {
        	
        	Intent myIntent = new Intent(getActivity(), MainAirportList.class);
    	    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
    	    startActivity(myIntent);
        }
        else {
        	
        	view = inflater.inflate(R.layout.details_notams_tab, container, false);
            
            int warningColor = UserPrefs.getWarningColor(airport);
            View colorBar = view.findViewById(R.id.colorBar);
            
          
            // Any warning icon other than red or yellow gives the green bar.
            if(warningColor == R.drawable.warning_icon_details_red)
            	colorBar.setBackgroundResource(R.color.detail_bar_red);
            else if(warningColor == R.drawable.warning_icon_details_yellow)
            	colorBar.setBackgroundResource(R.color.detail_bar_yellow);
            else 
            	colorBar.setBackgroundResource(R.color.detail_bar_green);
            
           list = (ListView)view.findViewById(R.id.notamsListView);
    		
          // The divider is removed but its 5 px height is kept as spacing; the header and footer
          // below are 10 px non-selectable spacers.
          list.setDivider(null);
          list.setDividerHeight(5);
          
      		View footer = new View(getActivity());
      		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,10));
      		list.addFooterView(footer, null, false);
      	         
      		View header = new View (getActivity());
      		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,10));
      		list.addHeaderView(header, null, false);
      	         
    		// An empty array means the server listed no NOTAMs; null means nothing has loaded
    		// yet.
    		if(notamsFound != null) {
    			
    			if(notamsFound.length == 0)
    	            list.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.notams_box, new String[] {"No NOTAMs found."}));
    			else
    	            list.setAdapter(new NotamsAdapter(getActivity(), R.layout.notams_box, notamsFound));
    		}
    		else
                list.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.notams_box, new String[] {"Loading..."}));
        }
         
        return view;
    }

	
    
    
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Starts the fetch only when nothing is loaded, an airport exists and no task was started
		// before.
		if(notamsFound == null && airport!=null && task == null) {
		
			task = new GetNotamsTask();
			task.execute(airport.getIdentifier());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// No NOTAM data goes into the bundle, so a recreated fragment starts with notamsFound
		// null.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		
		// Drops any open progress dialog so onPostExecute finds none to dismiss later.
		if(progressDialog!=null) {
			
			progressDialog.dismiss();
			progressDialog = null;
		}

		super.onStop();
	}
	
	private class GetNotamsTask extends AsyncTask<String,Void,ParsedNotam[]> {
	
		/**
		 * Runs off the UI thread with the airport identifier in params[0]. A 200 response with a
		 * body returns parseResponse's result directly. Other statuses or a missing entity fall
		 * through to the cache read at the end, and exceptions, including parse failures, go to
		 * the catch block.
		 */
		@Override
		protected ParsedNotam[] doInBackground(String... params) {
			
			ParsedNotam[] notams = null;
			
			try {
				// network call for report
				DefaultHttpClient http = new DefaultHttpClient();
				HttpGet httpMethod = new HttpGet();
				
				// here set the uri response on json from server
				httpMethod.setURI(new URI("https://weather-backend.example/full_notams.json?fdc=1&airports="+params[0]));
			    
				HttpResponse response = http.execute(httpMethod);
				
				int responseCode = response.getStatusLine().getStatusCode();
				
				HttpEntity entity;
				
				//response with json format from server
			    switch(responseCode) {
		        
			        case HttpStatus.SC_OK:
			            entity = response.getEntity();
			            if(entity != null) {
			            	
			                String responseBody = EntityUtils.toString(entity);
		             
			                return(parseResponse(responseBody, false, params));
			            }
	            
			            break;
	    
		            default:
		            	break;
			    }
			}
			catch(Exception e) {
				// there was an error.  Should we use the offline cache?
				if(getActivity()==null)
					return notams;
				
				try {
					
					// Reads the body that parseResponse stored after an earlier load; passing true
					// puts the offline marker row first.
					String oldResponse = UserPrefs.getLastResponseFor(getActivity(), "notams_"+params[0]);
					
					if(oldResponse != null)
						return(parseResponse(oldResponse, true, params));
					else {
						
						// With no cache, a toast is posted to the UI thread; control then reaches
						// the second cache read below, which finds nothing, and null is returned.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								SuperToast t = SuperToast.createLightSuperToast(getActivity(), "There was a problem retrieving your reports. Please check your connection and try again.", 3500, android.R.style.Animation_Translucent);
								t.show();	
							}
							
						});
					}
					
				}
				catch(Exception e2) {
					
					if(getActivity()!=null) {

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								
								SuperToast t = SuperToast.createLightSuperToast(getActivity(), "There was a problem retrieving your reports. Please check your connection and try again.", 3500, android.R.style.Animation_Translucent);
								t.show();	
							}
						});
					}
				}
			}
			
			// If there was some other kind of problem, try to use the cache
			try {
				
				// Also covers a non-200 status or an empty entity, where no exception was thrown;
				// a parse error here is swallowed and notams stays null.
				String oldResponse = UserPrefs.getLastResponseFor(getActivity(), "notams_"+params[0]);
				
				if(oldResponse != null)
					notams = parseResponse(oldResponse, true, params);
			}
			catch(Exception e) {
			}
			
			// Null makes onPostExecute show the connection message.
			return notams;
		}

		/**
		 * Reads only the first airport named in "airport_order"; other airports in the response
		 * are ignored. An empty "airport_order" gives a zero-length array, and so does an empty list
		 * for that airport, which is stored as well. A missing "raw" or "friendly",
		 * or a non-numeric "risk", throws JSONException, and the fresh-response path then falls
		 * back to the cache.
		 */
		private ParsedNotam[] parseResponse(String responseBody, boolean offline, String... params) throws JSONException {
			
			JSONObject json = new JSONObject(responseBody);
			
			JSONArray airportOrder = json.getJSONArray("airport_order");
			JSONArray raw_notams=null;
			JSONObject notam_object;
			ParsedNotam[] notams = null;
			

          
			if(airportOrder.length() > 0) {
				
				// The airport's NOTAMs sit under a key equal to its entry in airport_order.
				raw_notams = json.getJSONArray(airportOrder.getString(0));
				
				if(raw_notams.length() > 0) {
					
					notams = new ParsedNotam[raw_notams.length()];
					
					for(int i=0; i < notams.length; i++) {
						
						notam_object = raw_notams.getJSONObject(i);
						
						String raw = notam_object.getString("raw");
						String friendly = notam_object.getString("friendly");
						int risk = notam_object.getInt("risk");
						
						notams[i] = new ParsedNotam(raw, friendly, risk);
					}
					
					// For 2 cached NOTAMs this yields 3 entries: the offline entry at 0 and the
					// NOTAMs at 1 and 2.
					if(offline) {
						
						// Add the entry for "offline NOTAMs:"
						ParsedNotam[] new_notams = new ParsedNotam[notams.length + 1];
						
						new_notams[0] = ParsedNotam.getOfflineEntry();
						
						for(int i=0; i < notams.length; i++) 
							new_notams[i+1] = notams[i];
							
						notams = new_notams;
					}
								
					// Runs for cached bodies too, writing the same string back.
					UserPrefs.setLastResponseFor(getActivity(), "notams_"+params[0], responseBody);
				}
				else {
					// The airport has no NOTAMs: an empty result, stored like any other.
					notams = new ParsedNotam[0];
					UserPrefs.setLastResponseFor(getActivity(), "notams_"+params[0], responseBody);
				}
			}
			else {
				
				// Nothing is stored here, so any earlier cached body stays.
				notams = new ParsedNotam[0];
			}

			return notams;
		}
		
		@Override
		protected void onPostExecute(ParsedNotam[] result) {
			
			if(DetailsNotamsTabFragment.this == null) return;
			
			super.onPostExecute(result);
			
			if(progressDialog!=null) {
				
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if(DetailsNotamsTabFragment.this==null || list==null || getActivity()==null) {
				
				return;
			}
			
			// Kept so a later onCreateView on this instance shows the result without fetching
			// again.
			notamsFound = result;
			if(notamsFound == null)
	            list.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.notams_box, new String[] {"Unable to retrieve NOTAMs. Please check your connection."}));
			else if(notamsFound.length == 0)
	            list.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.notams_box, new String[] {"No NOTAMs found."}));
			else {
	            list.setAdapter(new NotamsAdapter(getActivity(), R.layout.notams_box, result));
	            list.invalidate();
			}
		}
	}
}
