/*
 * Fetches the events for the day of a given event page from a REST service on a background thread,
 * saves each one to the local SQLite database, and hands the list to EventsActivity.
 * doInBackground sends a GET request built from the page's start date in seconds and the language.
 * It reads a JSON object whose values are events, and for each event it inserts or updates an
 * app_events row and adds missing app_relations rows in one transaction. Any failure makes the
 * result null, and onPostExecute then calls getEventsApp(-1) instead of setEventsList. The screen
 * is kept on from onPreExecute until onPostExecute clears the flag.
 */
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
 * The task takes no input and its result is the list of loaded events, or null when loading
 * failed.
 */
@SuppressLint({"SimpleDateFormat", "InlinedApi" })
public class LoadTodayEventServerSincron extends AsyncTask<Void, Integer, ArrayList<EventItem>> {

	// Checked for a connection before any request is made, and passed on to Functions.
	private NetworkReceiver mReceiver;
	// Used for resources, strings and the database helper; it is the same activity the weak
	// reference points to.
	private Context context;
	// get() returns null once the activity has been collected, so the UI callbacks must cope with
	// a missing activity.
	protected WeakReference<EventsActivity> mWeakRef;
	// Its start date selects the day whose events are requested.
	private EventItem currentEventPage;
	
	
	//LANG
		private final String mLang;
		//END LANG
	
	
	public LoadTodayEventServerSincron(EventsActivity activity, NetworkReceiver networkReceiver, EventItem currentEventPage, String lang) {
		this.context = activity;
		this.mReceiver = networkReceiver;
		this.mWeakRef = new WeakReference<EventsActivity>(activity);
		this.currentEventPage = currentEventPage;
		//LANG
		this.mLang = lang;
		//END LANG
	}
	
	@Override
	protected ArrayList<EventItem> doInBackground(Void... params) {
		
		// Supplies the lists of keys already stored and builds the REST address.
		Functions functions = new Functions(context,mReceiver);
		
		ArrayList<EventItem> events = new ArrayList<EventItem>();
		
		try{
			
			// With no connection a localized message is thrown, so the outer catch makes the
			// result null.
			if(mReceiver.haveConnection()){
				try{
					
					
					// Read once before the loop and extended after each insert, so an ID repeated
					// later in the same response is updated rather than inserted twice.
					ArrayList<Integer> eventPKs = functions.getAllPrimaryKeysOfEvents();
					// Entries are compared below against strings of the form event ID, underscore,
					// relation value, and new ones are appended after insertion.
					@SuppressWarnings("unchecked")
					ArrayList<String> eventRelationshipKeys = functions.getAllPrimaryKeysOfRelations();
					
					ArrayList<String> strArr = new ArrayList<String>();
					// getTime() is in milliseconds; dividing by 1000 gives Unix seconds, so
					// 1500000000000 becomes "1500000000". The date must come before the language
					// in this list.
					strArr.add(String.valueOf(this.currentEventPage.getStartDate().getTime()/1000));
					strArr.add(this.mLang);	
					
					
					// The address is built by Functions from the two names and the argument list.
					HttpRequest request = new HttpRequest(functions.conectionREST("AppV3Event","todayEvents",strArr), "GET");
					request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));

					request.acceptJson();

					// Asks for a gzip body and has HttpRequest decompress it before body() is
					// read.
					request.acceptGzipEncoding().uncompress(true);

					// Any non-success status goes to the branch that throws, so no partial list is
					// returned for it.
					if(request.ok()){	
						

						String response = request.body();
						JSONObject jsonObj = new JSONObject(response);
					
						// The keys themselves are ignored; only the event object stored under each
						// key is used.
						Iterator<?> keys = jsonObj.keys();
						
						
						
						while(keys.hasNext()){
							
							
							
							// A value that is not an object throws and ends the whole load with
							// null, though events saved earlier in the loop stay in the database.
							JSONObject eventJson = jsonObj.getJSONObject((String) keys.next());



							
							//START FILLING THE EVENT ITEM ARRAY
							EventItem eventItem = new EventItem(eventJson.getInt("ID"),
					    				eventJson.getString("title"),
					    				new Date(eventJson.getLong("_EventStartDate")*1000),
					    				new Date(eventJson.getLong("_EventEndDate")*1000));
							// The item is added before saving; if saving fails the entire result
							// becomes null anyway.
							events.add(eventItem);
							
							
							
							//NOW WE SAVE EVENT ITEM ON LOCAL DATA BASE
							ViuAlcoraSQLiteHelper viuAlcoraSQLiteHelper = new ViuAlcoraSQLiteHelper(context);
				    	    // A helper and writable database are opened for each event and closed
				    	    // in the finally block.
				    	    SQLiteDatabase localDatabase = viuAlcoraSQLiteHelper.getWritableDatabase();
				    	    
					    	//TABLES
					    	ContentValues valuesAppEvent = new ContentValues();			    	
					    	// Relation ids are stored under their own decimal string as key, so an
					    	// id repeated in the array collapses to one entry.
					    	ContentValues valuesAppReletionship = new ContentValues();
					    	
					    	
					    	//******************************************************************
					    	//*****************************START TRY****************************
					    	//******************************************************************
							
					    	try { 
					    		

				    	    	
				    	    	// Columns are set only when the key is present, so an update
				    	    	// leaves columns missing from the JSON unchanged.
				    	    	if(eventJson.has("title")) 
				    	    		valuesAppEvent.put("title",eventJson.getString("title"));
				    	    	
				    	    	if(eventJson.has("content")) 
				    	    		valuesAppEvent.put("content",eventJson.getString("content"));
				    	    	
				    	    	if(eventJson.has("more")) 
				    	    		valuesAppEvent.put("more",eventJson.getString("more"));
				    	    	
				    	    	// getInt throws for a non-numeric element, which aborts this
				    	    	// event's save.
				    	    	if(eventJson.has("relationships")){
				    	    		JSONArray arr = eventJson.getJSONArray("relationships");	

			    					//OBTENEMOS LOS CONTENIDOS
			    	    			for(int j=0; j<arr.length(); j++) {	    	    				
			    	    				valuesAppReletionship.put(String.valueOf(arr.getInt(j)),
					    		    			arr.getInt(j));
			    	    			}
				    	    	}
				    	    	
				    	    	if(eventJson.has("thumbnails")) 
				    	    		valuesAppEvent.put("thumbnails",eventJson.getString("thumbnails"));
				    	    	
				    	    	// Dates are stored as received, in seconds, not multiplied as for
				    	    	// the EventItem.
				    	    	if(eventJson.has("_EventStartDate")) 
				    	    		valuesAppEvent.put("_EventStartDate",eventJson.getLong("_EventStartDate"));
				    	    	
				    	    	if(eventJson.has("_EventEndDate")) 
				    	    		valuesAppEvent.put("_EventEndDate",eventJson.getLong("_EventEndDate"));					    	    	
				    	    	
				    	    	if(eventJson.has("post_id")) 
				    	    		valuesAppEvent.put("post_id",eventJson.getInt("post_id"));
				    	    	
				    	    	if(eventJson.has("post_title")) 
				    	    		valuesAppEvent.put("post_title",eventJson.getString("post_title"));
				    	    	
				    	    	if(eventJson.has("_VenueAddress")) 
				    	    		valuesAppEvent.put("_VenueAddress",eventJson.getString("_VenueAddress"));
				    	    	
				    	    	if(eventJson.has("_VenueCity")) 
				    	    		valuesAppEvent.put("_VenueCity",eventJson.getString("_VenueCity"));
				    	    	
				    	    	if(eventJson.has("_VenueCountry")) 
				    	    		valuesAppEvent.put("_VenueCountry",eventJson.getString("_VenueCountry"));
				    	    	
				    	    	if(eventJson.has("_VenueProvince")) 
				    	    		valuesAppEvent.put("_VenueProvince",eventJson.getString("_VenueProvince"));
				    	    	
				    	    	if(eventJson.has("_VenueState")) 
				    	    		valuesAppEvent.put("_VenueState",eventJson.getString("_VenueState"));
				    	    	
				    	    	if(eventJson.has("_VenueZip")) 
				    	    		valuesAppEvent.put("_VenueZip",eventJson.getString("_VenueZip"));
				    	    	
				    	    	if(eventJson.has("_VenuePhone")) 
				    	    		valuesAppEvent.put("_VenuePhone",eventJson.getString("_VenuePhone"));
				    	    	
				    	    	if(eventJson.has("_VenueURL")) 
				    	    		valuesAppEvent.put("_VenueURL",eventJson.getString("_VenueURL"));				    	    	
				    	    	
						    	
								//--LANG--							
								//INSERT THE LANG
								valuesAppEvent.put("lang", mLang);
								//END LANG
								
								
								localDatabase.beginTransaction();
					    		
					    		
						    	// The language is always put above, so this branch is taken for
						    	// every event.
						    	if(valuesAppEvent.size()>0){			    	    		
						    		
					    			// Known IDs are updated in place; new ones get the ID column
					    			// added, are inserted, and are recorded in eventPKs.
					    			if(eventPKs.contains(eventJson.getInt("ID"))){	    					    				
					    				localDatabase.update("app_events", valuesAppEvent, "ID=?",new String[]{ String.valueOf(eventJson.getInt("ID")) });
					    			}else{	
					    				valuesAppEvent.put("ID", String.valueOf(eventJson.getInt("ID")));		    					    				
					    				localDatabase.insert("app_events", null,valuesAppEvent);	
					    				eventPKs.add(eventJson.getInt("ID"));
							    	}
					    			
	
						    	}
						    	
						    	
						    	//CHECK IF THE NEW ITEM PK EXISTS IN APP RELATIONSHIP
						    	
						    	if(valuesAppReletionship.size()>0) {
						    		
						    		// Each entry's value is one relation id from the JSON array.
						    		Iterator<Map.Entry<String,Object>> itA = valuesAppReletionship.valueSet().iterator();
				            		
					                while (itA.hasNext()) {
					                	
					                	Map.Entry<String, Object> item = itA.next();
				            			
					                	// For event 42 with relation 7 the key is "42_7"; a row is
					                	// inserted only if that key is not yet known, and the key
					                	// is then recorded.
					                	if(!eventRelationshipKeys.contains(String.valueOf(eventJson.getInt("ID"))+"_"+String.valueOf(item.getValue()))){
					                		
					                		
					                		ContentValues relation = new ContentValues();
					                		relation.put("ID", String.valueOf(eventJson.getInt("ID")));
					                		relation.put("term_taxonomy_id", String.valueOf(item.getValue()));
					    				localDatabase.insert("app_relations", null, relation);				    				
					                		
					    				eventRelationshipKeys.add(String.valueOf(eventJson.getInt("ID"))+"_"+String.valueOf(item.getValue()));
					    			
					                	}				    				
							    			
				            			
					                }
			            		
					                
						    	}


						    	// Reached only if every statement above succeeded; otherwise
						    	// endTransaction rolls back this event's writes.
						    	localDatabase.setTransactionSuccessful();
					    		
					    	} 
				    	    catch (Exception e){
				    	    	// Only the message is kept; the exception propagates to the outer
				    	    	// catch after the finally block runs.
				    	    	throw new Exception(e.getMessage());
				    	    }
					    	
					    	//******************************************************************
					    	//***************************END TRY********************************
					    	//******************************************************************
					    	
				    	    finally {
				    	        
				    	        // The transaction must end before the database is closed.
				    	        if (localDatabase != null) {
				    	        	localDatabase.endTransaction();
				    	        }
				    	        
				    	    	if(localDatabase != null){
			    	    	  		localDatabase.close();
			    				}
				    	    	
				    	    	viuAlcoraSQLiteHelper.close();
				    	    }
				    	    

							
						}


						// An empty JSON object yields an empty, non-null list.
						return events;

					}
					else
					{

						// Each status leads to an exception, so all of them end in a null result.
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
					// Rewrapped with the message only and passed to the outer catch.
					throw new Exception(e.getMessage());
				}
			}else{

				throw new Exception(context.getString(R.string.lang_error_conection));
			}
			
			
		} catch (Exception e) {
			
			// Errors are logged only in developer mode; returning null tells onPostExecute that
			// loading failed.
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) 
				Log.e(context.getString(R.string.TAG), " (LoadTodayEventServerSincron): "+e.getMessage());
			
			return null;
		}

	}
	
	/**
     * Keeps the screen on while the events load.
     */
    @Override
    protected void onPreExecute() {
        try {
            // A collected activity makes get() return null, and the resulting exception is caught
            // below.
            mWeakRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        	
        	if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) 
				Log.e(context.getString(R.string.TAG), "(LoadTodayEventServerSincron - onPreExecute): "+e.getMessage());
        	
        	// An empty list is delivered to the activity and the flag cleared; the background work
        	// still runs afterwards.
        	onPostExecute(new ArrayList<EventItem>());
        }
    }
	
	/**
	 * Uses the contents of <code>events</code> to fill in the events list,
	 * or calls <code>getEventsApp(-1)</code> when loading failed.
	 */
	@Override
	protected void onPostExecute(final ArrayList<EventItem> events) {
	    // May be null; the call below then throws, the catch logs it and the finally block skips
	    // the window.
	    final EventsActivity delegate = mWeakRef.get();
	    try {
	    	// Null signals a failed load, so the activity is asked to call getEventsApp with -1
	    	// instead.
	    	if(events == null) 
	    		delegate.getEventsApp(-1);
	    	else
	    		delegate.setEventsList(events);
			
		} catch (Exception e) {
        	
            if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(context.getString(R.string.TAG), "(LoadTodayEventServerSincron - onPostExecute): "+e.getMessage());
        }
        finally {
            // Clears the flag set in onPreExecute, whether or not the activity call succeeded.
            if (delegate != null)
                delegate.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	    
	}
}
