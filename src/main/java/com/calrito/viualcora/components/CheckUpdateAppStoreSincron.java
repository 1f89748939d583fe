/*
 * Checks in the background whether the app store offers a newer build than the installed one, and
 * can prompt the user to open the store page. onPreExecute keeps the activity's screen on.
 * doInBackground asks the REST service for the store version code and yields 1 for newer, 0 for
 * not newer, or -1 for any failure. onPostExecute shows the dialog only for 1 when showAlert is
 * set, then clears the screen flag. The activity is held both as context and through a weak
 * reference.
 */
package com.calrito.viualcora.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.EventsActivity;
import com.calrito.viualcora.classes.HttpRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

// CheckUpdateAppStoreSincron AsyncTask
public class CheckUpdateAppStoreSincron extends AsyncTask<Void, Integer, Integer>
{
	/**
	 * Same activity as mWeakRef, held directly for resources, strings, the dialog and the store
	 * intent.
	 */
	private Context context;
	private NetworkReceiver mReceiver;
	/**
	 * When false, a result of 1 shows no dialog; both constructors assign it.
	 */
	private boolean showAlert = true;
	protected WeakReference<EventsActivity> mWeakRef;

	/**
	 * Leaves showAlert true, so an available update prompts the user.
	 */
	public CheckUpdateAppStoreSincron(EventsActivity activity, NetworkReceiver mReceiver)
	{
		this.context = activity;
		this.mReceiver = mReceiver;
		this.mWeakRef = new WeakReference <EventsActivity>(activity);
		this.showAlert = true;
		if (this.context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			Log.e(context.getString(R.string.TAG),"(CheckNextEventsSincron)");
	}
	
	public CheckUpdateAppStoreSincron(EventsActivity activity, NetworkReceiver mReceiver, boolean showAlert)
	{
		this.context = activity;
		this.mReceiver = mReceiver;
		this.mWeakRef = new WeakReference <EventsActivity>(activity);
		this.showAlert = showAlert;
		if (this.context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
			Log.e(context.getString(R.string.TAG),"(CheckNextEventsSincron)");
	}

	/**
	 * Every error, from a missing connection to a bad status or unparsable JSON, becomes an
	 * exception that is caught below and returns -1.
	 */
	@Override
	protected Integer doInBackground(Void... arg0) 
	{
		Functions functions = new Functions(context, mReceiver);
		int res = 0;

		try {
			if (!mReceiver.haveConnection())  throw new Exception(context.getString(R.string.lang_error_conection));

			// Installed versionCode to compare against; e.g. store 42 and installed 41 give 1,
			// while 41 and 41 give 0.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			try
			{
				ArrayList<String> method_params = new ArrayList<String>();
				method_params.add("android");
				// The service name, method name and the single "android" parameter go to
				// Functions.conectionREST, whose result is the GET target.
				HttpRequest request = new HttpRequest(functions.conectionREST("AppV3Serv", "versionCodeStore", method_params), "GET");
				request.connectTimeout(context.getResources().getInteger(R.integer.timeOutUpdatingConection));
				request.acceptJson();
				request.acceptGzipEncoding().uncompress(true);

				if (request.ok())
				{

					String responseBody = request.body();
					JSONObject reader = new JSONObject(responseBody);  
					// Only a store build newer than the installed one counts as an update.
					if (reader.getInt("versionCodeStore") > pInfo.versionCode)
						res = 1;
				}
				else
				{
					// Only 404 and 500 get their own messages; every other status gets the generic
					// one, and all of them end as -1.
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
				// Rewraps with just the message so the outer catch logs it and returns -1.
				throw new Exception(e.getMessage());
			}

		} catch (Exception e) {
			if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
				Log.e(context.getString(R.string.TAG), " (CheckUpdateAppStoreSincron): " +e.getMessage());
			return -1;
		}
		return res;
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
				Log.e(context.getString(R.string.TAG),"(CheckUpdateAppStoreSincron - onPreExecute): " +e.getMessage());
			// On failure here the flag-clearing path runs directly with -1; the background work
			// still runs afterwards.
			onPostExecute(-1);
		}
	}

	@Override
	protected void onPostExecute(Integer result) 
	{	
		EventsActivity myclass = mWeakRef.get();
		try
		{
			// A result of 0 or -1 shows nothing; only the finally block runs.
			if(result == 1)
			{
				if (this.showAlert == true)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.lang_title_updates_store);
					builder.setMessage(R.string.lang_updates_store);
					
					//Set up the buttons
					builder.setCancelable(false);
					
					// The dialog is not cancelable, so the user must choose yes or no.
					builder.setPositiveButton(R.string.lang_yes,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
									Intent intent = new Intent(Intent.ACTION_VIEW);
									// Opens the store's market URI for the package id in the
									// playStore string; with no app to handle it, a toast is shown
									// instead.
									intent.setData(Uri.parse("market://details?id=" + context.getString(R.string.playStore)));
									try { 
										context.startActivity(intent);
									} catch (ActivityNotFoundException e) {
										
									    Toast.makeText(context, R.string.lang_no_market_installed, Toast.LENGTH_SHORT).show();
									    if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
											Log.e(context.getString(R.string.TAG),"(CheckUpdateApp - onPostExecute): " +e.getMessage());
									} catch (Exception e) {
										if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
											Log.e(context.getString(R.string.TAG),"(CheckUpdateApp - onPostExecute): " +e.getMessage());
									}
									
								}
							});
							
					builder.setNegativeButton(R.string.lang_no_updates,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

								}
							});
					AlertDialog alert = builder.create();
					alert.show();	
				}
			}
		}
		catch (Exception e)
		{
			// Reached only if building or showing the dialog throws; it falls back to loading the
			// next events, limited by nextEventsLimit.
			myclass.getEventsApp(context.getResources().getInteger(R.integer.nextEventsLimit));
			if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
				Log.e(context.getString(R.string.TAG),"(CheckUpdateAppStoreSincron - onPostExecute): " +e.getMessage());
		}
		finally
		{
			// Runs for every result, so the keep-screen-on flag from onPreExecute is removed.
			myclass.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
