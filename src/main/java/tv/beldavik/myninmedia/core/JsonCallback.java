/*
 * Adapts OkHttp's Callback so that every reply is handled on the UI thread of the Activity passed
 * in. A transport error goes to onFailure(Exception), and so does a reply that is not 2xx, is not
 * JSON or lacks a boolean "success". A reply with "success" true goes to onSuccess and one with
 * false goes to onUnsuccess. The failure paths also show a toast, and each path dismisses the
 * optional busy dialog after the subclass hook has run. The context must be an Activity, because
 * every path casts it in order to post to the UI thread.
 */
package tv.beldavik.myninmedia.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import tv.beldavik.myninmedia.BeldavikApplication;

/**
 * Callback abstraction for handling JSON response from server
 */
public abstract class JsonCallback implements Callback {
    /**
     * Optional dialog set by the caller; each handling path dismisses it only if it is still
     * showing.
     */
    private Dialog progressBar = null;
    private final Context mContext;
    private final String TAG;

    public JsonCallback(Context srcContext) {
        super();
        this.mContext = srcContext;
        // The log tag is the simple class name of the owning context, so log lines show which
        // screen issued the request.
        TAG = mContext.getClass().getSimpleName();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Setting busy dialog, dismissed once the response is handled
     * @param progressBar
     */
    public void setProgressBar(Dialog progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Hook for every failure, always invoked on the UI thread; it receives either the transport
     * IOException or the exception raised while checking or parsing the reply.
     */
    public abstract void onFailure(Exception e);

    public abstract void onSuccess(JSONObject jsonObject);

    /**
     * Called on the UI thread when the reply parses but "success" is false; it is empty by
     * default, so subclasses override it only when they need the server's reply.
     */
    public void onUnsuccess(JSONObject jsonObject) {}

    /**
     * Runs on OkHttp's worker thread, so all handling is posted to the Activity; if the subclass
     * hook itself throws, the toast is shown through the application context and the Activity is
     * finished.
     */
    @Override
    public void onFailure(Call call, final IOException e) {
        ((Activity) this.mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    onFailure(e);
                    Toast.makeText(mContext, "Komunikasi ke server gagal, mohon mencoba kembali!", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Error http: " + e, e);
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                } catch (Exception x) {
                    Toast.makeText(BeldavikApplication.getAppContext(), "Komunikasi ke server gagal, mohon mencoba kembali!", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Error: " + x, x);
                    ((Activity) mContext).finish();
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read in full before the status check so its text can be logged on any
        // failure; an OkHttp body can be consumed only once, so the string is kept here.
        final String responseString = response.body().string();
        try {
            if (!response.isSuccessful()) {
                // A non-2xx status, e.g. 500, is turned into an exception so it takes the same
                // failure path as bad JSON.
                throw new Exception("Server responses not success! Server status code: " + response.code());
            }

            final JSONObject jsonObject = new JSONObject(responseString);
            // getBoolean throws if "success" is missing or is not a boolean, which also lands in
            // the catch below.
            if (jsonObject.getBoolean("success")) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(jsonObject);
                        // Dismissal runs after onSuccess, and any error from dismissing is ignored
                        // so it does not reach the UI thread.
                        try {
                            if (progressBar != null && progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUnsuccess(jsonObject);
                        try {
                            if (progressBar != null && progressBar.isShowing()) {
                                progressBar.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Only the raw body is logged here; the exception itself is logged on the UI thread
            // below.
            Log.d(TAG, "JSON Failure: " + responseString);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(BeldavikApplication.getAppContext()
                                , "Komunikasi ke server gagal, mohon mencoba kembali!", Toast.LENGTH_LONG)
                                .show();
                        Log.d(TAG, "Error http: " + e, e);
                        // The subclass hook runs after the toast; errors from it or from the
                        // dismissal are swallowed, so the UI thread keeps going.
                        onFailure(e);
                        if (progressBar != null && progressBar.isShowing()) {
                            progressBar.dismiss();
                        }
                    } catch (Exception x) {
                    }
                }
            });
        }
    }

}
