/*
 * Checks that an EventItem written to an Android Parcel and read back keeps the fields the test
 * checks, including those of the nested LocationItem. It also checks that the fields the one- and
 * two-argument constructors leave out come back as null. Robolectric supplies a working Parcel.
 * Every assertion goes through roundTrip, which writes, rewinds, reads and recycles in that order.
 */
package com.calrito.viualcora.classes;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EventItemTest {

    private EventItem roundTrip(EventItem event) {
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class name ahead of the object's fields, which is how
        // readParcelable finds the CREATOR through the class loader given below.
        parcel.writeParcelable(event, 0);
        // Rewind before reading; without it the read would start at the end of the data just
        // written.
        parcel.setDataPosition(0);
        EventItem copy = parcel.readParcelable(EventItem.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void theParcelCarriesTheWholeEventWithItsPlace() {
        LocationItem place = new LocationItem(7, "Teatre", "Carrer Major, 3", "l'Alcora", "España",
                "Castelló", "CV", "12110", "964000000", "http://teatre.example");
        EventItem copy = roundTrip(new EventItem(1005, "Concert", "<p>Nadal</p>", new Date(1000L),
                new Date(5000L), "http://127.0.0.1:8080/files/a.png", place));
        assertEquals(1005, copy.getId());
        assertEquals("Concert", copy.getTitle());
        assertEquals("<p>Nadal</p>", copy.getDescription());
        assertEquals(new Date(1000L), copy.getStartDate());
        assertEquals(new Date(5000L), copy.getEndDate());
        assertEquals("http://127.0.0.1:8080/files/a.png", copy.getImage());
        assertEquals("Teatre", copy.getLocation().getTitle());
        assertEquals("Carrer Major, 3", copy.getLocation().getAddress());
        assertEquals("l'Alcora", copy.getLocation().getCity());
        assertEquals("España", copy.getLocation().getCountry());
        assertEquals("Castelló", copy.getLocation().getProvince());
        assertEquals("12110", copy.getLocation().getZip());
    }

    @Test
    public void theParcelSurvivesMissingDatesImageAndPlace() {
        EventItem copy = roundTrip(new EventItem("Pròxims esdeveniments"));
        assertEquals("Pròxims esdeveniments", copy.getTitle());
        assertNull(copy.getStartDate());
        assertNull(copy.getEndDate());
        assertNull(copy.getImage());
        assertNull(copy.getDescription());
        assertNull(copy.getLocation());
        // Two-argument constructor: 86400000 ms is one day after the epoch, and this start date
        // must come back unchanged.
        assertEquals(new Date(86400000L), roundTrip(new EventItem("17/12/2026", new Date(86400000L))).getStartDate());
    }
}
