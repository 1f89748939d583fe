/*
 * Robolectric tests of the events screen: the upcoming list, a day's list in a second tab, the
 * store-version prompt and lists shown from storage when the server is down or the device is
 * offline. Each test gets a fresh server before it runs, which is stopped after it. Expected
 * titles are read straight from the server's event endpoints and compared with the titles in the
 * screen's list rows. Tests that stop or swap the server assign the new one to the shared field,
 * so the stop after the test always reaches a live instance.
 */
package com.calrito.viualcora.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6 upcoming events, J7 events of a day, J8 the update check, and their offline fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class EventsActivityTest {

    /**
     * Reassigned by tests that restart the server with other data, so it always holds the instance
     * that is running.
     */
    private StandInServer server;

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<String> shown(EventsActivity events, int listId, List<String> expected) {
        // Polls until the list exists and its adapter holds as many rows as expected; only the
        // count is awaited, and the caller compares the titles. With an empty expected list this
        // returns as soon as the list is inflated and empty.
        TestSupport.waitFor(() -> events.findViewById(listId) != null
                && ((ListView) events.findViewById(listId)).getAdapter().getCount() == expected.size());
        return TestSupport.rowTexts(events.findViewById(listId), R.id.titleEventTextView);
    }

    private static List<String> sorted(List<String> titles) {
        // Copies first, so a caller's list, such as one still used for another comparison, keeps
        // its order.
        List<String> copy = new ArrayList<>(titles);
        Collections.sort(copy);
        return copy;
    }

    /** Picks tomorrow in the calendar button's date picker; returns the day tab's expected title. */
    private static Calendar pickTomorrow(EventsActivity events) {
        // Today's date plus one day; Calendar rolls month and year over, so Dec 31 becomes Jan 1
        // of the next year.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        events.findViewById(R.id.ImageButtonCalendar).performClick();
        // The calendar button is expected to open a date picker, which is taken as the latest
        // dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // Confirming the dialog is what makes the activity load that day's events.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The calendar is returned rather than a title, so callers can query the server for that
        // same day and format the tab's date.
        return tomorrow;
    }

    private static List<String> tomorrowOnServer(Calendar tomorrow) {
        // The day is sent in whole seconds: 1 700 000 000 123 ms divided by 1000 becomes
        // 1700000000, with the remainder dropped.
        return TestSupport.titles(TestSupport.get("AppV3Event/todayEvents/" + tomorrow.getTimeInMillis() / 1000 + "/ca"));
    }

    @Test
    public void upcomingEventsAreListedAndAPullReloadsThem() {
        TestSupport.device("ca");
        // The expected titles are fetched while the server is still up, because it is stopped
        // before the activity starts.
        List<String> upcoming = TestSupport.titles(TestSupport.get("AppV3Event/nextEvents/10/ca"));
        server.stop();
        EventsActivity events = TestSupport.start(EventsActivity.class, null);
        // With no server and nothing stored yet, the list must come up empty.
        assertEquals(Collections.emptyList(), shown(events, R.id.nextEventsListView, Collections.emptyList()));

        // The server has to be back before the pull, or the reload would find nothing either.
        server = TestSupport.startServer();
        TestSupport.pull(events.findViewById(R.id.swipeNextRefreshLayout));
        assertEquals(upcoming, shown(events, R.id.nextEventsListView, upcoming));
    }

    @Test
    public void aDayPickedInTheCalendarShowsItsEventsInASecondTab() {
        TestSupport.device("ca");
        EventsActivity events = TestSupport.start(EventsActivity.class, null);
        Calendar tomorrow = pickTomorrow(events);
        List<String> expected = tomorrowOnServer(tomorrow);
        // Guards against a vacuous pass: two empty lists would compare equal.
        assertFalse(expected.isEmpty());
        // Both sides are sorted, so the test accepts the day's events in any order.
        assertEquals(sorted(expected), sorted(shown(events, R.id.currentEventsListView, expected)));
        TabLayout tabs = events.findViewById(R.id.tabs);
        // The second tab is labelled with the picked date as dd/MM/yyyy; Locale.ROOT keeps the
        // digits and separators the same on any default locale.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(tomorrow.getTime()), tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void aStoreVersionOtherThanTheAppsAsksToUpdate() {
        TestSupport.device("es");
        EventsActivity same = TestSupport.start(EventsActivity.class, null);
        // Waiting for the list gives the startup loading time to finish, so a missing dialog means
        // no prompt rather than one that has not arrived yet.
        shown(same, R.id.nextEventsListView, TestSupport.titles(TestSupport.get("AppV3Event/nextEvents/10/es")));
        assertEquals(null, ShadowDialog.getLatestDialog());

        server.stop();
        // The settings now report store version 2, which the test expects to differ from the app's
        // own version code.
        server = TestSupport.startServer(data -> data.optJSONObject("settings").put("versionCodeStore", 2));
        EventsActivity other = TestSupport.start(EventsActivity.class, null);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button is expected to open the store page for this app's package.
        TestSupport.waitFor(() -> shadowOf(other).peekNextStartedActivity() != null);
        Intent store = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calrito.viualcora", store.getDataString());
    }

    @Test
    public void offlineOrWithTheServerDownTheStoredEventsAreListed() {
        TestSupport.device("ca");
        List<String> upcoming = TestSupport.titles(TestSupport.get("AppV3Event/nextEvents/10/ca"));
        // This online run loads both the upcoming list and tomorrow's list, so they can be kept in
        // storage.
        EventsActivity online = TestSupport.start(EventsActivity.class, null);
        shown(online, R.id.nextEventsListView, upcoming);
        Calendar tomorrow = pickTomorrow(online);
        List<String> tomorrowEvents = tomorrowOnServer(tomorrow);
        shown(online, R.id.currentEventsListView, tomorrowEvents);

        server.stop();
        // Server down but device online: the stored upcoming events must still appear.
        assertEquals(upcoming, shown(TestSupport.start(EventsActivity.class, null), R.id.nextEventsListView, upcoming));
        TestSupport.offline();
        // Device offline as well: both lists must come from storage.
        EventsActivity offline = TestSupport.start(EventsActivity.class, null);
        assertEquals(upcoming, shown(offline, R.id.nextEventsListView, upcoming));
        pickTomorrow(offline);
        // Sorted on both sides, as in the online comparison, since the stored order may differ.
        assertEquals(sorted(tomorrowEvents), sorted(shown(offline, R.id.currentEventsListView, tomorrowEvents)));
        // Restarted, so the stop after the test finds a running server.
        server = TestSupport.startServer();
    }

    @Test
    public void aReusedRowShowsItsOwnEventIcon() {
        TestSupport.device("ca");
        EventsActivity first = TestSupport.start(EventsActivity.class, null);
        // Going through the categories screen, and waiting for its three rows, stores the
        // categories before the events screen builds its rows.
        first.findViewById(R.id.ImageButtonCategories).performClick();
        Activity categories = TestSupport.next(first); // stores the categories, whose icons the rows show
        TestSupport.waitFor(() -> ((ListView) categories.findViewById(R.id.categoryListView)).getAdapter().getCount() == 3);
        EventsActivity events = TestSupport.start(EventsActivity.class, null);
        shown(events, R.id.nextEventsListView, TestSupport.titles(TestSupport.get("AppV3Event/nextEvents/10/ca")));
        // Rows 0 and 2 are compared when one row's view is reused for the other.
        assertTrue(TestSupport.reusedRowShowsItsOwnImage(events.findViewById(R.id.nextEventsListView), R.id.imageViewCat, 0, 2));
    }
}
