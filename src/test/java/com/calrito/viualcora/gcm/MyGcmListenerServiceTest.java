/*
 * Checks what a push does once the events list has stored the upcoming events.
 * MyGcmListenerService posts a notification. Tapping it is expected to open DetailEventActivity
 * for the pushed event, with the message shown in a dialog, or EventsActivity when the event id is
 * 0. StandInServer runs for the whole class and supplies both the list and the expected ids and
 * titles. Each test calls storedEvents, then push, then tap, in that order. The second test
 * expects notification 0, after two pushes, to open the second event.
 */
package com.calrito.viualcora.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;
import com.calrito.viualcora.activity.DetailEventActivity;
import com.calrito.viualcora.activity.EventsActivity;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34: a push becomes a notification that opens the stored event with the message, or the events list. */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        // Started once before the first test and stopped after the last, so both tests read the
        // same data.
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A push as it reaches the app: title and message in Base64 of UTF-8. */
    private static void push(String title, String message, int idEvent) {
        // Built as a push arrives: the service stub hands every extra except from to
        // onMessageReceived, with from passed apart.
        Intent intent = new Intent(TestSupport.context(), MyGcmListenerService.class);
        intent.putExtra("from", TestSupport.context().getString(R.string.gcm_defaultSenderId));
        // NO_WRAP keeps the Base64 text on one line, without the line breaks DEFAULT would insert.
        intent.putExtra("title", Base64.encodeToString(title.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        intent.putExtra("message", Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        intent.putExtra("idEvent", String.valueOf(idEvent));
        intent.putExtra("showMessage", "true");
        // Robolectric runs onCreate and then onStartCommand on the test thread, so the
        // notification is posted before push returns.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /** Taps the notification shown last: the screen its intent starts, as the system shows it. */
    private static Activity tap() throws Exception {
        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0 and no tag, so after two pushes it is whichever
        // was posted last under that id.
        Notification notification = shadowOf(manager).getNotification(0);
        // Firing the PendingIntent makes Robolectric record the activity start instead of showing
        // a screen; the recorded intent is handed to TestSupport.started.
        notification.contentIntent.send();
        return TestSupport.started(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The upcoming events, once the events list has stored them. */
    private static JSONArray storedEvents() throws Exception {
        // Catalan device, matching the ca in the request below and the Catalan texts pushed.
        TestSupport.device("ca");
        JSONArray upcoming = new JSONArray(TestSupport.get("AppV3Event/nextEvents/10/ca"));
        EventsActivity events = TestSupport.start(EventsActivity.class, null);
        ListView list = events.findViewById(R.id.nextEventsListView);
        // Waits until the list shows as many rows as the server returned for the same request,
        // which is taken here as the events being stored.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == upcoming.length());
        return upcoming;
    }

    @Test
    public void aPushOpensTheStoredEventWithItsMessageOrElseTheEventsList() throws Exception {
        JSONArray upcoming = storedEvents();
        push("Canvi d'hora", "El concert comença a les 19:00.", upcoming.getJSONObject(0).getInt("ID"));
        Activity detail = tap();
        assertTrue(detail instanceof DetailEventActivity);
        assertEquals(upcoming.getJSONObject(0).getString("title"), ((TextView) detail.findViewById(R.id.titleEventTextView)).getText().toString());
        // The latest dialog shown is expected to be the pushed message on top of the detail
        // screen.
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("El concert comença a les 19:00.", ((TextView) message.findViewById(android.R.id.message)).getText().toString());

        // With id 0 the tap is expected to open the events list rather than a detail screen.
        push("Notícies", "Nous esdeveniments", 0);
        assertTrue(tap() instanceof EventsActivity);
    }

    @Test
    public void aSecondPushShownBeforeTheFirstIsTappedOpensItsOwnEvent() throws Exception {
        JSONArray upcoming = storedEvents();
        push("Canvi d'hora", "El concert comença a les 19:00.", upcoming.getJSONObject(0).getInt("ID"));
        // Second push before any tap; the notification read by tap must open this event, not the
        // first one.
        push("Canvi de lloc", "La xerrada es fa al museu.", upcoming.getJSONObject(1).getInt("ID"));
        Activity detail = tap();
        assertEquals(upcoming.getJSONObject(1).getString("title"), ((TextView) detail.findViewById(R.id.titleEventTextView)).getText().toString());
    }
}
