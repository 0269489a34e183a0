/*
 * Shows a list of historical METAR strings for one airport in a details tab, fetched in the
 * background, with a fallback to the last stored response. onCreateView builds the list and shows
 * loaded rows, an empty-result message or a loading row. onResume starts GetHistoricalTask once
 * when nothing is loaded, and the task's result lands in historicalFound and replaces the adapter.
 * historicalFound is the shared state: onSaveInstanceState writes it under "data_found" and
 * onCreateView reads it back, so a rebuilt view skips the network. The task writes each successful
 * body to UserPrefs, which is the cache its failure paths read.
 */
package com.quavefen.shouldifly.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.activities.MainAirportList;
import com.quavefen.shouldifly.types.Airports;
import com.quavefen.shouldifly.types.UserPrefs;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsHistoricalTabFragment extends Fragment {

	/**
	 * Set only by the one-argument constructor; when null, onCreateView sends the user to the
	 * airport list instead of building a view, and onResume starts no task.
	 */
	Airports airport;
	
	ListView list;
	ProgressDialog progressDialog = null;
	/**
	 * Null means not loaded yet or the last load failed; a zero-length array means the server
	 * listed none. When the result came from the cache, the first row is a notice saying so.
	 */
	String[] historicalFound = null;
	
	/**
	 * Set once in onResume and never cleared, so each fragment instance starts at most one fetch,
	 * and a failed load is not retried on later resumes.
	 */
	GetHistoricalTask task = null;
	 
	/**
	 * Used when the framework recreates the fragment; airport stays null, which onCreateView
	 * handles by redirecting.
	 */
	public DetailsHistoricalTabFragment () {
		
	}
	
	public DetailsHistoricalTabFragment (Airports airport) {
		
		this.airport = airport;
	}
	
	public void setUserVisibleHint(boolean  isVisibleToUser) {
		
		super.setUserVisibleHint(isVisibleToUser);
		
		// Clears the action bar subtitle whenever this tab becomes the one the user sees.
		if(isVisibleToUser) {
			
		    getActivity().getActionBar().setSubtitle("");
		}
	}
	
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
    	
        super.onCreateView(inflater,container, savedInstanceState);
        
        View view = null;
    	
        if(airport == null) {
        	
        	Intent myIntent = new Intent(getActivity(), MainAirportList.class);
    	    // CLEAR_TASK with NEW_TASK replaces the whole back stack with the airport list; the
    	    // method then returns a null view.
    	    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
    	    startActivity(myIntent);
        }
        else {
        	
        	view = inflater.inflate(R.layout.details_notams_tab, container, false);
            
            int warningColor = UserPrefs.getWarningColor(airport);
            View colorBar = view.findViewById(R.id.colorBar);
            
            // Maps the airport's warning icon to the bar colour; any value other than the red or
            // yellow icon gives green.
            if(warningColor == R.drawable.warning_icon_details_red)
            	colorBar.setBackgroundResource(R.color.detail_bar_red);
            else if(warningColor == R.drawable.warning_icon_details_yellow)
            	colorBar.setBackgroundResource(R.color.detail_bar_yellow);
            else 
            	colorBar.setBackgroundResource(R.color.detail_bar_green);
            
            // If our historical reports are set then we do not need to query for them again.  Just set the list.
    		if(savedInstanceState != null && savedInstanceState.getStringArray("data_found") != null)
    			historicalFound = savedInstanceState.getStringArray("data_found");
    			
           list = (ListView)view.findViewById(R.id.notamsListView);
    	     
          // No divider line, but the 5 px divider height leaves a gap between rows.
          list.setDivider(null);
          list.setDividerHeight(5);
          
      		// Spacer views 10 px high go at the bottom and top; passing false for selectable keeps
      		// them from being clicked or focused.
      		View footer = new View(getActivity());
      		footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,10));
      		list.addFooterView(footer, null, false);
      	         
      		View header = new View (getActivity());
      		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,10));
      		list.addHeaderView(header, null, false);
      	         
    		// Three cases: loaded rows, loaded but empty, or not loaded yet, where a single
    		// Loading... row waits for onPostExecute to swap the adapter.
    		if(historicalFound != null) {
    			
    			if(historicalFound.length == 0)
    	            list.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.notams_box, new String[] {"No historical METARs found."}));
    			else
    	            list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.notams_box, historicalFound){
    	            	// Overrides getView only to set the typewriter font from assets on each
    	            	// row the default adapter returns.
    	            	@Override
    					public View getView(int position, View convertView, ViewGroup parent) {
    	            		TextView v = (TextView)super.getView(position, convertView, parent);

    	            		if(v != null) {
    	                        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "american-typewriter.ttf");
    	                        v.setTypeface(font);
    	            		}
    	            		return v;
    	            	}
    	            });
    		}
    		else
                list.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.notams_box, new String[] {"Loading..."}));
        }
         
        return view;
    }

	@Override
	public void onResume() {
		
		super.onResume();
		
		// The three checks stop a second fetch: data already present (fresh or restored), no
		// airport to query, or a task already started.
		if(historicalFound == null && airport!=null && task == null) {
		
			task = new GetHistoricalTask();
			task.execute(airport.getIdentifier());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Stores the current result, possibly null, so onCreateView can reuse it after recreation;
		// a stored null leads to the loading row instead.
		outState.putStringArray("data_found", historicalFound);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		
		// Dismisses and drops any progress dialog, so onPostExecute later finds none to close.
		if(progressDialog!=null) {
			
			progressDialog.dismiss();
			progressDialog = null;
		}

		super.onStop();
	}
	//get the historical METARs
	private class GetHistoricalTask extends AsyncTask<String,Void,String[]> {
	
		/**
		 * Runs on a worker thread with the airport identifier as params[0]. A 200 response with a
		 * body is parsed and returned. Any other status, or an empty entity, breaks out of the
		 * switch and falls through to the cache read at the end. An exception goes to the catch
		 * block, which tries the cache itself and shows a toast if there is none.
		 */
		@Override
		protected String[] doInBackground(String... params) {
			
			try {
				
				//prepare the request
				DefaultHttpClient http = new DefaultHttpClient();
				HttpGet httpMethod = new HttpGet();
				
				// uri response from server
				httpMethod.setURI(new URI("https://weather-backend.example/historical/"+params[0]));
			    
				HttpResponse response = http.execute(httpMethod);
				
				int responseCode = response.getStatusLine().getStatusCode();
				
				HttpEntity entity;
				
				//read the response from server
			    switch(responseCode) {
		        
			        case HttpStatus.SC_OK:
			            entity = response.getEntity();
			            if(entity != null) {
			            	
			                String responseBody = EntityUtils.toString(entity);
		             
			                // Expects an object with a "historical" array of strings; a non-string
			                // element makes the cast fail and sends control to the cache fallback.
			                JSONArray found = new JSONObject(responseBody).getJSONArray("historical");
				
			                String[] array = new String[found.length()];
			                for(int i=0; i < array.length; i++)
			                	array[i]=(String)found.get(i);
			                
			                // Only a body that parsed fully is stored, and the cache fallbacks
			                // read it back with the same parsing.
			                UserPrefs.setLastResponseFor(getActivity(), "historical_"+params[0], responseBody);
			                
			                return array;
			            }
	            
			            break;
	    
		            default:
		            	break;
			    }
			}
			catch(Exception e) {
				// there was an error.  Should we use the offline cache?
				if(getActivity()==null)
					return null;
				
				try {
					
					// Reads the cached body back under the same "historical_" key that is written
					// after a successful load.
					String oldResponse = UserPrefs.getLastResponseFor(getActivity(), "historical_"+params[0]);
					
					if(oldResponse != null) {
						
						JSONArray found = new JSONObject(oldResponse).getJSONArray("historical");
						
			            // One extra slot holds the notice: a cached list of 3 reports gives 4
			            // rows, with the notice at index 0 and reports 0..2 at 1..3.
			            String[] array = new String[found.length() + 1];
			            array[0] = "*** These historical METARs are from the last time you loaded them. We were unable to load the most current reports. ***";
			            
			            for(int i=1; i < array.length; i++)
			            	array[i]=(String)found.get(i-1);
			            
			            return array;
					}
					else {
						
						// The toast has to be shown on the UI thread, so it is posted there from
						// the worker.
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
				
				// Reached after a non-200 status, an empty entity, or a catch path that found no
				// cache; in that last case the same read runs again after the toast.
				String oldResponse = UserPrefs.getLastResponseFor(getActivity(), "historical_"+params[0]);
				
				if(oldResponse != null) {
					
					JSONArray found = new JSONObject(oldResponse).getJSONArray("historical");
					
		            String[] array = new String[found.length() + 1];
		            array[0] = "*** These historical METARs are from the last time you loaded them. We were unable to load the most recent reports. ***";
		            
		            for(int i=1; i < array.length; i++)
		            	array[i]=(String)found.get(i-1);
		            
		            return array;
				}
			}
			catch(Exception e) {
			}

			// Null tells onPostExecute to show the connection message.
			return null;
		}

		/**
		 * A null result shows a connection message, an empty one "No historical METARs found." and
		 * anything else the report rows. The result is kept in historicalFound so later view rebuilds
		 * and saved state reuse it. When the list or activity is gone, the result is discarded.
		 */
		@Override
		protected void onPostExecute(String[] result) {
			
			if(DetailsHistoricalTabFragment.this == null) return;
			
			super.onPostExecute(result);
			
			if(progressDialog!=null) {
				
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if(DetailsHistoricalTabFragment.this==null || list==null || getActivity()==null) {
				
				return;
			}
			
			historicalFound = result;
			if(historicalFound == null)
	            list.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.notams_box, new String[] {"Unable to retrieve historical METARs. Please check your connection."}));
			else if(historicalFound.length == 0)
	            list.setAdapter(new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.notams_box, new String[] {"No historical METARs found."}));
			else {
	            // Same font override as in onCreateView, so rows look alike whether restored or
	            // freshly loaded.
	            list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.notams_box, result){
	            	@Override
					public View getView(int position, View convertView, ViewGroup parent) {
	            		TextView v = (TextView)super.getView(position, convertView, parent);

	            		if(v != null) {
	                        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "american-typewriter.ttf");
	                        v.setTypeface(font);
	            		}
	            		return v;
	            	}
	            });
	            list.invalidate();
			}
		}
	}
}
