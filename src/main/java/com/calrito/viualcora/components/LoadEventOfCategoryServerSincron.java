/*
 * Fetches the events of one category from a REST endpoint in the background, saves each event and
 * its category links into the local SQLite tables, and passes the resulting list to the activity.
 * doInBackground builds the list and writes the rows. onPostExecute shows that list, or asks the
 * activity to read local data when it receives null. onPreExecute keeps the screen on while the
 * task runs, and onPostExecute clears that flag in its finally block.
 */
package com.calrito.viualcora.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.EventsOfCatActivity;
import com.calrito.viualcora.classes.CategoryItem;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadEventOfCategoryServerSincron extends AsyncTask<Void, Integer, ArrayList<EventItem>>{
	private Context context;
	/**
	 * The activity is read through this reference in onPreExecute and onPostExecute. The
	 * constructor also stores the same activity in context.
	 */
	protected WeakReference<EventsOfCatActivity> mWeakRef;
	private NetworkReceiver mReceiver;
	private CategoryItem currentCat;
	/**
	 * Sent as the second URL parameter after the category id, and written into the lang column of
	 * every saved event.
	 */
	private final String mLang;

	public LoadEventOfCategoryServerSincron(EventsOfCatActivity activity, NetworkReceiver mReceiver,CategoryItem currentCat, String lang) {
		this.context = activity;
		this.mReceiver=mReceiver;
		this.mWeakRef = new WeakReference<EventsOfCatActivity>(activity);
		this.currentCat=currentCat;
		this.mLang=lang;
	}
	protected ArrayList<EventItem> doInBackground(Void... params) {
		ArrayList<EventItem> loadedEvents=null;
		Functions comprobar = new Functions(context,mReceiver);
		try{
			ArrayList<EventItem> eventsList=new ArrayList<EventItem>();
			if(mReceiver.haveConnection()) {
				try {
					// Both key lists are read once before the loop and grow as rows are inserted.
					// If the same event or relation appears again in this response, it is then
					// updated or skipped rather than inserted twice.
					ArrayList<Integer> ids=comprobar.getAllPrimaryKeysOfEvents();
					ArrayList<String> idsEventRelation=comprobar.getAllPrimaryKeysOfRelations();
					ArrayList<String> parameters=new ArrayList<String>();
					parameters.add(String.valueOf(currentCat.getId()));
					parameters.add(mLang);

					HttpRequest request = new HttpRequest(comprobar.conectionREST("AppV3Event","eventsOfCategory",parameters), "GET");
					request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
					request.acceptJson();
					// The server may reply gzip-encoded, and uncompress(true) makes body() return
					// the decompressed text.
					request.acceptGzipEncoding().uncompress(true);						

					if (request.ok()){
						String result=request.body();
						JSONObject json = new JSONObject(result);    
						// The response is a JSON object whose keys are ignored. Each value must
						// itself be an event object, or getJSONObject throws and the whole load
						// fails.
						Iterator<?> iterator = json.keys();
						while ( iterator.hasNext() ) {							
							JSONObject resultadojson=json.getJSONObject((String) iterator.next());
							// The dates arrive in seconds and Date needs milliseconds, so 60
							// becomes 60000. A missing ID, title or date throws here, ending the
							// load with a null result.
							eventsList.add(new EventItem(resultadojson.getInt("ID"),resultadojson.getString("title"),new Date(resultadojson.getLong("_EventStartDate")*1000),new Date(resultadojson.getLong("_EventEndDate")*1000)));

							// A new helper and database are opened for each event and closed in
							// the finally block below.
							ViuAlcoraSQLiteHelper usdb = new ViuAlcoraSQLiteHelper(context);
							SQLiteDatabase db = usdb.getWritableDatabase();
							ContentValues newEventData=new ContentValues();
							ContentValues newRelationData=new ContentValues();
							try{
								if (resultadojson.has("title"))	newEventData.put("title", resultadojson.getString("title"));
								if (resultadojson.has("content"))	newEventData.put("content", resultadojson.getString("content"));
								if (resultadojson.has("more"))	newEventData.put("more", resultadojson.getString("more"));
								if (resultadojson.has("relationships"))	{						
									JSONArray array = resultadojson.getJSONArray("relationships");
									for(int i = 0; i < array.length(); i++){
										// The key is the id as text, so repeated ids in the array
										// collapse to one entry; for example [5, 5, 7] gives two
										// relations.
										newRelationData.put(String.valueOf(array.getInt(i)), array.getInt(i));
									}
								}
								if (resultadojson.has("thumbnails"))	newEventData.put("thumbnails", resultadojson.getString("thumbnails"));							
								if (resultadojson.has("_EventStartDate"))	newEventData.put("_EventStartDate", resultadojson.getLong("_EventStartDate"));
								if (resultadojson.has("_EventEndDate"))	newEventData.put("_EventEndDate", resultadojson.getLong("_EventEndDate"));
								if (resultadojson.has("post_id"))	newEventData.put("post_id", resultadojson.getInt("post_id"));
								if (resultadojson.has("post_title"))	newEventData.put("post_title", resultadojson.getString("post_title"));
								if (resultadojson.has("_VenueAddress"))	newEventData.put("_VenueAddress", resultadojson.getString("_VenueAddress"));
								if (resultadojson.has("_VenueCity"))	newEventData.put("_VenueCity", resultadojson.getString("_VenueCity"));
								if (resultadojson.has("_VenueCountry"))	newEventData.put("_VenueCountry", resultadojson.getString("_VenueCountry"));
								if (resultadojson.has("_VenueProvince"))	newEventData.put("_VenueProvince", resultadojson.getString("_VenueProvince"));
								if (resultadojson.has("_VenueState"))	newEventData.put("_VenueState", resultadojson.getString("_VenueState"));
								if (resultadojson.has("_VenueZip"))	newEventData.put("_VenueZip", resultadojson.getString("_VenueZip"));
								if (resultadojson.has("_VenuePhone"))	newEventData.put("_VenuePhone", resultadojson.getString("_VenuePhone"));
								if (resultadojson.has("_VenueURL"))	newEventData.put("_VenueURL", resultadojson.getString("_VenueURL"));
							
								
								// Because lang is always added, newEventData is never empty when
								// it is checked below.
								newEventData.put("lang",mLang);
								db.beginTransaction();
								if(newEventData.size()>0){
									// Known IDs are updated in place. New IDs are inserted with
									// their ID column and remembered for later events in the loop.
									if(ids.contains(resultadojson.getInt("ID"))) db.update("app_events", newEventData,"ID=?",new String[] { String.valueOf(resultadojson.getInt("ID")) });
									else{
										newEventData.put("ID",String.valueOf(resultadojson.getInt("ID")));
										db.insert("app_events", null, newEventData);
										ids.add(resultadojson.getInt("ID"));
									}
								}		
								if(newRelationData.size()>0){									
									for (Map.Entry<String,Object> e : newRelationData.valueSet()){
										// Relation keys have the form eventId_termId, so event 12
										// with term 3 is checked as "12_3".
										if(!idsEventRelation.contains(String.valueOf(resultadojson.getInt("ID"))+"_"+e.getValue())){
											ContentValues relation = new ContentValues();
											relation.put("ID", String.valueOf(resultadojson.getInt("ID")));
											relation.put("term_taxonomy_id", String.valueOf(e.getValue()));
											db.insert("app_relations", null, relation);
											idsEventRelation.add(String.valueOf(resultadojson.getInt("ID"))+"_"+e.getValue());
										}
									}
								}
								// Reached only if every write for this event succeeded. Otherwise
								// endTransaction rolls back both the event and its relations.
								// Events saved in earlier passes stay committed.
								db.setTransactionSuccessful();
							} catch (Exception e) {
								// Rethrowing stops the loop, so no later events are saved and the
								// caller receives null.
								throw new Exception(e.getMessage());
							} finally {
								if(db != null)
									db.endTransaction();
								if(db != null)
									db.close();
								if(usdb != null)
									usdb.close();
							}
						}
					}else{						
						// Every non-OK status throws, so each of these cases ends in a null result
						// and a fallback to local data.
						switch (request.code()){
						case(500):
							throw new Exception("Something went wrong at server end");
						case(404):
							throw new Exception("Requested resource not found");
						default:
							throw new Exception("Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running]");
						}
					}					
				}catch(Exception e){
					throw new Exception(e.getMessage());
				}
				
			}else throw new Exception(context.getString(R.string.lang_error_conection));
			// loadedEvents stays null on any failure, and onPostExecute treats null as the signal to
			// load local data. An empty server response gives an empty list, which is shown as it is.
			loadedEvents=eventsList;
		}catch(Exception e){
			// The error is logged only in developer mode, and loadedEvents stays null.
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(context.getString(R.string.TAG)," (LoadEventOfCategoryServerSincron): "+e.getMessage());
		}
		return loadedEvents;
	}
	protected void onPreExecute(){
		try{
			// If the activity has already been collected, get() returns null and the resulting
			// exception is handled below.
			mWeakRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                
		}catch(Exception e){
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(context.getString(R.string.TAG),"(LoadEventOfCategoryServerSincron - onPreExecute): "+e.getMessage());
			// Calling onPostExecute directly shows an empty list and clears the screen flag at
			// once. The task itself still runs, and later calls onPostExecute again with its real
			// result.
			onPostExecute(new ArrayList<EventItem>());
		}
	}
	protected void onPostExecute(ArrayList<EventItem> res){
		EventsOfCatActivity act = mWeakRef.get();		
		try{
			if(res==null){ 
				//something goes wrong, set data from local persisten device data
				act.loadEventsCategoriesApp(currentCat);
			}else{							
				//Sets the data downloaded from the server
				act.setEventsCatList(res);
			}  				
		}catch(Exception e){
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(context.getString(R.string.TAG),"(LoadEventOfCategoryServerSincron - onPostExecute): "+e.getMessage());
		}finally{
			// Runs on both branches and after a caught error, so the keep-screen-on flag set in
			// onPreExecute is always released.
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                
		}	
	}
}
