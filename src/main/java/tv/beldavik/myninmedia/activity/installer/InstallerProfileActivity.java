/*
 * Lets an installer edit the store profile and send it to the server: address and map location,
 * store name, a second phone number and a photo of an ID card. onCreate binds views and checks
 * camera and storage permissions. initFields runs only once both are granted; it wires the
 * listeners and prefills the form through getInstallerDetail. Address and coordinates come back
 * from LocationPickerActivity and the photo from the camera app, both through onActivityResult,
 * and are kept in locLat, locLng, idCardBytes and idCardBitmap. The floating button validates
 * those values and hands a JSON payload to updateProfile, which asks for confirmation before
 * posting.
 */
package tv.beldavik.myninmedia.activity.installer;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.LocationPickerActivity;
import tv.beldavik.myninmedia.component.DelayAutoCompleteTextView;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class InstallerProfileActivity extends AppCompatActivity {

    private static final String TAG = InstallerProfileActivity.class.getSimpleName();
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    public static final int CAMERA_ACTION = 912;
    /**
     * Both are requested together, and both must be granted before initFields runs.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final int ACTION_REQUEST_PERMISSION = 53812;
    public static final String ALLOW_KEY = "ALLOWED";
    public static final String CAMERA_PREF = "camera_pref";

    ContentValues values;
    /**
     * MediaStore entry the camera writes the photo into. openCamera creates it, onActivityResult
     * reads it, and the instance-state methods carry it across recreation.
     */
    private Uri imageUri;
    private Bitmap thumbnail;
    /**
     * Kept in a field because Picasso holds its target only weakly; a local variable could be
     * collected before the bitmap arrives.
     */
    private Target cameraTarget;

    long locationId = 0;
    /**
     * idCardBytes is the JPEG that gets uploaded and idCardBitmap is the preview decoded from it.
     * Both are set together, from the server detail or from a new photo, and a null bitmap blocks
     * submission.
     */
    Bitmap idCardBitmap = null;
    byte[] idCardBytes = null;
    /**
     * Coordinates from the picker or the server. A 0 in either one counts as no valid location, so
     * a point on the equator or the prime meridian is rejected too.
     */
    double locLat = 0;
    double locLng = 0;
    boolean initThis = false;

    Context mContext;

    @BindView(R.id.profile_address)
    EditText inputAddress;
    @BindView(R.id.profile_store_name)
    EditText inputStoreName;
    @BindView(R.id.profile_phone_other)
    EditText inputPhoneOther;
    @BindView(R.id.input_layout_address)
    TextInputLayout inputLayoutAddress;
    @BindView(R.id.input_layout_store_name)
    TextInputLayout inputLayoutStoreName;
    @BindView(R.id.input_layout_phone_other)
    TextInputLayout inputLayoutPhoneOther;
    @BindView(R.id.id_card_preview)
    ImageView idCardPreview;

    DelayAutoCompleteTextView inputDistrict;
    TextView displaySubDistrict;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_profile);
        mContext = InstallerProfileActivity.this;
        // Must follow setContentView, because the bindings are looked up in the content already
        // set.
        ButterKnife.bind(this);
        Utils.buildHeader(this, "Profil Toko / Tempat Usaha", "Profil dari teknisi, toko / tempat usaha, alamat dan KTP / kartu identitas.", R.drawable.ic_editor);
        // Listeners and the server prefill are set up only through this call or the permission
        // callback, so the form does not react until permissions are settled.
        requestPermision();
    }

    /**
     * Shows the keyboard only when the view actually accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }

    void initFields() {
        // Opening the picker on focus as well as on click means either way of entering the field
        // starts it.
        inputAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(mContext, LocationPickerActivity.class);
                    startActivityForResult(intent, LocationPickerActivity.REQUEST_LOCATION_CODE);
                }
            }
        });

        // Address is filled only through the location picker; swallow all keys except back
        inputAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                } else {
                    Log.d(TAG, "code: " + keyCode);
                    return true;
                }
            }
        });

        inputAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LocationPickerActivity.class);
                startActivityForResult(intent, LocationPickerActivity.REQUEST_LOCATION_CODE);
            }
        });

        // Tapping the preview takes a new photo; the result arrives in onActivityResult under
        // CAMERA_ACTION.
        idCardPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and only the first failure is reported: address,
                // store name, ID photo, then coordinates. For example, an empty store name with no
                // photo shows only the store-name error.
                if (inputAddress.getText().toString().trim().isEmpty()) {
                    inputLayoutAddress.setError("Masukkan alamat rumah/kantor anda!");
                    requestFocus(inputAddress);
                } else if (inputStoreName.getText().toString().trim().isEmpty()) {
                    inputLayoutStoreName.setError("Masukkan nama toko!");
                    requestFocus(inputStoreName);
                } else if (idCardBitmap == null) {
                    DialogUtils.createErrorDialog(mContext, "Unggah KTP/SIM", "Mohon untuk foto KTP / SIM Anda!", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            openCamera();
                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                } else {
                    // Errors are cleared only once every field check has passed.
                    inputLayoutAddress.setErrorEnabled(false);
                    inputLayoutStoreName.setErrorEnabled(false);

                    try {
                        final JSONObject params = new JSONObject();
                        // memberId goes into this payload, and updateProfile also sends it as its
                        // own request parameter.
                        params.put("memberId", MemberProfile.getProfile().getMemberId());
                        params.put("address", inputAddress.getText().toString().trim());
                        params.put("storeName", inputStoreName.getText().toString().trim());
                        params.put("phoneOther", inputPhoneOther.getText().toString().trim());

                        // The address can be filled while a coordinate is still 0, for example
                        // when the server detail stopped before loc_lat was read; such a location
                        // is rejected here.
                        if (locLat != 0 && locLng != 0) {
                            params.put("locLat", locLat);
                            params.put("locLng", locLng);
                            // NO_WRAP keeps the Base64 text on one line, so it travels as a single
                            // JSON string.
                            params.put("idCardBitmap", Base64.encodeToString(idCardBytes, Base64.NO_WRAP));

                            updateProfile(params);

                        } else {
                            DialogUtils.createErrorDialog(mContext, "Lokasi tidak valid", "Lokasi yang anda tentukan tidak valid, mohon untuk mencoba lagi!", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // The address and coordinates are reset, then a simulated
                                    // click reopens the picker straight away.
                                    inputAddress.setText("");
                                    locLat = 0.0;
                                    locLng = 0.0;
                                    sweetAlertDialog.dismiss();
                                    inputAddress.callOnClick();
                                }
                            }).show();
                        }

                    } catch (Exception e) {
                        // A failure while building the JSON is only printed; nothing is sent and
                        // no dialog appears.
                        e.printStackTrace();
                    }
                }
            }
        });
        getInstallerDetail();
    }

    /**
     * Nothing is sent unless the user confirms. The request carries memberId plus the whole JSON
     * as a string under data. Success shows a dialog whose button closes the activity; a server
     * rejection and a request failure both show the same error dialog and leave the form open.
     */
    private void updateProfile(final JSONObject jsonParams) {
        DialogUtils.createConfirmDialogWarning(mContext, "Simpan profil teknisi/toko?", "Anda yakin untuk menyimpan perubahan data?", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                JsonCallback callback = new JsonCallback(mContext) {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        DialogUtils.createOkDialog(mContext, "Perubahan data sukses", "Peruabahan data teknisi/toko sukses!", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                ((Activity) mContext).finish();
                            }
                        }).show();
                    }

                    @Override
                    public void onUnsuccess(JSONObject jsonObject) {
                        DialogUtils.createErrorDialog(mContext, "Perubahan gagal", "Perubahan data gagal, mohon coba kembali", null).show();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        DialogUtils.createErrorDialog(mContext, "Perubahan gagal", "Perubahan data gagal, mohon coba kembali", null).show();
                    }
                };

                HashMap<String, String> params = new HashMap<>();
                params.put("memberId", MemberProfile.getProfile().getMemberId() + "");
                params.put("data", jsonParams.toString());
                Utils.jsonRequestPost2(params, "/Installer/update.json", callback, null);
                // The confirmation closes as soon as the request is handed off; the result dialogs
                // appear later, from the callback.
                sweetAlertDialog.dismiss();
            }
        }).show();
    }

    /**
     * Prefills the form from the server. Keys are read in order, so a missing key stops the rest:
     * if id_card_bitmap is missing, the text fields are filled but the photo and coordinates stay
     * unset.
     */
    private void getInstallerDetail() {
        JsonCallback callback = new JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject installerData = jsonObject.getJSONObject("detail");
                    inputAddress.setText(installerData.getString("address"));
                    inputStoreName.setText(installerData.getString("store_name"));
                    inputPhoneOther.setText(installerData.getString("phone_other"));
                    idCardBytes = Base64.decode(installerData.getString("id_card_bitmap"), Base64.NO_WRAP);
                    // decodeStream returns null for bytes that are not an image. That leaves
                    // idCardBitmap null, so the submit button asks for a photo.
                    idCardBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(idCardBytes));
                    idCardPreview.setImageBitmap(idCardBitmap);

                    locLat = installerData.getDouble("loc_lat");
                    locLng = installerData.getDouble("loc_lng");

                } catch (Exception e) {
                    Log.d(TAG, "Error while retrieve data: " + e);
                }
            }

            // A failed request leaves the fields unfilled but still editable.
            @Override
            public void onFailure(Exception e) {

            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("memberId", MemberProfile.getProfile().getMemberId() + "");
        Utils.jsonRequestPost2(params, "/Installer/getInstallerDetail.json", callback, null);

    }

    /**
     * The activity may be destroyed while the camera app runs; saving the URI lets
     * onActivityResult still find the photo after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", imageUri);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        imageUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Inserts an empty image entry into shared media storage and passes its URI as EXTRA_OUTPUT.
     * The camera therefore writes the full-size photo there instead of returning a thumbnail. A
     * null insert result is handled when the result comes back.
     */
    void openCamera() {

        values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "My ID Card");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Registration as installer in Acme TV");
        imageUri = getBaseContext().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Log.d(TAG, "Image URI: " + imageUri);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Only a hint to the camera app; the image is cropped to landscape afterwards anyway.
        i.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        startActivityForResult(i, CAMERA_ACTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Picker data is used only with RESULT_FIRST_USER, and the intent is read without a null
        // check. A missing extra reads as 0, which counts as an invalid location.
        if (requestCode == LocationPickerActivity.REQUEST_LOCATION_CODE) {

            Log.d(TAG, "LocationPickerActivity: OK");

            // Any other result code, including a cancel, leaves the address and coordinates
            // unchanged.
            if (resultCode == RESULT_FIRST_USER) {
                inputAddress.setText(data.getStringExtra("address"));
                locLat = data.getDoubleExtra("srcLat", 0);
                locLng = data.getDoubleExtra("srcLng", 0);

                // For example, a returned point at lat -6.2, lng 0 fails this check and is
                // cleared.
                if (locLat == 0 || locLng == 0) {
                    DialogUtils.createErrorDialog(mContext, "Lokasi tidak valid", "Lokasi yang anda tentukan tidak valid, mohon untuk mencoba lagi!", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            inputAddress.setText("");
                            locLat = 0.0;
                            locLng = 0.0;
                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                }
            }

        } else if (requestCode == CAMERA_ACTION && resultCode == Activity.RESULT_OK) {
            try {

                // imageUri is null here when openCamera's media insert returned null.
                if (imageUri == null) {
                    DialogUtils.createErrorDialog(mContext, "Pengambilan gambar gagal", "Pengambilan foto gagal mungkin disebabkan resolusi kamera terlalu besar, mohon untuk mengurangi resolusi foto!", null).show();
                } else {
                    cameraTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            try {
                                Log.d(TAG, "Bitmap loaded! " + bitmap);
                                // The preview is decoded from the same compressed bytes that will
                                // be uploaded, so it shows exactly what the server receives.
                                idCardBytes = Utils.compressJpeg(bitmap);
                                Log.d(TAG, "Bitmap byte length : " + idCardBytes.length);
                                idCardBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(idCardBytes));
                                idCardPreview.setImageBitmap(idCardBitmap);
                            } catch (Exception e) {
                                Toast.makeText(mContext, "Masalah pengambilan gambar! Mohon mencoba lagi!", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            Log.d(TAG, "Error loading image!");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    };

                    // resize plus centerCrop gives exactly 640x480. A 3000x4000 portrait photo is
                    // scaled to 640x853 and cropped vertically to 480, while a 4000x3000 photo
                    // simply scales down. NO_CACHE and NO_STORE keep this image out of Picasso's
                    // memory cache for both lookup and storage.
                    Picasso
                            .with(mContext)
                            .load(imageUri)
                            .resize(640, 480)
                            .centerCrop()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(cameraTarget);
                    Log.d(TAG, "Image URL: " + imageUri + " ");
                }

            } catch (Exception e) {
                Log.e(TAG, "Error process image from camera: " + e, e);

            }
        } else if (requestCode == 172 && resultCode == InstallerFormActivity.ACTION_BECOME_INSTALLER_SUCCESS) {
            // Passes the result from InstallerFormActivity on to whichever screen started this
            // one.
            setResult(InstallerFormActivity.ACTION_BECOME_INSTALLER_SUCCESS);
            finish();
        }
    }

    /**
     * If the permissions are already held, the form is wired at once; otherwise wiring waits for
     * onRequestPermissionsResult.
     */
    private void requestPermision() {
        if (!Utils.hasPermissions(mContext, PERMISSIONS)) {
            ActivityCompat.requestPermissions((Activity) mContext, PERMISSIONS, ACTION_REQUEST_PERMISSION);
        } else {
            initFields();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored.
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSION: {
                boolean allPermissionGranted = grantResults.length > 0;
                // A single denial, or a cancelled request with empty results, closes the screen.
                for (int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                    }
                }

                if (!allPermissionGranted) {
                    Toast.makeText(mContext, "Untuk menjalankan aplikasi ini semua ijin harus diberikan.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    initFields();
                }
                break;
            }
        }
    }
}
