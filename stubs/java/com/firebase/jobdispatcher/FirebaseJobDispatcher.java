package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher (not served on Maven Central).
 */
public class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        int result = driver.schedule(job);
        if (result != SCHEDULE_RESULT_SUCCESS) {
            // The library throws its own ScheduleFailedException here instead.
            throw new IllegalStateException("Job " + job.getTag() + " not scheduled: " + result);
        }
    }
}
