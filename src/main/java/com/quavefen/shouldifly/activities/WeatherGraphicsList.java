/*
 * Downloads a JSON feed of weather graphics on a background task, builds a sectioned category list
 * from it, and opens WeatherGraphicsActivity with the names and URLs of the chosen category. The
 * feed is an object whose keys are main categories, each holding an array of subcategory objects
 * with "category", "names" and "urls". A progress dialog created in onCreate is dismissed when the
 * task finishes or when the screen is destroyed. Besides the list, onPostExecute fills urlTable
 * with keys of the form "subcategory → name"; the Favorite Graphics row uses it to find URLs for
 * the saved favorite names.
 */
package com.quavefen.shouldifly.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.google.analytics.tracking.android.EasyTracker;
import com.quavefen.shouldifly.GraphicsListAdapter;
import com.quavefen.shouldifly.R;
import com.quavefen.shouldifly.types.UserPrefs;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherGraphicsList extends ListActivity {
	
	ProgressDialog progressDialog = null;
	/**
	 * The parsed feed, kept so that the click handler can find the arrays of a subcategory later.
	 */
	JSONObject graphicsJSON;
	/**
	 * Maps "subcategory → name" to a graphic URL across the whole feed.
	 */
	Hashtable<String, String> urlTable = new Hashtable<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_graphics_list);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle("Select a Category");
		
		// The task can start before the dialog exists, because onPostExecute runs on the main
		// thread and cannot run until onCreate has returned.
		new GetGraphicsTask().execute("http://graphics-feed.example/graphics.json");
		
		// Progress dialog for data loading
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Getting Graphics...");
		progressDialog.setMessage("Please wait while we get the latest graphics...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The user can cancel the dialog with back; the download keeps running and its result
		// still builds the list.
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// The dialog goes with this screen, so a task that finishes later has none to dismiss.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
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
    
    private class GetGraphicsTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
        	int responseCode;
        	HttpResponse response;
        	
        	// Any exception, such as a bad URI, a network failure or a parse error, is logged and
        	// reported in a toast, and the method returns null. A status other than 200, or a
        	// response without a body, also ends in null.
        	try {
				DefaultHttpClient http = new DefaultHttpClient();
				HttpGet httpMethod = new HttpGet();
				httpMethod.setURI(new URI(params[0]));
				response = http.execute(httpMethod);
				responseCode = response.getStatusLine().getStatusCode();
				
				switch (responseCode) {
				case HttpStatus.SC_OK:
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String responseBody = EntityUtils.toString(entity);
						return new JSONObject(responseBody);
					}
				break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				// doInBackground runs on a worker thread, so the toast is posted to the UI thread.
				runOnUiThread(new Runnable() {
	           	     public void run() {
	           	     	SuperToast t = SuperToast.createLightSuperToast(WeatherGraphicsList.this, "There was a problem getting weather graphics." +
	           	     			" Please check your connection and try again.", 3500, android.R.style.Animation_Translucent);
       	 		        t.show();
	                }
	            });
			}
        	
            return null;
        }

		/**
		 * Builds the category list and the name-to-URL table from the loaded graphics
		 */
        @Override
        protected void onPostExecute(JSONObject results) {
        	super.onPostExecute(results);

        	// Exception prevention
        	if (WeatherGraphicsList.this == null) {
        		return;
        	}

        	graphicsJSON = results;
        	
        	// Dismiss progress dialog
        	if (progressDialog != null) {
        		progressDialog.dismiss();
        		progressDialog = null;
        	}
        	
        	try {      
            	// categories is the flat list of rows the adapter shows, and sectionIndexes holds
            	// the positions of the header rows. catMap maps a subcategory name joined with its
            	// row position to its main category, so equal subcategory names under different
            	// main categories stay apart.
            	final ArrayList<String> categories = new ArrayList<String>();
            	final ArrayList<Integer> sectionIndexes = new ArrayList<Integer>();
            	final HashMap<String, String> catMap = new HashMap<String, String>();

            	if (results != null) {
	            	Iterator<?> keys = results.keys();
	            	// The fixed first section is the "Favorites" header at position 0, followed by
	            	// a single "Favorite Graphics" row at position 1.
	            	categories.add("Favorites");
	            	sectionIndexes.add(categories.size()-1);
	            	catMap.put("Favorites"+1, "Favorites");
	            	categories.add("Favorite Graphics");
	            	

	            	while(keys.hasNext()) {
	            		String key = (String) keys.next();
	            		categories.add(key);
	            		sectionIndexes.add(categories.size()-1);
	            		JSONArray itemArray = results.getJSONArray(key);

		            	for (int i = 0; i < itemArray.length(); i++) {
		            		JSONObject item = itemArray.getJSONObject(i);
		            		String cat = item.getString("category");
		            		// The key uses categories.size() before the add, which equals this
		            		// row's position. Example: after Favorites (0), Favorite Graphics (1)
		            		// and the header "Radar" (2), the subcategory "Loop" gets the key
		            		// "Loop3" and sits at position 3.
		            		catMap.put(cat + categories.size(), key);
		            		categories.add(cat);
		            	}
	            	}
	            	

	            	// Map each "subcategory → name" to its graphic URL
	            	Iterator<String> it = graphicsJSON.keys();
	            	String cat;
	            	String subcat;
	            	String name;
	            	String url;
	            	
	            	// A second pass over the same feed, this time collecting the URL of every
	            	// graphic.
	            	while (it.hasNext()) {
	            		cat = it.next();
	            		JSONArray subcategories = graphicsJSON.getJSONArray(cat);
	            		
	            		for (int i = 0; i < subcategories.length(); i++) {
	            			JSONObject obj = subcategories.getJSONObject(i);
	            			
	            			if (obj != null) {
	            				subcat = obj.getString("category");
                				JSONArray namesJson = obj.getJSONArray("names");
                				JSONArray urlsJson = obj.getJSONArray("urls");
                				
                				// urls is read at each index of names, so a urls array shorter
                				// than its names array throws JSONException; the outer catch logs
                				// it, and the list is then never drawn.
                				for (int j = 0; j < namesJson.length(); j++) {
                					name = namesJson.getString(j);
                					url = urlsJson.getString(j);
                					// When the same key appears again, the later URL replaces the
                					// earlier one.
                					urlTable.put(subcat + " → " + name, url);
                				}
	            			}
	            		}
	            	}
            	 } else {
            		 // A failed download leaves the list empty; the toast from doInBackground is
            		 // the only message the user sees.
            		 return;
            	 }
	            	 
            	runOnUiThread(new Runnable() {
	        		/**
	        		 * Draw all results
	        		 */
            		@Override
	                public void run() {
            			final GraphicsListAdapter adapter =
                    			new GraphicsListAdapter(WeatherGraphicsList.this, 
                    					R.layout.weather_graphics_list_item, categories, sectionIndexes);
                    	setListAdapter(adapter);

                    	getListView().invalidate();
                    	
                    	getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								try {
									Intent grid = new Intent(WeatherGraphicsList.this, WeatherGraphicsActivity.class);
									String category = categories.get(position);
									// Header rows have no catMap entry, so for them maincat is
									// null.
									String maincat = catMap.get(category+position);
									
									if (category.equals("Favorite Graphics")) {
										EasyTracker.getTracker().trackEvent("Graphics", "Load Category", category, 0L);
										// Favorites are listed in the set's iteration order, and a
										// favorite name that is missing from urlTable gets a null
										// URL.
										Set<String> faves = UserPrefs.getFavoriteGraphics(WeatherGraphicsList.this);
										String[] faveNames = new String[faves.size()];
										int cnt = 0;
										for (String fave : faves) {
											faveNames[cnt++] = fave;
										}
										String[] faveUrls = new String[faveNames.length];
										for (int i = 0; i < faveUrls.length; i++) {
											faveUrls[i] = urlTable.get(faveNames[i]);
										}
										grid.putExtra("title", category);
										grid.putExtra("names", faveNames);
										grid.putExtra("urls", faveUrls);
										startActivity(grid);
										return;
									}

									// Searches the main category's array for the first subcategory
									// whose name matches the tapped row, and sends its names and
									// URLs to the grid.
									JSONArray subcategories = graphicsJSON.getJSONArray(maincat);
									
									for (int i = 0; i < subcategories.length(); i++) {
										JSONObject obj = subcategories.getJSONObject(i);
										if (obj != null && obj.getString("category").equals(category)) {
											JSONArray namesJson = obj.getJSONArray("names");
											String[] names = new String[namesJson.length()];
											for (int j = 0; j < names.length; j++) {
												names[j] = namesJson.getString(j);
											}
											
											JSONArray urlsJson = obj.getJSONArray("urls");
											String[] urls = new String[urlsJson.length()];
											for (int j = 0; j < urls.length; j++) {
												urls[j] = urlsJson.getString(j);
											}
											
											EasyTracker.getTracker().trackEvent("Graphics", "Load Category", category, 0L);
											grid.putExtra("title", category);
											grid.putExtra("names", names);
											grid.putExtra("urls", urls);
											startActivity(grid);
											return;
										}
									}
								} catch (JSONException e) {
									// A JSON error here is logged, and the tap opens nothing.
									Log.e("Takeoff", e.toString());
								}
							}
                    		
                    	});
	                }
				});
            } catch (JSONException e) {
				Log.e("Takeoff", e.toString());
			}
        }
    }
}
