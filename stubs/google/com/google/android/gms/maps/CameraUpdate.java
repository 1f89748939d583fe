// Stand-in for Google Play services' CameraUpdate: holds the camera position it moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /** Read accessor for runs and tests. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + cameraPosition + "}";
    }
}
