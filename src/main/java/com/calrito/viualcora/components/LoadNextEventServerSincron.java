/*
 * Fetches the upcoming events from a REST endpoint on a background thread, writes each event and
 * its taxonomy relations into the local app_events and app_relations tables, and hands the parsed
 * list to the events screen. doInBackground checks connectivity, builds the request through
 * Functions, stores each event in its own transaction and returns null on any failure.
 * onPostExecute then either passes the list to the activity or calls getEventsApp with the
 * configured limit. The screen is kept on from onPreExecute until onPostExecute ends, and the key
 * lists read at the start grow as rows are inserted, so an ID repeated in one response is not
 * inserted twice.
 */
package com.calrito.viualcora.components;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes no parameters; its result is the list of events parsed from the server, or null when
 * anything in the fetch or the storage failed.
 */
public class LoadNextEventServerSincron extends AsyncTask<Void,Integer,ArrayList<EventItem>> {

	/**
	 * Same activity as mWeakRef but held strongly; used for resources, strings and database access
	 * from the background thread.
	 */
	private Context context;
	/**
	 * Used for the connectivity check and handed to Functions for building the request URL.
	 */
	private NetworkReceiver mReceiver;
	protected WeakReference<EventsActivity> mWeakRef;
    /**
     * Sent as the second query argument and stored in the lang column of every event row written.
     */
    private final String mLang;

	public LoadNextEventServerSincron(EventsActivity activity,NetworkReceiver mReceiver, String  lang) {

		this.context =  activity;
		this.mReceiver = mReceiver;
		this.mWeakRef = new WeakReference<EventsActivity>(activity);
        this.mLang=lang;


	}

	// Downloads the next events, stores them in the local database and returns them; null on failure
	@Override
	protected ArrayList<EventItem>  doInBackground(Void... params) {
        // Stays null if any exception occurs, which onPostExecute reads as the signal to call
        // getEventsApp instead.
        ArrayList<EventItem> nextEventList = null;

        try {
            Functions functions = new Functions(context, mReceiver);

            // Without a connection the exception reaches the outer catch and the task returns null
            // before any key list is read.
            if (!mReceiver.haveConnection()) {

                throw new Exception(context.getString(R.string.lang_error_conection));
            }

            // Existing event IDs and relation keys are loaded once so each row can be routed to
            // insert or update without querying per event.
            ArrayList<Integer> allPrimaryKeysOfEvents=functions.getAllPrimaryKeysOfEvents();
            ArrayList<String> allPrimaryKeysOfRelations = functions.getAllPrimaryKeysOfRelations();

            nextEventList = new ArrayList<EventItem>();

            try {

                // Order matters: the events limit comes first, then the language, as arguments to
                // the AppV3Event nextEvents call.
                ArrayList<String> extra_query = new ArrayList<String>();
                extra_query.add(String.valueOf(context.getResources().getInteger(R.integer.nextEventsLimit)));
                extra_query.add(mLang);


                HttpRequest request = new HttpRequest(functions.conectionREST("AppV3Event", "nextEvents", extra_query),
                        "GET");

                request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
                request.acceptJson();
                // Gzip is accepted and uncompressed so that body() returns plain JSON text.
                request.acceptGzipEncoding().uncompress(true);


                // Make sure the response code is OK.
                if (request.ok()) {


                    // The body must be a JSON array of event objects; anything else throws and the
                    // whole task returns null.
                    JSONArray json = new JSONArray(request.body());
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject jsonObjectEvent = json.getJSONObject(i);

                        // ID and title are required here, so a missing one throws. The dates
                        // arrive as seconds and are multiplied by 1000L for Date's milliseconds,
                        // e.g. 1700000000 becomes 1700000000000.
                        nextEventList.add( new EventItem(jsonObjectEvent.getInt("ID"),
                                jsonObjectEvent.getString("title"),
                                new Date(jsonObjectEvent.getLong("_EventStartDate")*1000L),
                                new Date(jsonObjectEvent.getLong("_EventEndDate")*1000L)));
                        /**
                         * start database event
                         */
                        ViuAlcoraSQLiteHelper valueDataSource = new ViuAlcoraSQLiteHelper(context);
                        // A new helper and writable database are opened for every event and closed
                        // again in the finally block below.
                        SQLiteDatabase db = valueDataSource.getWritableDatabase();
                        ContentValues values = new ContentValues();

                        // Relation rows linking the event to its taxonomy terms, one key per term
                        ContentValues valuesRelations=new ContentValues();
                        try {
                            // Optional fields are copied only when present, so an update leaves
                            // columns absent from the JSON unchanged.
                            if (jsonObjectEvent.has("title"))
                                values.put("title", jsonObjectEvent.getString("title"));
                            if (jsonObjectEvent.has("content"))
                                values.put("content", jsonObjectEvent.getString("content"));
                            if (jsonObjectEvent.has("more"))
                                values.put("more", jsonObjectEvent.getString("more"));
                            if (jsonObjectEvent.has("relationships")) {

                                JSONArray jsonArrayRelationships = jsonObjectEvent.getJSONArray("relationships");
                                for (int j = 0; j < jsonArrayRelationships.length(); j++) {
                                        // Key and value are both the term id, so a term repeated
                                        // within one event is kept once, e.g. [3,7,3] gives
                                        // entries 3 and 7.
                                        valuesRelations.put(String.valueOf(jsonArrayRelationships.getInt(j)), jsonArrayRelationships.getInt(j));
                                }

                            }
                            if (jsonObjectEvent.has("thumbnails"))
                                values.put("thumbnails", jsonObjectEvent.getString("thumbnails"));
                            if (jsonObjectEvent.has("_EventStartDate"))
                                values.put("_EventStartDate", jsonObjectEvent.getLong("_EventStartDate"));
                            if (jsonObjectEvent.has("_EventEndDate"))
                                values.put("_EventEndDate", jsonObjectEvent.getLong("_EventEndDate"));
                            if (jsonObjectEvent.has("post_id"))
                                values.put("post_id", jsonObjectEvent.getInt("post_id"));
                            if (jsonObjectEvent.has("post_title"))
                                values.put("post_title", jsonObjectEvent.getString("post_title"));
                            if (jsonObjectEvent.has("_VenueAddress"))
                                values.put("_VenueAddress", jsonObjectEvent.getString("_VenueAddress"));
                            if (jsonObjectEvent.has("_VenueCity"))
                                values.put("_VenueCity", jsonObjectEvent.getString("_VenueCity"));
                            if (jsonObjectEvent.has("_VenueCountry"))
                                values.put("_VenueCountry", jsonObjectEvent.getString("_VenueCountry"));
                            if (jsonObjectEvent.has("_VenueProvince"))
                                values.put("_VenueProvince", jsonObjectEvent.getString("_VenueProvince"));
                            if (jsonObjectEvent.has("_VenueState"))
                                values.put("_VenueState", jsonObjectEvent.getString("_VenueState"));
                            if (jsonObjectEvent.has("_VenueZip"))
                                values.put("_VenueZip", jsonObjectEvent.getString("_VenueZip"));
                            if (jsonObjectEvent.has("_VenuePhone"))
                                values.put("_VenuePhone", jsonObjectEvent.getString("_VenuePhone"));
                            if (jsonObjectEvent.has("_VenueURL"))
                                values.put("_VenueURL", jsonObjectEvent.getString("_VenueURL"));

                            values.put("lang", mLang);


                            // The event row and its relations share one transaction, committed
                            // only if setTransactionSuccessful is reached.
                            db.beginTransaction();


                                /**
                                 * update or insert every object in database app_events
                                 */

                            if(values.size()>0) {
                                // A known ID is updated in place; an unknown one is inserted and
                                // added to the list, so a repeat later in the same response
                                // becomes an update.
                                if (allPrimaryKeysOfEvents.contains(jsonObjectEvent.getInt("ID"))) {

                                    //update
                                    db.update("app_events", values,
                                            "ID=?",
                                            new String[]{String.valueOf(jsonObjectEvent.getInt("ID"))});

                                } else {
                                    // ID is put only for inserts, since the update carries it in
                                    // the WHERE clause instead.
                                    values.put("ID", String.valueOf(jsonObjectEvent.getInt("ID")));
                                    db.insert("app_events", null, values);
                                    /**
                                     * control array for checking data in local database before insert
                                     */
                                    allPrimaryKeysOfEvents.add(jsonObjectEvent.getInt("ID"));
                                }
                            }

                            //insert missing relations
                            if(valuesRelations.size()>0)
                            {
                                for (Map.Entry<String, Object> s : valuesRelations.valueSet()) {


                                    // Relation keys have the form eventID_termID, e.g. event 42
                                    // with term 7 gives 42_7, checked against the list from
                                    // getAllPrimaryKeysOfRelations.
                                    if(!allPrimaryKeysOfRelations.contains(String.valueOf(jsonObjectEvent.getInt("ID"))+"_"+s.getValue())) {
                                        ContentValues relation = new ContentValues();
                                        relation.put("ID", String.valueOf(jsonObjectEvent.getInt("ID")));
                                        relation.put("term_taxonomy_id", String.valueOf(s.getValue()));
                                        db.insert("app_relations", null, relation);
                                        /**
                                         * control array for checking data in local database before insert
                                         */
                                        allPrimaryKeysOfRelations.add(String.valueOf(jsonObjectEvent.getInt("ID"))+"_"+s.getValue());

                                    }
                                }

                            }

                            /**
                             * mark transaction for database events as successful
                             */
                            db.setTransactionSuccessful();
                        } catch (Exception e) {

                            // Only the message is kept; the finally block runs first, then the
                            // outer handler ends the task with null.
                            throw new Exception(e.getMessage());

                        } finally {
                            try {

                                if (db != null) {
                                    // Ending without the success flag rolls back this event's row
                                    // and relations; events committed earlier in the loop stay
                                    // stored.
                                    db.endTransaction();
                                }
                                if (db != null) {
                                    db.close();
                                }
                                // The helper is closed after the database so the next event opens
                                // a fresh one.
                                valueDataSource.close();

                            } catch (Exception e) {

                                throw e;

                            }
                        }
                        /**
                         * end of database event
                         */

                    }

                } else {
                    // if the server status code is not OK, then raise an exception
                    // based on the response code
                    switch(request.code()) {
                        // Every branch throws, so any non-OK status ends with a null result and
                        // the local fallback.
                        case 404:
                            throw new Exception("Requested resource not found");
                        case 500:
                            throw new Exception("Something went wrong at server end");
                        default:
                            throw new Exception("Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running]");
                    }
                }
            } catch (Exception e) {

                // Rethrown with its message so the outer handler logs it and clears the list.
                throw new Exception(e.getMessage());
            }

        } catch (Exception e) {
            // Discards the partial list even if some events were already stored, so the screen
            // never shows a half-loaded set.
            nextEventList = null;
            // Errors are logged only when the DEVELOPER_MODE flag is set; otherwise they are
            // silent.
            if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(context.getString(R.string.TAG), " (LoadNextEventServerSincron): " + e.getMessage());
            }
        }
        return nextEventList;
    }

	@Override
	protected void onPreExecute() {
		try {
			// Keeps the screen awake during the download; if the activity is gone, get() returns
			// null and the call throws into the catch.
			this.mWeakRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch(Exception e) {
            if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(context.getString(R.string.TAG), "(LoadNextEventServerSincron - onPreExecute): " + e.getMessage());
            }
			// On failure the empty list goes straight to onPostExecute, which shows no events and
			// clears the flag; the background work still runs afterwards.
			this.onPostExecute(new ArrayList<EventItem>());
		}
	}
	
	@Override
	protected void onPostExecute(ArrayList<EventItem> result) {
        // May be null if the activity was collected while the task ran.
        EventsActivity activityEvent=this.mWeakRef.get();
		try {
            // A non-null list, even an empty one, replaces the shown events; null means the fetch
            // failed.
            if(result!=null) {
                activityEvent.setEventsList(result);
            } else {

                // Falls back to getEventsApp with the same nextEventsLimit used for the server
                // request.
                activityEvent.getEventsApp(context.getResources().getInteger(R.integer.nextEventsLimit));

            }

		} catch(Exception e) {
            if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(context.getString(R.string.TAG), "(LoadNextEventServerSincron - onPostExecute): " + e.getMessage());
            }
		} finally {
            // Runs whether or not the list was set, so the keep-screen-on flag from onPreExecute
            // is always cleared here.
            activityEvent.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	} 
}
