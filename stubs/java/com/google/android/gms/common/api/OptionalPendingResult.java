package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OptionalPendingResult.
 */
public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }

    /**
     * Always true here. In Play services it may be false.
     */
    public boolean isDone() {
        return true;
    }

    public R get() {
        return result;
    }
}
