// Stand-in for Google Maps' BitmapDescriptor (play-services-maps for the support library, not served): the
// image a marker is drawn with, here the drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
