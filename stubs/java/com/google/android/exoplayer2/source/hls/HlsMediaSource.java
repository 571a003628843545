package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer r2.4's HlsMediaSource: an HLS stream at a URL.
 */
public final class HlsMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount,
                          Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        // The retry count, handler and event listener are ignored, so no adaptive-source events
        // are ever reported.
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getUserAgent() {
        return dataSourceFactory.getUserAgent();
    }
}
