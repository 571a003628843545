/*
 * Lets a member edit an installer/store profile (address with map coordinates, store name, other
 * phone and a photographed ID card) and posts it to the server. onCreate first asks for camera and
 * storage permissions, and only once they are held does initFields wire the listeners and call
 * getInstallerDetail to prefill the form. The address comes back from LocationPickerActivity and
 * the photo from the camera, both through onActivityResult, which fills the shared locLat/locLng
 * and idCardBytes/idCardBitmap state. The floating button checks that state and hands a JSON
 * object to updateProfile, which confirms, posts it and finishes the activity with RESULT_OK on
 * success.
 */
package tv.beldavik.myninmedia.activity.member.profile;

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
import android.support.annotation.NonNull;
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
import tv.beldavik.myninmedia.activity.installer.InstallerFormActivity;
import tv.beldavik.myninmedia.component.DelayAutoCompleteTextView;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class ProfileInstallerEdit extends AppCompatActivity {

    private static final String TAG = ProfileInstallerEdit.class.getSimpleName();
    public static final int CAMERA_ACTION = 912;
    public static final String CAMERA_PREF = "camera_pref";
    private static final int ORDER_LOCATION_CODE = 12992;
    private static final int PHONE_NUMBER_REQUEST_CODE = 172;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local one
     * could be garbage-collected before the loaded bitmap is delivered.
     */
    private Target cameraTarget;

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

    long locationId = 0;

    Context mContext;

    public static final int EDIT = 34213;

    /**
     * idCardBytes and idCardBitmap are filled one after the other in both places that set them:
     * the bytes are what gets Base64-uploaded and the bitmap is decoded from those same bytes. A
     * null bitmap is how the submit button tells that no ID photo is present.
     */
    Bitmap idCardBitmap = null;
    byte[] idCardBytes = null;

    /**
     * A 0 in either coordinate means no valid location, both when the picker returns and when the
     * form is submitted.
     */
    double locLat = 0, locLng = 0;

    boolean initThis = false;

    public static final int ACTION_REQUEST_PERMISSION = 53812;

    public static final String ALLOW_KEY = "ALLOWED";

    /**
     * Both permissions must be granted before the form is wired up, and onRequestPermissionsResult
     * closes the screen otherwise.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_profile);

        // Kept so the anonymous listeners and callbacks below can reach the activity as a Context.
        mContext = this;

        ButterKnife.bind(this);

        Utils.buildHeader(this, "Profil Toko / Tempat Usaha", "Profil dari teknisi, toko / tempat usaha, alamat dan KTP / kartu identitas.", R.drawable.ic_editor);

        // initFields runs from here only when the permissions are already held. Otherwise it waits
        // for onRequestPermissionsResult.
        requestPermision();

    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus, so a refused
        // focus request leaves the input mode unchanged.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    void initFields() {

        // Focusing the address field opens the map picker, so the address is chosen there rather
        // than typed. The click listener below covers taps on a field that already has focus.
        inputAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(mContext, LocationPickerActivity.class);
                    startActivityForResult(intent, ORDER_LOCATION_CODE);
                }
            }
        });

        inputAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes every key event that reaches this listener except Back, so keys do not
                // edit the address text while Back is still passed on.
                boolean retval = true;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    retval = false;
                } else {
                    Log.d(TAG, "code: " + keyCode);
                }

                return retval;
            }
        });


        inputAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LocationPickerActivity.class);
                startActivityForResult(intent, ORDER_LOCATION_CODE);
            }
        });

        idCardPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        //noinspection ConstantConditions
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in the order address, store name, ID photo, then location, and only
                // the first failure is reported. For example, an empty address together with a
                // missing photo shows just the address error.
                if (inputAddress.getText().toString().trim().isEmpty()) {
                    inputLayoutAddress.setError("Masukkan alamat rumah/kantor anda!");
                    requestFocus(inputAddress);
                } else if (inputStoreName.getText().toString().trim().isEmpty()) {
                    inputLayoutStoreName.setError("Masukkan nama toko!");
                    requestFocus(inputStoreName);
                } else if (idCardBitmap == null){
                    DialogUtils.createErrorDialog(mContext, "Unggah KTP/SIM", "Mohon untuk foto KTP / SIM Anda!", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            openCamera();
                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                } else {
                    // Both field errors are cleared only once address and store name have passed,
                    // before the location check.
                    inputLayoutAddress.setErrorEnabled(false);
                    inputLayoutStoreName.setErrorEnabled(false);

                    try {
                        JSONObject formParams = new JSONObject();
                        formParams.put("memberId", MemberProfile.getProfile().getMemberId());
                        formParams.put("address", inputAddress.getText().toString().trim());
                        formParams.put("storeName", inputStoreName.getText().toString().trim());
                        formParams.put("phoneOther", inputPhoneOther.getText().toString().trim());

                        // Coordinates are checked again at submit because a prefilled address can
                        // come with zero coordinates, e.g. when getInstallerDetail stopped at a
                        // missing key before reading loc_lat. Latitude 0 with longitude 106.8 is
                        // rejected as well, since either value being 0 fails.
                        if (locLat == 0 || locLng == 0) {
                            DialogUtils.createErrorDialog(mContext, "Lokasi tidak valid", "Lokasi yang anda tentukan tidak valid, mohon untuk mencoba lagi!", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // Clearing the address and coordinates and then calling
                                    // callOnClick reopens the picker, so the user must choose a
                                    // new place.
                                    inputAddress.setText("");
                                    locLat = 0;
                                    locLng = 0;
                                    sweetAlertDialog.dismiss();
                                    inputAddress.callOnClick();
                                }
                            }).show();
                        } else {
                            formParams.put("locLat", locLat);
                            formParams.put("locLng", locLng);
                            // NO_WRAP keeps the Base64 text on one line. It is the same flag
                            // getInstallerDetail decodes with.
                            formParams.put("idCardBitmap", Base64.encodeToString(idCardBytes, Base64.NO_WRAP));

                            updateProfile(formParams);


                        }
                    } catch (Exception e) {
                        // A JSONException from put, such as a NaN coordinate, is only printed, and
                        // the user sees no message.
                        e.printStackTrace();
                    }
                }

            }
        });


        // The server prefill is requested last, and its reply overwrites whatever the fields hold
        // when it arrives.
        getInstallerDetail();

    }

    /**
     * Posts only after the user confirms. The request sends memberId on its own plus the whole
     * form JSON as one string under "data". A success shows a dialog whose button returns
     * RESULT_OK and finishes. An unsuccessful reply and a failure show the same error and leave
     * the form open for another try.
     */
    private void updateProfile(final JSONObject jsonParams) {

        DialogUtils.createConfirmDialogWarning(mContext, "Simpan profil teknisi/toko?", "Anda yakin untuk menyimpan perubahan data?",  new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {

                JsonCallback callback = new JsonCallback(mContext) {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        DialogUtils.createOkDialog(mContext, "Perubahan data sukses", "Peruabahan data teknisi/toko sukses!", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {

                                // The caller learns of the save only after the user taps the
                                // success dialog's button, since the result and finish happen
                                // there.
                                setResult(RESULT_OK);
                                ((Activity)mContext).finish();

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
                params.put("memberId", "" + MemberProfile.getProfile().getMemberId());
                params.put("data", jsonParams.toString());


                Utils.jsonRequestPost2(params, "/Installer/update.json", callback, null);




                // The confirm dialog closes right after the request is started, and the outcome
                // appears later in a separate dialog from the callback.
                sweetAlertDialog.dismiss();
            }
        }).show();

    }



    /**
     * Loads the saved record under "detail" and fills the form in field order. getString and
     * getDouble throw on a missing key and stop the rest: if "id_card_bitmap" is absent, the text
     * fields are filled but the photo and coordinates stay unset. Errors are only logged and
     * onFailure does nothing, so the form then simply keeps its current values.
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
                    // BitmapFactory.decodeStream returns null for bytes that are not a decodable
                    // image. In that case the submit button asks for a new photo.
                    idCardBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(idCardBytes));
                    idCardPreview.setImageBitmap(idCardBitmap);

                    locLat = installerData.getDouble("loc_lat");
                    locLng = installerData.getDouble("loc_lng");
                } catch (Exception e) {
                    Log.d(TAG, "Error while retrieve data: " + e);
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("memberId", "" + MemberProfile.getProfile().getMemberId());

        Utils.jsonRequestPost2(params, "/Installer/getInstallerDetail.json", callback, null);
    }

    /**
     * imageUri names the MediaStore row the camera writes into. It is saved and restored across
     * recreation because the activity can be destroyed while the camera app is in front, and
     * onActivityResult still needs it afterwards.
     */
    private Uri imageUri;
    private Bitmap thumbnail;
    ContentValues values;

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
     * Inserts a new, empty image row into external MediaStore and asks the camera app to write its
     * full-size capture there. insert returns null if the row cannot be created, which
     * onActivityResult then reports as a capture failure.
     */
    void openCamera() {
        values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "My ID Card");
        values.put(MediaStore.Images.Media.DESCRIPTION,"Registration as installer in Beldavik");

        imageUri = getBaseContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Log.d(TAG, "Image URI: " + imageUri);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        i.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        startActivityForResult(i, CAMERA_ACTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER carries a picked address. Any other result code, including a
        // cancel, leaves the field and coordinates unchanged.
        if (requestCode == ORDER_LOCATION_CODE) {
            Log.d(TAG, "LocationPickerActivity: OK");
            switch (resultCode) {

                case RESULT_FIRST_USER:

                    inputAddress.setText(data.getStringExtra("address"));

                    // A missing extra yields 0, which the check below treats as invalid.
                    locLat = data.getDoubleExtra("srcLat", 0);
                    locLng = data.getDoubleExtra("srcLng", 0);

                    // Unlike the submit path, this dialog only clears the values and does not
                    // reopen the picker.
                    if (locLat == 0 || locLng == 0) {
                        DialogUtils.createErrorDialog(mContext, "Lokasi tidak valid", "Lokasi yang anda tentukan tidak valid, mohon untuk mencoba lagi!", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                inputAddress.setText("");
                                locLat = 0;
                                locLng = 0;
                                sweetAlertDialog.dismiss();
                            }
                        }).show();
                    }

                    break;
                default:
                    break;
            }
        } else if (requestCode == CAMERA_ACTION && resultCode == RESULT_OK) {
            try {

                if (imageUri == null) {
                    DialogUtils.createErrorDialog(mContext, "Pengambilan gambar gagal", "Pengambilan foto gagal mungkin disebabkan resolusi kamera terlalu besar, mohon untuk mengurangi resolusi foto!", null).show();
                } else {
                    cameraTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            try {
                                Log.d(TAG, "Bitmap loaded! " + bitmap);
                                // The compressed JPEG bytes are decoded back into the preview
                                // bitmap, so the user sees exactly what will be uploaded.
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

                    // Loads the captured file asynchronously, scaled to fill 640x480 with the
                    // overflow cropped from the centre. For example, a 3000x4000 portrait is
                    // scaled by max(640/3000, 480/4000), about 0.213, to 640x853, then cropped to
                    // 640x480. The memory cache is neither read nor written.
                    Picasso.with(mContext)
                            .load(imageUri)
                            .resize(640, 480)
                            .centerCrop()
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .into(cameraTarget);

                    Log.d(TAG, "Image URL: " + imageUri+ " ");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error process image from camera: " + e, e);
            }

        } else if (requestCode == PHONE_NUMBER_REQUEST_CODE) {
            // ACTION_BECOME_INSTALLER_SUCCESS from the phone-number screen is passed on unchanged to
            // this activity's caller, which then closes.
            if (resultCode == InstallerFormActivity.ACTION_BECOME_INSTALLER_SUCCESS) {
                setResult(InstallerFormActivity.ACTION_BECOME_INSTALLER_SUCCESS);
                finish();
            }
        }


    }

    // =================================================================================
    // ================================ PERMISSION REQUEST =============================
    // =================================================================================
    private void requestPermision() {
        // If Utils.hasPermissions reports the set is not held, both permissions are requested and
        // initFields is deferred to the permission callback.
        if (!Utils.hasPermissions(mContext, PERMISSIONS)) {
            ActivityCompat.requestPermissions((Activity) mContext, PERMISSIONS, ACTION_REQUEST_PERMISSION);
        } else {
            initFields();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSION: {
                // Starting from length > 0 makes an empty result array count as a refusal.
                boolean allPermissionGranted = grantResults.length > 0;
                // Any single denial closes the screen, and so does an empty grantResults array,
                // as on a cancelled request.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                    }
                }

                if (!allPermissionGranted) {
                    Toast.makeText(mContext, "Untuk menjalankan aplikasi ini semua ijin harus diberikan.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    initFields();
                }
                return;
            }

            default: {

                break;
            }
        }
    }
}
