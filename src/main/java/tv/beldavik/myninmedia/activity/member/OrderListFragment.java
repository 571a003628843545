/*
 * Shows one tab of a member's orders as a list of cards loaded from the server, and opens the
 * order detail screen from a card. newInstance stores the tab position and order type as
 * arguments, and onCreateView reads them, sets up the list and calls getOrderList. getOrderList
 * posts the order type, position + 1 and the member id, and on success puts in a new adapter built
 * from the response rows. The inner adapter binds each row through its view holder. Card taps and
 * the detail screen's reload result both start OrderDetailActivity with request code 99, so
 * results come back to onActivityResult here.
 */
package tv.beldavik.myninmedia.activity.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class OrderListFragment extends Fragment {

    private Context mContext;
    private RecyclerView recyclerList;
    private OrderListAdapter recyclerListAdapter;
    /**
     * Sent with the list request and read by the view holder: 2 makes rows show store_name and
     * link installer_id, any other value shows name and links member_id.
     */
    private int orderType = 0;
    private final String TAG = OrderListFragment.class.getSimpleName();
    /**
     * Zero-based tab index from the arguments; the request sends it one higher as active_id, so
     * tab 0 asks for active_id 1.
     */
    private int position = 0;
    /**
     * Kept so the server callback can toggle the no-data text after onCreateView has returned.
     */
    private View rootView = null;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static OrderListFragment newInstance(int sectionNumber, int orderType) {
        OrderListFragment fragment = new OrderListFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreateView reads, which needs both arguments to be
        // present.
        args.putInt("position", sectionNumber);
        args.putInt("orderType", orderType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, which is
     * why setup values travel in the arguments bundle instead.
     */
    public OrderListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_list, container, false);

        mContext = rootView.getContext();

        Bundle args = getArguments();
        position = args.getInt("position");
        orderType = args.getInt("orderType");

        Log.d(TAG, "fragment position: " + position);
        // This adapter is built on an empty array and is not attached to the list; the list shows
        // rows only once getOrderList's callback sets its own adapter.
        final JSONArray itemList = new JSONArray();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerList = (RecyclerView) rootView.findViewById(R.id.recycler_list);
        recyclerList.setLayoutManager(mLayoutManager);

        recyclerListAdapter = new OrderListAdapter(mContext, itemList);

        getOrderList();

        return rootView;
    }

    private void getOrderList() {

        // onSuccess expects a "rows" array; a response without it throws JSONException, which is
        // logged, and the list stays as it was.
        final JsonCallback cb = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    final JSONArray itemList = jsonObject.getJSONArray("rows");

                    // The empty-list text shows only while a reload finds no rows.
                    if (itemList.length() > 0) {
                        rootView.findViewById(R.id.no_data_text).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
                    }

                    // Each successful load builds and attaches a fresh adapter instead of changing
                    // the old one, so the list holds exactly the latest rows.
                    recyclerListAdapter = new OrderListAdapter(mContext, itemList);
                    recyclerList.setAdapter(recyclerListAdapter);
                    recyclerListAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e(TAG, "ERROR: " + e, e);
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        };

        // All values go as strings, for example orderType 1 on tab 0 sends orderType=1,
        // active_id=1 and the logged-in member's id.
        HashMap<String, String> postData = new HashMap<>();
        postData.put("orderType", "" + orderType);
        postData.put("active_id", "" + (position+1));
        postData.put("memberId", "" + MemberProfile.getProfile().getMemberId());

        Utils.jsonRequestPost2(postData, "/Order/getOrderList.json", cb, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result that carries no intent is ignored, so only screens that send back data with a
        // sourceActivity extra can trigger a reload.
        if (intent != null) {
            String srcActivity = intent.getStringExtra("sourceActivity");

            if (srcActivity.equals(OrderDetailActivity.class.getSimpleName())) {
                // RESULT_RELOAD_ORDER from the detail screen refreshes this list and then reopens the
                // detail for the same order. It uses request code 99, the same as a card tap, so
                // the next result comes back here too.
                if (resultCode == OrderDetailActivity.RESULT_RELOAD_ORDER) {
                    // The reload runs asynchronously, so the detail screen opens at once without
                    // waiting for the new rows.
                    getOrderList();
                    Intent detailIntent = new Intent(mContext, OrderDetailActivity.class);
                    detailIntent.putExtra("orderId", intent.getIntExtra("orderId", 0));
                    detailIntent.putExtra("orderType", intent.getIntExtra("orderType", 0));
                    startActivityForResult(detailIntent, 99);
                }
            }
        }
    }

    /**
     * ADAPTER
     */

    private class OrderListAdapter extends
            RecyclerView.Adapter<OrderListAdapter.MyViewHolder> {

        /**
         * Rows bound by adapter position; getItemCount returns its length, so it has to be a
         * non-null array.
         */
        JSONArray itemList = null;
        private Context mContext;

        public OrderListAdapter(Context mContext, JSONArray itemList) {
            this.mContext = mContext;
            this.itemList = itemList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_order_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            try {
                // An exception for one row is logged and the other rows still bind.
                JSONObject item = itemList.getJSONObject(position);
                holder.applyData(item);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e, e);
            }

        }

        @Override
        public int getItemCount() {
            return itemList.length();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView viewName;
            public CircleImageView viewProfileImage;
            public CardView itemContainer;
            public View parentView;

            /**
             * Only the root view is kept; applyData looks up the child views from it on every
             * bind.
             */
            public MyViewHolder(View view) {
                super(view);
                viewName = null;
                viewProfileImage = null;
                itemContainer = null;
                parentView = view;
            }

            public void applyData(final JSONObject item) {

                try {
                    // Read into a final local so the card click listener can pass it to the detail
                    // screen; a missing order_id throws and the outer catch skips the whole bind.
                    final int orderId = item.getInt("order_id");

                    String name = "";
                    // For order type 2 the row shows the store and links the installer; otherwise
                    // it shows the member name and links the member.
                    if (orderType == 2) {
                        name = item.getString("store_name");
                    } else {
                        name = item.getString("name");
                    }


                    int picId = 0;
                    if (orderType == 2) {
                        picId = item.getInt("installer_id");
                    } else {
                        picId = item.getInt("member_id");
                    }


                    ( (TextView) parentView.findViewById(R.id.order_id) ).setText("No. : " + item.getString("order_id"));
                    ( (TextView) parentView.findViewById(R.id.order_date) ).setText("Tanggal : " + item.getString("ins_on"));


                    ( (TextView) parentView.findViewById(R.id.profile_name) ).setText(name);
                    ( (TextView) parentView.findViewById(R.id.service_title) ).setText("Layanan: " + item.getString("service_title"));
                    ( (TextView) parentView.findViewById(R.id.service_cost) ).setText("Biaya: Rp "+ Utils.createCurrencyFormatter(item.getLong("service_cost")));


                    // The label text comes from status_name while its colour comes from status_id
                    // through Utils.getStatusColor.
                    TextView tvOrderStatus = (TextView) parentView.findViewById(R.id.order_status);
                    tvOrderStatus.setText(item.getString("status_name"));

                    int statusId = item.getInt("status_id");

                    tvOrderStatus.setTextColor( Utils.getStatusColor(statusId) );

                    // getString throws on a missing photo_url, and the outer catch then skips the
                    // rest of this bind, including both click listeners.
                    String url = item.getString("photo_url");

                    viewProfileImage = (CircleImageView) parentView.findViewById(R.id.profile_image);
                    if (url != null) {
                        Picasso.with(mContext).load(url).into(viewProfileImage);
                    }

                    // Copied to a final local because the anonymous listener needs an effectively
                    // final value.
                    final int memberId = picId;
                    viewProfileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.openMemberDetail(mContext, memberId);
                        }
                    });

                    // The expiry block has its own catch. A missing or unparsable expiry_time
                    // skips the countdown, hidden as a recycled row may show another order's, but
                    // still lets the card click listener below be set.
                    parentView.findViewById(R.id.expiry_container).setVisibility(View.GONE);
                    try {
                        Date expiryDate = Utils.jsonStringToDate( item.getString("expiry_time") );

                        if (expiryDate != null) {
                            parentView.findViewById(R.id.expiry_container).setVisibility(View.VISIBLE);

                            CountdownView mCvCountdownView = (CountdownView) parentView.findViewById(R.id.expiry_countdown);
                            // Milliseconds left until expiry: an expiry 90 seconds away gives
                            // 90000, which the countdown counts down from.
                            long diff = expiryDate.getTime() - new Date().getTime();
                            mCvCountdownView.start(diff);
                        }
                    } catch (Exception e) {

                    }

                    itemContainer = (CardView) parentView.findViewById(R.id.card_view);
                    itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, OrderDetailActivity.class);
                            // The whole row is passed as JSON text next to the separate id and
                            // type extras.
                            intent.putExtra("orderData", item.toString());
                            intent.putExtra("orderId", orderId);
                            intent.putExtra("orderType", orderType);

                            // Started from the fragment, not the activity, so the result is
                            // delivered to this fragment's onActivityResult.
                            startActivityForResult(intent, 99);
                        }
                    });
                } catch (Exception e) {

                }
            }
        }
    }
}
