package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Firebase JobDispatcher's Google Play driver. Without Play services' scheduler, a
 * job is handed to its JobService at once, with the ACTION_EXECUTE intent the scheduler sends.
 */
public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(context, job.getService())
                .putExtra(JobService.EXTRA_TAG, job.getTag());
        return context.startService(intent) == null ? FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR
                : FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}
