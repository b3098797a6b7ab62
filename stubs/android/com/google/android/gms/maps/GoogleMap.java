// Stand-in for Google Maps' GoogleMap (play-services-maps for the support library, not served): no tiles
// are drawn; the map keeps the markers added to it and where its camera points.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(null, 2f);

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps here at once, unlike Google Maps, which moves it over time.
        camera = update.position;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The markers on the map, as its placeholder would draw them (the stand-in's own view of it). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
