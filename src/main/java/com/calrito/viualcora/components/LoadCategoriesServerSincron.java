/*
 * Downloads the category list for one language in the background, shows it in the category
 * activity and stores each category in the local app_category table. doInBackground reads the IDs
 * already stored and fetches the categories. For each one it builds a CategoryItem, then updates
 * or inserts its row in its own transaction. Any failure makes it return null, and onPostExecute
 * then calls loadCategoriesApp; otherwise it passes the fetched list to setCategoriesList. The
 * screen is kept on between onPreExecute and onPostExecute.
 */
package com.calrito.viualcora.components;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.CategoryActivity;
import com.calrito.viualcora.classes.CategoryItem;
import com.calrito.viualcora.classes.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

// LoadCategoriesServerSincron AsyncTask
public class LoadCategoriesServerSincron extends AsyncTask<Void, Integer, ArrayList<CategoryItem>>
{
	private Context context;
	private NetworkReceiver mReceiver;
	protected WeakReference<CategoryActivity> mWeakRef;
	/**
	 * Language code sent as the only request parameter and written to the lang column of each
	 * stored row.
	 */
	private final String mLang;

	public LoadCategoriesServerSincron(CategoryActivity activity, NetworkReceiver mReceiver, String language)
	{
		this.context = activity;
		this.mReceiver = mReceiver;
		this.mWeakRef = new WeakReference <CategoryActivity>(activity);
		this.mLang = language;
		
	}

	@Override
	protected ArrayList<CategoryItem> doInBackground(Void... arg0) 
	{
		Functions functions = new Functions(context, mReceiver);
		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
		
		try {
			if (!mReceiver.haveConnection())  throw new Exception(context.getString(R.string.lang_error_conection));
			
			try
			{
				// IDs already in the table; this list decides update versus insert and grows as
				// rows are inserted.
				ArrayList<Integer> categories_ids_in_db = functions.getAllPrimaryKeysOfCategories();
	
				ArrayList<String> method_params = new ArrayList<String>();
				method_params.add(mLang);
				HttpRequest request = new HttpRequest(functions.conectionREST("AppV3Categories", "categories", method_params), "GET");
				request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
                request.acceptJson();
                request.acceptGzipEncoding().uncompress(true);
                
                if (request.ok())
				{
                    
                	String responseBody = request.body();
                    JSONObject reader = new JSONObject(responseBody); 
                    
                    // Each value of the top-level object is one category; the keys are used only
                    // to fetch it.
                    Iterator<?> keys = reader.keys();
                	while( keys.hasNext() )
                	{
                	    String key = (String)keys.next();
                	    JSONObject categoryJson = reader.getJSONObject(key);
                	    
	                	// ID and title are required, and each of the three icons becomes null when
	                	// absent.
	                	CategoryItem category = new CategoryItem(categoryJson.getInt("ID"), categoryJson.getString("title"),
	     						categoryJson.has("iconCat")? categoryJson.getString("iconCat") : null,
	     						categoryJson.has("iconMap")? categoryJson.getString("iconMap") : null,
	     						categoryJson.has("iconEvent")? categoryJson.getString("iconEvent") : null);
	                	// Added before the database write, but a later write failure still
	                	// discards the whole list by returning null.
	                	categories.add(category);
	                	
	                    //Actualizar categories
	     				ViuAlcoraSQLiteHelper miHelper = new ViuAlcoraSQLiteHelper(context);
	     				// A helper and a database are opened and closed for each category.
	     				SQLiteDatabase db = miHelper.getWritableDatabase();
	     				ContentValues myvalues = new ContentValues();
	
	     				try {
						
							// Only fields present in the JSON are set, so an update keeps the
							// stored values for absent icons.
							if (categoryJson.has("title"))
								myvalues.put("title", categoryJson.getString("title"));
							
							if (categoryJson.has("iconCat"))
								myvalues.put("iconCat", categoryJson.getString("iconCat"));
							
							if (categoryJson.has("iconMap"))
								myvalues.put("iconMap", categoryJson.getString("iconMap"));
							
							if (categoryJson.has("iconEvent"))
								myvalues.put("iconEvent", categoryJson.getString("iconEvent"));
	
							// Since lang is always put, the size check below always passes.
							myvalues.put("lang",mLang);
							
							db.beginTransaction();
							
	     					if (myvalues.size()>0)
	     					{
								// Example: an ID 7 already stored updates that row; an ID 9 not
								// stored is inserted with its ID and recorded, so a repeat of 9 in
								// the same response updates instead.
								if (categories_ids_in_db.contains(categoryJson.getInt("ID"))) {
									db.update("app_category", myvalues, "ID=?",new String[]{String.valueOf(categoryJson.getInt("ID"))});
								} else {
									myvalues.put("ID",String.valueOf(categoryJson.getInt("ID")));
									db.insert("app_category", null, myvalues);
									categories_ids_in_db.add(categoryJson.getInt("ID"));
								}
	     					}
							
	     					// Without this, endTransaction in the finally block rolls the row
	     					// change back.
	     					db.setTransactionSuccessful();
	
	     				} catch (Exception e) {
	     					// Aborts the loop; rows committed for earlier categories stay in the
	     					// table.
	     					throw new Exception(e.getMessage());
	     				}
	     				finally
	     				{
	     					// Ends the transaction and closes the database and helper even when
	     					// the write failed.
	     					if (db!=null) db.endTransaction();
	     					if (db!=null) db.close();
	     					miHelper.close();
	     				}
                	}
				}
                else
                {
                	// Non-OK statuses become exceptions, so the result is null.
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
				throw new Exception(e.getMessage());
			}
			
		} catch (Exception e) {

			if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
				Log.e(context.getString(R.string.TAG), " (LoadCategoriesServerSincron): " +e.getMessage());
			
			// Null makes onPostExecute call loadCategoriesApp instead of setCategoriesList.
			return null;
		}

		return categories;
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
				Log.e(context.getString(R.string.TAG),"(LoadCategoriesServerSincron - onPreExecute): " +e.getMessage());			
			// Passes an empty, non-null list, so setCategoriesList is called with no categories.
			onPostExecute(new ArrayList<CategoryItem> ());
		}
	}

	@Override
	protected void onPostExecute(ArrayList<CategoryItem> categories) 
	{
		CategoryActivity myclass = mWeakRef.get();
							
		try
		{
			if (categories==null)
				myclass.loadCategoriesApp ();
			else 
				myclass.setCategoriesList(categories);
		}
		catch (Exception e)
		{
			if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
				Log.e(context.getString(R.string.TAG),"(LoadCategoriesServerSincron - onPostExecute): " +e.getMessage());

		}
		finally
		{
			// Clears the keep-screen-on flag from onPreExecute whatever happened above.
			myclass.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
