/*
 * Covers the event detail screen opened from the upcoming events list. It checks the screen's
 * texts, the calendar intent its date starts, the map its place opens, the gallery shown for an
 * event that is not stored, and the favourite button together with the server's subscription list.
 * Each test gets a fresh server from the sample data. A test that needs other data stops that
 * server and starts one on an edited copy, and the After method stops whichever one the field then
 * holds. Expected values are read from the server's own answers rather than written into the
 * tests.
 */
package com.calrito.viualcora.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.GeocoderAnswering;
import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;
import com.calrito.viualcora.components.Functions;
import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 the event detail, J14 favourites and the server's subscription, J12 the favourites list, J15 the calendar, J16 the place's map. */
@RunWith(RobolectricTestRunner.class)
public class DetailEventActivityTest {

    /**
     * An instance field so that a test can swap in a server on edited data and still have it
     * stopped after the test.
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

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first upcoming event of the server that has a venue. */
    private static JSONObject eventWithVenue() throws Exception {
        // Asks for the next 10 events in Spanish and returns the first one that has a venue title;
        // if none has one, getJSONObject throws once i passes the end.
        JSONArray upcoming = new JSONArray(TestSupport.get("AppV3Event/nextEvents/10/es"));
        for (int i = 0; ; i++)
            if (upcoming.getJSONObject(i).has("post_title"))
                return upcoming.getJSONObject(i);
    }

    /** Opens the event's detail from the upcoming events list, as a tap on its row. */
    private static DetailEventActivity openFromTheList(String title) {
        EventsActivity events = TestSupport.start(EventsActivity.class, null);
        ListView list = events.findViewById(R.id.nextEventsListView);
        // Rows appear only once the background load ends, so the position is looked up after the
        // title has shown up.
        TestSupport.waitFor(() -> TestSupport.rowTexts(list, R.id.titleEventTextView).contains(title));
        int position = TestSupport.rowTexts(list, R.id.titleEventTextView).indexOf(title);
        // A null view still reaches the list's item-click listener with that position.
        list.performItemClick(null, position, position);
        return (DetailEventActivity) TestSupport.next(events);
    }

    /** The page the description's WebView shows: data given to loadData is read as a URL, up to a '#' and with %xx escapes. */
    private static String description(DetailEventActivity detail) {
        ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.descriptionEvent));
        if (web.getLastLoadData() != null)
            return Uri.decode(web.getLastLoadData().data.split("#")[0]);
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theDetailShowsTheStoredEventAndItsDateOpensTheCalendar() throws Exception {
        TestSupport.device("es");
        JSONObject event = eventWithVenue();
        DetailEventActivity detail = openFromTheList(event.getString("title"));
        // Dates in the answer are in seconds since the epoch, and SimpleDateFormat formats them in
        // the default time zone.
        Date start = new Date(event.getLong("_EventStartDate") * 1000), end = new Date(event.getLong("_EventEndDate") * 1000);
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT), time = new SimpleDateFormat("HH:mm", Locale.ROOT);
        assertEquals(event.getString("title"), text(detail, R.id.titleEventTextView));
        // An event that starts and ends on the same day shows one date; otherwise the screen shows
        // the start and end dates joined by " - ".
        String days = day.format(start).equals(day.format(end)) ? day.format(start) : day.format(start) + " - " + day.format(end);
        assertEquals(days, text(detail, R.id.dateEventTextView));
        assertEquals(time.format(start) + " - " + time.format(end), text(detail, R.id.timeEventTextView));
        assertEquals(event.getString("post_title"), text(detail, R.id.titleLocationEventTextView));
        assertEquals(event.getString("_VenueAddress") + ", " + event.getString("_VenueCity"), text(detail, R.id.locationEventTextView));
        assertTrue(description(detail).contains(event.getString("content")));

        detail.findViewById(R.id.dateEventTextView).performClick();
        // The date tap must only start an edit intent for a calendar event, with begin and end
        // times in milliseconds.
        Intent calendar = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals(start.getTime(), calendar.getLongExtra("beginTime", 0));
        assertEquals(end.getTime(), calendar.getLongExtra("endTime", 0));
        assertEquals(event.getString("title"), calendar.getStringExtra("title"));
        // startsWith leaves room for more text after the address and the city.
        assertTrue(calendar.getStringExtra("eventLocation").startsWith(event.getString("_VenueAddress") + ", " + event.getString("_VenueCity")));
    }

    @Test
    public void aDescriptionWithPercentAndHashIsShownWhole() throws Exception {
        // The content holds both '%' and '#', the two characters that loadData's URL reading
        // changes, so the check passes only if the page keeps them.
        String content = "<p style=\"width:100%\">Entrada con un 50% de descuento #joven</p>";
        server.stop();
        // Every event gets this content, so whichever event eventWithVenue picks carries it.
        server = TestSupport.startServer(data -> {
            for (int i = 0; i < data.getJSONArray("events").length(); i++)
                data.getJSONArray("events").getJSONObject(i).put("content", content);
        });
        TestSupport.device("es");
        assertTrue(description(openFromTheList(eventWithVenue().getString("title"))).contains(content));
    }

    /** A push for an event the device has not stored yet opens its detail without one; the image then opens an empty gallery. */
    @Test
    public void anEventNotStoredOpensAnEmptyGallery() {
        TestSupport.device("es");
        Intent push = new Intent(TestSupport.context(), DetailEventActivity.class)
                .putExtra("eventShowDetail", new Functions(TestSupport.context()).getEvent(1001));
        DetailEventActivity detail = TestSupport.start(DetailEventActivity.class, push);
        detail.findViewById(R.id.backgroundImageButton).performClick();
        GaleryActivity galery = (GaleryActivity) TestSupport.next(detail);
        // An adapter with zero pages shows that the gallery opened with no images at all.
        assertEquals(0, ((ViewPager) galery.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    /**
     * The Geocoder shadow answers every lookup at once with one fixed place, so the marker's
     * latitude can be checked to within 1e-9.
     */
    @Test
    @Config(shadows = GeocoderAnswering.class)
    public void thePlaceOpensTheMapWithOneMarker() throws Exception {
        TestSupport.device("es");
        JSONObject event = eventWithVenue();
        DetailEventActivity detail = openFromTheList(event.getString("title"));
        detail.findViewById(R.id.locationEventTextView).performClick();
        MapsActivity maps = (MapsActivity) TestSupport.next(detail);
        GoogleMap map = TestSupport.map(maps);
        // The marker is added only after both the map and the geocoding answer have arrived, so
        // its presence is waited for.
        TestSupport.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(event.getString("title"), map.getMarkers().get(0).getTitle());
        assertEquals(GeocoderAnswering.LATITUDE, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    private static void tapFavourite(DetailEventActivity detail, boolean confirm) {
        detail.findViewById(R.id.fab).performClick();
        // The fab's tap shows a dialog, and confirm chooses between its positive and its negative
        // button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waiting until the dialog has closed lets its click handler finish before the test goes
        // on.
        TestSupport.waitFor(() -> !dialog.isShowing());
    }

    private static List<String> favourites(int count) {
        // A new favourites screen is started for each check, so its rows show the list as stored
        // after the last tap.
        FavouriteActivity favourites = TestSupport.start(FavouriteActivity.class, null);
        ListView list = favourites.findViewById(R.id.favEventsListView);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == count);
        return TestSupport.rowTexts(list, R.id.titleEventTextView);
    }

    @Test
    public void theFavouriteButtonAddsAndRemovesTheEventAndTheServersSubscription() throws Exception {
        TestSupport.device("es");
        JSONObject event = eventWithVenue();
        String id = event.getString("ID");
        DetailEventActivity detail = openFromTheList(event.getString("title"));
        tapFavourite(detail, false); // the "added" dialog's OK
        // The subscription reaches the server in the background, so the server's list is polled
        // for the event's ID.
        TestSupport.waitFor(() -> server.subscriptions(TestSupport.ANDROID_ID).contains(id));
        assertEquals(java.util.Collections.singletonList(event.getString("title")), favourites(1));

        // A second tap on an event that is already a favourite asks whether to remove it, and the
        // positive button confirms.
        tapFavourite(detail, true); // "remove it?" Yes
        TestSupport.waitFor(() -> !server.subscriptions(TestSupport.ANDROID_ID).contains(id));
        assertEquals(java.util.Collections.emptyList(), favourites(0));
    }

    @Test
    public void aRefusedSubscriptionStaysQueuedAndSaysSo() throws Exception {
        TestSupport.device("es");
        JSONObject event = eventWithVenue();
        DetailEventActivity detail = openFromTheList(event.getString("title"));
        server.stop();
        // The server started here has a different key in its settings, so it refuses the
        // subscription the app sends.
        server = TestSupport.startServer(data -> data.getJSONObject("settings").put("key", "another key"));
        tapFavourite(detail, false);
        // The toast is matched against lang_save in the device's language.
        TestSupport.waitFor(() -> detail.getString(R.string.lang_save).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.subscriptions(TestSupport.ANDROID_ID).isEmpty());
        // The refused event stays in the app's pending list, which prints as a one-element list,
        // such as [42] for an event whose ID is 42.
        assertEquals("[" + event.getInt("ID") + "]", new Functions(detail).getAllSendingNotif().toString());
    }
}
