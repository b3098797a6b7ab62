// Stand-in for Google Maps' SupportMapFragment (play-services-maps for the support library, not served):
// a support Fragment that a layout's <fragment> tag can hold, showing a plain placeholder in place of
// the map tiles, and handing out one GoogleMap that keeps its markers and camera.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(0xFFE0E0E0);
        return placeholder;
    }

    /** Calls back on the main thread, as the map is ready once the current work is done. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any thread may call this here, while Google Maps throws unless it is called on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
