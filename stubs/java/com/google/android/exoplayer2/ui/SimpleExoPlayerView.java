package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Stand-in for ExoPlayer r2.4's SimpleExoPlayerView: a black area showing the player (the
 * stand-in player renders no video).
 */
public class SimpleExoPlayerView extends FrameLayout {
    private SimpleExoPlayer player;
    private boolean useController = true;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
    }

    public void setUseController(boolean useController) {
        // Only stored: no controls are ever shown, and setResizeMode likewise changes no layout.
        this.useController = useController;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }
}
