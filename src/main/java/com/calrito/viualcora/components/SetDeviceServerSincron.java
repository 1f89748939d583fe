/*
 * Registers this device with the notification service by POSTing the device's unique id and the
 * GCM token, returning the server's boolean "result". Any failure, from no connection to a bad
 * response, is logged in developer mode and reported as false. Both lifecycle hooks are empty, so
 * nothing here acts on the outcome.
 */
package com.calrito.viualcora.components;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.HttpRequest;
import com.calrito.viualcora.gcm.RegistrationIntentService;

import java.util.ArrayList;

import org.json.JSONObject;

public class SetDeviceServerSincron extends AsyncTask<Void, Integer, Boolean>{
		
	private Context context;		
	private NetworkReceiver mReceiver;
	private String tokenGCM;
	
	/**
	 * Takes the registration service as its context, used for resources, the connection check and
	 * Functions.
	 */
	public SetDeviceServerSincron(RegistrationIntentService context, NetworkReceiver mReceiver, String token) {
		this.context=context;
		this.mReceiver=mReceiver;
		this.tokenGCM=token;
	}
	
	@Override
	protected void onPreExecute() {}

	@Override
	protected Boolean doInBackground(Void... p) {	
		
		Functions mFunctions=new Functions(context,mReceiver);
		Boolean result=false;
		
		try{		

			// Without a connection the request is skipped and the task returns false.
			if(!mReceiver.haveConnection())
				throw new Exception(context.getString(R.string.lang_error_conection));		
									
			try{									
				
				final ArrayList<String> parametros=new ArrayList<String>();
								
				//Datos General
				parametros.add(mFunctions.getUnicIDDevice());
				// Parameter order is device id first, then token.
				parametros.add(tokenGCM);							
		        
				final HttpRequest request = new HttpRequest(mFunctions.conectionREST("AppV3Notification","setDevice",parametros), "POST");				
				request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
				request.acceptJson();
				request.acceptGzipEncoding().uncompress(true);
				
				if(request.ok()){
	    			String json = request.body();	    			
	    			// Requires a JSON object body with a boolean "result"; otherwise parsing
	    			// throws and the catch below sets false.
	    			result = (new JSONObject(json)).getBoolean("result");		    			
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
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			    Log.e(context.getString(R.string.TAG)," (SetDeviceServerSincron): "+e.getMessage());
			// Every failure path ends as false rather than propagating.
			result=false;
		}	    		
		return result;
	}

	@Override
    protected void onPostExecute(Boolean result) {}
}
