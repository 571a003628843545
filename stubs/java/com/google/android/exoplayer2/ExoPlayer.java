/*
 * Declares only a few of ExoPlayer's calls; the library's interface also has seeking and position
 * queries.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Stand-in for ExoPlayer r2.4's ExoPlayer interface (r2.4 is not served on Maven Central).
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    void addListener(EventListener listener);

    void prepare(MediaSource mediaSource);

    void setPlayWhenReady(boolean playWhenReady);

    int getPlaybackState();

    void stop();

    void release();

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
