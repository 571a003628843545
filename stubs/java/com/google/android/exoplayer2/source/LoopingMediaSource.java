package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer r2.4's LoopingMediaSource: the wrapped stream, played again at its end.
 */
public final class LoopingMediaSource implements MediaSource {
    private final MediaSource childSource;

    public LoopingMediaSource(MediaSource childSource) {
        this.childSource = childSource;
    }

    @Override
    public Uri getUri() {
        return childSource.getUri();
    }

    @Override
    public String getUserAgent() {
        return childSource.getUserAgent();
    }
}
