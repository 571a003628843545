/*
 * Acts as the launch screen: it checks the app version against a server minimum, asks for the
 * listed permissions, restores or creates the stored device identity, signs the user in, and then
 * routes to the disclaimer, profile completion or main screen. Each stage starts the next from a
 * callback. The version response calls requestPermision, the permission result calls initApp, and
 * the login callbacks call gotoNextStep. Most failures end in an error dialog, toast or plain
 * finish that closes the activity. Shared state lives in static DefaultInit fields and in the
 * MemberProfile holder rather than in this activity.
 */
package tv.beldavik.myninmedia.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.github.ybq.android.spinkit.style.DoubleBounce;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import tv.beldavik.myninmedia.BeldavikApplication;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.DefaultInit;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.GoogleLogin;
import tv.beldavik.myninmedia.core.GoogleLoginSilent;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class Splash extends AppCompatActivity {
    private static final String TAG = Splash.class.getSimpleName();
    GoogleLogin googleLogin = null;
    /**
     * Only results with this request code are passed on to googleLogin in onActivityResult; a
     * result with any other code closes the activity.
     */
    private final int RC_SIGN_IN = 7;
    /**
     * Delay in milliseconds before routing after a silent login, used by gotoNextStep(boolean).
     */
    private final int SPLASH_TIME_OUT = 1000;
    AppCompatActivity mContext;
    int requestRetry = 0;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the prompt
     * started in requestPermision.
     */
    public static final int MY_PERMISSION_REQUEST = 999;
    /**
     * Every entry must be granted for the app to continue; a single denial finishes the activity.
     */
    public static final String[] PERMISSIONS =
            {
                    Manifest.permission.INTERNET,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED

            };

    public Splash() {
        mContext = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Set here rather than in the constructor because the callbacks below pass mContext to
        // dialogs and need the created activity.
        mContext = this;

        // The event name is the activity's canonical class name followed by "#app_start".
        Utils.firebaseAnalyticsLogEvent(this.mContext, mContext.getClass().getCanonicalName() + "#app_start", "app_start", "Activity");

        // Starts the chain that leads to login; everything after the version check runs from its
        // callbacks.
        checkVersion();

        // Launch extras are only logged here; gotoNextStep reads notificationData from the intent
        // itself.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);

            }
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        DoubleBounce doubleBounce = new DoubleBounce();
        progressBar.setIndeterminateDrawable(doubleBounce);

        // initApp, reached only through the version and permission callbacks, is what loads or
        // creates this id.
        Log.i("INIT", "Device ID: " + DefaultInit.myDeviceId);
    }

    /**
     * The returned value is discarded and a failure is only logged, so the version check below
     * goes ahead regardless.
     */
    private void resetVersion() {
        try {
            Utils.getVersionCode();
        } catch (Exception e) {
            Log.d(TAG, "Error set version code! " + e, e);
        }
    }

    private void checkVersion() {
        // Set before the request so later code reading DefaultInit.serverBaseUrl sees the
        // configured value.
        DefaultInit.serverBaseUrl = getResources().getString(R.string.server_base_url);
        resetVersion();
        JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                //cek version
                try {
                    // Example: minVer 12 with versionCode 10 shows the update dialog and stops the
                    // chain; minVer 10 with versionCode 10 passes, since only a strictly greater
                    // minimum blocks.
                    int minVer = jsonObject.getInt("minVer");
                    if (minVer > DefaultInit.versionCode) {
                        //show dialog
                        DialogUtils.createErrorDialog(Splash.this.mContext,
                                "Versi aplikasi tidak valid!",
                                "Versi aplikasi yang anda gunakan tidak valid, silahkan update melalui Google PlayStore atau Apple Apps Store!",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        String appPackageName = BeldavikApplication.getApplicationPackageName();
                                        try {
                                            // Tries the store app's market URI first; if no
                                            // activity handles it, the same listing opens through
                                            // the https link instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        // The activity closes after redirecting, so an outdated
                                        // version never reaches the permission step.
                                        finish();
                                    }
                                }).show();
                    } else {
                        Log.d(Splash.TAG, "Version check passed!");
                        requestPermision();
                    }
                } catch (Exception e) {
                    // A response without a readable integer minVer, or any exception in the branch
                    // above, is shown as a connection problem and closes the activity.
                    DialogUtils.createErrorDialog(Splash.this.mContext,
                            "Connection Problem!",
                            "Sedang terjadi masalah dengan koneksi, mohon mencoba kembali!",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    finish();
                                }
                            }).show();
                }
            }

            @Override
            public void onUnsuccess(JSONObject jsonObject) {
                // The server may supply its own title and message; without both keys a generic
                // connection dialog is shown instead.
                if (jsonObject.has("title") && jsonObject.has("msg")) {
                    try {
                        DialogUtils.createErrorDialog(Splash.this.mContext,
                                jsonObject.getString("title"),
                                jsonObject.getString("msg"),
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        finish();
                                    }
                                }).show();
                    } catch (Exception e) {

                    }
                } else {
                    DialogUtils.createErrorDialog(Splash.this.mContext,
                            "Connection Problem!",
                            "Sedang terjadi masalah dengan koneksi, mohon mencoba kembali!",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    finish();
                                }
                            }).show();
                }
                // Runs after the dialog has been shown.
                super.onUnsuccess(jsonObject);
            }

            @Override
            public void onFailure(Exception e) {
                // Transport failures, as opposed to an error response, get the generic dialog;
                // closing it ends the activity.
                DialogUtils.createErrorDialog(Splash.this,
                        "Connection Problem!",
                        "Sedang terjadi masalah dengan koneksi, mohon mencoba kembali!",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                finish();
                            }
                        }).show();
            }

        };
        // The request carries no properties.
        Map<String, String> properties = new HashMap<>();
        Utils.jsonRequestPost2(properties, "/General/getMinimumVersion.json", callback, null, false);
    }

    /**
     * Chooses between silent and interactive login. A stored profile together with a default email
     * counts as a previous login and a silent login is tried; otherwise a new device id is saved
     * and interactive sign-in starts. Any exception is only logged, leaving the activity open on
     * its spinner.
     */
    private void initApp() {
        try {
            final String prefName = getResources().getString(R.string.pref_name);
            SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
            DefaultInit.myDeviceId = prefs.getString("myDeviceId", null);
            DefaultInit.defaultEmail = prefs.getString("defaultEmail", null);

            String jsonProfileString = prefs.getString("myProfile", null);
            // A profile stored without an email is treated as no login at all.
            if (jsonProfileString != null && DefaultInit.defaultEmail != null) {
                Log.d(TAG, "member already login! " + jsonProfileString);
                // login silent
                GoogleLoginSilent googleLoginSilent = new GoogleLoginSilent() {

                    @Override
                    public void gotoNextStep() {
                        // The profile is reloaded before routing because gotoNextStep reads it
                        // from MemberProfile.
                        MemberProfile.reload(Splash.this.mContext);
                        // Takes the delayed path, so routing happens SPLASH_TIME_OUT after the
                        // silent login succeeds.
                        Splash.this.gotoNextStep(true);
                    }

                    @Override
                    public void onFailed() {
                        // The account has to be chosen again, as at a first start.
                        initGoogle();
                    }
                };
                googleLoginSilent.login(this);
            } else {
                // A fresh id is generated whenever this branch runs, replacing any id already
                // saved under myDeviceId.
                DefaultInit.myDeviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("myDeviceId", DefaultInit.myDeviceId);
                // commit writes synchronously, so the id is stored before sign-in begins.
                editor.commit();

                initGoogle();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error init apps " + e, e);
        }
    }

    /**
     * Results arriving in onActivityResult with RC_SIGN_IN are handed to the googleLogin set here.
     * Success routes on at once, without the delay used after a silent login, and failure closes
     * the activity.
     */
    private void initGoogle() {
        Log.d(TAG, "Login to google to get user detail...");
        googleLogin = new GoogleLogin(this) {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Splash.this.gotoNextStep();
            }

            @Override
            public void onFailed(Exception e) {
                Splash.this.finish();
            }
        };
        googleLogin.signIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // googleLogin is assigned only in initGoogle, so this branch relies on sign-in having been
        // started there.
        if (requestCode == RC_SIGN_IN) {
            googleLogin.onActivityResult(requestCode, resultCode, data);
            return;
        }
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * When everything is already granted the system prompt is skipped and initApp runs at once;
     * otherwise initApp waits for onRequestPermissionsResult.
     */
    private void requestPermision() {
        if (!Utils.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, MY_PERMISSION_REQUEST);
        } else {
            initApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty: nothing is granted.
                boolean allPermissionGranted = grantResults.length > 0;
                // Example: results {GRANTED, DENIED} leave the flag false and the activity closes
                // after the toast; only all GRANTED keeps it true.
                for (int i = 0; i < grantResults.length; i++) {
                    if (!(grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                        allPermissionGranted = false;
                    }
                }
                if (!allPermissionGranted) {
                    // The toast tells the user every permission is required, then the activity
                    // closes.
                    Toast.makeText(mContext, "Untuk menjalankan aplikasi ini semua ijin harus diberikan.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    initApp();
                }
                break;
            }

            default:
                break;
        }
    }

    private boolean checkMemberRegisteredToDevice() {
        return true;
    }

    /**
     * Routes on the loaded profile. A missing profile shows the connection dialog. Otherwise the
     * disclaimer is shown until its flag in the default preferences is true. After that, a profile
     * with no mobile number goes to profile completion and any other to the main screen. Each path
     * that opens a screen also finishes this one.
     */
    private void gotoNextStep() {

        if (MemberProfile.getProfile() == null) {
            DialogUtils.createErrorDialog(mContext,
                    "Connection Problem!",
                    "Sedang terjadi masalah dengan koneksi, mohon mencoba kembali!",
                    new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            finish();
                        }
                    }).show();

            Log.d(TAG, "SOMTHING WRONG!");
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BeldavikApplication.getAppContext());
            // Defaults to false, so a first run with no stored flag always goes through the
            // disclaimer.
            boolean startDisclaimer = preferences.getBoolean("startAppDisclaimer", false);

            if (!startDisclaimer) {
                Intent intent = new Intent(Splash.this, DisclaimerActivity.class);
                intent.putExtra("requestCode", DisclaimerActivity.DISCLAIMER_LOGIN);
                // The terms screen forwards it to the main screen once accepted.
                intent.putExtra("notificationData", getIntent().getStringExtra("notificationData"));
                startActivity(intent);
                finish();
                return;
            }
            try {
                // An exception from here on is logged and skips the finish call, leaving this
                // activity open.
                if (MemberProfile.getProfile().getMobile() == null) {
                    Log.d(TAG, "Opening complete profile activity!");
                    Intent intent = new Intent(Splash.this, CompleteProfileActivity.class);
                    startActivity(intent);
                } else {
                    Log.d(TAG, "User already login, no need to get google account! Detail: " + MemberProfile.getJson());
                    Intent intent = new Intent(Splash.this, Main2Activity.class);
                    // Present only when the launch intent carried it; otherwise null is forwarded.
                    String notificationData = getIntent().getStringExtra("notificationData");
                    intent.putExtra("notificationData", notificationData);
                    startActivity(intent);
                }
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e, e);
            }
        }
    }

    /**
     * The flag is never read; this overload only defers gotoNextStep() by SPLASH_TIME_OUT, 1000
     * ms. new Handler() binds to the calling thread's looper, so it must be called on a thread
     * that has one.
     */
    private void gotoNextStep(boolean delayed) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoNextStep();
            }
        }, SPLASH_TIME_OUT);

    }

}
