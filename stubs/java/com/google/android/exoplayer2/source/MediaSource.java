package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer r2.4's MediaSource: where the stream is and how it is fetched.
 */
public interface MediaSource {
    Uri getUri();

    String getUserAgent();
}
