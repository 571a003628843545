package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for ExoPlayer r2.4's Util.
 */
public final class Util {
    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        // Omits the app version the library adds.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.4.4";
    }
}
