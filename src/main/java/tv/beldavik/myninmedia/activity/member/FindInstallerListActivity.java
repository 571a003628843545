/*
 * Shows installers near a location the user picks, then starts an order with the chosen one.
 * onCreate opens LocationPickerActivity at once. Its result supplies desLocation and
 * srcLat/srcLon, and then retrieveData runs. retrieveData shows a progress dialog and, after 500
 * ms, posts the coordinates and member id to /Member/findNearestInstaller.json. A successful reply
 * installs a fresh InstallerListAdapter over its "rows" array. If the dialog is dismissed before
 * dataRetrieved turns true, the screen finishes. Tapping a row opens InstallerServiceActivity for
 * a result; a result of 1 or ORDER_SUCCESS then closes this screen.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.LocationPickerActivity;
import tv.beldavik.myninmedia.activity.installer.InstallerServiceActivity;
import tv.beldavik.myninmedia.core.HttpParams;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.OrderAction;
import tv.beldavik.myninmedia.core.Utils;

public class FindInstallerListActivity extends AppCompatActivity {

    private final String TAG = FindInstallerListActivity.class.getSimpleName();

    /**
     * Set to this in onCreate. The network callbacks and the dialog use it as their context.
     */
    AppCompatActivity mContext = null;

    private RecyclerView recyclerList;
    private InstallerListAdapter recyclerListAdapter;

    /**
     * Stay 0.0 until the picker result is parsed. They also stay 0.0 if parsing fails, because
     * retrieveData is still called afterwards.
     */
    double srcLat = 0.0;
    double srcLon = 0.0;
    /**
     * Read by the progress dialog's dismiss listener. It is reset to false at the start of each
     * retrieval and set true only when the reply's "success" flag is true.
     */
    boolean dataRetrieved = false;

    Dialog progressDialog = null;

    /**
     * Replaced by the reply's "rows" array on the UI thread. The new adapter gets this same array
     * object.
     */
    protected JSONArray itemList = new JSONArray();

    /**
     * Parsed from the picker's "desLocation" extra and passed on unchanged, via toString, to
     * InstallerServiceActivity. It is null until the picker returns, and stays null if the extra
     * can't be parsed.
     */
    JSONObject desLocation = null;

    /**
     * These two request codes tell the picker's result apart from the installer-service result in
     * onActivityResult.
     */
    private final int REQUEST_CODE_LOCATION = 38271;
    private final int REQUEST_CODE_INSTALLER_SERVICE = 38272;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_installer_list);

        ViewGroup viewHeader = (ViewGroup)findViewById(R.id.custom_header);
        ImageView cardImage = (ImageView) viewHeader.findViewById(R.id.card_item_img);
        cardImage.setImageResource(R.drawable.ic_home_installer);

        TextView cardTitle = (TextView) viewHeader.findViewById(R.id.card_item_title);
        cardTitle.setText("Daftar teknisi");

        TextView cardDescription = (TextView) viewHeader.findViewById(R.id.card_item_description);
        cardDescription.setText("Dibawah adalah daftar teknisi yang telah terdaftar di Beldavik, pilih teknisi sesuai dengan pilihan Anda.");

        mContext = this;

        Utils.firebaseAnalyticsLogEvent(mContext,mContext.getClass().getCanonicalName(),mContext.getClass().getSimpleName()+"#order find installer","Activity");

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerList = (RecyclerView) findViewById(R.id.recycler_list);
        recyclerList.setLayoutManager(mLayoutManager);

        // The list stays empty until the picker returns. The showInstaller extra is set to true
        // for that screen.
        Intent intent = new Intent(mContext, LocationPickerActivity.class);
        intent.putExtra("showInstaller",true);
        startActivityForResult(intent,REQUEST_CODE_LOCATION);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode==REQUEST_CODE_LOCATION){
            // Any picker result other than RESULT_FIRST_USER, including back/cancel, closes this
            // screen because there is no location to search around.
            if(resultCode!=RESULT_FIRST_USER){
                finish();
                return;
            }else{
                try {
                    // Any parse failure, or a missing "srcLat" or "srcLon", is only logged.
                    // Coordinates read before the failure are kept.
                    desLocation = new JSONObject(data.getStringExtra("desLocation"));
                    srcLat = desLocation.getDouble("srcLat");
                    srcLon = desLocation.getDouble("srcLon");
                } catch (Exception e) {
                    Log.e(TAG,"Error get destination location: "+desLocation);
                }
                retrieveData();
            }
        } else
        if(resultCode==1){
            finish();
        }
        // ORDER_SUCCESS is handed on to this screen's own caller before closing. A picker result
        // never reaches this point, because the picker branch has already returned.
        if(resultCode==OrderActivity.ORDER_SUCCESS){
            setResult(OrderActivity.ORDER_SUCCESS);
            finish();
        }
    }

    /**
     * Each call builds a new progress dialog. The request is delayed 500 ms through a Handler, and
     * the OkHttp callback then decides whether dataRetrieved becomes true before the dialog is
     * dismissed.
     */
    private void retrieveData(){
        dataRetrieved = false;
        progressDialog = Utils.createProgressDialog(mContext,true);
        // Closes the screen on every outcome that leaves dataRetrieved false: a network failure, a
        // non-2xx status, "success" false or missing, a JSON error, or the dialog being dismissed
        // some other way first.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface mdialog) {
                if(!dataRetrieved){
                    finish();
                }
            }
        });
        progressDialog.show();

        // The Handler is created in retrieveData, which runs from onActivityResult, so the delayed
        // runnable runs on that same thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpParams params = HttpParams.createInstance();
                params.put("srcLat",""+srcLat);
                params.put("srcLon",""+srcLon);
                params.put("memberId",""+MemberProfile.getProfile().getMemberId());

                okhttp3.Callback callback = new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The toast is followed by dismiss, which finishes the screen through the
                        // listener, since dataRetrieved is still false.
                        OrderAction.showToast(mContext, "Error while retrieve data: " + e);
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body is read once into a string here and then parsed.
                            String responseStr = response.body().string();
                            Log.d(TAG, "Sign In response: " + responseStr);
                            try {
                                final JSONObject jsonRaw = new JSONObject(responseStr);
                                // If the "success" key is missing, getBoolean throws. That is
                                // caught below and handled the same way as false, so the screen
                                // closes.
                                if (jsonRaw.getBoolean("success")) {

                                    // The adapter swap is posted to the UI thread, because views
                                    // may only be changed there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(TAG, "Update adapter!");
                                            try {
                                                itemList = jsonRaw.getJSONArray("rows");
                                                Log.d(TAG, "Found " + itemList.length() + " record(s)");
                                                recyclerListAdapter = new InstallerListAdapter(FindInstallerListActivity.this,itemList);
                                                recyclerList.setAdapter(recyclerListAdapter);
                                                recyclerListAdapter.notifyDataSetChanged();
                                            }catch (Exception e){
                                                Log.e(TAG,"Error: "+e,e);
                                            }
                                        }
                                    });

                                    // Set before the dismiss below, so the listener sees true and
                                    // keeps the screen open. This happens even if reading "rows"
                                    // later fails inside the posted runnable.
                                    dataRetrieved = true;
                                }else{
                                    throw new Exception("Error signin profile");
                                }
                            }catch (Exception e){
                                Log.e(TAG,"Error: "+e,e);
                            }
                        } else {
                            // A non-2xx response is closed unread. dataRetrieved stays false.
                            response.close();
                        }
                        // Shared by the success and error branches. The dismiss listener then
                        // decides whether the screen stays.
                        progressDialog.dismiss();
                    }
                };

                Utils.jsonRequestPost(params.getMap(),"/Member/findNearestInstaller.json",callback);
            }
        },500);
    }

    /**
     * Binds each object in the given JSONArray to one installer card. Clicks on a card are routed
     * back through the enclosing activity.
     */
    private class InstallerListAdapter extends RecyclerView.Adapter<InstallerListAdapter.MyViewHolder> {

        /**
         * Shadows the activity's field. It holds the activity passed into the constructor.
         */
        private Context mContext;
        JSONArray itemList = null;

        public InstallerListAdapter(Context mContext,JSONArray itemList ) {
            this.mContext = mContext;
            this.itemList = itemList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_installer_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {


            try {
                // The row needs store_name, member_id, min_cost, distance, rating and photo_url. A
                // missing key throws, and the rest of the binding for that row is skipped,
                // including both click listeners.
                final JSONObject item = itemList.getJSONObject(position);
                String name = item.getString("store_name");
                final int memberId = item.getInt("member_id");
                // min_cost is read as an int and widened. For example, 150000 goes through
                // Utils.createCurrencyFormatter and is appended to "Biaya mulai Rp ".
                long minCost = item.getInt("min_cost");
                double distance = item.getDouble("distance");

                holder.name.setText(name);
                // The distance is printed as a raw double. For example, 2.5 shows as "Jarak: 2.5
                // km".
                holder.distance.setText("Jarak: "+distance+" km");
                holder.minCost.setText("Biaya mulai Rp "+ Utils.createCurrencyFormatter(minCost));
                holder.ratingBar.setRating((float) item.getDouble("rating"));

                String photoUrl = item.getString("photo_url");
                if(photoUrl!=null){
                    Picasso.with(mContext).load(photoUrl).into(holder.profileImage);
                }

                // Tapping the photo opens the member's detail view. Tapping the rest of the card
                // starts an order.
                holder.profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openMemberDetail(mContext,memberId);
                    }
                });

                holder.itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, InstallerServiceActivity.class);
                        intent.putExtra("actionType", InstallerServiceActivity.ACTION_TYPE_MEMBER_ORDER);
                        intent.putExtra("memberId", memberId);
                        intent.putExtra("desLocation", desLocation.toString());
                        // The whole row is passed on as a JSON string, next to the member id and
                        // the picked location.
                        intent.putExtra("installerProfile", item.toString());
                        // Started from the activity, so its result goes to onActivityResult above,
                        // where 1 and ORDER_SUCCESS are handled.
                        startActivityForResult(intent, REQUEST_CODE_INSTALLER_SERVICE);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e, e);
            }

        }

        @Override
        public int getItemCount() {
            // Counts the array given to the constructor, which is the "rows" array from the reply.
            return itemList.length();
        }

        /**
         * Looks up the six item views once per inflated row, so onBindViewHolder only fills them
         * in.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView name = null;
            public TextView distance = null;
            public TextView minCost = null;
            public CircleImageView profileImage = null;
            public CardView itemContainer = null;
            public RatingBar ratingBar = null;

            public MyViewHolder(View view) {
                super(view);

                name = (TextView) view.findViewById(R.id.name);
                distance = (TextView) view.findViewById(R.id.distance);
                minCost = (TextView) view.findViewById(R.id.min_cost);
                profileImage = (CircleImageView) view.findViewById(R.id.profile_image);
                itemContainer = (CardView) view.findViewById(R.id.card_view);
                ratingBar = (RatingBar) view.findViewById(R.id.profile_rating);
            }
        }

    }

}
