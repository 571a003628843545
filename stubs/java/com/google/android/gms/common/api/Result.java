package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Result (the sign-in service is not on these machines).
 */
public interface Result {
    Status getStatus();
}
