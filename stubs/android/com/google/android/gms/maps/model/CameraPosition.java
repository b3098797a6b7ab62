// Stand-in for Google Maps' CameraPosition (play-services-maps for the support library, not served): where
// the camera points and how far it is zoomed.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // A null target is kept here, unlike Google Maps, which throws on it.
        this.target = target;
        this.zoom = zoom;
    }
}
