/*
 * Robolectric tests for the free channel screens: picking a channel cell opens the player, whose
 * result, handed back to the channel grid by hand, leads to a viewing record in the local backend.
 * They also check that playback follows the player's lifecycle, that an unreachable stream leaves
 * the loading indicator up, and that a coming-soon cell shows a dialog instead of a player.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;

public class FreeTvTest extends AppTest {

    private ActivityController<StreamFreePlayerActivity> play(StreamFreeActivity channels, String channel) throws Exception {
        // Clicks the channel's cell by label, then builds the player from the intent that click
        // started. It runs setup, meaning create, start and resume, because Robolectric does not
        // launch started activities by itself.
        cell((ViewGroup) channels.findViewById(R.id.memberMenuGrid), channel).findViewById(R.id.menuContainer).performClick();
        return Robolectric.buildActivity(StreamFreePlayerActivity.class, shadowOf(channels).getNextStartedActivity()).setup();
    }

    @Test
    public void aChannelPlaysAndTheViewingIsLogged() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        StreamFreeActivity channels = launch(StreamFreeActivity.class, new Intent());
        ViewGroup grid = (ViewGroup) channels.findViewById(R.id.memberMenuGrid);
        assertEquals("Kompas TV", recycledTitle(grid, cell(grid, "TVRI"), 1));
        ActivityController<StreamFreePlayerActivity> screen = play(channels, "TVRI");
        final StreamFreePlayerActivity player = screen.get();
        // The progress view turning GONE is the sign that the stream is ready.
        waitUntil("the stream to be ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });
        // away from the screen the stream stops, and it plays on when the screen is back
        SimpleExoPlayer stream = ((SimpleExoPlayerView) player.findViewById(R.id.player_view)).getPlayer();
        screen.pause();
        assertFalse(stream.getPlayWhenReady());
        screen.resume();
        assertTrue(stream.getPlayWhenReady());

        // Finishing the player sets the result that is handed back to the channel screen,
        // including a timeStart extra. The screen then writes the watch log asynchronously, so the
        // test polls the dump until exactly one entry exists.
        player.finish();
        shadowOf(channels).receiveResult(shadowOf(channels).getNextStartedActivityForResult().intent,
                shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        waitUntil("the watch log", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return new JSONArray(Backend.dump("watch_logs")).length() == 1;
            }
        });
        // The entry must name channel 1 and member 4, and its time_start must equal the timeStart
        // extra the player returned.
        JSONObject log = new JSONArray(Backend.dump("watch_logs")).getJSONObject(0);
        assertEquals(1, log.getInt("channel_id"));
        assertEquals(4, log.getInt("member_id"));
        assertEquals(shadowOf(player).getResultIntent().getStringExtra("timeStart"), log.getString("time_start"));
    }

    @Test
    public void anUnreachableStreamKeepsThePlayerWaitingAndAComingChannelSaysSo() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        StreamFreeActivity channels = launch(StreamFreeActivity.class, new Intent());
        StreamFreePlayerActivity player = play(channels, "NET").get();
        // This channel's stream cannot be reached. After a second the player must not be READY,
        // and the progress view must still show.
        settle(1000);
        SimpleExoPlayerView view = (SimpleExoPlayerView) player.findViewById(R.id.player_view);
        assertNotEquals(ExoPlayer.STATE_READY, view.getPlayer().getPlaybackState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.progress).getVisibility());
        player.finish();

        // A coming-soon cell opens the not-available dialog rather than starting the player.
        cell((ViewGroup) channels.findViewById(R.id.memberMenuGrid), "Segera hadir").findViewById(R.id.menuContainer).performClick();
        waitUntil("the not-yet dialog", alertTitled("Saluran belum tersedia"));
    }
}
