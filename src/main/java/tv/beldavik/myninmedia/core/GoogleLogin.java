/*
 * Drives Google sign-in for an activity and registers the account with the app's server. The
 * constructor builds a GoogleApiClient, auto-managed by the activity, that requests email and an
 * ID token. signIn launches the picker with RC_SIGN_IN, and the activity must pass the result to
 * onActivityResult, which calls handleSignInResult. That method saves the email to preferences and
 * DefaultInit, posts the profile and FCM token to /Account/signUp.json, updates MemberProfile,
 * calls onSuccess or onFailed, and finishes the activity. signOut connects the client, revokes
 * access, clears the preference file, and finishes once the user confirms.
 */
package tv.beldavik.myninmedia.core;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.Splash;

public abstract class GoogleLogin
    implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * onActivityResult does not check the request code, so the host must forward only results
     * carrying this one.
     */
    public static final int RC_SIGN_IN = 7;
    private GoogleApiClient mGoogleApiClient = null;
    private final String TAG = GoogleLogin.class.getSimpleName();

    /**
     * Used to launch the sign-in intent, show dialogs and toasts, read preferences, and finish
     * after sign-in or sign-out.
     */
    private final AppCompatActivity mContext;

    public GoogleLogin(final AppCompatActivity context) {

        mContext = context;

        Log.d(TAG,"Default web client id: " + context.getString(R.string.default_web_client_id));

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .build();

        // enableAutoManage ties connect and disconnect to the activity's lifecycle and routes
        // unresolved connection errors to onConnectionFailed. An activity can auto-manage only one
        // such client, which is why GoogleLoginSilent stops its own first.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
            .enableAutoManage(context, this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();
    }

    public void signOut() {
        // The progress dialog stays up until revokeAccess reports back and is dismissed only in
        // that result path.
        final Dialog dialog = Utils.createProgressDialog(mContext);
        dialog.show();

        // revokeAccess needs a connected client, so the work starts from onConnected, after the
        // connect() call below, instead of running directly.
        final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                        // runOnUiThread keeps the preference clearing and dialogs on the UI thread
                        // whichever thread delivers the result. The returned Status is not
                        // examined, so the local session is cleared in every case.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //>> delete session
                                String prefName = mContext.getResources().getString(R.string.pref_name);
                                SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(prefName,0);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Removes every key in the file named by R.string.pref_name, the
                                // same file sign-in writes defaultEmail to (mode 0 is
                                // MODE_PRIVATE). commit writes synchronously, so the file is empty
                                // before the dialog appears.
                                editor.clear();
                                editor.commit();

                                dialog.dismiss();

                                DialogUtils.createOkDialog(mContext,"Logout berhasil!",
                                        "Saat ini anda sudah logout dari aplikasi, anda bisa login kembali dengan menjalankan ulang aplikasi ini.\nTerima kasih,salam\n- Beldavik",
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                mContext.finish();
                                            }
                                        }).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int i) {}
        };

        mGoogleApiClient.registerConnectionCallbacks(connectionCallbacks);
        mGoogleApiClient.connect();
    }

    public void signIn() {
        try {
            // Any exception while building or launching the intent goes to Utils.sendError and
            // leaves the activity open.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            mContext.startActivityForResult(signInIntent, RC_SIGN_IN);
        } catch (Exception ex) {
            Utils.sendError(GoogleLogin.class,ex);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Exceptions from anywhere in handleSignInResult, including its log line before the
            // inner try, land in the catch below and go to Utils.sendError instead of onFailed.
            handleSignInResult(result);
        } catch (Exception ex) {
            Utils.sendError(GoogleLogin.class,ex);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {
            try {
                // Signed in successfully, show authenticated UI.
                GoogleSignInAccount acct = result.getSignInAccount();

                Log.e(TAG, "display name: " + acct.getDisplayName());

                String personName = acct.getDisplayName();
                // Fallback image address kept when the account has no photo. In that case
                // getPhotoUrl returns null and toString throws, which the inline catch absorbs.
                String personPhotoUrl = "https://cdn.shopify.com/s/files/1/1559/8975/t/3/assets/noimage.jpg";
                try { personPhotoUrl = acct.getPhotoUrl().toString(); } catch(Exception ex) { Log.e(TAG,"Error no picture available!"); }
                final String email = acct.getEmail();

                String fcmToken = FirebaseInstanceId.getInstance().getToken();

                HttpParams params = HttpParams.createInstance();
                params.put("email",email);
                params.put("name",personName);
                params.put("photoUrl",personPhotoUrl);
                params.put("fcmToken",fcmToken);

                //>> save to shared preferences
                SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.pref_name),0);
                SharedPreferences.Editor editor = prefs.edit();
                // The email is saved before the server call, so it stays in preferences and
                // DefaultInit even when sign-up then fails.
                editor.putString("defaultEmail",email);
                DefaultInit.defaultEmail = email;
                editor.commit();

                // OkHttp calls this on a background thread. The profile update and onSuccess are
                // posted to the UI thread, but onFailed is called directly on that background
                // thread, so implementations must switch threads before touching views.
                Callback callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException ex) {
                        onFailed(ex);

                        mContext.finish();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            final String responseStr = response.body().string();

                            Log.d(TAG,"Sign In response: " + responseStr);

                            try {
                                final JSONObject jsonRaw = new JSONObject(responseStr);

                                // A successful HTTP response whose JSON has success false becomes
                                // an exception, so it shares the malformed-JSON path and ends in
                                // onFailed.
                                if (jsonRaw.getBoolean("success")) {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //>> update profile
                                            MemberProfile.updateFromJson(mContext, responseStr);

                                            onSuccess(jsonRaw);
                                        }
                                    });
                                } else {
                                    throw new Exception("Error signin profile");
                                }
                            } catch (Exception ex) {
                                Log.d(TAG, "Error updating profile after google login! " + ex, ex);
                                onFailed(ex);
                            }
                        } else {
                            // The body is closed unread; a 500 response, for example, yields
                            // onFailed with "Sign up failed, status 500".
                            response.close();
                            onFailed(new IOException("Sign up failed, status " + response.code()));
                        }

                        // Reached after every branch above, so the activity also finishes on
                        // success. On success the UI-thread runnable has only been queued, so
                        // finish can be requested before onSuccess runs.
                        mContext.finish();
                    }
                };

                Utils.jsonRequestPost(params.getMap(),"/Account/signUp.json",callback);

                Log.e(TAG, "Name: " + personName + ", email: " + email + ", Image: " + personPhotoUrl);
            } catch (Exception ex) {
                // Errors while reading the account or starting the request show a toast and are
                // reported. The activity is not finished, and neither onSuccess nor onFailed is
                // called.
                Toast.makeText(mContext,"Error signing to google! " + ex.getMessage(),Toast.LENGTH_LONG).show();

                Log.e(TAG, "Failed login because:" + ex, ex);
                Utils.sendError(Splash.class,ex);
            }
        } else {
            // An unsuccessful Google result, such as the user cancelling the picker, ends with a
            // toast and finish without calling onFailed.
            Toast.makeText(mContext,"Problem signing to google!",Toast.LENGTH_LONG).show();
            Log.d(TAG,"Failed login because:" + result.getStatus().getStatusMessage());

            mContext.finish();
        }
    }

    /**
     * Only logged; neither abstract callback is notified.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Receives the network or response error and runs on the OkHttp callback thread.
     */
    public abstract void onFailed(Exception ex);

    /**
     * Receives the parsed sign-up response on the UI thread, after MemberProfile has been updated
     * from the same text.
     */
    public abstract void onSuccess(JSONObject json);
}
