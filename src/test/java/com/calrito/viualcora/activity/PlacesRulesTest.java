/*
 * Checks what the places, contacts and news lists show as the server comes and goes. Each test
 * opens a list from a main menu tile, waits until its adapter holds an exact row count, and reads
 * titles from freshly inflated rows. The typical order is to fill the app's storage from a full
 * server, stop it, then restart the server on sample data filtered by serve (or not at all). The
 * next load then shows what the app keeps, drops or empties. The server field is shared between
 * each test and the After hook, which stops whatever server is still running.
 */
package com.calrito.viualcora.activity;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * The rules under the place and news lists: the stored catalog and news when offline or when the
 * server is down, a catalog sync that drops a post, and empty answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesRulesTest {

    /**
     * Set back to null by a test that stops the server itself, so that the After hook does not
     * stop it a second time.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    /** Starts the server on a copy of the sample data keeping only the posts and news that pass. */
    private void serve(Predicate<JSONObject> keep) {
        // The callback edits the sample data before the server starts serving it. The "posts" and
        // "news" arrays both go through the same filter, so one predicate decides both sections.
        server = TestSupport.startServer(data -> {
            for (String section : new String[]{"posts", "news"}) {
                JSONArray all = data.getJSONArray(section), kept = new JSONArray();
                for (int i = 0; i < all.length(); i++)
                    if (keep.test(all.getJSONObject(i)))
                        kept.put(all.getJSONObject(i));
                // put under the same key replaces the whole array with the filtered copy.
                data.put(section, kept);
            }
        });
    }

    /** The rows of the list that the main menu tile opens, once it has loaded that many. */
    private static ListView list(int tile, int listId, int rows) {
        Activity screen = TestSupport.fromMenu("es", tile);
        ListView list = screen.findViewById(listId);
        // The wait is for an exact count, so a caller asking for 0 rows waits until the list has
        // actually been emptied, not merely created.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static String title(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, so the title read comes from the
        // item at that position and not from a recycled view.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.titleNewsTextView)).getText().toString();
    }

    /**
     * Places must hold 3 rows and news 10, with the titles checked. Contacts are only checked for
     * reaching 2 rows.
     */
    private static void storedListsShow() {
        assertEquals("Iglesia de la Asunción", title(list(3, R.id.pointsInterestListView, 3), 0));
        list(6, R.id.contactListView, 2);
        assertEquals("Calendario de eventos de invierno", title(list(2, R.id.newsListView, 10), 0));
    }

    @Test
    public void storedCatalogAndNewsShowWhenTheServerIsDownAndWhenOffline() {
        server = TestSupport.startServer();
        storedListsShow();
        // The first pass filled storage; from here on the lists can only come from it, first with
        // the server down and then with no network at all.
        server.stop();
        server = null;
        storedListsShow();
        TestSupport.offline();
        storedListsShow();
    }

    @Test
    public void aPostTheCatalogNoLongerHoldsLeavesTheList() {
        server = TestSupport.startServer();
        list(3, R.id.pointsInterestListView, 3);
        server.stop();
        // Filtering out ID 3002 leaves two of the three places. The assertions below show that the
        // middle row leaves and the other two keep their order.
        serve(item -> item.optInt("ID") != 3002);
        ListView list = list(3, R.id.pointsInterestListView, 2);
        assertEquals("Iglesia de la Asunción", title(list, 0));
        assertEquals("Pantano de l'Alcora", title(list, 1));
    }

    @Test
    public void aPostDroppedFromTheContactsStaysAmongThePlaces() {
        // Giving the second post the relationships [10,40] makes the contacts list grow to 3 rows.
        // Restarting on the plain data brings contacts back to 2, yet once the server is gone that
        // post must still be at position 1 among the places.
        server = TestSupport.startServer(data -> data.getJSONArray("posts").getJSONObject(1).put("relationships", new JSONArray("[10,40]")));
        list(3, R.id.pointsInterestListView, 3);
        list(6, R.id.contactListView, 3);
        server.stop();
        server = TestSupport.startServer();
        list(6, R.id.contactListView, 2);
        server.stop();
        server = null;
        assertEquals("Ermita de San Cristóbal", title(list(3, R.id.pointsInterestListView, 3), 1));
    }

    @Test
    public void emptyAnswersEmptyTheCatalogButKeepTheStoredNews() {
        server = TestSupport.startServer();
        list(3, R.id.pointsInterestListView, 3);
        list(2, R.id.newsListView, 10);
        server.stop();
        // Every post and news item is filtered out. Places must fall to 0 rows, while news, loaded
        // before, must still show its 10 stored rows.
        serve(item -> false);
        ListView places = list(3, R.id.pointsInterestListView, 0);
        // The empty view's text is waited on rather than asserted at once, since it only appears
        // after the empty answer has been handled.
        TestSupport.waitFor(() -> "No hay resultados".equals(((TextView) places.getEmptyView()).getText().toString()));
        assertEquals(0, places.getAdapter().getCount());
        assertEquals("Calendario de eventos de invierno", title(list(2, R.id.newsListView, 10), 0));
    }
}
