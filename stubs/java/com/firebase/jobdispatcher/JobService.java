package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's JobService: an ACTION_EXECUTE intent runs onStartJob; a
 * job that reports no work left (false) ends the service.
 */
public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        JobParameters params = new JobParameters() {
            @Override
            public String getTag() {
                return intent == null ? null : intent.getStringExtra(EXTRA_TAG);
            }
        };
        if (!onStartJob(params)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
