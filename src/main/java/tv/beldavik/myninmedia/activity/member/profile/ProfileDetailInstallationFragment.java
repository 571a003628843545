/*
 * Lists an installer's installation log. The base class fetches /Installer/getInstallationLog.json
 * for memberId, and applyFields hands the reply's "log" array to a RecyclerView through a private
 * adapter. Each row, inflated from custom_item_history_order, shows date, name and a status in its
 * status color, an optional remark and rating, and a photo loaded by Picasso, with padding that
 * differs for the last row. Rows are bound straight from the JSON objects at their array index.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.Utils;

public class ProfileDetailInstallationFragment extends ProfileDetailFragmentAbstract {
    /**
     * Hides the base TAG, so code in this class and its adapter logs under this class name while
     * inherited methods keep the base name.
     */
    private final String TAG = ProfileDetailInstallationFragment.class.getSimpleName();

    private RecyclerView recyclerLog;
    private LogListAdapter recyclerLogAdapter;

    public ProfileDetailInstallationFragment(){
        srcUrl = "/Installer/getInstallationLog.json";
        Log.d(TAG, "URL : " + srcUrl);
    }

    @Override
    protected void onCreateViewFragment() {
    }

    /**
     * Same argument keys as the base newInstance, but it builds this subclass, so the installation
     * log path is used.
     */
    public static ProfileDetailInstallationFragment newInstance(final int position, int memberId, final int layoutId) {
        ProfileDetailInstallationFragment f = new ProfileDetailInstallationFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("memberId", memberId);
        args.putInt("layoutId", layoutId);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void applyFields() {
        try {
            RecyclerView.LayoutManager layoutManager;

            // A missing "log" array throws and is only logged, leaving the list as it was.
            JSONArray logList = jsonData.getJSONArray("log");

            layoutManager = new LinearLayoutManager(getActivity());
            recyclerLog = (RecyclerView) rootView.findViewById(R.id.recycler_log);
            recyclerLog.setLayoutManager(layoutManager);
            // A fresh adapter is built on every apply, so a repeated apply replaces the rows
            // rather than adding to them.
            recyclerLogAdapter = new LogListAdapter(mContext, logList);
            recyclerLog.setAdapter(recyclerLogAdapter);
            recyclerLogAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.d(TAG, "Error adapter: " + e, e);
        }
    }

    /**
     * Reads the JSONArray it was given by index; getItemCount follows that array's length.
     */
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
                    .inflate(R.layout.custom_item_history_order, parent, false);

            return new LogListAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates MyViewHolder.
            MyViewHolder myHolder = (MyViewHolder) holder;

            try {
                // A missing required key stops binding at that point, and the remaining views keep
                // whatever the recycled row showed before.
                final JSONObject data = logList.getJSONObject(position);
                // The integer status is passed to Utils.getStatusColor to color the status text.
                int statusId = data.getInt("status_id");
                ViewGroup viewGroup = (ViewGroup) myHolder.getMyView();

                ((TextView) viewGroup.findViewById(R.id.date)).setText(Utils.reformatDate(data.getString("ins_on")));
                ((TextView) viewGroup.findViewById(R.id.profile_name)).setText(data.getString("name"));
                ((TextView) viewGroup.findViewById(R.id.status_name)).setText(data.getString("status_name"));
                ((TextView) viewGroup.findViewById(R.id.status_name)).setTextColor(Utils.getStatusColor(statusId));


                // isNull is true both for a JSON null and for a missing key. Either way the remark
                // view is hidden, as a recycled row may have shown another entry's.
                if (!data.isNull("remark")) {
                    TextView remark = (TextView) viewGroup.findViewById(R.id.remark);
                    remark.setVisibility(View.VISIBLE);
                    remark.setText(data.getString("remark"));
                } else {
                    viewGroup.findViewById(R.id.remark).setVisibility(View.GONE);
                }

                if (!data.isNull("rating")) {
                    // The rating is read with getInt, so a JSON value such as 3.5 is shown as 3.
                    RatingBar rating = (RatingBar)  viewGroup.findViewById(R.id.rating);
                    rating.setVisibility(View.VISIBLE);
                    rating.setRating(data.getInt("rating"));
                } else {
                    viewGroup.findViewById(R.id.rating).setVisibility(View.GONE);
                }

                String url = data.getString("photo_url");
                if (url != null) {
                    CircleImageView circleImageView = (CircleImageView) viewGroup.findViewById(R.id.profile_image);
                    Picasso.with(mContext)
                            .load(url)
                            .into(circleImageView);
                }

                // The last row gets no padding and every other row gets list_row_padding on all
                // sides; with three entries, positions 0 and 1 are padded and 2 is not. Both
                // branches set padding because a recycled view may come from either case.
                if (position == (logList.length() - 1)) {
                    viewGroup.setPadding(0,0,0,0);
                } else {
                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.list_row_padding);
                    viewGroup.setPadding(padding, padding, padding, padding);
                }
            } catch (final Exception e) {
                Log.d(TAG, "Error list log! :" + e, e);
            }
        }

        @Override
        public int getItemCount() {
            // Counts straight from the array, so an empty "log" array shows no rows.
            return this.logList.length();
        }

        /**
         * Keeps the inflated row so onBindViewHolder can look up its child views.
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
