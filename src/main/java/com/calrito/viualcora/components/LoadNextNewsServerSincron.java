/*
 * Fetches the next page of news items from the REST service in the background, stores them in the
 * local SQLite tables, then asks the news screen to show that page. onPreExecute keeps the screen
 * on through a weak reference to the activity. doInBackground downloads a JSON array, writes each
 * item into app_news and its term links into app_relations, and onPostExecute refreshes the list
 * from startItem and clears the keep-screen-on flag. A failure in the background step is logged
 * only in developer mode, and the list refresh still runs.
 */
package com.calrito.viualcora.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.NewsActivity;
import com.calrito.viualcora.classes.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadNextNewsServerSincron extends AsyncTask<Void, Integer, Void>{
		
	private Context context;	
	private NetworkReceiver mReceiver;
	/**
	 * Both callbacks reach the activity through this reference; get() returns null once the
	 * referent has been cleared.
	 */
	protected WeakReference<NewsActivity> mWeakRef;	
	/**
	 * Offset of the first item to request; it is sent as the first REST parameter and passed back
	 * to setNewsList so the screen shows the same page.
	 */
	private int startItem;	
	private final String mLang;
	
	
	public LoadNextNewsServerSincron(NewsActivity context, NetworkReceiver mReceiver,  int startItem, String lang) {
		this.context=context;
		this.mReceiver=mReceiver;
		this.mWeakRef = new WeakReference<NewsActivity>(context);
		this.startItem=startItem;
		this.mLang=lang;		
	}
	
	@Override
	protected void onPreExecute() {
		try
		{
			// If this throws, the catch calls onPostExecute at once, so the list refresh runs
			// before anything is downloaded; doInBackground still runs afterwards.
			mWeakRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		}
		catch(Exception e){
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			    Log.e(context.getString(R.string.TAG), "(LoadNextEventServerSincron - onPreExecute): "+e.getMessage());
			onPostExecute(null);
		}
	}

	@Override
	protected Void doInBackground(Void... p) {
		Functions mFunctions=new Functions(context,mReceiver);		
		try{
			
			// Without a connection the exception jumps to the outer catch, so nothing is requested
			// or written and the method returns null.
			if(!mReceiver.haveConnection())
				throw new Exception(context.getString(R.string.lang_error_conection));
									
			try{				
				
				// Both key lists are read once before the loop and extended as rows are inserted,
				// so an ID repeated within the same response is updated instead of inserted twice.
				final ArrayList<Integer> newsIds=mFunctions.getAllPrimaryKeysOfNews();
				final ArrayList<String> relationKeys=mFunctions.getAllPrimaryKeysOfRelations();	
				// Parameters go in a fixed order of offset, page size, language; e.g. startItem
				// 20, a limit of 10 and "es" give ["20","10","es"].
				final ArrayList<String> parametros=new ArrayList<String>();
												
				//params elements
				parametros.add(String.valueOf(startItem));
				parametros.add(String.valueOf(context.getResources().getInteger(R.integer.nextEventsLimit)));
				parametros.add(mLang);
				
				final HttpRequest request = new HttpRequest(mFunctions.conectionREST("AppV3News","nextNews",parametros), "GET");
				request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
				request.acceptJson();
				request.acceptGzipEncoding().uncompress(true);
				
				// Only a successful response is parsed; any other status goes to the switch below,
				// which picks the exception message.
				if(request.ok()){
	    			String json = request.body();
	    			JSONArray jsonArray=new JSONArray(json);
	    			// Each item gets its own helper, writable database and transaction, all closed
	    			// in finally, so items already committed stay stored if a later item fails.
	    			for(int i=0;i<jsonArray.length();i++)
					{
						JSONObject itemJSON = jsonArray.getJSONObject(i);
						ViuAlcoraSQLiteHelper dbHelper = new ViuAlcoraSQLiteHelper(context);
						SQLiteDatabase db =dbHelper.getWritableDatabase();
						ContentValues values=new ContentValues();
						// Used as a set keyed by the term id's string form, so duplicate term ids
						// within one item collapse into one entry.
						ContentValues valuesRelations=new ContentValues();
						
						try{						
							// Fields missing from the item are left out of values, so an update
							// keeps the stored column instead of clearing it.
							if(itemJSON.has("title"))
								values.put("title",itemJSON.getString("title"));
							
							if(itemJSON.has("content"))
								values.put("content",itemJSON.getString("content"));
							
							if(itemJSON.has("more"))
								values.put("more",itemJSON.getString("more"));
							
							if(itemJSON.has("relationships"))
							{
								JSONArray relationships = itemJSON.getJSONArray("relationships");
								for(int j=0;j<relationships.length();j++)
								{
									valuesRelations.put(String.valueOf(relationships.getInt(j)),relationships.getInt(j));
								}
							}
							
							if(itemJSON.has("post_date"))
								values.put("post_date",itemJSON.getLong("post_date"));
							
							if(itemJSON.has("thumbnails"))
								values.put("thumbnails",itemJSON.getString("thumbnails"));
							
							values.put("lang",mLang);
							
							// Field parsing happens before the transaction starts; the ID lookups
							// below run inside it, and a missing ID throws there, so
							// setTransactionSuccessful is skipped and endTransaction rolls back
							// that item's writes.
							db.beginTransaction();
							
							if(values.size()>0)
							{
								//Try to Update element
								if(newsIds.contains(itemJSON.getInt("ID"))){
									db.update("app_news",values, "ID=?", new String[]{String.valueOf(itemJSON.getInt("ID"))});
								}else{
									values.put("ID",String.valueOf(itemJSON.getInt("ID")));
									//New element to insert
									db.insert("app_news",null,values);
									newsIds.add(itemJSON.getInt("ID"));
								}
							}
							
							if(valuesRelations.size()>0)
							{
								//New element to insert
								for (Map.Entry entry : valuesRelations.valueSet()) {
									// A link is inserted only if its key "newsID_termID" is
									// unknown; e.g. item 12 with terms [5,7] adds 12_5 and 12_7
									// once, and existing links are never removed here.
									if(!relationKeys.contains(String.valueOf(itemJSON.getInt("ID"))+"_"+String.valueOf(entry.getValue())))
									{
										ContentValues relation=new ContentValues();
										relation.put("ID",String.valueOf(itemJSON.getInt("ID")));
										relation.put("term_taxonomy_id",String.valueOf(entry.getValue()));
										db.insert("app_relations",null,relation);
										relationKeys.add(String.valueOf(itemJSON.getInt("ID"))+"_"+String.valueOf(entry.getValue()));
									}
								}
							}									
							
							db.setTransactionSuccessful();
							
						}catch(Exception e){
							// Rethrowing stops the loop for the remaining items, while the finally
							// block still ends the transaction and closes the database and helper.
							throw new Exception(e.getMessage());
						}finally{
							if(db!=null)
								db.endTransaction();
							if (db != null) { 
								db.close();
							}
							dbHelper.close();
						}
					}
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
			// The error stops here, so the task always returns null and onPostExecute cannot tell
			// success from failure.
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			    Log.e(context.getString(R.string.TAG)," (LoadNextEventServerSincron): "+e.getMessage());
		}	    		
		return null;
	}


	
	@Override
    protected void onPostExecute(Void result) {		
		NewsActivity activity = mWeakRef.get();
		try{									
												
			// Shows the page starting at startItem with the same limit used in the request,
			// whether or not the download succeeded.
			activity.setNewsList(startItem,context.getResources().getInteger(R.integer.nextEventsLimit));			
			
		}catch(Exception e){
			if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			    Log.e(context.getString(R.string.TAG), "(LoadNextEventServerSincron - onPostExecute): "+e.getMessage());
		}finally{
			// Placed in finally so the flag set in onPreExecute is cleared even when the refresh
			// throws.
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
