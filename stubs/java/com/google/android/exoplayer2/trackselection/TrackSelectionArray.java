package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer r2.4's TrackSelectionArray.
 */
public final class TrackSelectionArray {
}
