package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Driver: what runs scheduled jobs.
 */
public interface Driver {
    int schedule(Job job);
}
