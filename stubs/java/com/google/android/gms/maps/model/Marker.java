package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker.
 */
public final class Marker {
    private final MarkerOptions options;
    private boolean infoWindowShown = false;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    /**
     * Only records the flag; the library draws the window on the map.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
