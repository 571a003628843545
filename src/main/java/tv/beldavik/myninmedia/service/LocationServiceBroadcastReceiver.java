package tv.beldavik.myninmedia.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tv.beldavik.myninmedia.core.MemberProfile;

/**
 * On each broadcast, starts LocationServicePersistant with the current member id, unless it is
 * already running or nobody is signed in.
 */
public class LocationServiceBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = LocationServiceBroadcastReceiver.class.getSimpleName();
    private Context myContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        myContext = context;

        // With nobody signed in there is no member to start it for.
        if(MemberProfile.getProfile() != null && !isLocationServiceRunning(context, LocationServicePersistant.class)) {
            Intent intentService = new Intent(context, LocationServicePersistant.class);
            intentService.putExtra("memberId", MemberProfile.getProfile().getMemberId());
            context.startService(intentService);
        }
    }

    /**
     * Matches by class name among running services. From API 26, getRunningServices lists only
     * this app's own services.
     */
    boolean isLocationServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i(TAG,"true");
                return true;
            }
        }
        Log.i(TAG, "LocationServicePersistant is not running!");
        return false;
    }
}
