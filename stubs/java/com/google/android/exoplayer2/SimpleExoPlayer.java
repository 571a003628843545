package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer r2.4's SimpleExoPlayer: a plain player that decodes nothing. prepare()
 * reads the stream's playlist from its URL; an HLS playlist makes the player ready, anything else
 * (no answer, an error status, no playlist) is reported as a player error. Listeners are told on
 * the thread that made the player.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int state = STATE_IDLE;
    private boolean playWhenReady = false;
    private int preparation = 0;
    private boolean released = false;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void prepare(final MediaSource mediaSource) {
        if (released) {
            return;
        }
        final int current = ++preparation;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String failure = readPlaylist(mediaSource.getUri().toString(), mediaSource.getUserAgent());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != preparation || released) {
                            return;
                        }
                        if (failure == null) {
                            // READY is final until stop or a new prepare, and ENDED is never
                            // reported, since nothing plays.
                            setState(STATE_READY);
                        } else {
                            setState(STATE_IDLE);
                            for (EventListener listener : listeners) {
                                listener.onPlayerError(new ExoPlaybackException(failure));
                            }
                        }
                    }
                });
            }
        }, "SimpleExoPlayer").start();
    }

    /**
     * @return null when the URL answers with an HLS playlist, else what went wrong
     */
    private static String readPlaylist(String url, String userAgent) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", userAgent);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                return "Response code: " + code;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String firstLine = reader.readLine();
            reader.close();
            return firstLine != null && firstLine.trim().equals("#EXTM3U") ? null : "Not an HLS playlist";
        } catch (IOException e) {
            return String.valueOf(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Only records the flag, with no listener call, whereas the library reports
        // onPlayerStateChanged with the new value.
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized void stop() {
        preparation++;
        // Sets IDLE without telling listeners, unlike the library; the bumped preparation count
        // makes a pending playlist result be dropped.
        state = STATE_IDLE;
    }

    @Override
    public synchronized void release() {
        stop();
        released = true;
        listeners.clear();
    }
}
