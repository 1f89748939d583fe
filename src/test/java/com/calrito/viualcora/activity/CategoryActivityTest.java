/*
 * Checks that the categories screen lists what the server's categories path returns for "ca", and
 * that tapping a category opens the list of its events. Offline, it checks that the stored
 * categories and only their not-yet-started events appear. One server from the sample data serves
 * the whole class. Each test sets the device up first, and the offline test first opens two
 * categories online so that their data exists before the network is cut.
 */
package com.calrito.viualcora.activity;

import android.app.Activity;
import android.widget.ListView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J9/J10: the events' categories button, the categories and the events of one, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Blocks until the adapter holds exactly count rows, then reads the title view of each row; a
     * count that never arrives fails after 30 s.
     */
    private static List<String> rows(Activity screen, int listId, int titleId, int count) {
        ListView list = screen.findViewById(listId);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == count);
        return TestSupport.rowTexts(list, titleId);
    }

    /** Clicks the category row with that title and returns the events screen it opens. */
    private static Activity openCategory(Activity categories, String title, int count) {
        ListView list = categories.findViewById(R.id.categoryListView);
        // The row is found by its title, so the test does not depend on the order in which
        // categories are listed.
        int position = rows(categories, R.id.categoryListView, R.id.textViewTitle, count).indexOf(title);
        // The row's own view, its position and the position as id are passed, so the list's
        // item-click listener gets what a real tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return TestSupport.next(categories);
    }

    @Test
    public void theCategoriesButtonListsTheCategoriesAndOneShowsItsEvents() {
        TestSupport.device("ca");
        EventsActivity events = TestSupport.start(EventsActivity.class, null);
        events.findViewById(R.id.ImageButtonCategories).performClick();
        Activity categories = TestSupport.next(events);
        // Expected titles keep the order of the server's answer, so online the list must show the
        // categories in that same order.
        List<String> expected = TestSupport.titles(TestSupport.get("AppV3Categories/categories/ca"));
        assertEquals(expected, rows(categories, R.id.categoryListView, R.id.textViewTitle, expected.size()));

        Activity culture = openCategory(categories, "Cultura i tradicions", expected.size());
        List<String> cultureEvents = TestSupport.titles(TestSupport.get("AppV3Event/eventsOfCategory/113/ca"));
        assertTrue(cultureEvents.size() > 1);
        assertEquals(cultureEvents, rows(culture, R.id.catEventsListView, R.id.titleEventTextView, cultureEvents.size()));
    }

    @Test
    public void offlineTheStoredCategoriesAndTheirComingEventsAreListed() throws Exception {
        TestSupport.device("ca");
        List<String> categoryTitles = TestSupport.titles(TestSupport.get("AppV3Categories/categories/ca"));
        String answer = TestSupport.get("AppV3Event/eventsOfCategory/113/ca");
        // Each category is opened from a freshly started screen while online, so both categories'
        // events can be stored before going offline.
        openCategory(TestSupport.start(CategoryActivity.class, null), "Cultura i tradicions", categoryTitles.size());
        // Music's events are stored too: an event in both categories must stay under culture.
        openCategory(TestSupport.start(CategoryActivity.class, null), "Música", categoryTitles.size());
        // A condition that already holds still idles the main looper once, so results already
        // posted from background work are handled before the network is cut.
        TestSupport.waitFor(() -> true);

        TestSupport.offline();
        Activity categories = TestSupport.start(CategoryActivity.class, null);
        List<String> stored = rows(categories, R.id.categoryListView, R.id.textViewTitle, categoryTitles.size());
        // Offline the list is compared with the same titles in String's natural order, not in the
        // server's order.
        Collections.sort(categoryTitles);
        assertEquals(categoryTitles, stored); // by title
        // Offline only the events that have not started yet are shown.
        List<String> coming = new ArrayList<>();
        JSONObject events = new JSONObject(answer);
        for (Iterator<String> ids = events.keys(); ids.hasNext(); ) {
            JSONObject event = events.getJSONObject(ids.next());
            // _EventStartDate is in seconds and currentTimeMillis in milliseconds, so a start of
            // 100 s compares as 100,000 ms.
            if (event.getLong("_EventStartDate") * 1000 > System.currentTimeMillis())
                coming.add(event.getString("title"));
        }
        // Needing more than one coming event makes the comparison check the order of several rows,
        // which follows the key order of the JSON answer.
        assertTrue(coming.size() > 1);
        Activity culture = openCategory(categories, "Cultura i tradicions", categoryTitles.size());
        assertEquals(coming, rows(culture, R.id.catEventsListView, R.id.titleEventTextView, coming.size()));
    }

    @Test
    public void aReusedRowShowsItsOwnCategoryIcon() {
        TestSupport.device("ca");
        Activity categories = TestSupport.start(CategoryActivity.class, null);
        // Waiting for 3 rows makes sure that rows 0 and 1 exist before row 1 is drawn into a view
        // made for row 0.
        rows(categories, R.id.categoryListView, R.id.textViewTitle, 3);
        assertTrue(TestSupport.reusedRowShowsItsOwnImage(categories.findViewById(R.id.categoryListView), R.id.imageViewIcon, 0, 1));
    }
}
