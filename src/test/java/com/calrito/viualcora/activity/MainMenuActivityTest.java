/*
 * Robolectric tests of the main menu: each grid tile opens its section, a held Back asks before
 * closing, and a short Back on each screen opens its parent screen. One server runs for the whole
 * class, started before the first test and stopped after the last. Back presses are replayed as
 * the key callbacks the system would send, not through a dispatcher.
 */
package com.calrito.viualcora.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.GridView;

import com.calrito.viualcora.GeocoderAnswering;
import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswering.class)
public class MainMenuActivityTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void eachTileOpensItsSection() {
        TestSupport.device("ca");
        // The list order is the tile order: tile n must open the activity at index n.
        List<Class<? extends Activity>> sections = Arrays.asList(EventsActivity.class, MapSnailActivity.class,
                NewsActivity.class, PointsInterestActivity.class, RoutesActivity.class, DetailMuseumActivity.class,
                ContactActivity.class);
        for (int tile = 0; tile < sections.size(); tile++) {
            // A new menu per tile, because each tile press also finishes the menu.
            MainMenuActivity menu = TestSupport.start(MainMenuActivity.class, null);
            GridView grid = menu.findViewById(R.id.mainMenuGridView);
            // The item's position and id both equal the tile index; no row view is passed.
            grid.performItemClick(null, tile, tile);
            Activity section = TestSupport.next(menu);
            assertEquals(sections.get(tile), section.getClass());
            assertTrue(menu.isFinishing());
        }
    }

    /** The key calls the system makes for a Back press, short or held. */
    private static void back(Activity activity, boolean held) {
        // Down and up share one timestamp base, so the up event reads as part of the same press.
        long time = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, down);
        if (held)
            activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(down, time + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        // The up event copies the down event with its action changed, so its key code and times
        // stay the same.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
    }

    @Test
    public void aHeldBackAsksToExitAndYesCloses() {
        TestSupport.device("ca");
        MainMenuActivity menu = TestSupport.start(MainMenuActivity.class, null);
        back(menu, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The prompt alone must appear; no other screen may be started yet.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(menu::isFinishing);
    }

    @Test
    public void aShortBackGoesToTheParentScreen() {
        TestSupport.device("es");
        // Offline, so screens that load data on start do not depend on the server.
        TestSupport.offline();
        // Each row pairs a screen with the screen a short Back must open; the menu's own parent is
        // the update screen.
        Object[][] parents = {
                {MainMenuActivity.class, UpdateActivity.class},
                {EventsActivity.class, MainMenuActivity.class},
                {CategoryActivity.class, MainMenuActivity.class},
                {MapEventsActivity.class, MainMenuActivity.class},
                {FavouriteActivity.class, MainMenuActivity.class},
                {NewsActivity.class, MainMenuActivity.class},
                {PointsInterestActivity.class, MainMenuActivity.class},
                {FavouritePointsInterestActivity.class, PointsInterestActivity.class},
                {MapPointInterestActivity.class, PointsInterestActivity.class},
                {RoutesActivity.class, MainMenuActivity.class},
                {FavouriteRoutesActivity.class, RoutesActivity.class},
                {DetailMuseumActivity.class, MainMenuActivity.class},
                {ContactActivity.class, MainMenuActivity.class},
                {MapSnailActivity.class, MainMenuActivity.class}};
        for (Object[] pair : parents) {
            @SuppressWarnings("unchecked")
            Activity screen = TestSupport.start((Class<? extends Activity>) pair[0], null);
            back(screen, false);
            // Compared by class name, since the started intent names its target component as a
            // string.
            assertEquals(((Class<?>) pair[1]).getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
