/*
 * Lets the signed-in member edit their profile: the fields start from the cached MemberProfile,
 * the address comes from LocationPickerActivity, village and birth place from autocomplete picks,
 * and birth date from a calendar dialog. Each pick is stored in an activity field (villageId,
 * gender, birthPlace, birthDate, addressLat/addressLng), and the save button checks those fields
 * before sending. getCurrentProfile fetches the stored coordinates in the background. A new or
 * missing mobile number goes through requestPermision, onRequestPermissionsResult and
 * validateMobile, whose MobileVerification calls submitProfile once verified; an unchanged number
 * calls submitProfile at once. On success the cached profile is reloaded and the activity finishes
 * with RESULT_OK.
 */
package tv.beldavik.myninmedia.activity.member.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.LocationPickerActivity;
import tv.beldavik.myninmedia.component.CityAutoCompleteAdapter;
import tv.beldavik.myninmedia.component.DelayAutoCompleteTextView;
import tv.beldavik.myninmedia.component.LocationAutoCompleteAdapter;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.MobileVerification;
import tv.beldavik.myninmedia.core.Utils;

/**
 * Holds the form state between the listeners set up in onCreate and the save path, so the fields
 * below stand for the member's actual choices, while the text views may show edits that were never
 * picked.
 */
public class ProfileDetailEdit extends AppCompatActivity {

    public static final int EDIT = 34212;

    final String TAG = ProfileDetailEdit.class.getSimpleName();
    Context mContext;

    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult.
     */
    private static final int ACTION_REQUEST_PERMISSION = 994;
    /**
     * Utils.hasPermissions checks this list before any mobile verification, and the whole list is
     * requested again whenever any entry is denied.
     */
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS};
    EditText inputName = null;
    EditText inputMobile = null;
    EditText inputEmail = null;
    EditText inputAddress = null;
    DelayAutoCompleteTextView inputVillage = null;
    MaterialBetterSpinner inputGender = null;
    DelayAutoCompleteTextView inputBirthPlace = null;
    EditText inputBirthDate = null;
    /**
     * Shows and parses the birth date in the field, and must agree with the text onDateSet writes,
     * e.g. 5 March 1990 is "05/03/1990"; submitProfile sends MemberProfile.defaultDateFormat
     * instead.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");


    TextInputLayout inputLayoutName;
    TextInputLayout inputLayoutMobile;
    TextInputLayout inputLayoutEmail;
    TextInputLayout inputLayoutAddress;
    TextInputLayout inputLayoutVillage;
    TextInputLayout inputLayoutGender;
    TextInputLayout inputLayoutBirthPlace;
    TextInputLayout inputLayoutBirthDate;


    MobileVerification mobileVerification = null;
    /**
     * Both coordinates stay 0 until getCurrentProfile's response or a picker result sets them, and
     * submitProfile reads 0 as unknown.
     */
    double addressLng = 0;
    double addressLat;
    /**
     * Set by the save button from the trimmed field and then passed through Utils.reformatMobile;
     * compared with the stored number and sent as "mobile".
     */
    String newMobile = null;
    String newBirthPlace = null;
    /**
     * 0 means no village chosen, and the save button rejects it; only the stored profile or an
     * autocomplete pick sets it, so typed text alone never does.
     */
    int villageId = 0;
    /**
     * Display text of the chosen village, sent alongside villageId.
     */
    String addressAdministrative = null;
    /**
     * gender and birthPlace stay null until the profile or a pick supplies them, and the save
     * button rejects null.
     */
    String gender = null;
    String birthPlace = null;
    /**
     * Result of Utils.validateMobile; null means the typed number was rejected and no verification
     * starts.
     */
    private static String msisdn = null;
    Date birthDate = null;
    /**
     * Tells the dismiss listener in requestPermision whether the dialog closed through its confirm
     * button; any other dismissal finishes the activity.
     */
    boolean confirmed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_profile);
        mContext = this;

        ViewGroup header = (ViewGroup) findViewById(R.id.custom_header);
        ((ImageView) header.findViewById(R.id.card_item_img)).setImageResource(R.drawable.ic_home_user);
        ((TextView) header.findViewById(R.id.card_item_title)).setText("Pengaturan Profil");
        ((TextView) header.findViewById(R.id.card_item_description)).setText("Pengaturan profile, nama, nomor telp, alamat, dll.");

        // Full name
        inputName = (EditText) findViewById(R.id.profile_name);
        // Every field is prefilled from the cached profile, so a member who changes nothing can
        // save without picking again.
        inputName.setText(MemberProfile.getProfile().getName());

        inputMobile = (EditText) findViewById(R.id.profile_mobile);
        inputMobile.setText(MemberProfile.getProfile().getMobile());

        inputEmail = (EditText) findViewById(R.id.profile_email);
        inputEmail.setText(MemberProfile.getProfile().getEmail());

        // Address ---------------------------------------------------------------------
        inputAddress = (EditText) findViewById(R.id.profile_address);
        inputAddress.setText(MemberProfile.getProfile().getAddress());
        inputAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(mContext, LocationPickerActivity.class);
                    // Opens the picker whenever the field gains focus, and the click listener
                    // below does the same for taps on an already focused field. The result arrives
                    // in onActivityResult under REQUEST_LOCATION_CODE.
                    startActivityForResult(intent, LocationPickerActivity.REQUEST_LOCATION_CODE);

                }
            }
        });
        inputAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = true;
                // Returning false lets Back close the activity as usual, while every other key is
                // consumed, so the address can only be filled from LocationPickerActivity.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result = false;
                } else {
                    Log.d(TAG, "code: " + keyCode);
                }
                return result;
            }
        });
        inputAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LocationPickerActivity.class);
                startActivityForResult(intent, LocationPickerActivity.REQUEST_LOCATION_CODE);
            }
        });


        // Village ---------------------------------------------------------------------
        inputVillage = (DelayAutoCompleteTextView) findViewById(R.id.profile_village);

        // set default village
        if (MemberProfile.getProfile().getVillageId() != 0) {
            // A nonzero stored village seeds villageId and its text, which lets an unchanged
            // profile pass the village check.
            villageId = MemberProfile.getProfile().getVillageId();
            addressAdministrative = MemberProfile.getProfile().getAddressAdministrative();
            inputVillage.setText(addressAdministrative);
        }

        inputVillage.setAdapter(new LocationAutoCompleteAdapter(this)); // 'this' is Activity
        inputVillage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "Selected item index: " + position);
                try {
                    JSONObject jsonObject = (JSONObject) adapterView.getItemAtPosition(position);
                    // Builds "village, district, city, zip" from the picked row, e.g. "A, B, C,
                    // 12345"; villageId is the value the save check uses, and the text is sent as
                    // addressAdministrative.
                    addressAdministrative = jsonObject.getString("village") + ", " + jsonObject.getString("district") + ", " + jsonObject.getString("city") + ", " + jsonObject.getString("zip");
                    inputVillage.setText(addressAdministrative);
                    villageId = jsonObject.getInt("village_id");
                } catch (Exception e) {
                    Log.e(TAG, "Error get location: " + e, e);
                }
            }
        });
        inputVillage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // On losing focus, typed edits are undone: an unchanged stored village gets
                    // its stored text back, and with no village chosen the field is cleared so it
                    // never shows text without an id; a newly picked village keeps the text the
                    // item click set.
                    if (villageId == MemberProfile.getProfile().getVillageId() && villageId != 0) {
                        inputVillage.setText(MemberProfile.getProfile().getAddressAdministrative());
                    } else if (villageId == 0) {
                        inputVillage.setText("");
                    }
                }
            }
        });

        // Gender ---------------------------------------------------------------------
        inputGender = (MaterialBetterSpinner) findViewById(R.id.profile_gender);
        // The stored gender is written as plain text, so the spinner shows it without a selection
        // event.
        gender = MemberProfile.getProfile().getGender();
        if (gender != null) {
            inputGender.setText(gender);
        }
        String[] genderList = getResources().getStringArray(R.array.gender);
        ArrayAdapter<String> adapterGender = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, genderList);
        inputGender.setAdapter(adapterGender);
        inputGender.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The chosen entry of R.array.gender becomes gender and is sent unchanged.
                gender = (String) parent.getItemAtPosition(position);
            }
        });

        // Birth Place ---------------------------------------------------------------------
        inputBirthPlace = (DelayAutoCompleteTextView) findViewById(R.id.profile_birth_place);
        inputBirthPlace.setAdapter(new CityAutoCompleteAdapter(this)); // 'this' is Activity
        birthPlace = MemberProfile.getProfile().getBirthPlace();
        if (birthPlace != null) {
            inputBirthPlace.setText(birthPlace);
        }
        inputBirthPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "Selected item index: " + position);
                try {
                    JSONObject jsonObject = (JSONObject) adapterView.getItemAtPosition(position);
                    // Only the "city" key is kept; typed text never becomes birthPlace, only a
                    // pick does.
                    birthPlace = jsonObject.getString("city");
                    inputBirthPlace.setText(birthPlace);
                } catch (Exception e) {
                    Log.e(TAG, "Error get location: " + e, e);
                }
            }
        });
        inputBirthPlace.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocuse) {
                // Runs on gaining and losing focus alike: an unchanged stored birth place gets its
                // stored text back, none chosen clears the field, and a newly picked city keeps
                // its text.
                if (birthPlace != null && birthPlace.equals(MemberProfile.getProfile().getBirthPlace())) {
                    inputBirthPlace.setText(birthPlace);
                } else if (birthPlace == null) {
                    inputBirthPlace.setText("");
                }
            }
        });

        // Birth Date ----------------------------------------------------------------------
        inputBirthDate = (EditText) findViewById(R.id.profile_birth_date);
        birthDate = MemberProfile.getProfile().getBirthDate();
        if (birthDate != null) {
            // The stored date is shown through dateFormat so adjustBirthDatePicker can parse it
            // back.
            inputBirthDate.setText(dateFormat.format(birthDate));
        }
        inputBirthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus and click both open the picker, as for the address, so a tap on an
                    // already focused field still opens it.
                    adjustBirthDatePicker();
                }
            }
        });
        inputBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustBirthDatePicker();
            }
        });
        inputBirthDate.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key but Back is consumed, so the date can only come from the picker
                // dialog.
                boolean result = true;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result = false;
                }
                return result;
            }
        });

        inputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_name);
        inputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        inputLayoutMobile = (TextInputLayout) findViewById(R.id.input_layout_mobile);
        inputLayoutAddress = (TextInputLayout) findViewById(R.id.input_layout_address);
        inputLayoutVillage = (TextInputLayout) findViewById(R.id.input_layout_village);
        inputLayoutGender = (TextInputLayout) findViewById(R.id.input_layout_gender);
        inputLayoutBirthPlace = (TextInputLayout) findViewById(R.id.input_layout_birth_place);
        inputLayoutBirthDate = (TextInputLayout) findViewById(R.id.input_layout_birth_date);

        // The coordinate fetch is asynchronous, so the save button may run before it answers;
        // submitProfile then leaves coordinates out.
        getCurrentProfile();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and stop at the first failure, marking that field's
                // layout and focusing it: name, mobile, village, gender, birth place, birth date,
                // email, address.
                if (inputName.getText().toString().trim().isEmpty()) {
                    inputLayoutName.setError("Masukkan nama lengkap anda!");
                    requestFocus(inputName);
                } else {

                    // Get and stripify mobile number here
                    newMobile = inputMobile.getText().toString().trim();
                    if (newMobile.isEmpty()) {
                        inputLayoutMobile.setError("Masukkan nomor handphone anda!");
                        requestFocus(inputMobile);
                    } else if (villageId == 0) {
                        inputLayoutVillage.setError("Masukkan kelurahan, kecamatan, kota");
                        requestFocus(inputVillage);
                    } else if (gender == null) {
                        inputLayoutGender.setError("Pilih jenis kelamin");
                        requestFocus(inputGender);
                    } else if (birthPlace == null) {
                        inputLayoutBirthPlace.setError("Masukkan tempat lahir");
                        requestFocus(inputBirthPlace);
                    } else if (birthDate == null) {
                        inputLayoutBirthDate.setError("Masukkan tanggal lahir");
                        requestFocus(inputBirthDate);
                    } else {
                        try {
                            // If reformatting throws, newMobile keeps the trimmed text from the
                            // check above.
                            newMobile = Utils.reformatMobile(inputMobile.getText().toString().trim());
                        } catch (Exception e) {
                        }
                        if (inputEmail.getText().toString().trim().isEmpty()) {
                            inputLayoutEmail.setError("Masukkan alamat email anda!");
                            requestFocus(inputEmail);
                        } else if (inputAddress.getText().toString().trim().isEmpty()) {
                            inputLayoutAddress.setError("Masukkan alamat rumah/kantor anda!");
                            requestFocus(inputAddress);
                        } else {
                            // Errors are cleared only after every check passes, so a marked field
                            // stays marked until the whole form is valid.
                            inputLayoutAddress.setErrorEnabled(false);
                            inputLayoutEmail.setErrorEnabled(false);
                            inputLayoutMobile.setErrorEnabled(false);
                            inputLayoutName.setErrorEnabled(false);
                            inputLayoutVillage.setErrorEnabled(false);
                            inputLayoutGender.setErrorEnabled(false);
                            inputLayoutBirthPlace.setErrorEnabled(false);
                            inputLayoutBirthDate.setErrorEnabled(false);

                            // A missing or different stored number leads to permission and SMS
                            // verification; the reformatted number must equal the stored string
                            // exactly to skip them.
                            String curMobile = MemberProfile.getProfile().getMobile();
                            if (curMobile == null) {
                                requestPermision();
                            } else {
                                if (!newMobile.equals(curMobile)) {
                                    requestPermision();
                                } else { // mobile not changed
                                    submitProfile();
                                }
                            }

                        }
                    }

                }

            }
        });


    }


    /**
     * setup date picker dialog
     */
    private void adjustBirthDatePicker() {
        // The latest selectable date is 1 January of the year fifteen years back: in year Y the
        // limit is 1 January of Y-15, as Calendar.MONTH 0 is January.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 15);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DATE, 1);
        MonthAdapter.CalendarDay maxDate = new MonthAdapter.CalendarDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

        // When the field holds a date the picker opens on it; if it is empty or fails to parse,
        // cal still holds the limit date, which becomes the preselection.
        if (!inputBirthDate.getText().toString().trim().isEmpty()) {
            try {
                // Parsing relies on the field holding dateFormat's dd/MM/yyyy pattern, which
                // onDateSet writes.
                Date dt = dateFormat.parse(inputBirthDate.getText().toString());
                cal.setTime(dt);
            } catch (Exception e) {

            }
        }
        // Only an upper bound is given to the date range.
        final CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment()
                .setPreselectedDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE))
                .setDateRange(null, maxDate);
        cdp.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year,
                                  int monthOfYear, int dayOfMonth) {
                // monthOfYear is 0-based, hence the +1: (1990, 2, 5) gives "05/03/1990".
                inputBirthDate.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", (monthOfYear + 1)) + "/" + String.format("%04d", year));
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DATE, dayOfMonth);
                // birthDate comes from a fresh Calendar, so it carries the current time of day
                // along with the picked date.
                birthDate = cal.getTime();
            }
        });
        cdp.show(getSupportFragmentManager(), TAG);
    }

    /**
     * request permission
     */
    private void requestPermision() {
        // Permission setup
        if (!Utils.hasPermissions(mContext, PERMISSIONS)) {
            // Reset each time the dialog is shown, so an earlier confirmation does not keep the
            // activity open on a later dismissal.
            confirmed = false;
            SweetAlertDialog dialog = DialogUtils.createConfirmDialogWarning(mContext, "Ijin Aplikasi",
                    "Mohon untuk memberikan ijin aplikasi untuk mengirim dan menerima SMS, untuk menunjang syarat dan ketentuan kami!",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // if all are not granted then ask for permission
                            ActivityCompat.requestPermissions(
                                    (Activity) mContext, PERMISSIONS, ACTION_REQUEST_PERMISSION);
                            // Set before dismiss because dismissing fires the dismiss listener at
                            // once, which would otherwise finish the activity.
                            confirmed = true;
                            sweetAlertDialog.dismiss();
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!confirmed) {
                        // Closing the dialog without confirming leaves the screen and drops
                        // unsaved edits.
                        finish();
                    }
                }
            });
            dialog.show();
        } else {
            // With every permission already held, verification starts straight away.
            validateMobile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_REQUEST_PERMISSION: {
                boolean allPermissionGranted = grantResults.length > 0;
                // An empty grantResults array, as on a cancelled request, counts as denied.
                for (int i = 0; i < grantResults.length; i++) {
                    if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                        allPermissionGranted = false;
                    }
                }
                // Any denial shows the explanation dialog again through requestPermision, so the
                // cycle repeats until all are granted or the dialog is dismissed, which finishes
                // the activity.
                if (!allPermissionGranted) {
                    requestPermision();
                } else {
                    validateMobile();
                }

            }
        }
    }

    private void validateMobile() {
        // Validates the raw field text rather than newMobile, and the result is what
        // MobileVerification checks.
        msisdn = Utils.validateMobile(inputMobile.getText().toString().trim());
        if (msisdn == null) {
            inputLayoutMobile.setError("Masukkan nomor HP anda dengan benar!");
            requestFocus(inputMobile);
        } else {
            // The anonymous subclass ties verification to saving: onVerified is the only route
            // from a changed number to submitProfile, and the instance is kept so onDestroy can
            // stop its SMS service.
            mobileVerification = new MobileVerification(ProfileDetailEdit.this, msisdn, 30000L) {
                @Override
                protected void onVerified() {
                    submitProfile();
                }
            };
            mobileVerification.setConfirmTitle("Verifikasi nomor HP");
            mobileVerification.setConfirmText("Anda melakukan perubahan Nomor HP, kami akan verifikasi terlebih dahulu!");
            mobileVerification.verifyRemoteSms();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mobileVerification != null) {
            // Stops the SMS service when the activity goes away mid-verification.
            mobileVerification.stopSmsService();
        }
    }

    void submitProfile() {
        try {
            // On success a dialog is shown, and its OK button reloads the cached profile, returns
            // RESULT_OK and finishes; onFailure does nothing here.
            JsonCallback callback = new JsonCallback(mContext) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    DialogUtils.createOkDialog(mContext, "Perubahan sukses", "Data anda telah berhasil diubah.", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            MemberProfile.reload(mContext);
                            sweetAlertDialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    }).show();
                }

                @Override
                public void onFailure(Exception e) {
                }
            };
            HashMap<String, String> params = new HashMap<String, String>();
            // The member id comes from the cached profile rather than the form.
            params.put("memberId", "" + MemberProfile.getProfile().getMemberId());
            params.put("address", inputAddress.getText().toString().trim());
            // the number as the save button reformatted it (E.164), which verification checked
            params.put("mobile", newMobile);
            params.put("name", inputName.getText().toString().trim());
            // A 0 coordinate is unknown (the stored one has not come yet): the stored point stays.
            if (addressLat != 0 && addressLng != 0) {
                params.put("addressLat", "" + addressLat);
                params.put("addressLng", "" + addressLng);
            }
            params.put("villageId", "" + villageId);
            // Concatenation turns gender into a string; the save check has already ruled out null.
            params.put("gender", "" + gender);
            params.put("birthPlace", birthPlace);
            // birthDate is non-null here because every caller is reached only after the save
            // check, and it is sent in MemberProfile.defaultDateFormat, not the dd/MM/yyyy display
            // form.
            params.put("birthDate", MemberProfile.defaultDateFormat.format(birthDate));
            params.put("addressAdministrative", addressAdministrative);
            // Built after every other put, so the JSON under "data" repeats all the other keys and
            // values but not itself.
            params.put("data", (new JSONObject(params)).toString());
            Utils.jsonRequestPost2(params, "/Account/updateProfile.json", callback, null);
        } catch (Exception e) {
            // Any exception while building or sending is only logged, and no dialog is shown.
            Log.d(TAG, "Error submitting profile: " + e, e);
        }

    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view accepts focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void getCurrentProfile() {
        JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Reads address_lat and address_lng from the "detail" object; if either read
                    // fails, the value not yet set stays 0 and submitProfile leaves coordinates
                    // out.
                    addressLat = jsonObject.getJSONObject("detail").getDouble("address_lat");
                    addressLng = jsonObject.getJSONObject("detail").getDouble("address_lng");
                } catch (Exception e) {
                    Log.d(TAG, "Error retrieve detail: " + e);
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        HashMap<String, String> params = new HashMap<String, String>();
        // The member is named by email, as MemberProfile.reload does.
        params.put("defaultEmail", MemberProfile.getProfile().getEmail());
        Utils.jsonRequestPost2(params, "/Account/getProfileByEmail.json", callback, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code used by both address listeners.
        if (requestCode == LocationPickerActivity.REQUEST_LOCATION_CODE) {
            Log.d(TAG, "LocationPickerActivity: OK");
            // The picker reports a chosen place with RESULT_FIRST_USER, not RESULT_OK; any other
            // result leaves the address and coordinates unchanged.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                inputAddress.setText(data.getStringExtra("address"));
                // Missing extras default to 0.0, which submitProfile treats as unknown and does
                // not send.
                addressLat = data.getDoubleExtra("srcLat", 0.0d);
                addressLng = data.getDoubleExtra("srcLng", 0.0d);
            }
        }
    }

}
