package com.calrito.viualcora.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.DetailEventActivity;
import com.calrito.viualcora.activity.EventsActivity;
import com.calrito.viualcora.components.Functions;

import java.io.UnsupportedEncodingException;

/**
 * Turns each incoming GCM message into a notification that opens either an event's detail or the
 * events list.
 */
public class MyGcmListenerService extends GcmListenerService{
    private static final String TAG = "MyGcmListenerService";

    /**
     * Static, so the tally is shared across messages for the life of the process and starts again
     * at 0 when the process restarts.
     */
    static int count = 0;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        int idEvent;
        boolean showMessage;
        String message = "";
        String title = "";
        try {
            // The title and message arrive as Base64-encoded UTF-8 text. Each stays an empty
            // string if conversion fails with an encoding error.
            title = new String(Base64.decode(data.getString("title"), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(getString(R.string.TAG), "(onMessageReceived - title): " + e.getMessage());
            }
        }
        try {
            message = new String(Base64.decode(data.getString("message"), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(getString(R.string.TAG), "(onMessageReceived - message): " + e.getMessage());
            }
        }
        // idEvent must be a decimal integer; 0 means the message is not tied to one event.
        idEvent = Integer.valueOf(data.getString("idEvent"));
        // Anything other than "true", in any letter case, gives false, including a missing key.
        showMessage = Boolean.parseBoolean(data.getString("showMessage"));

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        sendNotification(title, message, idEvent, showMessage);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message, int idEvent, boolean showMessage) {
        Functions functions = new Functions(this);
        Intent intent = null;
        // A nonzero id opens that stored event's detail; zero opens the events list.
        if(idEvent != 0) {
            intent = new Intent(this, DetailEventActivity.class);
            intent.putExtra("eventShowDetail", functions.getEvent(idEvent));
        } else {
            intent = new Intent(this, EventsActivity.class);
        }

        if(intent != null) {
            intent.putExtra("showNotif", showMessage);
            intent.putExtra("messageNotif", message);
            // Reuses an open instance of the target activity and closes the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code and the notification id are both always 0, so each new notification
            // replaces the previous one, and its intent the previous one's extras. The number shown
            // carries the running count instead.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ico_push)
                    .setNumber(++count)
                    .setColor(Color.rgb(0,185,241))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
