// Stand-in for Google Maps' Marker (play-services-maps for the support library, not served): a marker
// that GoogleMap.addMarker placed.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
