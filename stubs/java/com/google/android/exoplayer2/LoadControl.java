package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer r2.4's LoadControl.
 */
public interface LoadControl {
}
