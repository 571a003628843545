package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult.
 */
public class ConnectionResult {
    private final int errorCode;

    /**
     * Takes only a code; the library also accepts a resolution intent.
     */
    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
