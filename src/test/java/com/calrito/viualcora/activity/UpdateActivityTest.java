/*
 * Drives the first screen against a class-wide server. With registration, the language menu stays
 * hidden until the registration service, run by hand from the captured intent, has sent the device
 * token to the server. Either language button then opens the main menu with tile labels in that
 * language. Favourite adds and deletes queued through Functions while offline must stay queued,
 * and must be sent when the first screen starts again online.
 */
package com.calrito.viualcora.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.gcm.RegistrationIntentService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Registration runs, the token reaches the server and the language menu appears. */
    private UpdateActivity registeredFirstScreen() {
        // Called with null before the screen starts, and the language menu must then start out
        // hidden.
        TestSupport.device(null);
        final UpdateActivity activity = TestSupport.start(UpdateActivity.class, null);
        assertEquals(View.GONE, activity.findViewById(R.id.menuLanguaje).getVisibility());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // The started service is only captured, not run, so the test builds it from that intent
        // and runs its start command itself; without this the menu would never appear.
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        // Both conditions are required: the visible menu and the device's ANDROID_ID recorded by
        // the server.
        TestSupport.waitFor(() -> activity.findViewById(R.id.menuLanguaje).getVisibility() == View.VISIBLE
                && server.devices().containsKey(TestSupport.ANDROID_ID));
        return activity;
    }

    private String[] tileLabels(Activity menu) {
        GridView grid = menu.findViewById(R.id.mainMenuGridView);
        String[] labels = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            // Each tile is inflated fresh with a null convertView, so each label belongs to its
            // own position.
            View tile = grid.getAdapter().getView(i, null, grid);
            labels[i] = ((TextView) tile.findViewById(R.id.titleTextItem)).getText().toString();
        }
        return labels;
    }

    @Test
    public void choosingCatalanOpensTheMenuInCatalan() {
        UpdateActivity activity = registeredFirstScreen();
        activity.findViewById(R.id.caButton).performClick();
        Activity menu = TestSupport.next(activity);
        assertTrue(menu instanceof MainMenuActivity);
        // All seven tiles are checked in their grid order.
        assertEquals("[Esdeveniments, Ruta del caragol, Notícies, Punts d'interès, Rutes, Museu de Ceràmica, Contacte]",
                java.util.Arrays.toString(tileLabels(menu)));
    }

    @Test
    public void choosingSpanishOpensTheMenuInSpanish() {
        UpdateActivity activity = registeredFirstScreen();
        activity.findViewById(R.id.esButton).performClick();
        Activity menu = TestSupport.next(activity);
        assertEquals("Eventos", tileLabels(menu)[0]);
    }

    @Test
    public void pendingFavouriteSyncsAreSentWhenTheFirstScreenStarts() {
        TestSupport.device("es");
        final Functions functions = new Functions(TestSupport.context());
        // One add for 1006 and one delete for 1007 are queued before the screen starts.
        functions.addSendingNotif(1006);
        functions.addDeletingNotif(1007);

        TestSupport.offline();
        TestSupport.start(UpdateActivity.class, null);
        TestSupport.waitFor(() -> true);
        // Offline, starting the screen must leave both queues as they were.
        assertEquals("[1006]", functions.getAllSendingNotif().toString());
        assertEquals("[1007]", functions.getAllDeletingNotif().toString());

        TestSupport.online();
        TestSupport.start(UpdateActivity.class, null);
        // Online, a new start must empty both queues. Of the two, only the add for 1006 is then
        // checked on the server under this device's ANDROID_ID.
        TestSupport.waitFor(() -> functions.getAllSendingNotif().isEmpty() && functions.getAllDeletingNotif().isEmpty());
        assertTrue(server.subscriptions(TestSupport.ANDROID_ID).contains("1006"));
    }
}
