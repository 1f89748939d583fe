// Stand-in for Google Play services' BitmapDescriptor: remembers the bitmap or default-marker hue it came from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final Float hue;

    BitmapDescriptor(Bitmap bitmap, Float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** Read accessor for runs and tests: the bitmap, or null for a default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Read accessor for runs and tests: the default marker's hue, or null for a bitmap. */
    public Float getHue() {
        return hue;
    }
}
