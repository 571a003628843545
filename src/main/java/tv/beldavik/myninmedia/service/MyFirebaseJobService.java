package tv.beldavik.myninmedia.service;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The job MyFirebaseMessagingService schedules after each message. It has no work left to run in
 * the background, so it ends at once.
 */
public class MyFirebaseJobService extends JobService {
    private static final String TAG = MyFirebaseJobService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d(TAG, "Performing job " + job.getTag());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
