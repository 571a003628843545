package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer r2.4's ExoPlaybackException.
 */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
