/*
 * Fetches every snail venue address from the REST service in the background and hands the list to
 * the map activity. The screen is kept on from onPreExecute until onPostExecute. onPostExecute
 * passes a non-null list to setUpEvent and skips the call on null, which doInBackground returns
 * for any failure.
 */
package com.calrito.viualcora.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.MapSnailActivity;
import com.calrito.viualcora.classes.HttpRequest;
import com.calrito.viualcora.classes.LocationItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

// LoadAdressSnailServerSincron AsyncTask
public class LoadAdressSnailServerSincron extends AsyncTask<Void, Integer, ArrayList<LocationItem>>
{
	/**
	 * The map activity itself, used for resources and strings; mWeakRef reaches the same activity
	 * for its window and setUpEvent.
	 */
	private Context context;
	private NetworkReceiver mReceiver;
	protected WeakReference<MapSnailActivity> mWeakRef;
	
	public LoadAdressSnailServerSincron(MapSnailActivity activity, NetworkReceiver mReceiver)
	{
		this.context = activity;
		this.mReceiver = mReceiver;
		this.mWeakRef = new WeakReference <MapSnailActivity>(activity); 
	}

	@Override
	protected ArrayList<LocationItem> doInBackground(Void... arg0) 
	{
		Functions functions = new Functions(context, mReceiver);
		// Filled with one item per venue; returned only if the whole response parses.
		ArrayList<LocationItem> addresses = new ArrayList<LocationItem>();
		
		try {
			// No connection jumps straight to the catch and a null result.
			if (!mReceiver.haveConnection())  throw new Exception(context.getString(R.string.lang_error_conection));

			
			try
			{
				// Empty, because the allSnail call takes no parameters.
				ArrayList<String> method_params = new ArrayList<String>();
				
				HttpRequest request = new HttpRequest(functions.conectionREST("AppV3Address", "allSnail", method_params), "GET");
				request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
                request.acceptJson();
                request.acceptGzipEncoding().uncompress(true);
                
                if (request.ok())
				{
                    
                	String responseBody = request.body();
                	JSONObject reader = new JSONObject(responseBody); 
                	
                	// The body is one JSON object whose values are venue objects; the keys are
                	// read only to reach each value.
                	Iterator<?> keys = reader.keys();
                	while( keys.hasNext() )
                	{
                	    String key = (String)keys.next();
                	    JSONObject addressJson = reader.getJSONObject(key);
                	    
                	    // Every field is read with getInt or getString, so a venue missing any of
                	    // them throws and the whole load returns null rather than a partial list.
                	    LocationItem map_item = new LocationItem(
             				addressJson.getInt("post_id"), addressJson.getString("post_title"),
             				addressJson.getString("_VenueAddress"), addressJson.getString("_VenueCity"), addressJson.getString("_VenueCountry"), addressJson.getString("_VenueProvince"), addressJson.getString("_VenueState"), 
             				addressJson.getString("_VenueZip"), addressJson.getString("_VenuePhone"), addressJson.getString("_VenueURL"));
             				
             				addresses.add(map_item);
                	    
                	}
				}
                else
                {
                	// Non-OK statuses become exceptions; only 404 and 500 have specific messages.
                	int code = request.code();
					if (code == 404)
						throw new Exception("Requested resource not found");
					else if (code==500)
						throw new Exception("Something went wrong at server end");
					else
						throw new Exception("Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running]");
                }				
				
			} 
			catch (Exception e)
			{
				// Keeps only the message for the outer catch, which logs it and returns null.
				throw new Exception(e.getMessage());
			}
			
		} catch (Exception e) {

			if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
				Log.e(context.getString(R.string.TAG), " (LoadAdressSnailServerSincron-doInBackground): " +e.getMessage());
			
			return null;
		}

		return addresses;
	}
	
	@Override
	protected void onPreExecute()
	{
		try
		{
			mWeakRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Exception e)
		{
			if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
				Log.e(context.getString(R.string.TAG),"(LoadAdressSnailServerSincron - onPreExecute): " +e.getMessage());			
			// Passes an empty list, not null, so setUpEvent is still called with no addresses and
			// the finally clears the flag.
			onPostExecute(new ArrayList<LocationItem> ());
		}
	}

	@Override
	protected void onPostExecute(ArrayList<LocationItem> addresses) 
	{
		MapSnailActivity myclass = mWeakRef.get();
		try
		{
			// Null means the fetch failed, and the activity is left as it is.
			if (addresses!=null) 
				myclass.setUpEvent(addresses);
		}
		catch (Exception e)
		{
			if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
				Log.e(context.getString(R.string.TAG),"(LoadEventOfCategoryServerSincron - onPostExecute): " +e.getMessage());

		}
		finally
		{
			// Clears the keep-screen-on flag set in onPreExecute, whether or not setUpEvent threw.
			myclass.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
