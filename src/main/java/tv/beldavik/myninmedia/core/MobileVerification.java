/*
 * Confirms a phone number by waiting on this device for an incoming SMS that contains a known
 * code. verifyRemoteSms posts the number and member id to the server and matches incoming SMS
 * against the code in its reply. verifyLocalSms sends its own SMS carrying a random UUID to the
 * number and matches against that. Both flows validate and normalise the number, ask for
 * confirmation, register an SMS receiver and arm a timer that reports failure after timeOut unless
 * a match came first. stopSmsService tears down the dialog, receiver and timer, and subclasses
 * supply onVerified, which runs on the UI thread after a match.
 */
package tv.beldavik.myninmedia.core;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * SMS mobile verification
 */
public abstract class MobileVerification {
    private static final String TAG = MobileVerification.class.getSimpleName();
    /**
     * Same object as mActivity, held as a Context for dialogs and receiver registration.
     */
    final Context mContext;
    final AppCompatActivity mActivity;
    /**
     * Rewritten in E.164 form by numberIsValid, so the request and the SMS use the normalised
     * number.
     */
    String msisdn;
    SmsListener smsListener;
    /**
     * A Handler created on the constructing thread, so construction must happen on a thread with a
     * Looper; it runs postDelayedResend once timeOut elapses.
     */
    final Handler timerResend = new Handler();
    Runnable postDelayedResend;
    Dialog progressBarVerification = null;
    /**
     * Set true by the SMS listener on a match; the timeout runnable checks it so that it does not
     * report failure after a success.
     */
    boolean mobileVerified = false;
    String confirmTitle = "Verifikasi nomor HP";
    String confirmText = "Kami akan memverifikasi nomor HP Anda, dan anda akan dikenakan biaya tarif NORMAL SMS!";
    /**
     * Replaced by the server's "code" before the remote flow's timer starts; messages are matched
     * with contains(), so the code may appear anywhere in the SMS text.
     */
    private String remoteVerificationCode = "XXXXXXX";
    long timeOut = 30 * 1000; // 30 second resend

    /**
     * Subclasses implement onVerified(), called once the number is verified
     */
    public MobileVerification(final AppCompatActivity mActivity, String msisdn, long timeOut) {
        this.mActivity = mActivity;
        this.mContext = mActivity;
        this.msisdn = msisdn;
        this.timeOut = timeOut;
    }

    public void setConfirmTitle (String confirmTitle) {
        this.confirmTitle = confirmTitle;
    }

    public void setConfirmText (String confirmText) {
        this.confirmText = confirmText;
    }

    /**
     * Method for server-side remote verification<br>
     * Abstract method onVerified must be implemented if verified!
     */
    public void verifyRemoteSms() {
        if (numberIsValid()) {
            // Reset before each attempt so a previous success does not satisfy the timeout check.
            mobileVerified = false;
            // waiting for verification code from server, success or not
            progressBarVerification = Utils.createProgressDialog(mContext, "Mohon tunggu sebentar, dalam proses verifikasi!", timeOut,false);
            postDelayedResend = new Runnable() {
                @Override
                public void run() {
                    if (!mobileVerified) {
                        stopSmsService();
                        DialogUtils.createErrorDialog(mContext, "Verifikasi gagal",
                                "Nomor HP masih belum terverifikasi, mohon untuk mengulangi!", null).show();
                    }
                }
            };
            // Nothing is registered or sent until the user confirms this dialog.
            SweetAlertDialog sweetAlertDialog = DialogUtils.createConfirmDialogWarning(this.mContext, confirmTitle, confirmText,
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            smsListener = new SmsListener() {
                                @Override
                                public void onSmsReceive(String orgMsisdn, String orgMessage) {
                                    // verification
                                    if (orgMessage.contains(remoteVerificationCode)) {
                                        stopSmsService();
                                        mobileVerified = true;
                                        Toast.makeText(mContext.getApplicationContext(), "Nomor HP anda valid!",
                                                Toast.LENGTH_SHORT).show();
                                        // onVerified is posted to the UI thread and its exceptions
                                        // are logged, so a subclass error does not escape the
                                        // receiver callback.
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    onVerified();
                                                } catch (Exception e) {
                                                    Log.d(TAG, "Error while verification: " + e, e);
                                                }
                                            }
                                        });
                                        Log.d(TAG, "YES number is verified!");
                                    } else {
                                        Log.d(TAG, "From: " + orgMsisdn + ", message: " + orgMessage + ", not SMS verification!");
                                    }
                                }
                            };
                            HashMap<String, String> keyValue = new HashMap<String, String>();
                            keyValue.put("msisdn", msisdn);
                            // Requires a loaded member profile, because getProfile() can return
                            // null and this call would then throw.
                            keyValue.put("memberId", "" + MemberProfile.getProfile().getMemberId());
                            JsonCallback jsonCallback = new JsonCallback(mContext) {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    try {
                                        // A reply without "code" throws here and is routed to
                                        // onFailure, which shows the error and tears everything
                                        // down.
                                        remoteVerificationCode = jsonObject.getString("code");
                                        progressBarVerification.show();
                                        // The timeout starts only after the code arrives, so a
                                        // slow server reply does not eat into the wait for the
                                        // SMS.
                                        timerResend.postDelayed(postDelayedResend, timeOut);
                                        Log.d(MobileVerification.TAG, "Verification code received");
                                    } catch (Exception e) {
                                        Log.d(MobileVerification.TAG, "Error retrieve code " + e, e);
                                        onFailure(e);
                                    }
                                }

                                @Override
                                public void onUnsuccess(JSONObject json) {
                                    try {
                                        // Shows the server's "msg" text when present; the receiver
                                        // and dialog are removed either way.
                                        DialogUtils.createErrorDialog(MobileVerification.this.mContext, "Verifikasi gagal", json.getString("msg"), null).show();
                                    } catch (Exception e) {
                                        Log.d(MobileVerification.TAG, "Error on unsuccess " + e, e);
                                    }
                                    stopSmsService();
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    DialogUtils.createErrorDialog(MobileVerification.this.mContext, "Verifikasi gagal", "Masalah tidak diketahui!", null).show();
                                    stopSmsService();
                                }
                            };
                            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                            // The receiver is registered before the request is sent, so an SMS
                            // that arrives quickly is not missed.
                            mContext.registerReceiver(smsListener, filter);
                            Utils.jsonRequestPost2(keyValue, "/Account/verifyMobile.json", jsonCallback, null);
                            sweetAlertDialog.dismiss();
                        }
                    });
            sweetAlertDialog.show();
        }
    }

    /**
     * Method for client-side verification<br>
     * Abstract method onVerified must be implemented if verified!
     */
    public void verifyLocalSms() {
        // Reset even when the number turns out to be invalid, unlike the remote flow, which resets
        // only after validation.
        mobileVerified = false;
        if (numberIsValid()) {
            // waiting for the verification SMS, success or not
            progressBarVerification = Utils.createProgressDialog(mContext, "Mohon tunggu sebentar, dalam proses verifikasi!", timeOut, false);
            postDelayedResend = new Runnable() {
                @Override
                public void run() {
                    if (!mobileVerified) {
                        stopSmsService();
                        DialogUtils.createErrorDialog(mContext, "Verifikasi gagal",
                                "Nomor HP masih belum terverifikasi, mohon untuk mengulangi!", null).show();
                    }
                }
            };
            // random code and sms send, then listening sms
            final String randomCode = "" + UUID.randomUUID(); // random code for checking
            // The UUID makes each attempt's message unique, so an SMS from an earlier attempt
            // cannot match this one.
            final String smsMessage = "Beldavik verifikasi: " + randomCode;
            Log.d(TAG, "Verification code generated");
            SweetAlertDialog sweetAlertDialog = DialogUtils.createConfirmDialogWarning(this.mContext, confirmTitle, confirmText,
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // In this flow the dialog and timer start on confirmation, before the
                            // SMS is even sent.
                            progressBarVerification.show();
                            timerResend.postDelayed(postDelayedResend, timeOut);
                            // The SMS goes to the number being verified, so receiving it here
                            // shows that the number reaches this phone; the completion callback
                            // does nothing.
                            SmsUtils.sendSMS(MobileVerification.this.mContext, msisdn, smsMessage, new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    return null;
                                }
                            });
                            smsListener = new SmsListener() {
                                @Override
                                public void onSmsReceive(String orgMsisdn, String orgMessage) {
                                    // sms mobile verification
                                    if (orgMessage.contains(randomCode)) {
                                        stopSmsService();
                                        mobileVerified = true;
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    onVerified();
                                                } catch (Exception e) {
                                                    Log.d(TAG, "Error while verification: " + e, e);
                                                }
                                            }
                                        });
                                        Log.d(TAG, "YES number is verified!");
                                    } else {
                                        Log.d(TAG, "From: " + orgMsisdn + ", message: " + orgMessage + ", not SMS verification!");
                                    }
                                }
                            };
                            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                            // Registered after sendSMS is called, whereas the remote flow
                            // registers before sending its request.
                            mContext.registerReceiver(smsListener, filter);
                            sweetAlertDialog.dismiss();
                        }
                    });
            sweetAlertDialog.show();
        }
    }

    /**
     * Must be call to stopping sms service
     */
    public void stopSmsService() {
        // Each step has its own try, so one failure, such as unregistering a receiver that was
        // never registered, does not skip the rest; this lets the method be called more than once.
        try {
            if (progressBarVerification != null) {
                progressBarVerification.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            mContext.unregisterReceiver(smsListener);
        } catch (Exception e) {
        }
        try {
            timerResend.removeCallbacks(postDelayedResend);
        } catch (Exception e) {
        }
    }

    public boolean numberIsValid() {
        boolean isValid = false;
        // Empty input shows the error dialog and returns false without parsing.
        if (msisdn.isEmpty()) {
            DialogUtils.createErrorDialog(mContext, "Nomor HP tidak valid"
                    , "Nomor HP yang anda masukkan tidak valid, mohon untuk mengulangi!", null)
                    .show();
        } else {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // Parsed with Indonesia as the default region, so a local form such as 08123456789
                // becomes +628123456789; parse checks the form of the number, not whether it is
                // assigned.
                Phonenumber.PhoneNumber idPhoneNumber = phoneUtil.parse(msisdn, "ID");
                msisdn = phoneUtil.format(idPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                Log.d(TAG, "Phone: " + msisdn);
                isValid = true;
            } catch (NumberParseException e) {
                DialogUtils.createErrorDialog(mContext, "Nomor HP tidak valid"
                        , "Nomor HP yang anda masukkan tidak valid, mohon untuk mengulangi!", null)
                        .show();
            }
        }
        return isValid;
    }
    /**
     * Called on the UI thread after a matching SMS, once the receiver and timer have already been
     * stopped.
     */
    protected abstract void onVerified();

}
