package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient. There is no Play services process here:
 * connect() succeeds at once and tells the registered callbacks on the main thread.
 */
public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected = false;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.add(callback);
    }

    /**
     * Always succeeds, posted to the main thread. No suspension or failure is ever reported here,
     * unlike Play services.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void stopAutoManage(FragmentActivity activity) {
    }

    public boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Both arguments are ignored: unlike Play services, nothing connects the client with the
         * activity's lifecycle.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
