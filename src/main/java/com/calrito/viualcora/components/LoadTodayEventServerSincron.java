package com.calrito.viualcora.components;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.EventsActivity;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the events for the day of currentEventPage, stores each one in app_events and
 * app_relations, and passes the list to EventsActivity.
 */
@SuppressLint({"SimpleDateFormat", "InlinedApi" })
public class LoadTodayEventServerSincron extends AsyncTask<Void, Integer, ArrayList<EventItem>> {

	private NetworkReceiver mReceiver;
	private Context context;
	protected WeakReference<EventsActivity> mWeakRef;
	private EventItem currentEventPage;
	
	
	//LANG
		private final String mLang;
		//END LANG
	
	
	public LoadTodayEventServerSincron(EventsActivity cntxt, NetworkReceiver networkReceiver, EventItem currentEventPage, String lang) {
		this.context = cntxt;
		this.mReceiver = networkReceiver;
		this.mWeakRef = new WeakReference<EventsActivity>(cntxt);
		this.currentEventPage = currentEventPage;
		//LANG
		this.mLang = lang;
		//END LANG
	}
	
	@Override
	protected ArrayList<EventItem> doInBackground(Void... params) {
		
		Functions fcns = new Functions(context,mReceiver);
		
		ArrayList<EventItem> itms = new ArrayList<EventItem>();
		
		try{
			
			// With no connection, the localized error message is thrown and the task returns null
			// without a request.
			if(mReceiver.haveConnection()){
				try{
					
					
					ArrayList<Integer> eventPKs = fcns.getAllPrimaryKeysOfEvents();
					@SuppressWarnings("unchecked")
					ArrayList<String> eventRelationshipKeys = fcns.getAllPrimaryKeysOfRelations();
					
					ArrayList<String> strArr = new ArrayList<String>();
					// The server works in seconds, so the start date is sent as epoch milliseconds
					// divided by 1000. For example, 1700000000123 ms is sent as "1700000000". The
					// returned dates are multiplied back by 1000.
					strArr.add(String.valueOf(this.currentEventPage.getStartDate().getTime()/1000));
					strArr.add(this.mLang);	
					
					
					// The path parameters are, in order, the start time in seconds and the
					// language.
					HttpRequest request = new HttpRequest(fcns.conectionREST("AppV3Event","todayEvents",strArr), "GET");
					request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));

					request.acceptJson();

					request.acceptGzipEncoding().uncompress(true);

					if(request.ok()){	
						

						String response = request.body();
						JSONObject jsonObj = new JSONObject(response);
					
						// The response is a JSON object whose keys are ignored. Each value is one
						// event object.
						Iterator<?> i = jsonObj.keys();
						
						
						
						while(i.hasNext()){
							
							
							
							JSONObject obj = jsonObj.getJSONObject((String) i.next());



							
							//START FILLING THE EVENT ITEM ARRAY
							EventItem eventItem = new EventItem(obj.getInt("ID"),
					    				obj.getString("title"),
					    				new Date(obj.getLong("_EventStartDate")*1000),
					    				new Date(obj.getLong("_EventEndDate")*1000));
							// The item is listed before it is saved. If saving fails, the whole
							// list is discarded because the task returns null.
							itms.add(eventItem);
							
							
							
							//NOW WE SAVE EVENT ITEM ON LOCAL DATA BASE
							ViuAlcoraSQLiteHelper viuAlcoraSQLiteHelper = new ViuAlcoraSQLiteHelper(context);
				    	    SQLiteDatabase localDatabase = viuAlcoraSQLiteHelper.getWritableDatabase();
				    	    
					    	//TABLES
					    	ContentValues valuesAppEvent = new ContentValues();			    	
					    	ContentValues valuesAppReletionship = new ContentValues();
					    	
					    	
					    	//******************************************************************
					    	//*****************************START TRY****************************
					    	//******************************************************************
							
					    	try { 
					    		

				    	    	
				    	    	if(obj.has("title")) 
				    	    		valuesAppEvent.put("title",obj.getString("title"));
				    	    	
				    	    	if(obj.has("content")) 
				    	    		valuesAppEvent.put("content",obj.getString("content"));
				    	    	
				    	    	if(obj.has("more")) 
				    	    		valuesAppEvent.put("more",obj.getString("more"));
				    	    	
				    	    	if(obj.has("relationships")){
				    	    		JSONArray arr = obj.getJSONArray("relationships");	

			    					//OBTENEMOS LOS CONTENIDOS
			    	    			for(int j=0; j<arr.length(); j++) {	    	    				
			    	    				valuesAppReletionship.put(String.valueOf(arr.getInt(j)),
					    		    			arr.getInt(j));
			    	    			}
				    	    	}
				    	    	
				    	    	if(obj.has("thumbnails")) 
				    	    		valuesAppEvent.put("thumbnails",obj.getString("thumbnails"));
				    	    	
				    	    	if(obj.has("_EventStartDate")) 
				    	    		valuesAppEvent.put("_EventStartDate",obj.getLong("_EventStartDate"));
				    	    	
				    	    	if(obj.has("_EventEndDate")) 
				    	    		valuesAppEvent.put("_EventEndDate",obj.getLong("_EventEndDate"));					    	    	
				    	    	
				    	    	if(obj.has("post_id")) 
				    	    		valuesAppEvent.put("post_id",obj.getInt("post_id"));
				    	    	
				    	    	if(obj.has("post_title")) 
				    	    		valuesAppEvent.put("post_title",obj.getString("post_title"));
				    	    	
				    	    	if(obj.has("_VenueAddress")) 
				    	    		valuesAppEvent.put("_VenueAddress",obj.getString("_VenueAddress"));
				    	    	
				    	    	if(obj.has("_VenueCity")) 
				    	    		valuesAppEvent.put("_VenueCity",obj.getString("_VenueCity"));
				    	    	
				    	    	if(obj.has("_VenueCountry")) 
				    	    		valuesAppEvent.put("_VenueCountry",obj.getString("_VenueCountry"));
				    	    	
				    	    	if(obj.has("_VenueProvince")) 
				    	    		valuesAppEvent.put("_VenueProvince",obj.getString("_VenueProvince"));
				    	    	
				    	    	if(obj.has("_VenueState")) 
				    	    		valuesAppEvent.put("_VenueState",obj.getString("_VenueState"));
				    	    	
				    	    	if(obj.has("_VenueZip")) 
				    	    		valuesAppEvent.put("_VenueZip",obj.getString("_VenueZip"));
				    	    	
				    	    	if(obj.has("_VenuePhone")) 
				    	    		valuesAppEvent.put("_VenuePhone",obj.getString("_VenuePhone"));
				    	    	
				    	    	if(obj.has("_VenueURL")) 
				    	    		valuesAppEvent.put("_VenueURL",obj.getString("_VenueURL"));				    	    	
				    	    	
						    	
								//--LANG--							
								//INSERT THE LANG
								valuesAppEvent.put("lang", mLang);
								//END LANG
								
								
								localDatabase.beginTransaction();
					    		
					    		
						    	// lang is always put, so this holds for every event.
						    	if(valuesAppEvent.size()>0){			    	    		
						    		
					    			// eventPKs is read from the database once, before the loop.
					    			// Adding each inserted ID here means a second event with the
					    			// same ID in one response is updated instead of inserted
					    			// again.
					    			if(eventPKs.contains(obj.getInt("ID"))){	    					    				
					    				localDatabase.update("app_events", valuesAppEvent, "ID=?",new String[]{ String.valueOf(obj.getInt("ID")) });
					    			}else{	
					    				valuesAppEvent.put("ID", String.valueOf(obj.getInt("ID")));		    					    				
					    				localDatabase.insert("app_events", null,valuesAppEvent);	
					    				eventPKs.add(obj.getInt("ID"));
							    	}
					    			
	
						    	}
						    	
						    	
						    	//CHECK IF THE NEW ITEM PK EXISTS IN APP RELATIONSHIP
						    	
						    	if(valuesAppReletionship.size()>0) {
						    		
						    		Iterator<Map.Entry<String,Object>> itA = valuesAppReletionship.valueSet().iterator();
				            		
					                while (itA.hasNext()) {
					                	
					                	Map.Entry<String, Object> item = itA.next();
				            			
					                	if(!eventRelationshipKeys.contains(String.valueOf(obj.getInt("ID"))+"_"+String.valueOf(item.getValue()))){
					                		
					                		
					                		ContentValues relation = new ContentValues();
					                		relation.put("ID", String.valueOf(obj.getInt("ID")));
					                		relation.put("term_taxonomy_id", String.valueOf(item.getValue()));
					    				localDatabase.insert("app_relations", null, relation);				    				
					                		
					    				// The relation key has the form "<event
					    				// ID>_<term_taxonomy_id>", for example "42_7". It must
					    				// match the format used in the contains check above.
					    				eventRelationshipKeys.add(String.valueOf(obj.getInt("ID"))+"_"+String.valueOf(item.getValue()));
					    			
					                	}				    				
							    			
				            			
					                }
			            		
					                
						    	}


						    	// This is reached only when every write for this event succeeded.
						    	// Otherwise endTransaction in the finally block rolls the event
						    	// back.
						    	localDatabase.setTransactionSuccessful();
					    		
					    	} 
				    	    catch (Exception e){
				    	    	// Only the message is kept. The outer catch logs it and returns
				    	    	// null.
				    	    	throw new Exception(e.getMessage());
				    	    }
					    	
					    	//******************************************************************
					    	//***************************END TRY********************************
					    	//******************************************************************
					    	
				    	    finally {
				    	        
				    	        // Each event opens its own helper, database and transaction. A
				    	        // failure on one event leaves the events already committed in the
				    	        // database, while the whole task still returns null.
				    	        if (localDatabase != null) {
				    	        	localDatabase.endTransaction();
				    	        }
				    	        
				    	    	if(localDatabase != null){
			    	    	  		localDatabase.close();
			    				}
				    	    	
				    	    	viuAlcoraSQLiteHelper.close();
				    	    }
				    	    

							
						}


						return itms;

					}
					else
					{

						// Every non-OK status ends in an exception, so the task returns null.
						int code = request.code();

						switch (code) {

						case 404:

							throw new Exception("Requested resource not found");

						case 500:

							throw new Exception("Something went wrong at server end");

						default:

							throw new Exception("Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running]");
						}
					}

				}catch (Exception e){
					throw new Exception(e.getMessage());
				}
			}else{

				throw new Exception(context.getString(R.string.lang_error_conection));
			}
			
			
		} catch (Exception e) {
			
			// Errors are logged only when DEVELOPER_MODE is set.
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) 
				Log.e(context.getString(R.string.TAG), " (LoadTodayEventServerSincron): "+e.getMessage());
			
			// null tells onPostExecute that loading failed, and it then calls getEventsApp(-1).
			return null;
		}

	}
	
	/**
     * Keeps the screen on while the events load.
     */
    @Override
    protected void onPreExecute() {
        try {
            // get() returns null once the activity is gone. The resulting exception is caught
            // below.
            mWeakRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        	
        	if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) 
				Log.e(context.getString(R.string.TAG), "(LoadTodayEventServerSincron - onPreExecute): "+e.getMessage());
        	
        	// The task keeps running after this, so onPostExecute runs again later with the real
        	// result.
        	onPostExecute(new ArrayList<EventItem>());
        }
    }
	
	/**
	 * Uses the contents of <code>itms</code> to fill in the events list,
	 * or calls <code>getEventsApp(-1)</code> when loading failed.
	 */
	@Override
	protected void onPostExecute(final ArrayList<EventItem> itms) {
	    // delegate may be null. An exception from either branch is only logged.
	    final EventsActivity delegate = mWeakRef.get();
	    try {
	    	if(itms == null) 
	    		delegate.getEventsApp(-1);
	    	else
	    		delegate.setEventsList(itms);
			
		} catch (Exception e) {
        	
            if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(context.getString(R.string.TAG), "(LoadTodayEventServerSincron - onPostExecute): "+e.getMessage());
        }
        finally {
            // The keep-screen-on flag is cleared even when updating the list failed.
            if (delegate != null)
                delegate.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	    
	}
}
