/*
 * Lets a member choose an installation spot on a map, shows nearby installers as markers, and
 * passes the chosen address and coordinates on to FindInstallerListActivity. onCreate wires the
 * map, buttons and place autocomplete; onMapReady calls resetMap, which waits for a location fix,
 * centres the camera and then calls showNearestInstaller to fetch installers and draw markers on
 * the UI thread. srcLat and srcLon are the shared selection: they are set by the location fix and
 * by every camera idle, and read by the server query and the submit button. Each camera stop
 * reverse-geocodes the map centre into the address bar, which is hidden while the camera moves.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.HttpParams;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.OrderAction;
import tv.beldavik.myninmedia.core.Utils;

/**
 * The activity is its own map-ready and camera listener, so all map events come back to the
 * methods below.
 */
public class FindInstallerActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener {

    private final String TAG = FindInstallerActivity.class.getSimpleName();

    private final int REQUEST_CODE_LOCATION = 38271;
    /**
     * Passed to startActivityForResult on submit and matched in onActivityResult to decide whether
     * this screen closes.
     */
    private final int REQUEST_CODE_INSTALLER_SERVICE = 38272;
    private GoogleMap mMap;
    /**
     * Starts false and becomes true after the first successful fix in resetMap. The progress
     * dialog's dismiss listener finishes the activity while it is false, so cancelling the wait
     * before any fix closes the screen.
     */
    private boolean locationRetrieved = false;
    private Geocoder geocoder;
    private Location location;
    OnLocationUpdatedListener locationListener = null;
    Dialog progressDialog = null;

    /**
     * srcLat and srcLon hold the selected point. They are overwritten by each location fix and
     * each camera idle, sent to the server as the search origin, and submitted as the destination
     * coordinates.
     */
    double srcLat = 0.0;
    double srcLon = 0.0;
    double desLat;
    double desLon = 0.0;

    Snackbar snackbar = null;
    private Context mContext;
    /**
     * The address bar is hidden in onCameraMoveStarted and shown again by showAddress once a new
     * centre has been geocoded.
     */
    ViewGroup addressBar = null;
    EditText editAddress = null;
    PlaceAutocompleteFragment autocompletePlace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_installer);

        mContext = this;

        // Show header info
        View header = findViewById(R.id.custom_header);
        ((ImageView)header.findViewById(R.id.card_item_img)).setImageResource(R.drawable.ic_location);
        ((TextView)header.findViewById(R.id.card_item_title)).setText("Pilih lokasi instalasi");
        ((TextView)header.findViewById(R.id.card_item_description)).setText("Aktifkan layanan GPS di HP anda, pilih / geser ke lokasi tempat untuk instalasi, dan ganti / lengkapi alamat dibawah jika kurang lengkap.");

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, so mMap is null until then.
        mapFragment.getMapAsync(this);

        // Listener for submit
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SweetAlertDialog(mContext, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                        .setTitleText("Alamat pemasangan")
                        .setCustomImage(R.drawable.ic_question)
                        .setContentText("Alamat pemasangan sesuai dengan yang Anda inginkan?")
                        .setCancelText("Batalkan!")
                        .showContentText(false)
                        .setConfirmText("Lanjutkan!")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                        // The destination combines the edited address text with srcLat and srcLon,
                        // which are the map centre at the last camera idle. For example, it could
                        // be {"address":"…","lat":-6.2,"lon":106.8}. It is passed to the next
                        // screen as a JSON string.
                        JSONObject desLocation = new JSONObject();
                        try {
                            desLocation.put("address", editAddress.getText().toString());
                            desLocation.put("lat", srcLat);
                            desLocation.put("lon", srcLon);

                            Intent intent = new Intent(mContext, FindInstallerListActivity.class);
                            intent.putExtra("desLocation", desLocation.toString());

                            Bundle bundle = new Bundle();
                            Log.d(TAG, "Destination address: " + editAddress.getText().toString());
                            // The srcLocation extra is an empty Bundle.
                            intent.putExtra("srcLocation", bundle);
                            // The next screen's result code is checked in onActivityResult against
                            // REQUEST_CODE_INSTALLER_SERVICE.
                            startActivityForResult(intent, REQUEST_CODE_INSTALLER_SERVICE);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error: " + e, e);
                        } finally {
                            // The confirm dialog is dismissed in finally, so it closes whether the
                            // JSON building fails or the next activity starts.
                            sDialog.dismiss();
                        }
                            }
                        })
                        .show();
            }
        });

        // Reset the map to the current location
        FloatingActionButton resetMap = (FloatingActionButton) findViewById(R.id.resetMap);
        // Re-runs the whole fix, recentre and installer query cycle, with a new progress dialog
        // each time.
        resetMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMap();
            }
        });

        addressBar = (LinearLayout) findViewById(R.id.address_bar);
        editAddress = (EditText) addressBar.findViewById(R.id.edit_address);

        // The autocomplete widget is a framework fragment, so it is found through
        // getFragmentManager, while the map uses the support manager.
        autocompletePlace = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Suggestions are limited to country code ID, with no restriction on place type.
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder().setCountry("ID")
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE).build();
        autocompletePlace.setFilter(typeFilter);

        autocompletePlace.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i(TAG, "Place: " + place.getName() + " address: " + place.getAddress());
                // Picking a place only replaces the widget's text. It neither moves the camera nor
                // changes srcLat and srcLon.
                autocompletePlace.setText(place.getAddress());
            }

            @Override
            public void onError(Status status) {
                Log.i(TAG, "An error occurred: " + status);
            }
        });

    }

    /**
     * The screen closes when the installer flow returns either result code 1 or
     * OrderActivity.ORDER_SUCCESS. A REQUEST_CODE_LOCATION result takes an empty branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LOCATION) {

        } else if (requestCode == REQUEST_CODE_INSTALLER_SERVICE &&
                resultCode == 1) {
            finish();
        }
        if (requestCode == REQUEST_CODE_INSTALLER_SERVICE &&
                resultCode == OrderActivity.ORDER_SUCCESS) {
            finish();
        }
    }

    /**
     * Called once the map is available: centres it on the current location
     * and registers the camera listeners.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The camera animation that resetMap starts finishes later, so the idle listener
        // registered below still sees it and geocodes the new centre.
        resetMap();

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);
    }

    /**
     * Shows a progress dialog, then asks Utils for a location. When the callback fires, it moves
     * the camera to the fix and loads installers around it. Dismissing the dialog before a fix has
     * been recorded finishes the activity.
     */
    private void resetMap() {
        try {
            progressDialog = Utils.createProgressDialog(mContext, true);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!locationRetrieved)
                        finish();
                }
            });
            progressDialog.show();
            // The callable re-posts its work with runOnUiThread because that work touches the map
            // and the dialog. The fix itself is then read from Utils.getCurrentLocation().
            Utils.getCurrentLocation(new Callable() {
                @Override
                public Object call() throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Location updated!");
                            try {
                                location = Utils.getCurrentLocation();
                                srcLat = location.getLatitude();
                                srcLon = location.getLongitude();

                                LatLng current = new LatLng(srcLat, srcLon);
                                mMap.moveCamera(CameraUpdateFactory.newLatLng(current));
                                // moveCamera jumps straight to the fix, then animateCamera zooms
                                // to level 15 on the same target.
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(new LatLng(srcLat, srcLon))
                                                // Sets the zoom
                                        .zoom(15)
                                        .build();

                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                // locationRetrieved must be set before the dialog is dismissed;
                                // otherwise the dismiss listener would see false and finish the
                                // activity.
                                locationRetrieved = true;
                                showNearestInstaller();
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                // If anything above throws, the dialog stays open and
                                // locationRetrieved keeps its value.
                                Log.e(TAG, "Error: " + e, e);
                            }
                        }
                    });
                    return null;
                }
            });
        } catch (Exception e) {
            // This outer catch covers only errors raised while creating the dialog or registering
            // the location request, not those inside the callback.
            Log.e(TAG, "Error: " + e);
        }
    }

    /**
     * Posts srcLat, srcLon and the member id as strings to the nearest-installer endpoint. Markers
     * are drawn only for a successful HTTP response whose JSON has success set to true.
     */
    private void showNearestInstaller() {
        HttpParams params = HttpParams.createInstance();
        params.put("srcLat", "" + srcLat);
        params.put("srcLon", "" + srcLon);
        params.put("memberId", "" + MemberProfile.getProfile().getMemberId());

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reports the network failure as a toast and dismisses the progress dialog.
                OrderAction.showToast(mContext, "Error while retrieve data: " + e);
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body can be read only once, so the string is kept and parsed from there.
                    String responseStr = response.body().string();
                    Log.d(TAG, "Sign In response: " + responseStr);

                    try {
                        final JSONObject jsonRaw = new JSONObject(responseStr);
                        if (jsonRaw.getBoolean("success")) {

                        } else {
                            // A response with success false jumps to the catch below, where it is
                            // only logged and no markers change.
                            throw new Exception("Error signin profile");
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray rows = jsonRaw.getJSONArray("rows");
                                    // each resetMap draws this response's markers alone
                                    mMap.clear();
                                    for (int i=0; i<rows.length(); i++) {
                                        JSONObject row = rows.getJSONObject(i);
                                        double lat = row.getDouble("lat2");
                                        double lon = row.getDouble("lon2");
                                        LatLng pos = new LatLng(lat, lon);
                                        MarkerOptions option = new MarkerOptions();
                                        option.position(pos);
                                        // The marker view is inflated and rendered again for every
                                        // row, so each marker gets its own bitmap.
                                        BitmapDescriptor img = BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView());
                                        option.icon(img);
                                        option.title(row.getString("name"));
                                        mMap.addMarker(option);

                                        // The same listener is set again on every row. Returning
                                        // true consumes the click, so only the info window with
                                        // the installer's name opens and the map's default
                                        // handling is skipped.
                                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                            @Override
                                            public boolean onMarkerClick(Marker marker) {
                                                marker.showInfoWindow();
                                                return true;
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, "Error: " + e, e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Error: " + e, e);
                    }
                } else {
                    // An unsuccessful HTTP response is closed without any visible change.
                    response.close();
                }
            }
        };

        Utils.jsonRequestPost(params.getMap(), "/Member/findNearestInstaller.json", callback);
    }

    @Override
    public void onCameraMove() {
    }

    /**
     * Takes the map centre as the new selection whenever the camera stops, whether after a drag or
     * after resetMap's animation.
     */
    @Override
    public void onCameraIdle() {
        LatLng centerPosition = mMap.getCameraPosition().target;
        // A centre of exactly 0,0 is skipped, so the map's starting origin never overwrites the
        // selection or triggers geocoding.
        if (centerPosition.latitude != 0 || centerPosition.longitude != 0) {
            srcLat = centerPosition.latitude;
            srcLon = centerPosition.longitude;
            Log.d(TAG, "Location update: " + centerPosition.latitude + ", " + centerPosition.longitude);
            showAddress();
        }
    }

    /**
     * Reverse-geocodes srcLat and srcLon to the first result and joins all of its address lines
     * with ", ". The placeholder text survives only if the geocoder throws; once it returns,
     * address is reset to empty, so an empty result list yields an empty address.
     */
    private void showAddress() {
        String address = "Alamat tidak tersedia.";
        try {
            Geocoder geocoder;
            List<Address> yourAddresses;
            geocoder = new Geocoder(this, Locale.getDefault());
            yourAddresses = geocoder.getFromLocation(srcLat, srcLon, 1);

            address = "";

            if (yourAddresses.size() > 0) {
                String yourAddress = yourAddresses.get(0).getAddressLine(0);
                String yourCity = yourAddresses.get(0).getAddressLine(1);
                String yourCountry = yourAddresses.get(0).getAddressLine(2);

                Log.d(TAG, "Address country: " + yourAddresses.get(0).getCountryName());
                Log.d(TAG, "Address feature: " + yourAddresses.get(0).getFeatureName());
                Log.d(TAG, "Address getLocality: " + yourAddresses.get(0).getLocality());
                Log.d(TAG, "Address getSubLocality: " + yourAddresses.get(0).getSubLocality());
                Log.d(TAG, "Address getAdminArea: " + yourAddresses.get(0).getAdminArea());
                Log.d(TAG, "Address getSubAdminArea: " + yourAddresses.get(0).getSubAdminArea());

                Log.d(TAG, "Address getPremises: " + yourAddresses.get(0).getPremises());
                Log.d(TAG, "Address getThoroughfare: " + yourAddresses.get(0).getThoroughfare());
                Log.d(TAG, "Address getSubThoroughfare: " + yourAddresses.get(0).getSubThoroughfare());

                // getMaxAddressLineIndex() returns the highest index, so it is inclusive
                int size = yourAddresses.get(0).getMaxAddressLineIndex();
                // The loop bound is inclusive: a result whose lines are "Street" and "City" has a
                // maximum index of 1 and produces "Street, City".
                for (int i = 0; i <= size; i++) {
                    Log.d(TAG, "Address line [" + i + "] : " + yourAddresses.get(0).getAddressLine(i));
                    address += yourAddresses.get(0).getAddressLine(i);
                    if (i < size)
                        address += ", ";
                }
            }


        } catch (Exception e) {
            Log.d(TAG, "Error retrieving address: " + e);
        }

        // The same text goes into both the autocomplete widget and the editable field. The field's
        // contents are what the submit button sends.
        autocompletePlace.setText(address);
        editAddress.setText(address);
        addressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Renders the custom_marker layout with the installer icon into a bitmap for use as a marker
     * icon. The view has no parent, so it is measured with UNSPECIFIED and laid out at its own
     * measured size before drawing.
     */
    private Bitmap getMarkerBitmapFromView() {

        View customMarkerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null);
        ImageView profileImageView = (ImageView) customMarkerView.findViewById(R.id.profile_image);
        profileImageView.setImageResource(R.drawable.ic_installer);
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        // The bitmap is ARGB_8888, so areas the layout leaves unpainted stay transparent around
        // the marker.
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // The background drawable is painted first and the view is drawn over it.
        Drawable drawable = customMarkerView.getBackground();
        if (drawable != null)
            drawable.draw(canvas);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // The bar hides as soon as any camera movement begins and stays hidden until the next idle
        // geocode.
        addressBar.setVisibility(View.GONE);
    }
}
