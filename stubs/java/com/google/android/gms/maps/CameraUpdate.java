package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdate: a new target, and a new zoom when one is given.
 */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
