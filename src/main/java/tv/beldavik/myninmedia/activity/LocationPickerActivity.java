/*
 * Lets the user pick a point on a Google map and returns it, with a street address, as the
 * activity result. onCreate shows a progress dialog and loads the map; onMapReady asks for
 * location permissions, and getLocation2 fetches a device fix. The fix sets loadCompleted, centres
 * the map and loads nearby installers from the server. Moving the map then resolves the address of
 * its centre through the Geocoding web service, and the search box can also pick a place.
 * locationLat/locationLng hold the chosen point and are read by the installer request, the
 * geocoder and showConfirmDialog.
 */
package tv.beldavik.myninmedia.activity;

import android.Manifest;
import android.app.Activity;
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
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.HttpParams;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Registers itself as the map-ready callback and as the three camera listeners, which together
 * hide the address box while the map moves and look up the address once it stops.
 */
public class LocationPickerActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener {
    private final String TAG = LocationPickerActivity.class.getSimpleName();
    public static final int REQUEST_LOCATION_CODE = 12992;
    public static final int ACTION_REQUEST_PERMISSION = 991;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult continues only if
     * every one of them is granted.
     */
    public static final String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION, // network based location.
            Manifest.permission.ACCESS_FINE_LOCATION    // GPS location
    };
    /**
     * Null until onMapReady runs, so every code path that touches the map starts from there.
     */
    private GoogleMap mMap;
    LocationManager locationManager = null;
    LocationListener locationListener = null;
    /**
     * Shown while waiting for a location fix; its dismiss listener closes the activity if no fix
     * has arrived yet.
     */
    Dialog globalProgress = null;
    private Context mContext;
    /**
     * Stays false until the first location fix. Until then the camera listeners ignore map
     * movement, and dismissing globalProgress finishes the activity.
     */
    private boolean loadCompleted = false;
    /**
     * The chosen point. It is overwritten by each location fix, by the map centre after the camera
     * settles, and by a place picked in the search box.
     */
    double locationLat = 0;
    double locationLng = 0;
    double deviceLat = 0;
    double deviceLng = 0;
    /**
     * Together with mapTaskHandler, this debounces address lookups so that only the last camera
     * stop triggers one.
     */
    private boolean mapTaskIsRunning = false;
    final Handler mapTaskHandler = new Handler();
    private Geocoder geocoder;
    /**
     * Holds the resolved address and the two buttons; it is hidden while the map moves and shown
     * again when a lookup ends.
     */
    private ViewGroup addressBox = null;
    private TextView addressEdit = null;
    FloatingActionButton fabNext = null;
    FloatingActionButton fabHome = null;
    /**
     * Assigned only when the confirm dialog is shown, so the positive button can read the text the
     * user edited.
     */
    EditText addressConfirmEdit = null;
    /**
     * A framework fragment found through getFragmentManager, unlike the map, which uses the
     * support fragment manager.
     */
    PlaceAutocompleteFragment autocompletePlace;
    /**
     * When true, installer markers from the server response are drawn on the map; otherwise the
     * response only triggers recentring.
     */
    private boolean showInstaller = false;
    public static final int ACTION_TYPE_FIND_INSTALLER = 7701;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);

        mContext = this;

        View header = findViewById(R.id.custom_header);
        ((ImageView) header.findViewById(R.id.card_item_img)).setImageResource(R.drawable.ic_location);
        ((TextView) header.findViewById(R.id.card_item_title)).setText("Cari lokasi");
        ((TextView) header.findViewById(R.id.card_item_description)).setText("Aktifkan layanan GPS di HP anda, pilih / geser ke lokasi tempat untuk instalasi, dan ganti / lengkapi alamat dibawah jika kurang lengkap.");

        // Supplied by the caller through the "showInstaller" intent extra; it defaults to false
        // when absent.
        showInstaller = getIntent().getBooleanExtra("showInstaller", false);
        addressBox = (ViewGroup) findViewById(R.id.address_box);
        addressEdit = (TextView) addressBox.findViewById(R.id.address_edit);

        if (globalProgress != null) {
            globalProgress.dismiss();
        }

        globalProgress = Utils.createProgressDialog(mContext, "Mohon tunggu, sedang mencari lokasi Anda!", true);
        // The dismiss listener checks loadCompleted, so a dismissal that happens after a fix has
        // been set leaves the activity open.
        globalProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!loadCompleted) {
                    if (locationListener != null && locationManager != null) {
                        locationManager.removeUpdates(locationListener);
                    }
                    finish();
                }
            }
        });
        globalProgress.show();

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The location steps wait for this callback, because they need mMap.
        mapFragment.getMapAsync(this);

        autocompletePlace = (PlaceAutocompleteFragment) getFragmentManager()
                .findFragmentById(R.id.place_autocomplete_fragment);

        EditText searchInput = (EditText) autocompletePlace.getView().findViewById(R.id.place_autocomplete_search_input);
        // Clears the search field when it gains focus, so the user types a fresh query instead of
        // editing the address that the geocoder wrote there.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((EditText) v).setText("");
                }
            }
        });


        fabNext = (FloatingActionButton) addressBox.findViewById(R.id.fab_next);
        fabHome = (FloatingActionButton) addressBox.findViewById(R.id.fab_home);

        fabNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    showConfirmDialog();
            }
        });

        // Shows the progress dialog again and requests a new device fix. Because loadCompleted is
        // already true by now, dismissing the dialog no longer finishes the activity.
        fabHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalProgress.show();
                getLocation2();
            }
        });


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Places the camera at fixed coordinates, zoom 11, until the device fix arrives.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-6.219088, 106.841978), 11));

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);

        // Permission and location are requested only once the map exists, because the fix handler
        // recentres mMap.
        requestPermision();
    }

    @Override
    public void onCameraIdle() {
        // Each camera stop cancels any pending lookup and schedules a new one 500 ms later. If the
        // map moves again within that time, onCameraMove cancels it, so only a settled map is
        // geocoded.
        if (loadCompleted) {
            if (mapTaskIsRunning) {
                Log.d(TAG, " Stopping handler map! ");
                mapTaskHandler.removeCallbacksAndMessages(null);
                mapTaskIsRunning = false;
            }
            mapTaskIsRunning = true;

            // Resolve the address of the map center once the camera has settled
            mapTaskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The point under the map centre becomes the chosen location before its
                    // address is looked up.
                    LatLng centerPosition = mMap.getCameraPosition().target;
                    locationLat = centerPosition.latitude;
                    locationLng = centerPosition.longitude;
                    getAddressFromGeocoder();
                }
            }, 500);
        }
    }

    @Override
    public void onCameraMove() {
        if (loadCompleted) {
            // The address shown no longer matches the moving centre, so the box stays hidden until
            // the next lookup finishes.
            addressBox.setVisibility(View.GONE);
            if (mapTaskIsRunning) {
                Log.d(TAG, " Stopping handler map! ");
                mapTaskHandler.removeCallbacksAndMessages(null);
                mapTaskIsRunning = false;
            }
        }
    }

    @Override
    public void onCameraMoveStarted(int i) {
        if (loadCompleted) {
            addressBox.setVisibility(View.GONE);
            if (mapTaskIsRunning) {
                Log.d(TAG, " Stopping handler map! ");
                mapTaskHandler.removeCallbacksAndMessages(null);
                mapTaskIsRunning = false;
            }
        }
    }


    private void requestPermision() {
        // If Utils.hasPermissions reports the permissions as not held, the system prompt is shown
        // and its answer arrives in onRequestPermissionsResult; otherwise the fix is requested at
        // once.
        if (!Utils.hasPermissions(mContext, PERMISSIONS)) {
            ActivityCompat.requestPermissions(((Activity) mContext), PERMISSIONS, ACTION_REQUEST_PERMISSION);
        } else {
            getLocation2();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSION:
                boolean allPermissionGranted = grantResults.length > 0;
                // Denying either permission closes the screen, and so does an empty grantResults
                // array, as for an interrupted request.
                for(int i=0;i<grantResults.length;i++) {
                    if(grantResults[i]!= PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                    }
                }
                if(allPermissionGranted) {
                    getLocation2();
                } else {
                    Toast.makeText(mContext, "Untuk menjalankan aplikasi ini semua ijin harus diberikan.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            // Results for any other request code are ignored.
            default:
                break;
        }

    }

    /**
     * Posts the chosen coordinates and member id to the installer endpoint. On success it draws
     * markers when showInstaller is set, then always recenters at zoom 15. On failure it only
     * recenters.
     */
    private void getInstallerList() {
        // Values are sent as strings. For example, a latitude of -6.2 becomes "-6.2", and the
        // member id comes from MemberProfile.
        HttpParams params = HttpParams.createInstance();
        params.put("srcLat", "" + locationLat);
        params.put("srcLon", "" + locationLng);
        params.put("memberId", "" + MemberProfile.getProfile().getMemberId());

        JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                if (showInstaller) {
                    try {
                        // Each row must carry lat2, lon2 and store_name. A missing key throws into
                        // the catch, which keeps the markers added so far and skips the rest, and
                        // recentring still follows.
                        JSONArray rows = jsonObject.getJSONArray("rows");
                        // a later fix draws the installers anew
                        mMap.clear();
                        // An empty rows array leaves the map with no markers after the clear.
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            double lat = row.getDouble("lat2");
                            double lon = row.getDouble("lon2");

                            LatLng pos = new LatLng(lat, lon);
                            MarkerOptions option = new MarkerOptions();
                            option.position(pos);
                            // A fresh icon bitmap is rendered from the marker layout for each row.
                            BitmapDescriptor img = BitmapDescriptorFactory.fromBitmap(getMarkerBitmapFromView());
                            option.icon(img);
                            option.title(row.getString("store_name"));

                            mMap.addMarker(option);

                            // Returning true consumes the tap, so the map skips its default marker
                            // handling and only the store_name info window opens.
                            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    marker.showInfoWindow();
                                    return true;
                                }
                            });

                        }
                    } catch (Exception e) {
                    }
                }

                // Recentring runs whether or not markers were drawn; the resulting camera stop
                // then resolves the address of the chosen point.
                moveMapToCurrent();
            }

            @Override
            public void onFailure(Exception e) {
                moveMapToCurrent();
            }
        };

        Utils.jsonRequestPost2(params.getMap(), "/Member/findNearestInstaller.json", callback, null, false);
    }

    private void getLocation() {
        Log.d(TAG, "No problem with location permission");
        if (ActivityCompat.checkSelfPermission(LocationPickerActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(LocationPickerActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PERMISSION_GRANTED) {

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    locationLat = location.getLatitude();
                    locationLng = location.getLongitude();
                    deviceLat = location.getLatitude();
                    deviceLng = location.getLongitude();
                    Log.d(TAG, "Location completed! LAT: " + locationLat + ", LNG: " + locationLng);
                    locationManager.removeUpdates(locationListener);
                    loadCompleted = true;
                    globalProgress.dismiss();
                    initMapAutoComplete();
                    getInstallerList();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.d(TAG, "GSP ON!");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    globalProgress.dismiss();
                    DialogUtils.createErrorDialog(mContext, "GPS tidak aktif", "Dibutuhkan layanan GPS dalam kondisi aktif, mohon mengaktifkan GPS, dan coba kembali!", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            ((Activity) mContext).finish();
                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 30, locationListener);
        }
    }

    /**
     * Each fix copies the device position into both the chosen and the device coordinates, then
     * enables the map listeners, closes the progress dialog, sets up the search box and loads
     * installers.
     */
    private void getLocation2() {
        Utils.requestLocation(mContext, new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(final Location location) {
                // runOnUiThread puts the field writes and view updates on the main thread,
                // whatever thread the callback arrives on.
                runOnUiThread(new Runnable() {
                    public void run() {
                        locationLat = location.getLatitude();
                        locationLng = location.getLongitude();
                        deviceLat = location.getLatitude();
                        deviceLng = location.getLongitude();
                        Log.d(TAG, "Location completed! LAT: " + locationLat + ", LNG: " + locationLng);
                        // This must come before the dismiss below; otherwise the dismiss listener
                        // would see loadCompleted still false and finish the activity.
                        loadCompleted = true;
                        globalProgress.dismiss();
                        initMapAutoComplete();
                        getInstallerList();
                    }
                });
            }
        });

    }

    /**
     * Limits search suggestions to addresses in country code "ID" and reveals the search
     * container, which stays hidden until the first fix.
     */
    private void initMapAutoComplete() {
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setCountry("ID")
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ADDRESS)
                .build();
        autocompletePlace.setFilter(typeFilter);

        autocompletePlace.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                Log.i(TAG, "Place: " + place.getName() + " address: " + place.getAddress());
                // A picked place replaces the chosen point directly, without waiting for the
                // camera.
                locationLat = place.getLatLng().latitude;
                locationLng = place.getLatLng().longitude;

                addressEdit.setText(place.getAddress());
                // After the animation settles, onCameraIdle geocodes the new centre and overwrites
                // the address text with the formatted address it returns.
                moveMapToCurrent();
            }

            @Override
            public void onError(Status status) {
                Log.i(TAG, "An error occurred: " + status);
            }
        });

        findViewById(R.id.place_autocomplete_container).setVisibility(View.VISIBLE);
    }

    /**
     * Jumps to the point at the current zoom, then animates to zoom 15. For example, from zoom 11
     * the camera snaps to the target and then zooms in smoothly.
     */
    private void moveMapToCurrent() {
        LatLng current = new LatLng(locationLat, locationLng);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(current));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(current)
                .zoom(15)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void getAddressFromGeocoder() {
        // Reverse-geocodes locationLat/locationLng through the Google Geocoding web service,
        // asynchronously with OkHttp.
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://maps.googleapis.com/maps/api/geocode/json").newBuilder();

        // The parameter is "lat,lng"; for example -6.2 and 106.8 give "-6.2,106.8".
        urlBuilder.addQueryParameter("latlng", locationLat + "," + locationLng);
        urlBuilder.addQueryParameter("key", getString(R.string.google_maps_key));

        HttpUrl url = urlBuilder.build();
        // The logged URL drops the key parameter, so the resource key is not written to the log.
        Log.d(TAG, "URL " + url.newBuilder().removeAllQueryParameters("key").build().toString());

        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "Error get result: " + e, e);
                // OkHttp callbacks run off the main thread, so every view update is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        autocompletePlace.setText("");
                        addressEdit.setText("Alamat tidak tersedia.");
                        addressBox.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread before posting, and it can be read
                // only once.
                final String textResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(textResponse);
                            Log.d(TAG, "JSON Response: " + jsonObject.toString(4));
                            // Only the first result is used. An empty results array, or any
                            // response without one, such as an error reply, throws and falls
                            // through to the "not available" text below.
                            String address = jsonObject.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                            autocompletePlace.setText(address);
                            addressEdit.setText(address);
                            addressBox.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            Log.d(TAG, "Error parse result: " + e, e);
                            autocompletePlace.setText("");
                            addressEdit.setText("Alamat tidak tersedia.");
                            addressBox.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        };

        Request request = new Request.Builder().url(url).get().build();
        // A new client is built for each lookup, with 30-second connect and read timeouts and
        // retry on connection failure.
        final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.readTimeout(30000, TimeUnit.MILLISECONDS);
        clientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS);
        clientBuilder.retryOnConnectionFailure(true);
        final OkHttpClient client = clientBuilder.build();

        final Call call = client.newCall(request);
        call.enqueue(callback);

    }

    /**
     * Resolves the address of the current location with the platform Geocoder.
     *
     * @param x unused
     */
    private void getAddressFromGeocoder(int x) {
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> yourAddresses = geocoder.getFromLocation(locationLat, locationLng, 1);
            if (yourAddresses.size() > 0) {
                String address = "";
                int size = yourAddresses.get(0).getMaxAddressLineIndex() + 1;
                for (int i = 0; i < size; i++) {
                    Log.d(TAG, "Address line [" + i + "] : " + yourAddresses.get(0).getAddressLine(i));
                    address += yourAddresses.get(0).getAddressLine(i);
                    if (i < (size - 1)) {
                        address += ", ";
                    }
                }
                autocompletePlace.setText(yourAddresses.get(0).getAddressLine(0));
                addressEdit.setText(address);
                addressBox.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            try {
                autocompletePlace.setText("");
                Log.d(TAG, "Error retrieving address: " + e);
                addressEdit.setText("Alamat tidak tersedia.");
                addressBox.setVisibility(View.VISIBLE);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Asks the user to confirm or edit the address. On confirm it returns the point and the
     * address to the caller; on cancel it only closes the dialog.
     */
    void showConfirmDialog() {
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Not cancelable, so only the two buttons can close it.
        builder.setCancelable(false);
        builder.setView(inflater.inflate(R.layout.custom_dialog_confirm_location, null))
                .setPositiveButton("Lanjutkan", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent resultIntent = new Intent();

                        try {
                            // A latitude or longitude of exactly 0 counts as invalid, and an error
                            // dialog is shown instead of returning a result.
                            if (locationLat == 0 || locationLng == 0) {
                                throw new Exception("Location invalid!");
                            }

                            // The JSON puts the same point under both the src and the plain keys,
                            // using "srcLon", while the separate extra below uses "srcLng".
                            JSONObject desLocation = new JSONObject();
                            desLocation.put("srcLat", locationLat);
                            desLocation.put("srcLon", locationLng);
                            desLocation.put("lat", locationLat);
                            desLocation.put("lon", locationLng);
                            desLocation.put("address", addressConfirmEdit.getText().toString().trim());

                            resultIntent.putExtra("desLocation", desLocation.toString());
                            resultIntent.putExtra("srcLat", locationLat);
                            resultIntent.putExtra("srcLng", locationLng);
                            resultIntent.putExtra("address", addressConfirmEdit.getText().toString().trim());

                            // Callers must check for RESULT_FIRST_USER rather than RESULT_OK to
                            // detect a confirmed location.
                            setResult(Activity.RESULT_FIRST_USER, resultIntent);
                            finish();

                        } catch (Exception e) {
                            DialogUtils.createErrorDialog(mContext, "Lokasi tidak valid", "Lokasi yang anda tentukan tidak valid, mohon untuk mencoba lagi!", null).show();
                        }
                    }
                })
                .setNegativeButton("Batalkan", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = builder.create();

        // Button colours are set on show, because getButton only returns the buttons once the
        // dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.button_red));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.button_blue));
                // The edit field is prefilled with the address from the address box, and its
                // trimmed text is what the positive button returns.
                addressConfirmEdit = (EditText) dialog.findViewById(R.id.address_edit);
                addressConfirmEdit.setText(addressEdit.getText());
            }
        });

        dialog.show();
    }

    // Convert a view to bitmap
    private Bitmap getMarkerBitmapFromView() {
        // The marker layout is inflated with no parent and shows the installer icon.
        View customMarkerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker, null);
        ((ImageView) customMarkerView.findViewById(R.id.profile_image)).setImageResource(R.drawable.ic_installer);
        // Measuring with UNSPECIFIED lets the view take its natural size, and the layout and
        // bitmap then use exactly that width and height.
        customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        // ARGB_8888 keeps transparency, so only the drawn background and view show on the map.
        Bitmap returnedBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable drawable = customMarkerView.getBackground();
        // The background is drawn separately and only when present; the view itself is drawn on
        // top.
        if (drawable != null)
            drawable.draw(canvas);
        customMarkerView.draw(canvas);
        return returnedBitmap;
    }

}
