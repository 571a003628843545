/*
 * Attempts a silent Google sign-in for an activity and reports the outcome through two abstract
 * callbacks. login builds a GoogleApiClient auto-managed by that activity and calls silentSignIn.
 * A result that is already available is handled at once; otherwise it is handled in a result
 * callback. Either way it is handled on the UI thread: success calls gotoNextStep, and failure
 * first stops auto-management and then calls onFailed.
 */
package tv.beldavik.myninmedia.core;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import tv.beldavik.myninmedia.R;

public abstract class GoogleLoginSilent {
    private static final String TAG = GoogleLoginSilent.class.getSimpleName();
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * The Context must be an AppCompatActivity, since it is cast for enableAutoManage and for
     * runOnUiThread; anything else throws ClassCastException. Each call builds and auto-manages a
     * new client.
     */
    public void login(final Context mContext) {

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(mContext.getString(R.string.default_web_client_id))
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .enableAutoManage((AppCompatActivity) mContext, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // isDone is true when a cached, valid sign-in can be returned at once; get() then returns
        // without blocking.
        final OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (pendingResult.isDone()) {

            // There's immediate result available.
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"There's immediate result available!");

                    // On success the client stays auto-managed by the activity.
                    if (pendingResult.get().isSuccess()) {
                        gotoNextStep();
                    } else {
                        // lets the full sign-in manage its own client on this activity
                        mGoogleApiClient.stopAutoManage((AppCompatActivity) mContext);
                        onFailed();
                    }
                }
            });
        }
        else {
            // There's no immediate result ready, wait for the async callback.
            pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull final GoogleSignInResult result) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG,"There's no immediate result ready, displays some progress indicator and " +
                                "waits for the async callback!");

                            if (result.isSuccess()) {
                                gotoNextStep();
                            } else {
                                // Stopping comes before onFailed so that an onFailed which builds
                                // a GoogleLogin on the same activity finds the auto-manage slot
                                // free; otherwise enableAutoManage there would throw.
                                mGoogleApiClient.stopAutoManage((AppCompatActivity) mContext);
                                onFailed();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Called on the UI thread after a successful silent sign-in, with the client still attached to
     * the activity.
     */
    public abstract void gotoNextStep();

    /**
     * The silent sign-in failed, for example when the account's access was revoked.
     */
    public abstract void onFailed();
}
