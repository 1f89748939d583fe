/*
 * Asks the notification service to stop notifying this device about one event by sending a DELETE
 * with the device token, the event id and two hashes built from them and the app's key string.
 * doInBackground returns the server's boolean result, or false after any failure. On success
 * onPostExecute removes the event from the pending-deletion record; on failure it adds it there
 * via addDeletingNotif and shows a toast.
 */
package com.calrito.viualcora.components;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.HttpRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class RemoveNotifEventServerSincron extends AsyncTask<Void, Integer, Boolean>{
		
	private Context context;		
	private NetworkReceiver mReceiver;
	private String tokenDevice;
	/**
	 * Event whose notification is removed; used both in the request and in the local record
	 * afterwards.
	 */
	private int idEvent;
	
	public RemoveNotifEventServerSincron(Context context, NetworkReceiver mReceiver, String devToken, int idEvent) {
		this.context=context;
		this.mReceiver=mReceiver;
		this.tokenDevice=devToken;
		this.idEvent=idEvent;
	}
	
	@Override
	protected void onPreExecute() {}

	@Override
	protected Boolean doInBackground(Void... p) {	
		
		Functions mFunctions=new Functions(context,mReceiver);
		Boolean result=false;
		
		try{		

			if(!mReceiver.haveConnection())
				throw new Exception(context.getString(R.string.lang_error_conection));		
									
			try{									
				
				final ArrayList<String> parametros=new ArrayList<String>();
												
				// Order is token, event id, then the MD5 and the SHA-1 of token + id + key string;
				// e.g. token "abc" and event 7 hash "abc7" followed by the key.
				parametros.add(tokenDevice);
				parametros.add(String.valueOf(idEvent));
				parametros.add(AeSimpleSHA1.md5(tokenDevice+String.valueOf(idEvent)+context.getResources().getString(R.string.PRIVATE_KEY)));
				parametros.add(AeSimpleSHA1.sha1(tokenDevice+String.valueOf(idEvent)+context.getResources().getString(R.string.PRIVATE_KEY)));			
		        
				final HttpRequest request = new HttpRequest(mFunctions.conectionREST("AppV3Notification","removeNotify",parametros), "DELETE");				
				request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
				request.acceptJson();
				request.acceptGzipEncoding().uncompress(true);
				
				if(request.ok()){
	    			String json = request.body();
	    			// The body must be a JSON object with a boolean "result"; a missing key or a
	    			// non-JSON body throws and ends as false.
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
			// Every failure, including no connection, collapses to false, which onPostExecute
			// handles the same as a refusal from the server.
			result=false;
		}
		
		return result;
	}


	
	@Override
    protected void onPostExecute(Boolean result) {
		final Functions notifFunctions = new Functions(context);
		try{
			// onPostExecute already runs on the main thread; posting to the main looper defers the
			// record update until after this callback returns.
			if(result)
				new Handler(context.getMainLooper()).post(new Runnable(){
				    public void run(){
				    	notifFunctions.removeDeleteNotif(idEvent);
				    }
				});
			else{
				new Handler(context.getMainLooper()).post(new Runnable(){
				    public void run(){
				    	notifFunctions.addDeletingNotif(idEvent);
				    }
				});
				// The toast shows at once, before the posted record update runs.
				Toast.makeText(context,R.string.lang_save,Toast.LENGTH_SHORT).show();					
			}
					
		}catch(Exception e){
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			    Log.e(context.getString(R.string.TAG), "(SetDeviceServerSincron - onPostExecute): "+e.getMessage());
		}
	}
}
