// Stand-in for Places' PlaceAutocomplete (play-services-places, not served): the intent that asks for a
// place, and the place or status read back from the picker's result intent. There is no picker screen
// here: whoever answers the request (the host, a test) returns newResult(place) as the result's data.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_ADDRESS = "address";
    private static final String EXTRA_LAT = "lat";
    private static final String EXTRA_LNG = "lng";
    private static final String EXTRA_STATUS = "status";

    private PlaceAutocomplete() {
    }

    public static class IntentBuilder {

        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // This never throws. The library throws when Play services is missing or needs repair.
            return new Intent(ACTION_PICK_PLACE).putExtra(EXTRA_MODE, mode);
        }
    }

    /** The place in a result made by newResult, or null when the result holds none. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ADDRESS)) {
            return null;
        }
        LatLng latLng = new LatLng(intent.getDoubleExtra(EXTRA_LAT, 0), intent.getDoubleExtra(EXTRA_LNG, 0));
        return new Place(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_ADDRESS), latLng);
    }

    public static Status getStatus(Context context, Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    /** The picker's side: the result data for a picked place. */
    public static Intent newResult(Place place) {
        return new Intent()
                .putExtra(EXTRA_NAME, place.getName().toString())
                .putExtra(EXTRA_ADDRESS, place.getAddress().toString())
                .putExtra(EXTRA_LAT, place.getLatLng().latitude)
                .putExtra(EXTRA_LNG, place.getLatLng().longitude)
                .putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS);
    }
}
