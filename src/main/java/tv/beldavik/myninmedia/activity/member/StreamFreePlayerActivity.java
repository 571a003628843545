/*
 * Plays one channel's HLS stream full-screen with ExoPlayer and, on finish, hands the viewing
 * start, end and length back to the caller. onCreate parses the channel JSON from the intent. It
 * shares one bandwidth meter between adaptive track selection and the data source, then prepares a
 * looping HLS source. A listener shows or hides the progress bar by playback state and, on any
 * player error, stops and re-prepares the same source. The lifecycle methods pause, resume and
 * release the player, and finish() packs the extras that StreamFreeActivity reads.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;

public class StreamFreePlayerActivity extends AppCompatActivity {

    private SimpleExoPlayer player;
    private SimpleExoPlayerView simpleExoPlayerView;

    JSONObject channel = null;
    private final String TAG = StreamFreePlayerActivity.class.getSimpleName();
    private ExoPlayer.EventListener exoPlayerEventListener;

    ProgressBar progressBar = null;

    /**
     * timeStart is set at creation, before any parsing, so finish() can always compute a duration,
     * even when the player never starts.
     */
    Date timeStart = null;
    Date timeEnd = null;
    /**
     * Stays 0 if parsing fails before channel_id is read, and 0 is then what the caller receives.
     */
    private int channelId = 0;

    Context mContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen from sleeping while the stream plays, since there is no on-screen
        // controller to keep it active.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_stream_free_player);

        mContext = this;

        timeStart = new Date();

        try {
            // A missing or malformed channel extra throws into the catch below, leaving player
            // null. The lifecycle methods check for that null.
            channel = new JSONObject(getIntent().getStringExtra("channel"));
            Log.d(TAG, "Source channel data: " + channel.toString(4));

            channelId = channel.getInt("channel_id");
            Handler mainHandler = new Handler();

            // One meter, fed by the data source below, steers the adaptive track selection.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();

            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
            simpleExoPlayerView = findViewById(R.id.player_view);
            // With the controller hidden, the viewer has no on-screen seek or pause. Playback is
            // driven only by onPause and onResume.
            simpleExoPlayerView.setUseController(false);
            simpleExoPlayerView.requestFocus();

            // FILL stretches the video to the view's size, ignoring its aspect ratio.
            simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            simpleExoPlayerView.setPlayer(player);

            Uri uri = Uri.parse(channel.getString("src_url"));
            Log.d(TAG, "Source URL: " + uri.toString());

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exoplayer2example"), bandwidthMeter);
            // The 1 is the minimum retry count for loadable errors, and no event handler or
            // listener is given.
            MediaSource videoSource = new HlsMediaSource(uri,
                    dataSourceFactory, 1, null, null);
            // Looping restarts the source from the start whenever it ends.
            final LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);

            progressBar = findViewById(R.id.progress);

            player.prepare(loopingSource);

            player.addListener(new ExoPlayer.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {
                    Log.v(TAG,"Listener-onTimelineChanged...");
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }
                @Override
                public void onLoadingChanged(boolean isLoading) {
                    Log.v(TAG,"Listener-onLoadingChanged...");
                }
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.v(TAG,"Listener-onPlayerStateChanged...");

                    // READY hides the spinner, and BUFFERING and IDLE show it. Other states, such
                    // as ENDED, leave it as it is.
                    if(playbackState==ExoPlayer.STATE_READY){
                        Log.d(TAG, "Play NOW!!!");
                        progressBar.setVisibility(View.GONE);
                    } else if (playbackState==ExoPlayer.STATE_BUFFERING) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else if (playbackState==ExoPlayer.STATE_IDLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Log.v(TAG,"Listener-onPlayerError...");
                    // Each error reloads the same looping source and resumes playback, with no
                    // retry limit, so the screen keeps trying until the user leaves.
                    player.stop();
                    player.prepare(loopingSource);
                    player.setPlayWhenReady(true);
                }
                @Override
                public void onPositionDiscontinuity() {
                    Log.v(TAG,"Listener-onPositionDiscontinuity...");
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }
            });

            player.setPlayWhenReady(true);
        } catch ( Exception e ) {
            Log.e(TAG, "Error while init player: " + e, e);
        }
    }

    @Override
    public void finish() {
        // finish() also runs on the back button, so every normal exit records an end time.
        timeEnd = new Date();
        // Same pattern for both stamps, producing text such as "2024-01-31 18:05:09" in the
        // device's time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Intent data = new Intent();
        data.putExtra("timeStart", df.format(timeStart));
        data.putExtra("timeEnd", df.format(timeEnd));
        data.putExtra("channelId", channelId);
        // Wall-clock milliseconds divided by 1000 and truncated, including any time spent paused.
        // For example, 64,900 ms gives 64 seconds.
        long duration = (( timeEnd.getTime() - timeStart.getTime() ) / 1000);
        data.putExtra("duration", duration);

        // The result is RESULT_OK even when the player failed to start, so the caller logs every
        // visit.
        setResult(Activity.RESULT_OK, data);
        // setResult must come before super.finish() for the result to reach the caller.
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // nothing plays while the screen is away; onResume plays on
        if (player != null) {
            // Stops playback while the activity is not in the foreground. The player keeps its
            // source, so onResume can continue.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG,"onDestroy()...");
        // player stays null when the channel data could not be read
        if (player != null) {
            // Frees the player's decoders and network resources. The player cannot be used after
            // this.
            player.release();
        }
    }

}
