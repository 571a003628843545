package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer r2.4's DefaultBandwidthMeter.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
