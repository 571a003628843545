/*
 * Gathers a member's installer registration details (contact data, store name, a location from a
 * picker and an ID card photo) and passes them on for a disclaimer step. onCreate calls
 * requestPermision, and the form is wired up in initFields only once every entry in PERMISSIONS is
 * granted; initFields then prefills the fields from MemberProfile and from the server. The
 * floating button validates the fields, verifies the mobile number by SMS through
 * MobileVerification, and on success doUpdate packs everything into JSON for DisclaimerActivity.
 * The fields locLat/locLng, idCardBytes/idCardBitmap, imageUri and msisdn carry state between
 * these callbacks. The static actionBecomeInstaller posts that same JSON, read from an Activity's
 * intent, to the server.
 */
package tv.beldavik.myninmedia.activity.installer;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.DisclaimerActivity;
import tv.beldavik.myninmedia.activity.LocationPickerActivity;
import tv.beldavik.myninmedia.component.DelayAutoCompleteTextView;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.MobileVerification;
import tv.beldavik.myninmedia.core.Utils;

/**
 * Form screen whose result code ACTION_BECOME_INSTALLER_SUCCESS tells the calling screen that
 * registration finished.
 */
public class InstallerFormActivity extends AppCompatActivity {
    private static final String TAG = InstallerFormActivity.class.getSimpleName();

    @BindView(R.id.input_layout_name) TextInputLayout inputLayoutName;
    @BindView(R.id.input_layout_mobile) TextInputLayout inputLayoutMobile;
    @BindView(R.id.input_layout_email) TextInputLayout inputLayoutEmail;
    @BindView(R.id.input_layout_address) TextInputLayout inputLayoutAddress;
    @BindView(R.id.input_layout_store_name) TextInputLayout inputLayoutStoreName;
    @BindView(R.id.input_layout_phone_other) TextInputLayout inputLayoutPhoneOther;

    @BindView(R.id.profile_name) EditText inputName;
    @BindView(R.id.profile_mobile) EditText inputMobile;
    @BindView(R.id.profile_email) EditText inputEmail;
    @BindView(R.id.profile_address) EditText inputAddress;
    @BindView(R.id.profile_phone_other) EditText inputPhoneOther;
    @BindView(R.id.profile_store_name) EditText inputStoreName;
    @BindView(R.id.id_card_preview) ImageView idCardPreview;

    DelayAutoCompleteTextView inputDistrict;

    ContentValues values;
    TextView displaySubDistrict;
    Context mContext;

    public static final String CAMERA_PREF = "camera_pref", ALLOW_KEY = "ALLOWED";
    /**
     * Request codes passed to startActivityForResult and requestPermissions, so onActivityResult
     * and onRequestPermissionsResult can tell which flow returned.
     */
    public static final int ACTION_REQUEST_PERMISSION  = 991;
    public static final int CAMERA_ACTION = 912;
    public static final int GALLERY_ACTION = 913;
    /**
     * Used as a result code, not a request code: the activity in actionBecomeInstaller sets it,
     * and this activity forwards it to its own caller when the disclaimer returns it.
     */
    public static final int ACTION_BECOME_INSTALLER_SUCCESS = 11299;

    /**
     * requestPermision keeps asking until all five are granted, because initFields only runs once
     * none is missing.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS
    };

    /**
     * A coordinate of exactly 0 means no usable location: doUpdate and the picker result both
     * reject the pair if either one is zero, so lat -6.2 with lng 0 is refused.
     */
    double locLat;
    long locationId = 0;
    /**
     * A null idCardBitmap means no photo yet, and the floating button blocks submission on it.
     * idCardBytes holds the compressed JPEG that doUpdate Base64-encodes. applyImage and
     * getInstallerDetail set both together.
     */
    Bitmap idCardBitmap = null;
    byte[] idCardBytes = null;

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local one
     * could be collected before the bitmap arrives.
     */
    private Target cameraTarget;
    /**
     * Normalised number from Utils.validateMobile. It is static, so every instance shares it, and
     * doUpdate reads it after verification.
     */
    private static String msisdn;
    double locLng = 0d;
    MobileVerification mobileVerification;
    /**
     * confirmed records whether the permission dialog was accepted, so its dismiss listener can
     * tell a confirm from a cancel.
     */
    boolean mobileVerified = false, initThis = false, confirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_form);

        ButterKnife.bind(this);
        mContext = this;

        Utils.buildHeader(this, "Lengkapi data Anda", "Untuk menjadi teknisi, kami mensyaratkan untuk melengkapi data-data pribadi / usaha dibawah ini.", R.drawable.ic_editor);

        // Everything else, including the field setup, waits on the permission check.
        requestPermision();
    }

    /**
     * Prefills from MemberProfile and wires the listeners, then fetches stored installer data,
     * which can overwrite store name, other phone, photo and location.
     */
    void initFields() {

        inputName.setText(MemberProfile.getProfile().getName());
        inputMobile.setText(MemberProfile.getProfile().getMobile());
        inputEmail.setText(MemberProfile.getProfile().getEmail());
        inputAddress.setText(MemberProfile.getProfile().getAddress());

        // The address cannot be typed. Gaining focus opens the location picker, which fills both
        // the text and the coordinates.
        inputAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(mContext, LocationPickerActivity.class);
                    startActivityForResult(intent, LocationPickerActivity.REQUEST_LOCATION_CODE);
                }
            }
        });

        // Consumes every key except back, so hardware keys cannot edit the picked address.
        // Returning false for back lets the normal back handling run.
        inputAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                Log.d(TAG, "code: " + keyCode);

                return true;
            }
        });

        // Covers taps while the field already has focus, when the focus listener does not fire
        // again. doUpdate's retry also triggers it through callOnClick.
        inputAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LocationPickerActivity.class);
                startActivityForResult(intent, LocationPickerActivity.REQUEST_LOCATION_CODE);
            }
        });

        // Tapping the preview offers camera or gallery as the photo source.
        idCardPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run top to bottom, and only the first empty field gets an error and
                // focus. A name-only form stops at the mobile check. Email is only checked for
                // being non-empty.
                if (inputName.getText().toString().trim().isEmpty()) {
                    inputLayoutName.setError("Masukkan nama lengkap anda!");
                    requestFocus(inputName);
                } else if (inputMobile.getText().toString().trim().isEmpty()) {
                    inputLayoutMobile.setError("Masukkan nomor handphone anda!");
                    requestFocus(inputMobile);
                } else if (inputEmail.getText().toString().trim().isEmpty()) {
                    inputLayoutEmail.setError("Masukkan alamat email anda!");
                    requestFocus(inputEmail);
                } else if (inputAddress.getText().toString().trim().isEmpty()) {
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
                    // Errors are cleared only when every check passes, so an error set earlier
                    // stays visible until a full pass succeeds.
                    inputLayoutAddress.setErrorEnabled(false);
                    inputLayoutEmail.setErrorEnabled(false);
                    inputLayoutMobile.setErrorEnabled(false);
                    inputLayoutName.setErrorEnabled(false);
                    inputLayoutStoreName.setErrorEnabled(false);

                    validateMobile();
                }
            }
        });

        getInstallerDetail();
    }

    private void validateMobile() {
        // Utils.validateMobile returns null for a number it rejects. Otherwise its result becomes
        // msisdn.
        msisdn = Utils.validateMobile(inputMobile.getText().toString().trim());
        if (msisdn == null) {
            inputLayoutMobile.setError("Masukkan nomor HP anda dengan benar!");
            requestFocus(inputMobile);
        } else {
            // Each valid press builds a new MobileVerification and replaces the field, so
            // onDestroy reaches only the last one. Its onVerified callback is the only path into
            // doUpdate.
            mobileVerification = new MobileVerification(this, msisdn, 60000l) {
                @Override
                protected void onVerified() {
                    doUpdate();
                }
            };
            mobileVerification.setConfirmTitle("Verifikasi nomor HP");
            mobileVerification.setConfirmText("Nomor HP anda akan kami verifikasi terlebih dahulu, sebagai syarat untuk menjadi teknis / installer!");
            // Confirm title and text are set before verifyRemoteSms starts the flow.
            mobileVerification.verifyRemoteSms();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when the form never got past validation, so there is no SMS service to stop.
        if (mobileVerification != null) {
            mobileVerification.stopSmsService();
        }
    }

    /**
     * Runs after SMS verification, and builds the JSON that DisclaimerActivity receives as the
     * "installerDetail" extra.
     */
    private void doUpdate() {
        try {
            JSONObject formParams =  new JSONObject();
            formParams.put("memberId", MemberProfile.getProfile().getMemberId());
            formParams.put("address", inputAddress.getText().toString().trim());
            formParams.put("mobile", msisdn);
            formParams.put("name", inputName.getText().toString().trim());
            formParams.put("storeName", inputStoreName.getText().toString().trim());
            formParams.put("phoneOther", inputPhoneOther.getText().toString().trim());

            // Coordinates and photo are added only when both coordinates are non-zero. idCardBytes
            // is non-null here because the submit check required idCardBitmap, which is always set
            // alongside it.
            if (locLat != 0 && locLng != 0) {
                formParams.put("locLat", locLat);
                formParams.put("locLng", locLng);
                // NO_WRAP gives one line without breaks, matching the flag getInstallerDetail uses
                // to decode.
                formParams.put("idCardBitmap", Base64.encodeToString(idCardBytes, Base64.NO_WRAP));

                Intent disclaimer = new Intent(mContext, DisclaimerActivity.class);
                disclaimer.putExtra("installerDetail", formParams.toString());
                disclaimer.putExtra("requestCode", DisclaimerActivity.DISCLAIMER_BECOME_INSTALLER);

                // The reply comes back in onActivityResult, and only
                // ACTION_BECOME_INSTALLER_SUCCESS acts on it.
                startActivityForResult(disclaimer, DisclaimerActivity.DISCLAIMER_BECOME_INSTALLER);

            } else {
                // Unlike the picker-result check, this path clears the address and coordinates and
                // then reopens the picker through callOnClick.
                DialogUtils.createErrorDialog(mContext, "Lokasi tidak valid", "Lokasi yang anda tentukan tidak valid, mohon untuk mencoba lagi!", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        inputAddress.setText("");
                        locLat = 0d;
                        locLng = 0d;
                        sweetAlertDialog.dismiss();
                        inputAddress.callOnClick();
                    }
                }).show();
            }
        } catch (Exception e) {
            // A JSON failure is only logged, so the user sees nothing and stays on the form.
            Log.d(TAG, "Error update: " + e, e);
        }
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only if the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Posts the member id and copies the server's "detail" object into the form. The fields are
     * read in order, so a missing key throws and skips the rest: if "phone_other" is absent, the
     * store name is set but photo and coordinates are not.
     */
    private void getInstallerDetail() {
        final JsonCallback callback = new JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject installerData = jsonObject.getJSONObject("detail");
                    inputStoreName.setText(installerData.getString("store_name"));
                    inputPhoneOther.setText(installerData.getString("phone_other"));
                    idCardBytes = Base64.decode(installerData.getString("id_card_bitmap"), Base64.NO_WRAP);
                    idCardBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(idCardBytes));
                    idCardPreview.setImageBitmap(idCardBitmap);

                    // Restored coordinates let a returning installer submit without opening the
                    // picker again.
                    locLat = installerData.getDouble("loc_lat");
                    locLng = installerData.getDouble("loc_lng");
                } catch (Exception e) {
                    Log.d(TAG, "Error while retrieve data: " + e);
                }
            }

            // A failed request is ignored, so the form keeps just the MemberProfile prefill.
            @Override
            public void onFailure(Exception e) {

            }
        };

        HashMap<String, String> params = new HashMap<>();
        // The member id is turned into a string by concatenation because the params map holds only
        // strings.
        params.put("memberId", ""+MemberProfile.getProfile().getMemberId());

        Utils.jsonRequestPost2(params,"/Installer/getInstallerDetail.json", callback, null);
    }

    private void requestPermision() {



        // When every permission is already held, initFields runs directly and no dialog is shown.
        if (! Utils.hasPermissions(mContext, PERMISSIONS)) {
            // Reset each time the dialog is built, so every showing needs its own confirm.
            confirmed = false;
            final SweetAlertDialog dialog = DialogUtils.createConfirmDialogWarning(mContext, "Ijin Aplikasi",
                    "Mohon untuk memberikan ijin aplikasi untuk menggunakan kamera, mengirim dan menerima SMS, untuk menunjang syarat menjadi Teknisi!",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            ActivityCompat.requestPermissions((Activity)mContext, PERMISSIONS, ACTION_REQUEST_PERMISSION);
                            // Set before dismiss, because the dismiss listener also runs after
                            // this button and would otherwise finish the activity.
                            confirmed = true;

                            sweetAlertDialog.dismiss();

                        }
                    });
                // Any dismissal without confirming, such as back or touching outside, closes the
                // activity.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!confirmed) {
                            finish();
                        }
                    }
                });
                dialog.show();

        } else {
            initFields();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the form's own permission request is handled. Other codes fall through with no
            // effect.
            case ACTION_REQUEST_PERMISSION: {
                boolean allPermissionGranted = grantResults.length > 0;

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                    }
                }

                // Any denied permission asks again, so the form fields are only initialised once
                // all PERMISSIONS are granted. An empty grantResults counts as denied.
                if (!allPermissionGranted) {
                    requestPermision();
                } else {
                    initFields();
                }
            }
            break;
        }
    }

    /**
     * File URI where the camera should write, or the gallery's content URI. It is kept in the
     * saved state so that a recreated activity still knows where to load the photo.
     */
    private Uri imageUri;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", imageUri);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Can restore null when no camera or gallery flow had started.
        imageUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Targets a new file in public DCIM, named from the pattern yyyyMMdd-HHmmss, so each capture
     * gets its own name down to the second.
     */
    void openCamera(){
        values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "My ID Card");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Registration as installer in Beldavik");

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        final File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        File outputFile = new File(outputDir, "IDCARD-BeldavikApps-"+df.format(new Date()) + ".jpeg");
        imageUri = Uri.fromFile(outputFile);
        Log.d(TAG, "Image URI: "+imageUri);

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Grants read access to the URI put in EXTRA_OUTPUT.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            File file = new File(imageUri.getPath());
            Uri photoUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }

        // resolveActivity is null when no app handles image capture, and then only an error dialog
        // appears.
        if (i.resolveActivity(getApplicationContext().getPackageManager()) != null) {
            startActivityForResult(i, CAMERA_ACTION);
        } else {
            DialogUtils.createErrorDialog(mContext, "Error!", "Error menjalankan kamera!", null).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LocationPickerActivity.REQUEST_LOCATION_CODE) {
            Log.d(TAG, "LocationPickerActivity: OK");
            // The picker reports success with RESULT_FIRST_USER rather than RESULT_OK, and any
            // other result leaves address and coordinates as they were.
            if (resultCode == RESULT_FIRST_USER) {
                inputAddress.setText(data.getStringExtra("address"));
                locLat = data.getDoubleExtra("srcLat", 0d);
                locLng = data.getDoubleExtra("srcLng", 0d);

                // Rejects the pair if either coordinate is 0 and clears them, but does not reopen
                // the picker.
                if (locLat == 0 || locLng == 0) {
                    DialogUtils.createErrorDialog(mContext, "Lokasi tidak valid", "Lokasi yang anda tentukan tidak valid, mohon untuk mencoba lagi!", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            inputAddress.setText("");
                            locLat = 0d;
                            locLng = 0d;
                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                }
            }
        } else if (requestCode == CAMERA_ACTION) {
            if (resultCode == RESULT_OK) {
                try {

                    // imageUri can be null here when the saved state did not bring it back, and
                    // then no image is loaded.
                    if (imageUri == null) {
                        DialogUtils.createErrorDialog(mContext, "Pengambilan gambar gagal", "Pengambilan foto gagal mungkin disebabkan resolusi kamera terlalu besar, mohon untuk mengurangi resolusi foto!", null).show();
                    } else {
                        applyImage();
                        Log.d(TAG, "Image URL: " + imageUri + " ");
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Error process image from camera: " + e, e);
                }
            }

        } else if (requestCode == DisclaimerActivity.DISCLAIMER_BECOME_INSTALLER && resultCode == ACTION_BECOME_INSTALLER_SUCCESS) {
            setResult(ACTION_BECOME_INSTALLER_SUCCESS);
            finish();
        } else if (requestCode == GALLERY_ACTION && resultCode == RESULT_OK) {
            try {
                // A missing result intent is thrown so that it ends in the catch, which only logs.
                if (data == null) throw new Exception("Image data is null!");

                Log.d(TAG, "Image URI "+data.getData());
                imageUri = data.getData();

                applyImage();

            } catch (Exception e) {
                Log.d(TAG, "Error retrieving image! "+e, e);
            }

        }

    }

    /**
     * Loads imageUri through Picasso, resized and center-cropped to 640x480 without reading or
     * writing the memory cache, so each pick is decoded afresh. The loaded bitmap is compressed to
     * JPEG and decoded back, so the preview shows exactly the bytes doUpdate will send.
     */
    private void applyImage() {
        cameraTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    Log.d(TAG, "Bitmap loaded! "+bitmap);
                    idCardBytes = Utils.compressJpeg(bitmap);
                    Log.d(TAG, "Bitmap byte length : "+idCardBytes.length);
                    idCardBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(idCardBytes));
                    idCardPreview.setImageBitmap(idCardBitmap);
                } catch (Exception e) {
                    Toast.makeText(mContext, "Masalah pengambilan gambar! Mohon mencoba lagi!", Toast.LENGTH_SHORT).show();
                }


            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed load leaves the previous photo, if any, in place.
                Log.d(TAG, "Error loading image!");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        Picasso.with(mContext).load(imageUri).resize(640, 480).centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(cameraTarget);
    }

    private Bitmap thumbnail;

    /**
     * context must be an Activity whose intent carries the "installerDetail" JSON. Every field is
     * flattened into a string map for the POST.
     */
    public static void actionBecomeInstaller(Context context) {
        // The activity is captured final so the callbacks below can set its result and finish it.
        final Activity mActivity = (Activity)context;

        try {
            // A missing "installerDetail" extra makes this constructor throw, and the catch below
            // only logs it.
            JSONObject installerDetail = new JSONObject(mActivity.getIntent().getStringExtra("installerDetail"));
            // Every JSON field becomes a string entry, so coordinates and the Base64 photo are
            // sent as text.
            HashMap<String, String> params = Utils.jsonToMapString(installerDetail);
            final JsonCallback callback = new JsonCallback(mActivity) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // Refreshes the stored profile from the server reply before the activity
                        // closes.
                        MemberProfile.updateFromJson(jsonObject.toString(), true);
                        // The form activity passes it on when the disclaimer returns it.
                        mActivity.setResult(ACTION_BECOME_INSTALLER_SUCCESS);
                        mActivity.finish();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onUnsuccess(JSONObject jsonObject) {
                    DialogUtils.createErrorDialog(mActivity, "Perubahan gagal", "Perubahan menjadi teknisi gagal, mohon ulangi kembali!", null).show();
                }

                @Override
                public void onFailure(Exception e) {
                    DialogUtils.createErrorDialog(mActivity, "Perubahan gagal", "Perubahan menjadi teknisi gagal, mohon ulangi kembali!", null).show();
                }
            };

            Utils.jsonRequestPost2(params,"/Member/becomeInstaller.json", callback, null);
        } catch (Exception e) {
            Log.d(TAG, "Error become installer: "+e, e);
        }

    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_ACTION);
    }

    void showPopupWindow(View view) {
        View curentViewFocus = getCurrentFocus();

        // hide the keyboard if a view has focus
        if (curentViewFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(curentViewFocus.getWindowToken(), 0);
        }

        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(mContext, view, Gravity.CENTER);

        // force the popup menu to show item icons via reflection
        try {
            // Looks for a field named mPopup on the PopupMenu and calls setForceShowIcon(true) on
            // it. If the field or method is absent, the menu just shows without icons, and any
            // exception is only printed.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    // Loading the class by its own name gives back the helper's runtime class,
                    // which is where the public method lookup happens.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.getMenuInflater().inflate(R.menu.menu_add_id_card, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Returns true for every item, including unknown ids, so each click counts as handled.
            public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_open_camera:
                openCamera();
            break;

            case R.id.menu_open_gallery:
                openGallery();
                break;
        }
        return true;
    }
        });

        popup.show();//showing popup menu
    }
}
