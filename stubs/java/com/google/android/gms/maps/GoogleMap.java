package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (the Maps service is not on these machines). It keeps the
 * camera, the markers and the listeners; a camera change is reported to the listeners on the main
 * thread (move started, move, idle), as the map does.
 */
public class GoogleMap {
    public static final int REASON_GESTURE = 1;
    public static final int REASON_DEVELOPER_ANIMATION = 3;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private final List<Marker> markers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnMarkerClickListener markerClickListener;

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        moveTo(update, REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        moveTo(update, REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The camera change with the reason the map reports for it (a user's drag is REASON_GESTURE).
     */
    public void moveTo(CameraUpdate update, final int reason) {
        cameraPosition = new CameraPosition(update.target, update.zoom == null ? cameraPosition.zoom : update.zoom);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(reason);
                if (moveListener != null) moveListener.onCameraMove();
                if (idleListener != null) idleListener.onCameraIdle();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * A tap on a marker: the listener decides; without one, or when it declines, the info window opens.
     */
    public void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
