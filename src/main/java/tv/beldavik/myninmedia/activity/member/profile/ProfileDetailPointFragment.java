/*
 * Shows a member's point total and point history. The base class fetches /Member/getPointLog.json
 * for memberId, and applyFields writes the "point" total through Utils.createCurrencyFormatter and
 * gives the "log" array to a RecyclerView. A private adapter binds each log object, by index, to a
 * custom_item_history_point row with date, transaction name, description and the points of that
 * transaction.
 */
package tv.beldavik.myninmedia.activity.member.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.Utils;

public class ProfileDetailPointFragment extends ProfileDetailFragmentAbstract {
    /**
     * Hides the base TAG, so logs from this class and its adapter carry this class name.
     */
    private final String TAG = ProfileDetailPointFragment.class.getSimpleName();

    private RecyclerView recyclerLog;
    private LogListAdapter recyclerLogAdapter;

    public ProfileDetailPointFragment(){
        srcUrl = "/Member/getPointLog.json";
        Log.d(TAG, "URL : " + srcUrl);
    }

    @Override
    protected void onCreateViewFragment() {
    }

    /**
     * Mirrors the base newInstance but builds this subclass, whose constructor sets the point log
     * path.
     */
    public static ProfileDetailPointFragment newInstance(final int position, int memberId, final int layoutId) {
        ProfileDetailPointFragment f = new ProfileDetailPointFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("memberId", memberId);
        args.putInt("layoutId", layoutId);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void applyFields() {
        // The total and the list share one try, so a missing or non-numeric "point" also skips
        // building the list.
        try {
            //points
            ((TextView) rootView.findViewById(R.id.point_value)).setText(Utils.createCurrencyFormatter(jsonData.getLong("point")));

            RecyclerView.LayoutManager layoutManager;
            // The total is already set when the log is read, so a reply with "point" but no "log"
            // still shows the total.
            JSONArray logList = jsonData.getJSONArray("log");

            layoutManager = new LinearLayoutManager(getActivity());
            recyclerLog = (RecyclerView) rootView.findViewById(R.id.recycler_log);
            recyclerLog.setLayoutManager(layoutManager);
            // Each apply builds a new adapter over the latest array, replacing the earlier rows.
            recyclerLogAdapter = new LogListAdapter(mContext, logList);
            recyclerLog.setAdapter(recyclerLogAdapter);
            recyclerLogAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.d(TAG, "Error adapter: " + e, e);
        }
    }

    private class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        final JSONArray logList;

        public LogListAdapter(Context context, JSONArray logList) {
            this.mContext = context;
            this.logList = logList;
        }

        @Override
        public LogListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_item_history_point, parent, false);

            return new LogListAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MyViewHolder myHolder = (MyViewHolder) holder;

            try {
                // trx_point is read as a long like the total, so both go through the same
                // formatter; a missing key stops binding there, and later views keep text from the
                // recycled row.
                final JSONObject data = logList.getJSONObject(position);
                ViewGroup viewGroup = (ViewGroup) myHolder.getMyView();

                ((TextView) viewGroup.findViewById(R.id.point_date)).setText(Utils.reformatDate(data.getString("ins_on")));
                ((TextView) viewGroup.findViewById(R.id.point_name)).setText(data.getString("trx_name"));
                ((TextView) viewGroup.findViewById(R.id.point_description)).setText(data.getString("description"));
                ((TextView) viewGroup.findViewById(R.id.point_earned)).setText(Utils.createCurrencyFormatter(data.getLong("trx_point")));
            } catch (final Exception e) {
                Log.d(TAG, "Error list log! :" + e, e);
            }
        }

        @Override
        public int getItemCount() {
            // Follows the array length; an empty "log" array shows no rows.
            return this.logList.length();
        }

        /**
         * Holds the inflated row so binding can find its child views.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final View thisView;

            public MyViewHolder(final View itemView) {
                super(itemView);

                this.thisView = itemView;
            }

            public View getMyView() {
                return this.thisView;
            }
        }
    }
}
