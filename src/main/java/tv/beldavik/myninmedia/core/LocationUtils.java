/*
 * Reads the current member id through MemberProfile.getProfile(), which loads the stored profile
 * from shared preferences when none is in memory. It then builds a location listener whose handler
 * logs the latitude and longitude it is given.
 */
package tv.beldavik.myninmedia.core;

import android.location.Location;
import android.util.Log;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Location helper
 */
public class LocationUtils {
    private static final String TAG = LocationUtils.class.getSimpleName();

    public static void updateCurrentLocation() {
        MemberProfile.getProfile().getMemberId();
        new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                try {
                    // Logs only the coordinates; any exception in this body is printed rather than
                    // propagated.
                    Log.d(TAG, "location retrieved! " + location.getLatitude() + ", " + location.getLongitude());
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                        }
                    };
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

}
