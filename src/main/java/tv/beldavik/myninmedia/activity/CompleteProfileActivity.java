/*
 * Collects the user's mobile number, converts it to E.164 with Indonesia as the default region,
 * and saves it to the account on the server. Tapping the button or the keyboard's done key reads a
 * remote config flag. If the flag calls for SMS verification, the app sends an SMS with a random
 * token to the entered number. A broadcast receiver then waits for that exact text from that exact
 * number before saving. Without the flag, the number is saved after a plain confirmation. The
 * msisdn field, the receiver and the resend timer are shared between these steps, and
 * stopSmsService tears down the last two.
 */
package tv.beldavik.myninmedia.activity;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.iwgang.countdownview.CountdownView;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.ConfigUtils;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.SmsListener;
import tv.beldavik.myninmedia.core.SmsUtils;
import tv.beldavik.myninmedia.core.Utils;

public class CompleteProfileActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous callbacks can pass it as a context.
     */
    AppCompatActivity mContext;
    private final String TAG = CompleteProfileActivity.class.getSimpleName();
    FloatingActionButton fab;
    EditText inputMobile = null;
    TextInputLayout inputLayoutMobile;

    /**
     * numberIsValid writes the E.164 form here. sendVerification, the SMS receiver and
     * updateProfile all read it, so numberIsValid must run before them.
     */
    String msisdn;

    /**
     * Both are needed: SEND_SMS to send the token and RECEIVE_SMS to see it arrive back.
     */
    final String VERIFICATION_PERMISSIONS[] = new String[]{
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS
    };
    /**
     * onRequestPermissionsResult matches this code to resume sendVerification.
     */
    final int ACTION_PERMISSION_REQUEST = 991;
    SmsListener smsListener;
    final Handler timerResend = new Handler();
    /**
     * The value is in milliseconds: 30 * 1000 = 30000 ms, so the button comes back after 30
     * seconds.
     */
    final long resendSeconds = 30 * 1000;
    /**
     * Kept in a field so stopSmsService can cancel the pending re-show.
     */
    Runnable postDelayedResend;

    ViewGroup countdownContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_profile);

        mContext = this;

        Utils.firebaseAnalyticsLogEvent(this, getClass().getCanonicalName(), getClass().getSimpleName(), "Activity");

        View header = findViewById(R.id.custom_header);
        ((ImageView) header.findViewById(R.id.card_item_img)).setImageResource(R.drawable.ic_mobile_integration);
        ((TextView) header.findViewById(R.id.card_item_title)).setText("Nomor telephone");
        ((TextView) header.findViewById(R.id.card_item_description)).setText("Masukkan nomor HP anda, dan kami aplikasi akan memverifikasi melalui SMS. Anda akan dikenakan biaya SMS yang berlaku.");

        countdownContainer = findViewById(R.id.timer_container);

        inputLayoutMobile = findViewById(R.id.input_layout_mobile);
        inputMobile = findViewById(R.id.input_mobile);
        // The keyboard's done key runs the same path as the button.
        inputMobile.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doUpdate();
                    handled = true;
                }
                return handled;
            }
        });

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUpdate();

            }
        });
    }

    private void doUpdate() {
        // The server config decides the path. The callback gets the value as a string, and only an
        // exact "1" selects SMS verification.
        ConfigUtils.getConfig("mobile_validation", new ConfigUtils.OnConfigRetrieved(CompleteProfileActivity.this.mContext) {
            @Override
            public void onRetrieve(String apply) {
                if (apply.equals("1")) {
                    // On this path the number is checked inside sendVerification, after the
                    // permissions are in place, not here.
                    DialogUtils.createConfirmDialogWarning(CompleteProfileActivity.this.mContext, "Verifikasi nomor HP", "Untuk menjalankan aplikasi, diharuskan memverifikasi nomor HP. Dengan ini saya setuju untuk mengirimkan verifikasi SMS, dan dikenakan biaya SMS yang berlaku.", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            CompleteProfileActivity.this.sendVerification();
                            sweetAlertDialog.dismiss();
                        }
                    }).show();
                } else if (CompleteProfileActivity.this.numberIsValid()) {
                    DialogUtils.createConfirmDialogWarning(CompleteProfileActivity.this.mContext, "Nomor HP benar?", "Apakah nomor HP yang anda masukkan sudah benar?.", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            try {
                                // Failures here are only logged; the user sees no dialog.
                                CompleteProfileActivity.this.updateProfile();
                            } catch (Exception e) {
                                Log.d(CompleteProfileActivity.this.TAG, "Problem when updating mobile!");
                            }
                        }
                    }).show();
                }
            }
        });
    }


    /**
     * Check if number is valid
     *
     * @return true if the entered number parses as an Indonesian number
     */

    public boolean numberIsValid() {
        boolean valid = false;

        // The field is overwritten even when parsing later fails, so it holds the raw trimmed text
        // until a parse succeeds.
        msisdn = inputMobile.getText().toString().trim();
        if (msisdn.isEmpty()) {
            inputLayoutMobile.setError("Masukkan nomor handphone anda!");
            requestFocus(inputMobile);
        } else {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // "ID" is the region assumed for numbers written without a country code. A local
                // number with a leading 0 is read as Indonesian and formatted with +62 in place of
                // the 0. A number that already starts with + keeps its own country code.
                Phonenumber.PhoneNumber idPhoneNumber = phoneUtil.parse(msisdn, "ID");
                msisdn = phoneUtil.format(idPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                Log.d(TAG, "Phone: " + msisdn);
                valid = true;
            } catch (NumberParseException e) {
                inputLayoutMobile.setError("Nomor telephone yang anda masukkan tidak benar!");
                requestFocus(inputMobile);
            }
        }

        return valid;
    }


    private void sendVerification() {
        // Without both permissions, the request dialog is shown and this method ends.
        // onRequestPermissionsResult calls it again once they are granted.
        if (!Utils.hasPermissions(this, VERIFICATION_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, VERIFICATION_PERMISSIONS, ACTION_PERMISSION_REQUEST);
        } else if (numberIsValid()) {

            // Removes any receiver and timer left from an earlier attempt, so a resend leaves only
            // one of each active.
            stopSmsService();

            // The random UUID makes the text unique to each attempt, so an older or unrelated SMS
            // cannot match it.
            final String smsMessage = "Beldavik verifikasi: " + UUID.randomUUID();
            Log.d(TAG, "TO: " + msisdn + ", verification SMS sent");
            // The SMS goes to the entered number itself and only comes back to this device if that
            // number belongs to it. The completion callback does nothing.
            SmsUtils.sendSMS(mContext, msisdn, smsMessage, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    return null;
                }
            });

            // The button stays hidden until the timer shows it again, which blocks repeat sends
            // during the wait.
            fab.setVisibility(View.GONE);

            countdownContainer.setVisibility(View.VISIBLE);
            postDelayedResend = new Runnable() {
                @Override
                public void run() {
                    fab.setVisibility(View.VISIBLE);
                    countdownContainer.setVisibility(View.GONE);
                }
            };
            timerResend.postDelayed(postDelayedResend, resendSeconds);

            CountdownView resendCountdown = countdownContainer.findViewById(R.id.timer_countdown);
            // The countdown starts from 31000 ms, one second more than the 30000 ms timer that
            // then hides it.
            resendCountdown.start(resendSeconds + 1000);

            smsListener = new SmsListener() {
                @Override
                public void onSmsReceive(String orgMsisdn, String orgMessage) {
                    // Both sender and body must match exactly. The sender is compared with the
                    // E.164 string built by numberIsValid.
                    if (orgMessage.equals(smsMessage) && orgMsisdn.equals(msisdn)) {
                        Log.d(TAG, "YES number is verified!");
                        // Cancelling the timer here leaves the button hidden and the countdown
                        // showing while the profile is saved.
                        stopSmsService();
                        submitData();

                    } else {
                        Log.d(TAG, "From: " + orgMsisdn + ", message: " + orgMessage + ", not SMS verification!");
                    }
                }
            };

            // This is the system broadcast action for an incoming SMS; it delivers the message
            // data to the receiver.
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            this.registerReceiver(smsListener, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver so it does not stay attached after the activity ends.
        stopSmsService();
    }

    private void stopSmsService() {
        try {
            // unregisterReceiver throws if the receiver was never registered or was already
            // removed. The exception is ignored, so this can be called before any verification and
            // more than once.
            this.unregisterReceiver(smsListener);
        } catch (Exception e) {

        }

        try {
            timerResend.removeCallbacks(postDelayedResend);
        } catch (Exception e) {
        }
    }


    private void submitData() {
        // Clears any earlier error message on the field before saving.
        inputLayoutMobile.setErrorEnabled(false);

        try {
            updateProfile();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error updating profile: " + e, e);

            // If the save request cannot be started, the screen closes.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty: nothing is granted.
                boolean allPermissionGranted = grantResults.length > 0;
                // A single denial fails the whole check; for example, results [GRANTED, DENIED]
                // give false.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                    }
                }
                if (!allPermissionGranted) {
                    Toast.makeText(mContext, "Untuk menjalankan aplikasi ini semua ijin harus diberikan.", Toast.LENGTH_LONG).show();

                    // Without the permissions there is no way to verify, so the screen closes.
                    finish();
                } else {
                    // Runs again now that both permissions are granted, and this time passes the
                    // permission check.
                    sendVerification();
                }
                return;
            }

        }
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    private void updateProfile() throws Exception {
        JsonCallback callback = new JsonCallback(CompleteProfileActivity.this.mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                DialogUtils.createOkDialog(CompleteProfileActivity.this.mContext, "Perubahan berhasil", "Perubahan profile berhasil!", new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                        sweetAlertDialog.dismiss();

                        // Reloads the cached member profile so the next screen sees the new
                        // number. Finishing removes this screen, so Back does not return to it.
                        MemberProfile.reload(CompleteProfileActivity.this);
                        Intent intent = new Intent(CompleteProfileActivity.this, Main2Activity.class);
                        CompleteProfileActivity.this.startActivity(intent);
                        CompleteProfileActivity.this.finish();
                    }

                }).show();
            }

            @Override
            public void onUnsuccess(JSONObject jsonObject) {
                DialogUtils.createErrorDialog(CompleteProfileActivity.this.mContext, "Perubahan gagal", "Perubahan profil gagal, data yang anda masukkan tidak valid atau terjadi duplikasi data, mohon ulangi!", new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        CompleteProfileActivity.this.inputLayoutMobile.setError("Nomor telephone yang anda masukkan tidak benar, mohon ulangi!");
                        CompleteProfileActivity.this.requestFocus(CompleteProfileActivity.this.inputMobile);
                    }
                }).show();
            }

            @Override
            public void onFailure(Exception e) {
                DialogUtils.createErrorDialog(CompleteProfileActivity.this.mContext, "Perubahan gagal", "Perubahan profil gagal, data yang anda masukkan tidak valid atau terjadi duplikasi data, mohon ulangi!", new SweetAlertDialog.OnSweetClickListener() {
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        CompleteProfileActivity.this.inputLayoutMobile.setError("Nomor telephone yang anda masukkan tidak benar, mohon ulangi!");
                        CompleteProfileActivity.this.requestFocus(CompleteProfileActivity.this.inputMobile);
                    }
                }).show();
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // The account to update is identified by the email of the currently loaded profile.
        params.put("email", MemberProfile.getProfile().getEmail());
        // Uses the value set by the most recent numberIsValid call.
        params.put("mobile", msisdn);

        Log.d(this.TAG, "Params value: " + params);
        Utils.jsonRequestPost2(params, "/Account/updateMobile.json", callback, null);

    }
}
