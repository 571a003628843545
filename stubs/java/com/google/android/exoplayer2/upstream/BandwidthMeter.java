package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer r2.4's BandwidthMeter.
 */
public interface BandwidthMeter {
}
