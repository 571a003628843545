package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * Stand-in for ExoPlayer r2.4's AdaptiveTrackSelection.
 */
public final class AdaptiveTrackSelection implements TrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        /**
         * The bandwidth meter is ignored.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
