/*
 * Shows an installer's list of services and, outside editor mode, the installer's profile card and
 * a history log. All three are filled from one POST to /Installer/getServices.json keyed by
 * memberId. onCreate reads the intent extras, wires both RecyclerViews and the mode-specific
 * views, then calls updateService, which sends the request 500 ms later behind a progress dialog.
 * The response callback hands the profile, the service rows and the log to updateProfile,
 * updateAdapterList and updateAdapterLog, and each of these does its view work through
 * runOnUiThread. Tapping a service opens InstallerServiceFormActivity to edit it or OrderActivity
 * to order it, and onActivityResult takes the edited list or passes an order success back up.
 */
package tv.beldavik.myninmedia.activity.installer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.member.OrderActivity;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.HttpParams;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class InstallerServiceActivity extends AppCompatActivity {
    /**
     * Request code for InstallerServiceFormActivity, used both for a new service (serviceId 0) and
     * for editing a tapped one.
     */
    public final static int FLAG_INTENT_EDITOR = 98;
    /**
     * Request code for OrderActivity, which is started when a service is tapped outside editor
     * mode.
     */
    public final static int FLAG_INTENT_ORDER = 96;

    /**
     * Mode in which the installer manages their own services: the add button stays visible and the
     * profile card is hidden.
     */
    public final static int ACTION_TYPE_INSTALLER_EDITOR = 1;
    /**
     * The only mode in which updateProfile fills the profile card.
     */
    public final static int ACTION_TYPE_MEMBER_ORDER = 2;

    /**
     * Installer whose services are fetched; it defaults to the signed-in member's id when the
     * intent has no memberId extra.
     */
    private int memberId;

    /**
     * Service rows shown by ServiceListAdapter, which reads this activity field directly rather
     * than keeping its own copy; the whole array is replaced on each update.
     */
    JSONArray itemList = null;
    /**
     * History entries taken from the response's log array; LogListAdapter is rebuilt from this on
     * each update.
     */
    JSONArray logList = null;

    OkHttpClient httpClient;
    Dialog progressDialog;

    private RecyclerView recyclerList, recyclerLog;
    private RecyclerView.LayoutManager listLayoutManager, logLayoutManager;
    private ServiceListAdapter recyclerListAdapter;
    private LogListAdapter recyclerLogAdapter;

    private final String TAG = InstallerServiceActivity.class.getSimpleName();

    /**
     * Set only after the profile, rows and log of a response have all been applied without an
     * exception.
     */
    boolean dataUpdated = false;

    AppCompatActivity mContext = null;
    /**
     * Any value other than ACTION_TYPE_INSTALLER_EDITOR is handled as order mode in onCreate and
     * in ServiceListAdapter, but only ACTION_TYPE_MEMBER_ORDER fills the profile card.
     */
    private int actionType = 0; // 1=editor, 2=view-order

    /**
     * Installer profile JSON from the installerProfile extra, passed on to OrderActivity; it stays
     * null if the extra is missing or does not parse.
     */
    JSONObject currentProfile = null;

    FloatingActionButton fab = null, fabMobile = null, fabEmail = null;

    /**
     * Destination location text from the desLocation extra, forwarded to OrderActivity unchanged.
     */
    String desLocationString = "";

    boolean firstTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_service);

        mContext = this;

        Intent intent = getIntent();
        memberId = intent.getIntExtra("memberId", MemberProfile.getProfile().getMemberId());
        actionType = intent.getIntExtra("actionType", ACTION_TYPE_INSTALLER_EDITOR);
        desLocationString = intent.getStringExtra("desLocation");

        // Both lists start empty so the views can be laid out before the request returns; the log
        // view gets an adapter only once a response arrives.
        itemList = new JSONArray();
        listLayoutManager = new LinearLayoutManager(this);
        recyclerList = (RecyclerView) findViewById(R.id.recycler_list);
        recyclerList.setLayoutManager(listLayoutManager);
        recyclerListAdapter = new ServiceListAdapter(mContext, itemList);
        recyclerList.setAdapter(recyclerListAdapter);

        logList = new JSONArray();
        logLayoutManager = new LinearLayoutManager(this);
        recyclerLog = (RecyclerView) findViewById(R.id.recycler_log);
        recyclerLog.setLayoutManager(logLayoutManager);

        View header = findViewById(R.id.custom_header);
        ((ImageView)header.findViewById(R.id.card_item_img)).setImageResource(R.drawable.ic_installation);
        ((TextView)header.findViewById(R.id.card_item_title)).setText(R.string.installer_service_title);
        ((TextView)header.findViewById(R.id.card_item_description)).setText("Berikut daftar jasa / layanan yang akan Anda tawarkan kepada calon pelanggan. Tambahkan layanan dengan menekan tombol di kanan bawah!");

        // The add button opens the form with serviceId 0, which marks a new service; the form's
        // result comes back through onActivityResult.
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(InstallerServiceActivity.this, InstallerServiceFormActivity.class);
                intent.putExtra("serviceId", 0); // new service
                startActivityForResult(intent, FLAG_INTENT_EDITOR);
            }
        });

        // Parsing fails when the extra is absent, and the failure is only logged, so
        // currentProfile then stays null.
        try {
            currentProfile = new JSONObject(getIntent().getStringExtra("installerProfile"));
        } catch (Exception e){
            Log.d(TAG, "Error retrieve installer profile: " + e);
        }

        // Order mode reveals the history card and hides the add button, so services can be ordered
        // but not created from here.
        if (actionType != ACTION_TYPE_INSTALLER_EDITOR){

            Utils.firebaseAnalyticsLogEvent(mContext, mContext.getClass().getCanonicalName(),
                    mContext.getClass().getSimpleName() + "#order summary", "Activity");

            // order mode
            findViewById(R.id.card_history).setVisibility(View.VISIBLE);

            fab.hide();

        } else if (actionType == ACTION_TYPE_INSTALLER_EDITOR) {

            // Editor mode hides the profile card; updateProfile also leaves the card unfilled in
            // this mode.
            Utils.firebaseAnalyticsLogEvent(mContext, mContext.getClass().getCanonicalName(),
                    mContext.getClass().getSimpleName(), "Activity");

            findViewById(R.id.profile_container).setVisibility(View.GONE);
        }

        firstTime = getIntent().getBooleanExtra("firstTime", false);

        // Loads the services, profile and log from the server; the empty lists set up above are
        // shown until it answers.
        updateService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1, the same value as ACTION_TYPE_INSTALLER_EDITOR, is read as the form
        // returning the full service list as a JSON string in the itemList extra. A null data
        // intent or bad JSON is caught and only logged.
        if (resultCode == ACTION_TYPE_INSTALLER_EDITOR){

            try {
                JSONArray items = new JSONArray(data.getStringExtra("itemList"));
                updateAdapterList(items);
            } catch (Exception e){
                Log.d(TAG, "Error result activity: " + e);
            }
        }

        // ORDER_SUCCESS is handed on to this screen's caller and closes this screen too, so the
        // code travels back up the stack.
        if (resultCode == OrderActivity.ORDER_SUCCESS){
            setResult(OrderActivity.ORDER_SUCCESS);
            finish();
        }
    }

    /**
     * Shows a progress dialog, then 500 ms later posts memberId to /Installer/getServices.json.
     * The callback dismisses the dialog after a network failure, or once the reply has been
     * handled.
     */
    private void updateService(){
        progressDialog = Utils.createProgressDialog(mContext, true);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!dataUpdated){

                }
            }
        });
        progressDialog.show();

        final HttpParams params = HttpParams.createInstance();
        params.put("memberId", "" + memberId);
        final Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Error while update data: " + e, Toast.LENGTH_LONG).show();
                    }
                });
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read only for a successful HTTP status. Any other response is closed
                // unread, and the lists keep their current content.
                if (response.isSuccessful()){
                    String responseStr = response.body().string();
                    Log.d(TAG, "Sign In response: " + responseStr);

                    try{
                        // The outer try catches unparseable JSON and a false success flag, which
                        // are only logged. The inner try catches a missing detail, rows or log,
                        // which is logged and also shows a short toast.
                        JSONObject jsonRaw = new JSONObject(responseStr);
                        if (!jsonRaw.getBoolean("success")){
                            throw new Exception("Error signin profile");
                        }

                        // The steps run in order: profile, then rows, then log. A missing key
                        // stops the sequence there. For example, an absent rows array leaves the
                        // profile applied, the list and log unchanged, and dataUpdated false.
                        try {
                            final JSONObject profile = jsonRaw.getJSONObject("detail");
                            updateProfile(profile);

                            updateAdapterList(jsonRaw.getJSONArray("rows"));

                            logList = jsonRaw.getJSONArray("log");
                            updateAdapterLog();

                            dataUpdated = true;
                        } catch (Exception e){
                            Log.d(TAG, "Error update: " + e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "Update data failed!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    } catch (Exception e){
                        Log.e(TAG, "Error: " + e, e);
                    }
                } else {
                    response.close();
                }

                progressDialog.dismiss();
            }
        };

        // The Handler is created on the thread running updateService, which is the UI thread when
        // called from onCreate. The request starts 500 ms after the dialog is shown, and the
        // returned client is kept in httpClient.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                httpClient = Utils.jsonRequestPost(params.getMap(), "/Installer/getServices.json", callback);
            }
        }, 500);
    }

    /**
     * Fills the profile card in ACTION_TYPE_MEMBER_ORDER mode only. If any of member_id,
     * store_name, photo_url, email, mobile or rating is missing, the rest of the fill is skipped
     * and the error is logged.
     */
    private void updateProfile(final JSONObject profile){
        if (actionType == ACTION_TYPE_MEMBER_ORDER){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Update adapter!");
                    try {
                        final int installerId = profile.getInt("member_id");
                        final String name = profile.getString("store_name");
                        final String photoUrl = profile.getString("photo_url");
                        final String email = profile.getString("email");
                        final String mobile = profile.getString("mobile");

                        View viewProfile = findViewById(R.id.profile_container);
                        CircleImageView viewPicture = (CircleImageView) viewProfile.findViewById(R.id.profile_image);
                        TextView viewName = (TextView) viewProfile.findViewById(R.id.profile_name);
                        TextView viewEmail = (TextView) viewProfile.findViewById(R.id.profile_email);
                        TextView viewMobile = (TextView) viewProfile.findViewById(R.id.profile_mobile);
                        RatingBar viewRating = (RatingBar) viewProfile.findViewById(R.id.profile_rating);

                        viewRating.setRating(profile.getInt("rating"));

                        if (photoUrl != null)
                            Picasso.with(mContext).load(photoUrl).into(viewPicture);

                        // Tapping the photo opens the member detail for the installer's member_id.
                        viewPicture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.openMemberDetail(mContext, installerId);
                            }
                        });
                        viewName.setText(name);
                        viewMobile.setText(mobile); viewEmail.setText(email);
                    } catch (Exception e){
                        Log.e(TAG, "Error: " + e, e);
                    }
                }
            });
        }
    }

    /**
     * A new LogListAdapter is built around the current logList each time instead of notifying the
     * old one, so the view always shows the latest array.
     */
    private void updateAdapterLog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerLogAdapter = new LogListAdapter(mContext, logList);
                recyclerLog.setAdapter(recyclerLogAdapter);
                recyclerLogAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces itemList with the given array and swaps in a new ServiceListAdapter on the UI
     * thread. It is called both for the server response and for a list returned by the form.
     */
    private void updateAdapterList(final JSONArray items){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Update adapter!");
                try {
                    itemList = items;

                    // In the editor, an empty list (length 0) shows a prompt after 500 ms asking the
                    // installer to add a service. Confirming it opens the form for a new service.
                    if (actionType == ACTION_TYPE_INSTALLER_EDITOR && itemList.length() <= 0) {
                        Handler handlers = new Handler();
                        handlers.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.createInfoDialog(InstallerServiceActivity.this, "Layanan teknisi", "Anda harus menambahkan layanan anda!", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        final Intent intent = new Intent(InstallerServiceActivity.this, InstallerServiceFormActivity.class);
                                        intent.putExtra("serviceId", 0); // new service
                                        startActivityForResult(intent, FLAG_INTENT_EDITOR);
                                        sweetAlertDialog.dismiss();
                                    }
                                }).show();
                            }
                        }, 500);
                    }

                    Log.d(TAG, "Found " + itemList.length() + " record(s)");
                    // The adapter constructor also assigns itemList, so the adapter and this
                    // activity read the same array.
                    recyclerListAdapter = new ServiceListAdapter(mContext, itemList);
                    recyclerList.setAdapter(recyclerListAdapter);
                    recyclerListAdapter.notifyDataSetChanged();
                } catch (Exception e){
                    Log.e(TAG, "Error: " + e, e);
                }
            }
        });
    }

    /**
     * Binds each service row's title, description and cost. It reads the enclosing activity's
     * itemList and actionType, so both the data and the mode come from the activity.
     */
    private class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.MyViewHolder> {
        private Context mContext;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title = null, description = null, cost = null;
            public ViewGroup itemContainer = null;
            /**
             * The row's JSON, set on every bind so the holder carries the service it currently
             * shows.
             */
            public JSONObject serviceDetail = null;
            private final View rootView;

            public MyViewHolder(View view) {
                super(view);
                rootView = view;
                title = (TextView) view.findViewById(R.id.title);
                description = (TextView) view.findViewById(R.id.description);
                cost = (TextView) view.findViewById(R.id.cost);
                itemContainer = (ViewGroup) view.findViewById(R.id.item_container);
            }

            public View getRootView() {
                return rootView;
            }
        }

        /**
         * Writes the given array to the activity's itemList field; the adapter holds no list of
         * its own.
         */
        public ServiceListAdapter(Context mContext, JSONArray items) {
            this.mContext = mContext;
            itemList = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_service_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            try {
                // A row missing title, description or cost throws JSONException and is left
                // without new text and without a click handler; the error is only logged.
                final JSONObject item = itemList.getJSONObject(position);
                final String title = item.getString("title");
                final String description = item.getString("description");
                final long cost = item.getLong("cost");

                // The last row gets no padding, and the others get list_row_padding on the left,
                // right and bottom. With three rows, positions 0 and 1 are padded and position 2
                // is not.
                if (position == itemList.length()-1){
                    holder.itemContainer.setPadding(0,0,0,0);
                } else {
                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.list_row_padding);
                    holder.itemContainer.setPadding(padding, 0, padding, padding);
                }

                // order mode
                if (actionType != ACTION_TYPE_INSTALLER_EDITOR){
                    holder.getRootView().findViewById(R.id.image_cart).setVisibility(View.VISIBLE);
                }

                holder.serviceDetail = item;
                holder.title.setText(title);
                holder.description.setText(description);
                // Cost is read as a long, formatted by Utils.createCurrencyFormatter and prefixed
                // with "Rp ".
                holder.cost.setText("Rp " + Utils.createCurrencyFormatter(cost));

                holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In editor mode the tap opens the form prefilled with service_id, title,
                        // description and cost. A missing service_id is logged and nothing opens.
                        if (actionType == ACTION_TYPE_INSTALLER_EDITOR){
                            try {

                                final Intent intent = new Intent(InstallerServiceActivity.this, InstallerServiceFormActivity.class);
                                intent.putExtra("serviceId", item.getInt("service_id"));
                                intent.putExtra("title", title);
                                intent.putExtra("description", description);
                                intent.putExtra("cost", cost);
                                Log.d(TAG, "Cost: " + cost);

                                startActivityForResult(intent, FLAG_INTENT_EDITOR);
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON Error: " + e, e);
                            }
                        } else {

                            // Otherwise the full service JSON, the installer profile and the
                            // destination are handed to OrderActivity; a success from it is passed
                            // up in onActivityResult.
                            final Intent intent = new Intent(InstallerServiceActivity.this, OrderActivity.class);
                            intent.putExtra("serviceDetail", item.toString());
                            intent.putExtra("installerProfile", currentProfile.toString());
                            intent.putExtra("desLocation", desLocationString);

                            Log.d(TAG, "Destination address: " + desLocationString);

                            startActivityForResult(intent, FLAG_INTENT_ORDER);

                        }
                    }
                });
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error: " + e, e);
            }
        }

        @Override
        public int getItemCount() {
            return itemList.length();
        }
    }

    /**
     * Binds history entries: date, name, status with a colour chosen from its status_id, photo,
     * and an optional remark and rating. Unlike ServiceListAdapter, it keeps the array it is given
     * in its own field.
     */
    private class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        final JSONArray logList;

        public class MyViewHolder extends RecyclerView.ViewHolder{
            private final View thisView;

            public MyViewHolder(View itemView) {
                super(itemView);
                thisView = itemView;
            }

            public View getMyView(){
                return thisView;
            }
        }

        public LogListAdapter(Context mContext, JSONArray items){
            this.mContext = mContext;
            logList = items;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_item_history_order, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder here only creates MyViewHolder.
            final MyViewHolder myHolder = (MyViewHolder) holder;
            try {
                // If any of status_id, ins_on, name, status_name or photo_url is missing, the rest
                // of the bind is skipped and the error is logged.
                final JSONObject data = logList.getJSONObject(position);
                final int statusId = data.getInt("status_id");

                ViewGroup viewGroup = (ViewGroup) myHolder.getMyView();

                ((TextView)viewGroup.findViewById(R.id.date)).setText(Utils.reformatDate(data.getString("ins_on")));
                ((TextView)viewGroup.findViewById(R.id.profile_name)).setText(data.getString("name"));
                ((TextView)viewGroup.findViewById(R.id.status_name)).setText(data.getString("status_name"));
                ((TextView)viewGroup.findViewById(R.id.status_name)).setTextColor(Utils.getStatusColor(statusId));

                // The remark and rating views are visible only when the log entry carries
                // non-null values for them.
                if (!data.isNull("remark")) {
                    TextView remarkView = (TextView)viewGroup.findViewById(R.id.remark);
                    remarkView.setVisibility(View.VISIBLE);
                    remarkView.setText(data.getString("remark"));
                } else {
                    viewGroup.findViewById(R.id.remark).setVisibility(View.GONE);
                }

                if (!data.isNull("rating")) {
                    RatingBar ratingView = (RatingBar)viewGroup.findViewById(R.id.rating);
                    ratingView.setVisibility(View.VISIBLE);
                    ratingView.setRating(data.getInt("rating"));
                } else {
                    viewGroup.findViewById(R.id.rating).setVisibility(View.GONE);
                }

                final String photoUrl = data.getString("photo_url");
                if (photoUrl != null){
                    Picasso
                        .with(mContext)
                        .load(photoUrl)
                        .into((CircleImageView)viewGroup.findViewById(R.id.profile_image));
                }

                // As in the service list, the last entry has no padding; every other entry gets
                // list_row_padding on all four sides.
                if (position == logList.length() - 1){
                    viewGroup.setPadding(0,0,0,0);
                } else {
                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.list_row_padding);
                    viewGroup.setPadding(padding, padding, padding, padding);
                }

            } catch (Exception e){
                Log.d(TAG, "Error list log! :" + e, e);
            }
        }

        @Override
        public int getItemCount() {
                return logList.length();
        }
    }

}
