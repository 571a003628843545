/*
 * Opens a map screen for tracking an order between a source and a destination point. onCreate
 * reads the order id and a JSON payload from the intent, pulls the two coordinate pairs and the
 * installer id, and marks whether the logged-in member is that installer. It then starts a
 * repeating timer and asks for the map asynchronously; any exception while doing this finishes the
 * activity. onMapReady stores the map and registers this activity as its camera listener, and
 * onDestroy cancels the timer.
 */
package tv.beldavik.myninmedia.activity.member;

import android.content.Context;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class OrderTrackActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener {

    private Context mContext;
    private GoogleMap mMap;
    private JSONObject orderData = null;
    private int orderId = 0;
    private Geocoder geocoder;

    private final String TAG = OrderTrackActivity.class.getSimpleName();

    /**
     * Stay 0.0 until onCreate parses src_lat, src_lon, des_lat and des_lon from the payload.
     */
    double srcLat = 0.0;
    double srcLon = 0.0;
    double desLat = 0.0;
    double desLon = 0.0;

    int installerId = 0;
    /**
     * Set only when the payload's installer_id equals the logged-in member's id.
     */
    boolean isInstaller = false;

    /**
     * Shared by the scheduled task and onDestroy; cancel there ends the timer's background thread.
     */
    final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_track);

        mContext = this;

        orderId = getIntent().getIntExtra("orderId", 0);

        if (orderId == 0) {
            finish();
        }

        try {
            orderData = new JSONObject(getIntent().getStringExtra("data"));

            srcLat = orderData.getDouble("src_lat");
            srcLon = orderData.getDouble("src_lon");
            desLat = orderData.getDouble("des_lat");
            desLon = orderData.getDouble("des_lon");

            installerId = orderData.getInt("installer_id");

            if (installerId == MemberProfile.getProfile().getMemberId()) {
                isInstaller = true;
            }

            // Runs after the installer check so isInstaller is already set; any exception it
            // throws reaches the catch that finishes the activity.
            getInstallerLocation();

            // Obtain the SupportMapFragment and get notified when the map is ready to be used.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            Log.d(TAG, "Error init track: " + e, e);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }


    private void getInstallerLocation() throws Exception {
        TimerTask minuteTask = new TimerTask() {   // Our main timer
            @Override
            public void run() {
                Log.d(TAG, "Running the timer ....");
            }
        };

        // Delay 0 and period 5 * 1000 = 5000 ms: the task runs at once and then every five seconds
        // until timer.cancel.
        timer.scheduleAtFixedRate(minuteTask,0,5 * 1000);

        if (isInstaller) {
            Callable<Object> cb = new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    return null;
                }
            };

            // Only the installer asks Utils for the current location.
            Utils.getCurrentLocation(cb);
        }
    }

    private void getCurrentLocation() {

    }

    /**
     * Stores the map once available and registers the camera listeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Registered only once the map exists, so no camera callback can fire before onMapReady.
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraIdle() {
    }
}
