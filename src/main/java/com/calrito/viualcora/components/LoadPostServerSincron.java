/*
 * Downloads the posts of one category group from the REST service in the background, passes the
 * JSON object to Functions.updateCatalog, then tells the calling screen to reload that group. It
 * follows the same lifecycle as the news loader: keep the screen on in onPreExecute, make the
 * request in doInBackground, clear the flag in onPostExecute. The activity is held as a plain
 * Activity and dispatched by its exact class, so one task serves four screens.
 */
package com.calrito.viualcora.components;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.ContactActivity;
import com.calrito.viualcora.activity.DetailMuseumActivity;
import com.calrito.viualcora.activity.PointsInterestActivity;
import com.calrito.viualcora.activity.RoutesActivity;
import com.calrito.viualcora.classes.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class LoadPostServerSincron extends AsyncTask<Void, Void, Void>{
		
	private Context context;	
	private NetworkReceiver mReceiver;
	/**
	 * Typed as Activity so the task can be started from any of the screens checked in
	 * onPostExecute.
	 */
	private WeakReference<Activity> mWeakRef;	
	private final String mLang;
	/**
	 * Group id sent as the first request parameter, passed to updateCatalog and handed back to the
	 * activity's reload method.
	 */
	private final int mGroup;
	
	public LoadPostServerSincron(Activity context, NetworkReceiver mReceiver, int group, String lang) {
		this.context=context;
		this.mReceiver=mReceiver;
		mWeakRef = new WeakReference<Activity>(context);
		mGroup=group;
		mLang=lang;
	}
	
	@Override
	protected void onPreExecute() {
		try
		{
			mWeakRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 	
		}
		catch(Exception e){
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			    Log.e(context.getString(R.string.TAG), "(LoadPostServerSincron - onPreExecute): "+e.getMessage());
			// When the flag cannot be set, onPostExecute runs immediately; doInBackground still
			// runs after it.
			onPostExecute(null);
		}
	}

	@Override
	protected Void doInBackground(Void... p) {
		Functions functions = new Functions(context,mReceiver);				
		try{			
			
			if(!mReceiver.haveConnection())
				throw new Exception(context.getString(R.string.lang_error_conection));
									
			try{			
				//Define Params elements
				final ArrayList<String> parametros=new ArrayList<String>();
				
				// Order matters: group first, then language, e.g. group 3 in "en" gives
				// ["3","en"].
				parametros.add(String.valueOf(mGroup));			
				parametros.add(mLang);
		        							
				final HttpRequest request = new HttpRequest(functions.conectionREST("AppV3Posts","postsOfCategory",parametros), "GET");
				request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
				request.acceptJson();
				request.acceptGzipEncoding().uncompress(true);
				
				if(request.ok()){
	    			String json = request.body();
	    			// A false return from updateCatalog is turned into an exception so it is
	    			// logged like a network failure.
	    			if(!functions.updateCatalog(new JSONObject(json),mGroup))
	    				throw new Exception("ERROR UPDATE");    			
    			}else{
    				switch(request.code()){
    					case 404:
    						throw new Exception("Requested resource not found");
    					case 500:
    						throw new Exception("Something went wrong at server end");
    					default:
    						throw new Exception("Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running]");
    				}
    			}
			}catch (Exception e) {
				throw new Exception(e.getMessage());
			}
						
		}catch (Exception e) {
			// Failures end here; the reload in onPostExecute runs anyway.
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			    Log.e(context.getString(R.string.TAG)," (LoadPostServerSincron): "+e.getMessage());
		}	    		
		return null;
	}

	@Override
    protected void onPostExecute(Void result) {		
		final Activity activity = mWeakRef.get();
		try{									
			// The exact class comparison means a subclass of these activities matches no branch,
			// and the task then only clears the screen flag.
			if(activity.getClass()==PointsInterestActivity.class)				
				((PointsInterestActivity)activity).loadAllPostsOfCategoriesApp(mGroup);
			else if(activity.getClass()==RoutesActivity.class)				
				((RoutesActivity)activity).loadAllPostsOfCategoriesApp(mGroup);
			else if(activity.getClass()==ContactActivity.class)				
				((ContactActivity)activity).loadAllPostsOfCategoriesApp(mGroup);
			else if(activity.getClass()==DetailMuseumActivity.class)				
				((DetailMuseumActivity)activity).loadAllPostsOfCategoriesApp(mGroup);
			
		}catch(Exception e){
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			    Log.e(context.getString(R.string.TAG), "(LoadPostServerSincron - onPostExecute): "+e.getMessage());
		}finally{
			// In finally so the keep-screen-on flag is cleared whatever the reload does.
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
