package com.calrito.viualcora.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.calrito.viualcora.R;
import com.calrito.viualcora.components.NetworkReceiver;
import com.calrito.viualcora.components.SetDeviceServerSincron;

import java.io.IOException;

/**
 * Runs on the IntentService worker thread, so the blocking token request is allowed here. It
 * fetches a token, sends it to the server, records the outcome and always broadcasts completion.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"viulalcora/events"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // This call blocks on the network and throws if no token can be obtained.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.i(TAG, "GCM Registration Token received");
            }

            //------------ Configuración para el servidor
            sendRegistrationToServer(token);
            subscribeTopics(token);

            // You should store a boolean that indicates whether the generated token has been
            // sent to your server. If the boolean is false, send the token to your server,
            // otherwise your server should have already received the token.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        }
        catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.d(TAG, "Failed to complete token refresh", e);
            }
            // On failure the flag reads as not sent.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify UI that registration has completed.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // Sent on both success and failure, so listeners always learn that the attempt has ended.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist registration to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        NetworkReceiver networkReceiver = new NetworkReceiver(this);
        if (networkReceiver.haveConnection()) {
            // Nothing is sent without a connection. The token is Base64-encoded with no padding
            // and no line breaks.
            SetDeviceServerSincron deviceServerSincron = new SetDeviceServerSincron(this, networkReceiver, Base64.encodeToString(token.getBytes(), (Base64.NO_PADDING | Base64.NO_WRAP)));
            deviceServerSincron.execute();
        }
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
