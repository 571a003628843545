package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer r2.4's DefaultTrackSelector.
 */
public final class DefaultTrackSelector extends TrackSelector {
    /**
     * The selection factory is ignored.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
