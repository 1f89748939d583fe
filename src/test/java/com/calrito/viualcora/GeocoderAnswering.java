package com.calrito.viualcora;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Locale;

/**
 * The host's Geocoder waits 15 s for a geocoding service it lacks (SDK 35 form); this answers
 * every address at once with one place. Use with {@code @Config(shadows = GeocoderAnswering.class)}.
 */
@Implements(Geocoder.class)
public class GeocoderAnswering {

    public static final double LATITUDE = 40.0741, LONGITUDE = -0.2135;

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                                       double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
        Address place = new Address(Locale.ROOT);
        place.setLatitude(LATITUDE);
        place.setLongitude(LONGITUDE);
        listener.onGeocode(Collections.singletonList(place));
    }
}
