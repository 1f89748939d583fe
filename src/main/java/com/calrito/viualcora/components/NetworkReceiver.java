/*
 * Tracks whether the device has a Wi-Fi or mobile data connection by asking ConnectivityManager
 * for the active network, both when a broadcast arrives and each time a caller checks the
 * connection. The state lives in static fields, so every instance shares the latest reading.
 */
package com.calrito.viualcora.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * Used for the system service lookup; the context passed to onReceive is not used.
	 */
	private Context context;
    // Whether there is a Wi-Fi connection.
    private static boolean sWifiConnected = false; 
    // Whether there is a mobile connection.
    private static boolean sMobileConnected = false; 
    // what protocol use to connect to mobile
    private static String sMobileProtocol = ""; 

    public NetworkReceiver(Context con) {
        super();   
        context=con;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateConnectionType();
    }   
    
    public void updateConnectionType() { 
        ConnectivityManager connMgr = 
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which the else branch treats as no connection.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
        // Reset on every refresh so a subtype name never survives a switch to Wi-Fi or loss of
        // connection.
        sMobileProtocol="";
        
        if (networkInfo != null) {
        		// Wi-Fi and mobile each set exactly one flag; any other network type clears both,
        		// so haveConnection reports false for it.
        		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
	                sWifiConnected = true;
	                sMobileConnected = false;	                
	            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {	                	
	                sMobileConnected = true;
	                sWifiConnected = false;
	                sMobileProtocol=networkInfo.getSubtypeName();
	            }else {
		            sWifiConnected = false;
		            sMobileConnected = false;
	           }
        } else {
            sWifiConnected = false;
            sMobileConnected = false;         
        }
        
    }
    
    /**
     * Refreshes first, then counts only Wi-Fi as fast; a mobile link of any subtype returns false.
     */
    public boolean isAFastConnection(){    	
    	updateConnectionType();
    	return sWifiConnected;
    }
    
    public boolean haveConnection(){
    	updateConnectionType();
    	return (sWifiConnected || sMobileConnected);
    }

	/**
	 * These getters return the stored reading without refreshing it.
	 */
	public boolean issWifiConnected() {
		return sWifiConnected;
	}

	public boolean issMobileConnected() {
		return sMobileConnected;
	}

	public static String getsMobileProtocol() {
		return sMobileProtocol;
	}
}
