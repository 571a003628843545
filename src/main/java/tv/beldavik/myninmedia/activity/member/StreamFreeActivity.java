/*
 * Lists free TV channels in a four-column grid, opens a player for the chosen one and logs how
 * long it was watched. onCreate requests the channel list. The success callback stores the JSON
 * "rows" in channelList and rebuilds the grid adapter, which onResume also does once the list
 * exists. Tapping a channel whose src_url begins with "http" starts StreamFreePlayerActivity for a
 * result. When that returns RESULT_OK, updateStat posts the returned start, end, duration and
 * channel with the member id.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.component.ExpandableHeightGridView;
import tv.beldavik.myninmedia.component.GridChannelAdapter;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class StreamFreeActivity extends AppCompatActivity {
    private final String TAG = StreamFreeActivity.class.getSimpleName();
    ExpandableHeightGridView gridview;
    GridChannelAdapter gridMenuAdapter;
    JSONArray channelList = null;

    Context mContext = null;

    /**
     * Request code that lets onActivityResult match the result to the player launch.
     */
    private static final int ACTION_WATCH = 9932;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_free);

        mContext = this;

        Utils.buildHeader(this, "Nonton Gratis", "Pilih channel TV dibawah, dan saksikan dengan gratis.", R.drawable.ic_free_show);

        gridview = (ExpandableHeightGridView) findViewById(R.id.memberMenuGrid);
        gridview.setExpanded(true);
        gridview.setNumColumns(4);

        // Returning true only for ACTION_MOVE consumes drag events, so the grid's own handling
        // never sees them. Down and up events still pass through, so taps still reach the items.
        gridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        // The response arrives through the callback. Until then channelList is null and the
        // reloadGrid call from onResume does nothing.
        getChannelList();
    }

    private void playStream(int id) {

    }

    @Override
    public void onResume() {
        super.onResume();

        reloadGrid();
    }

    /**
     * Builds a fresh adapter over the current channelList each time instead of updating the old
     * one. The null check covers onResume running before the first response.
     */
    private void reloadGrid() {
        if ( channelList != null ) {
            Log.d(TAG, "Grid items reloaded!");
            gridMenuAdapter = new GridChannelAdapter(mContext, channelList) {

                @Override
                public void onItemClick(int pos) {
                    try {
                        JSONObject channel = channelList.getJSONObject(pos);

                        // Any src_url not beginning with "http" marks the channel as not yet
                        // available. Both http and https addresses pass to the player.
                        if ( !channel.getString("src_url").startsWith("http") ) {
                            DialogUtils.createInfoDialog(mContext, "Saluran belum tersedia", "Saluran " + channel.getString("channel_name") + " akan segera hadir, silahkan mencoba kembali nanti.", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).show();
                        } else {
                            Intent intent = new Intent(mContext, StreamFreePlayerActivity.class);
                            // The channel is passed as a JSON string, and the player parses it
                            // back into a JSONObject.
                            intent.putExtra("channel", channel.toString());
                            startActivityForResult(intent, ACTION_WATCH);
                        }
                    } catch ( Exception e ) {
                    }
                }
            };

            gridview.setAdapter(gridMenuAdapter);
        }
    }

    private void getChannelList() {
        HashMap<String, String> params = new HashMap<String, String>();

        JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Each response replaces the previous list as a whole.
                    channelList = result.getJSONArray("rows");

                    Log.i(TAG, "Found channel: " + channelList.length());

                    reloadGrid();
                } catch ( Exception e ) {
                    Log.e(TAG, "Error while generating channel: " + e, e);
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };

        // The request carries an empty parameter map. Results arrive through the callback above,
        // whose failure branch does nothing, so a failed request leaves the grid empty.
        Utils.jsonRequestGetCached(params, "/General/getStreamChannelList.json", callback, true, 30);

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data ) {
        // The player's finish always sets RESULT_OK with the extras read below, so data is present
        // on this path. Other request codes and results are ignored.
        if ( reqCode == ACTION_WATCH ) {
            if ( resultCode == Activity.RESULT_OK ) {
                Log.d(TAG, "Duration: " + data.getLongExtra("duration", 0));
                updateStat(data);
            }
        }
    }

    private void updateStat(Intent data) {
        try {
            JsonCallback callback = new JsonCallback(this) {
                @Override
                public void onSuccess(JSONObject result) {

                }

                @Override
                public void onFailure(Exception e) {

                }
            };

            HashMap<String, String> params = new HashMap<String, String>();
            // The map holds only strings, so numbers are concatenated onto "". A missing duration
            // or channelId is sent as "0". Duration is in whole seconds, as computed by the
            // player.
            params.put("duration", "" + data.getLongExtra("duration", 0));
            params.put("timeStart", data.getStringExtra("timeStart"));
            params.put("timeEnd", data.getStringExtra("timeEnd"));
            params.put("channelId", "" + data.getIntExtra("channelId", 0));
            params.put("memberId", "" + MemberProfile.getProfile().getMemberId());

            // Both callback branches are empty, so the outcome of posting the log does not affect
            // the screen.
            Utils.jsonRequestPost2(params, "/General/addWatchStreamLog.json", callback, null, false);
        } catch ( Exception e ) {

        }
    }
}
