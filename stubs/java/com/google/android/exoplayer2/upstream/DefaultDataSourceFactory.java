package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer r2.4's DefaultDataSourceFactory: streams are fetched over HTTP with this
 * user agent.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }
}
