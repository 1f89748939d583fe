/*
 * Robolectric test of the events map: once the upcoming events are listed, and so stored, the map
 * must hold one marker per event, and a marker's info window opens that event's detail screen. The
 * server runs once for the class, and the geocoder is replaced by GeocoderAnswering so address
 * lookups get a fixed answer. Marker titles are matched against the titles the server reports for
 * the next ten events.
 */
package com.calrito.viualcora.activity;

import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.GeocoderAnswering;
import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;

/** J11: the events map, a marker per upcoming stored event, whose info window opens the event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswering.class)
public class MapEventsActivityTest {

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
    public void theMapHasAMarkerPerUpcomingEventAndOneOpensItsEvent() {
        TestSupport.device("ca");
        List<String> upcoming = TestSupport.titles(TestSupport.get("AppV3Event/nextEvents/10/ca"));
        EventsActivity events = TestSupport.start(EventsActivity.class, null);
        ListView list = events.findViewById(R.id.nextEventsListView);
        // Waiting for the full list first ensures the events are stored before the map screen
        // reads them.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == upcoming.size());
        events.findViewById(R.id.ImageButtonMapEvents).performClick();
        MapEventsActivity mapScreen = (MapEventsActivity) TestSupport.next(events);

        GoogleMap map = TestSupport.map(mapScreen);
        // Markers may be added after the map screen starts, so their count is polled up to the
        // number of events.
        TestSupport.waitFor(() -> map.getMarkers().size() == upcoming.size());
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers())
            titles.add(marker.getTitle());
        // Both lists are sorted, so marker order need not match list order.
        Collections.sort(titles);
        List<String> expected = new ArrayList<>(upcoming);
        Collections.sort(expected);
        assertEquals(expected, titles);

        // The last marker by index is clicked; any marker would do, as its title is what the
        // detail screen is checked against.
        Marker last = map.getMarkers().get(upcoming.size() - 1);
        map.clickInfoWindow(last);
        DetailEventActivity detail = (DetailEventActivity) TestSupport.next(mapScreen);
        assertEquals(last.getTitle(), ((TextView) detail.findViewById(R.id.titleEventTextView)).getText().toString());
    }
}
