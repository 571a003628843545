package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Status.
 */
public class Status implements Result {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        // Only code 0 succeeds here. Play services also treats codes below zero as success.
        return statusCode == SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
