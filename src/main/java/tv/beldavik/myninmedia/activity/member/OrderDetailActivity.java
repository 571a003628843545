/*
 * Shows one service order fetched from the server and lets the signed-in member move it to the
 * next status. onCreate reads the order type and id from the launching intent, and getOrderDetail
 * posts them with the member id. When the response arrives, applyOrderDetail fills the header, a
 * profile card, the service and cost, a route image and a history list, then reveals one floating
 * button per allowed action. Each button is wired by an UpdateOrderHelper that asks for
 * confirmation, posts the new status and, on success, returns RESULT_RELOAD_ORDER and closes the
 * screen. For the customer's finish action, a rating dialog is shown and posted before the screen
 * closes. The nested helpers and callbacks all read the activity's orderType, orderId and
 * orderData fields.
 */
package tv.beldavik.myninmedia.activity.member;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.iwgang.countdownview.CountdownView;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MapUtils;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

/**
 * orderType and orderId are set in onCreate before any request. orderData stays null until the
 * detail response has been applied, and the button handlers, call button and rating dialog read it
 * later.
 */
public class OrderDetailActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate. Callbacks and dialogs use it as their context, and
     * showRatingDialog casts it back to Activity to get a layout inflater.
     */
    Context mContext;
    /**
     * These codes are compared with the "status_id" of each entry in the response's "actions"
     * array, and each matching code turns on one button. The same code is then posted as statusId
     * when that button is confirmed.
     */
    public final static int ACTION_CANCEL_BY_CUSTOMER = 41;
    public final static int ACTION_CANCEL_BY_INSTALLER = 42;
    public final static int ACTION_PROCESS_BY_INSTALLER = 2;
    public final static int ACTION_START_INSTALLATION = 3;
    public final static int ACTION_FINISHED_BY_INSTALLER = 98;
    public final static int ACTION_FINISHED_BY_CUSTOMER = 99;

    /**
     * RESULT_RELOAD_ORDER is set, together with the extras sourceActivity, orderType and orderId,
     * just before the screen finishes after a successful status change or rating.
     */
    public final static int RESULT_RELOAD_ORDER = 1001;
    public final static int RESULT_NOTRELOAD_ORDER = 1002;
    /**
     * Chooses which profile card and name field are shown. With 1, the customer card and "name"
     * are used. With 2 (the default when the extra is missing), the installer card and
     * "store_name" are used. With any other value, for example 3, the installer card and "name"
     * are used.
     */
    int orderType = 0;
    /**
     * Holds the response's "data" object once applyOrderDetail has run. Click handlers read
     * "mobile", "photo_url", "name" and "installer_id" from it at click time.
     */
    JSONObject orderData = null;
    private final String TAG = OrderDetailActivity.class.getSimpleName();
    private RecyclerView recyclerList;
    private LogListAdapter recyclerListAdapter;
    /**
     * Defaults to 0 when the intent carries no "orderId" extra, and 0 is then sent to the server
     * as is.
     */
    int orderId = 0;
    /**
     * Copied from "status_active" in the response. getBoolean throws if that key is missing, which
     * stops the rest of the rendering.
     */
    boolean isActive = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        mContext = this;

        try {
            final Intent intent = getIntent();
            orderType = intent.getIntExtra("orderType", 2);
            orderId = intent.getIntExtra("orderId", 0);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

            recyclerList = (RecyclerView) findViewById(R.id.recycler_list);
            recyclerList.setLayoutManager(mLayoutManager);

            getOrderDetail();
        } catch (Exception e) {
            Log.d(TAG, "Error: " + e);
            finish();
        }

    }

    /**
     * Expects the response to hold "data", "actions" and "logs". Each required key is read with a
     * throwing getter. A missing key aborts the method at that point, and the caller only logs the
     * exception. Everything filled in before that point stays on screen, while later steps
     * (buttons, call button, history list) never run. The countdown and map steps have their own
     * try blocks, so failures there are contained.
     */
    private void applyOrderDetail(JSONObject jsonObject) throws Exception {
        orderData = jsonObject.getJSONObject("data");
        isActive = orderData.getBoolean("status_active");

        // toString(4) pretty-prints with an indent of four spaces and can itself throw
        // JSONException.
        Log.d(TAG,"JSON Order detail: "+orderData.toString(4));

        // Example: orderType 1 selects customer_profile. Any other type, including the default 2,
        // keeps installer_profile.
        int profileViewId = R.id.installer_profile;
        if (orderType==1) {
            profileViewId = R.id.customer_profile;
        }
        ViewGroup viewHeaderContainer = (ViewGroup) findViewById(R.id.custom_header);
        TextView viewName = (TextView) viewHeaderContainer.findViewById(R.id.card_item_title);
        viewName.setText("No. order " + orderData.getInt("order_id"));

        TextView viewDescription = (TextView) viewHeaderContainer.findViewById(R.id.card_item_description);
        viewDescription.setText("Tanggal "+ Utils.reformatDate(orderData.getString("ins_on")));

        TextView viewStatus = (TextView) viewHeaderContainer.findViewById(R.id.card_item_status);
        viewStatus.setText(orderData.getString("status_name"));
        // The numeric status id picks the text colour through Utils.getStatusColor, and the same
        // helper colours each history row.
        int statusId = orderData.getInt("status_id");
        viewStatus.setTextColor(Utils.getStatusColor(statusId));

        // This block is optional. A missing or unparsable "expiry_time" is caught here, so it only
        // skips the countdown and does not abort the page.
        try {
            Date expiryTime = Utils.jsonStringToDate(orderData.getString("expiry_time"));
            if (expiryTime != null) {
                ViewGroup viewExpiryContainer = (ViewGroup) viewHeaderContainer.findViewById(R.id.expiry_container);
                viewExpiryContainer.setVisibility(View.VISIBLE);

                CountdownView mCvCountdownView = (CountdownView) viewHeaderContainer.findViewById(R.id.expiry_countdown);
                // Remaining time in milliseconds. Example: an expiry 90 seconds ahead gives a diff
                // of 90000, which starts the countdown from 1:30.
                long diff = expiryTime.getTime() - new Date().getTime();
                mCvCountdownView.start(diff);
            }
        } catch (Exception e) {}

        TextView viewDesAddress = (TextView) findViewById(R.id.desAddress);
        viewDesAddress.setText(orderData.getString("des_address"));

        ImageView viewLogo = (ImageView) viewHeaderContainer.findViewById(R.id.card_item_img);
        viewLogo.setImageResource(R.drawable.ic_order1);

        // Only the container chosen above is made visible, so a single profile card is shown per
        // order.
        ViewGroup viewProfileContainer = (ViewGroup) findViewById(profileViewId);
        viewProfileContainer.setVisibility(View.VISIBLE);

        CircleImageView viewPicture = (CircleImageView) viewProfileContainer.findViewById(R.id.profile_image);
        String name;
        if (orderType==2) {
            name = orderData.getString("store_name");
        } else {
            name = orderData.getString("name");
        }
        TextView viewProfileName = (TextView) viewProfileContainer.findViewById(R.id.profile_name);
        viewProfileName.setText(name);

        TextView viewProfileEmail = (TextView) viewProfileContainer.findViewById(R.id.profile_email);
        viewProfileEmail.setText(orderData.getString("email"));
        TextView viewProfileMobile = (TextView) viewProfileContainer.findViewById(R.id.profile_mobile);
        // Falls back to "-" when the response has no "mobile" key. The call button below still
        // reads the key directly.
        String mobile = "-";
        if (orderData.has("mobile")) {
            mobile = orderData.getString("mobile");
        }
        viewProfileMobile.setText(mobile);


        // findViewById returns null when this profile container has no distance view. The check
        // lets the same code serve either container without a NullPointerException.
        if (viewProfileContainer.findViewById(R.id.distance)!=null) {
            TextView viewProfileDistance = (TextView) viewProfileContainer.findViewById(R.id.distance);
            viewProfileDistance.setVisibility(View.GONE);
        }

        // Picasso loads the photo asynchronously into the circular view, so the rest of the page
        // is not held up by the download.
        String photoUrl = orderData.getString("photo_url");
        if (photoUrl != null) {
            Picasso.with(this).load(photoUrl).into(viewPicture);
        }
        // getInt truncates a fractional value. A "rating" of 4.5 is shown as 4 stars.
        if (viewProfileContainer.findViewById(R.id.profile_rating)!=null) {
            RatingBar viewProfileRating = (RatingBar) viewProfileContainer.findViewById(R.id.profile_rating);
            int rating = orderData.getInt("rating");
            viewProfileRating.setRating(rating);
        }

        ViewGroup viewService = (ViewGroup) findViewById(R.id.service_detail);
        TextView viewServiceName = (TextView) viewService.findViewById(R.id.title);
        TextView viewServiceDescription = (TextView) viewService.findViewById(R.id.description);
        TextView viewServiceCost = (TextView) viewService.findViewById(R.id.cost);

        viewServiceName.setText(orderData.getString("service_title"));
        viewServiceDescription.setText(orderData.getString("service_description"));
        // The cost is read as a long and formatted by Utils, then prefixed with "Rp ".
        viewServiceCost.setText("Rp " + Utils.createCurrencyFormatter(orderData.getLong("service_cost")));

        if (isActive) {
        }

        // This block has its own try, so missing coordinates or a map error only leave the map
        // card hidden. The callback passed to MapUtils routes its view changes through
        // runOnUiThread, so they happen on the main thread whichever thread calls it.
        try {
            double srcLat = orderData.getDouble("src_lat");
            double srcLon = orderData.getDouble("src_lon");
            double desLat = orderData.getDouble("des_lat");
            double desLon = orderData.getDouble("des_lon");
            final ImageView imageMap = (ImageView) findViewById(R.id.image_path);
            MapUtils.createImagePath(mContext, imageMap, srcLat, srcLon, desLat, desLon, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The map card is revealed only once MapUtils has called back, so it
                            // never shows without its image.
                            CardView mapContainer = (CardView) findViewById(R.id.card_map);
                            mapContainer.setVisibility(View.VISIBLE);
                            imageMap.setScaleType(ImageView.ScaleType.FIT_XY);
                            mapContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                        }
                    });
                    return null;
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Error draw map: "+e, e);
        }

        // Buttons are revealed only after the details above rendered without throwing. An empty
        // array shows no action buttons.
        JSONArray jsonAction = jsonObject.getJSONArray("actions");
        activateActions(jsonAction);

        FloatingActionButton fabCall = (FloatingActionButton) findViewById(R.id.fabOrderCall);
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Reads "mobile" without the "-" fallback. A missing key throws JSONException
                    // and lands in the catch, which shows the error dialog. ACTION_DIAL only opens
                    // the dialer with the number filled in and does not place the call.
                    String destNumber = orderData.getString("mobile");
                    String uri = "tel:" + destNumber.trim();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Error open dialer window!" + e, e);
                    DialogUtils.createErrorDialog(
                            mContext,
                            "Gagal membuka dialer!",
                            "Maaf gagal membuka jendela dialer, mohon ulangi lagi!",
                            null)
                            .show();
                }
            }
        });

        // Turns off nested scrolling, so the history list does not scroll separately from its
        // parent.
        recyclerList.setNestedScrollingEnabled(false);
        JSONArray historyList = jsonObject.getJSONArray("logs");
        // The adapter keeps a reference to the "logs" array and reads it on every bind. An empty
        // array gives an empty list.
        recyclerListAdapter = new LogListAdapter(mContext, historyList);
        recyclerList.setAdapter(recyclerListAdapter);

        recyclerListAdapter.notifyDataSetChanged();

    }

    /**
     * Posts orderType, orderId and the member id as strings. On success the response is rendered,
     * and a rendering exception is only logged, so the screen stays open. On failure the screen
     * closes. MemberProfile.getProfile() must return a profile before this runs.
     */
    private void getOrderDetail() {
        JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    applyOrderDetail(jsonObject);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR: " + e, e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                finish();
            }
        };
        HashMap<String, String> params = new HashMap<>();
        // Each value is sent as its decimal string, for example orderType 2 becomes "2".
        params.put("orderType", ""+orderType);
        params.put("orderId", ""+orderId);
        params.put("memberId", ""+MemberProfile.getProfile().getMemberId());
        Utils.jsonRequestPost2(params, "/Order/getOrderDetail.json", callback, null);
    }

    // Shows a button for each status change the server allows on this order
    private void activateActions(JSONArray jsonAction) throws Exception {
        // Example: actions [{"status_id":2},{"status_id":41}] reveal the process and
        // customer-cancel buttons. Ids not listed in the switch are ignored. A repeated id builds
        // a second helper for the same button, and its click listener replaces the first one.
        for(int i=0; i<jsonAction.length(); i++) {
            JSONObject actionObject = jsonAction.getJSONObject(i);
            int actionId = actionObject.getInt("status_id");
            switch (actionId) {
                case ACTION_CANCEL_BY_CUSTOMER:
                    activateActionCancelByCustomer(actionId);
                    break;
                case ACTION_CANCEL_BY_INSTALLER:
                    activateActionCancelByInstaller(actionId);
                    break;
                // Status 3 (ACTION_START_INSTALLATION) is handled by activateActionShipByInstaller
                // and uses the fabOrderShip button.
                case ACTION_START_INSTALLATION:
                    activateActionShipByInstaller(actionId);
                    break;
                case ACTION_PROCESS_BY_INSTALLER:
                    activateActionProcessByInstaller(actionId);
                    break;
                case ACTION_FINISHED_BY_INSTALLER:
                    activateActionFinishByInstaller(actionId);
                    break;
                case ACTION_FINISHED_BY_CUSTOMER:
                    activateActionFinishByCustomer(actionId);
                    break;
            }
        }
    }

    /**
     * Customer-side actions send roleId 1, and installer-side actions send roleId 2. The helper is
     * not stored in a field; it stays alive through the click listener that activateButton sets.
     */
    private void activateActionCancelByCustomer(int statusId) {
        UpdateOrderHelper updateOrderHelper = new UpdateOrderHelper (R.id.fabOrderCancelByMember, statusId);
        updateOrderHelper.setDialogOkTitle("Pembatalan berhasil!");
        updateOrderHelper.setRoleId(1);
        updateOrderHelper.setDialogOkDescription("Pesanan anda telah berhasil dibatalkan!");

        updateOrderHelper.setDialogNotOkTitle("Pembatalan gagal!");
        updateOrderHelper.setDialogNotOkDescription("Maaf, proses pembatalan gagal, mohon dicoba kembali!");

        updateOrderHelper.setDialogConfirmationTitle("Batalkan pesanan?");
        updateOrderHelper.setDialogConfirmationDescription("Anda yakin untuk membatalkan pemesanan / pemasangan yang sudah anda kirimkan?");

        updateOrderHelper.activateButton();
    }

    /**
     * Same flow as the customer cancel, but with the installer cancel button and roleId 2.
     */
    private void activateActionCancelByInstaller(int statusId) {
        UpdateOrderHelper updateOrderHelper = new UpdateOrderHelper (R.id.fabOrderCancelByInstaller, statusId);
        updateOrderHelper.setDialogOkTitle("Pembatalan berhasil!");
        updateOrderHelper.setRoleId(2);
        updateOrderHelper.setDialogOkDescription("Pesanan pelanggan berhasil dibatalkan!");

        updateOrderHelper.setDialogNotOkTitle("Pembatalan gagal!");
        updateOrderHelper.setDialogNotOkDescription("Maaf, proses pembatalan gagal, mohon dicoba kembali!");

        updateOrderHelper.setDialogConfirmationTitle("Batalkan pesanan?");
        updateOrderHelper.setDialogConfirmationDescription("Anda yakin untuk membatalkan pemesanan / pemasangan dari pelanggan?");

        updateOrderHelper.activateButton();
    }

    /**
     * Reveals fabOrderProcess for status 2 with roleId 2.
     */
    private void activateActionProcessByInstaller(int statusId) {
        UpdateOrderHelper updateOrderHelper = new UpdateOrderHelper (R.id.fabOrderProcess, statusId);
        updateOrderHelper.setDialogOkTitle("Perubahan berhasil!");
        updateOrderHelper.setRoleId(2);
        updateOrderHelper.setDialogOkDescription("Status  pesanan telah menjadi sedang diproses oleh teknisi!");

        updateOrderHelper.setDialogNotOkTitle("Perubahan gagal!");
        updateOrderHelper.setDialogNotOkDescription("Maaf, proses perubahan status gagal, mohon dicoba kembali!");

        updateOrderHelper.setDialogConfirmationTitle("Proses pesanan?");
        updateOrderHelper.setDialogConfirmationDescription("Anda yakin untuk menerima dan memproses pesanan dari pelanggan?");
        updateOrderHelper.activateButton();
    }

    /**
     * Reveals fabOrderShip for status 3 with roleId 2.
     */
    private void activateActionShipByInstaller(int statusId) {
        UpdateOrderHelper updateOrderHelper = new UpdateOrderHelper (R.id.fabOrderShip, statusId);
        updateOrderHelper.setDialogOkTitle("Perubahan berhasil!");
        updateOrderHelper.setRoleId(2);
        updateOrderHelper.setDialogOkDescription("Status menjadi pengiriman dan pemasangan ke lokasi!");

        updateOrderHelper.setDialogNotOkTitle("Perubahan gagal!");
        updateOrderHelper.setDialogNotOkDescription("Maaf, proses perubahan status gagal, mohon dicoba kembali!");

        updateOrderHelper.setDialogConfirmationTitle("Kirim dan pasang pesanan?");
        updateOrderHelper.setDialogConfirmationDescription("Anda yakin untuk mengirim dan mulai pemasangan pesanan dari pelanggan?");

        updateOrderHelper.activateButton();
    }

    /**
     * Reveals fabOrderDone for status 98 with roleId 2. A success shows the normal OK dialog.
     */
    private void activateActionFinishByInstaller(int statusId) {
        UpdateOrderHelper updateOrderHelper = new UpdateOrderHelper (R.id.fabOrderDone,statusId);
        updateOrderHelper.setDialogOkTitle("Perubahan berhasil!");
        updateOrderHelper.setRoleId(2);
        updateOrderHelper.setDialogOkDescription("Pemasangan/instalasi telah selesai dilakukan!");

        updateOrderHelper.setDialogNotOkTitle("Perubahan gagal!");
        updateOrderHelper.setDialogNotOkDescription("Maaf, proses perubahan status gagal, mohon dicoba kembali!");

        updateOrderHelper.setDialogConfirmationTitle("Instalasi selesai?");
        updateOrderHelper.setDialogConfirmationDescription("Anda yakin telah selesai pemasangan di lokasi pelanggan?");
        updateOrderHelper.activateButton();
    }

    /**
     * This is the one action that enables the rating dialog. On a successful update it opens the
     * rating form instead of the OK dialog, and the screen closes only after the rating is sent.
     */
    private void activateActionFinishByCustomer(int statusId) {
        UpdateOrderHelper updateOrderHelper = new UpdateOrderHelper (R.id.fabOrderDoneConfirm, statusId);
        updateOrderHelper.setDialogOkTitle("Perubahan berhasil!");
        updateOrderHelper.setRoleId(1);
        updateOrderHelper.setDialogOkDescription("Terima kasih, anda telah mengkonfirmasi instalasi selesai!");

        updateOrderHelper.setDialogNotOkTitle("Perubahan gagal!");
        updateOrderHelper.setDialogNotOkDescription("Maaf, proses perubahan status gagal, mohon dicoba kembali!");

        updateOrderHelper.setDialogConfirmationTitle("Instalasi selesai?");
        updateOrderHelper.setDialogConfirmationDescription("Anda yakin bahwa teknisi telah selesai pemasangan di lokasi?");

        updateOrderHelper.setEnableRatingDialog(true);

        updateOrderHelper.activateButton();
    }

    /**
     * Ties one floating button to one target status. It holds the dialog texts for confirmation,
     * success and failure, plus the role id and rating flag. The texts are read only when a dialog
     * is built after a click, so setters affect any click that comes later. A text that was never
     * set shows "No title" or "No description".
     */
    private class UpdateOrderHelper {
        final int buttonId;
        final int statusId;

        private String dialogOkTitle = "No title";
        private String dialogOkDescription = "No description";
        private String dialogNotOkTitle = "No title";
        private String dialogNotOkDescription = "No description";
        private String dialogConfirmationTitle = "No title";
        private String dialogConfirmationDescription = "No description";
        /**
         * Stays 0 when setRoleId is not called, and 0 is then sent as roleId.
         */
        private int roleId = 0;
        private boolean enableRatingDialog = false;

        public UpdateOrderHelper(int buttonId, int statusId) {
            this.buttonId = buttonId;
            this.statusId = statusId;
        }

        /**
         * The statusId parameter hides the field of the same name. activateButton passes the
         * field, so the posted status is the one the button was built for.
         */
        private void updateOrder(int statusId, JsonCallback callback) {
            HashMap <String, String> params = new HashMap<String, String>();
            params.put("orderType", ""+orderType);
            params.put("orderId", ""+orderId);
            params.put("statusId", ""+statusId);
            params.put("roleId", ""+roleId);
            params.put("memberId", ""+ MemberProfile.getProfile().getMemberId());

            Utils.jsonRequestPost2(params, "/Order/updateOrder.json", callback, null);
        }

        /**
         * The id must belong to a button inside fabOrderGroup. Otherwise findViewById returns null
         * and setVisibility throws. Returns the button so the caller can attach its click
         * listener.
         */
        private FloatingActionButton activateButton(int resId) {
            FloatingActionsMenu fabMenu = (FloatingActionsMenu) findViewById(R.id.fabOrderGroup);
            FloatingActionButton mButton = (FloatingActionButton) fabMenu.findViewById(resId);
            mButton.setVisibility(View.VISIBLE);

            return mButton;
        }

        /**
         * The dialog is shown before its views and buttons are looked up, because an AlertDialog
         * installs its content when first shown. Until then, getButton and findViewById find
         * nothing.
         */
        public void showRatingDialog() throws Exception {
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Non-cancelable, so back and outside touches do not close it. It is closed only after
            // the rating is sent successfully.
            builder.setCancelable(false);
            builder.setView(inflater.inflate(R.layout.custom_rating_dialog, null))
                    .setPositiveButton("Kirim ulasan", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.button_blue));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.button_blue));
                }
            });
            dialog.show();
            CircleImageView imageProfile = (CircleImageView) dialog.findViewById(R.id.profile_image);
            // The dialog shows the photo and "name" from orderData, the same fields the profile
            // card uses.
            String photoUrl = orderData.getString("photo_url");
            if (photoUrl != null) {
                Picasso.with(mContext).load(photoUrl).into(imageProfile);
            }
            TextView textProfileName = (TextView) dialog.findViewById(R.id.profile_name);
            textProfileName.setText(orderData.getString("name"));

            // Replaces the default listener so the dialog stays open until the input is valid
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.rating);
                    // The rating must be above 0 and the remark must be non-blank after trimming.
                    // Otherwise a toast is shown and the dialog stays open. Example: 3 stars with
                    // a remark of only spaces still gets the remark toast.
                    if (ratingBar.getRating()<=0.0f) {
                        Toast.makeText(mContext, "Pilih rating!", Toast.LENGTH_LONG).show();
                    } else {
                        EditText editRemark = (EditText)dialog.findViewById(R.id.remark);
                        if (editRemark.getText().toString().trim().equals("")) {
                            Toast.makeText(mContext, "Masukkan ulasan!", Toast.LENGTH_LONG).show();
                        } else {
                            // On success the rating dialog is dismissed and an OK dialog is shown.
                            // Tapping its button sets RESULT_RELOAD_ORDER and closes the screen.
                            // On a refused or failed request, an error dialog appears while the
                            // rating dialog stays open for another try.
                            JsonCallback callback = new JsonCallback(mContext) {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    SweetAlertDialog.OnSweetClickListener sDialogListener = new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            Intent data = new Intent();
                                            data.putExtra("sourceActivity", OrderDetailActivity.class.getSimpleName());
                                            data.putExtra("orderType", orderType);
                                            data.putExtra("orderId", orderId);
                                            setResult(RESULT_RELOAD_ORDER, data);

                                            sDialog.dismissWithAnimation();
                                            finish();
                                        }
                                    };
                                    SweetAlertDialog sDialog = DialogUtils.createOkDialog(
                                            mContext,
                                            "Ulasan terkirim",
                                            "Terima kasih, anda telah memberikan ulasan dan rating kepada teknisi!",
                                            sDialogListener);

                                    sDialog.show();
                                    dialog.dismiss();
                                }

                                @Override
                                public void onUnsuccess(JSONObject jsonObject) {
                                    DialogUtils.createErrorDialog(
                                            mContext,
                                            "Error",
                                            "Ulasan tidak bisa terkirim, silahkan mencoba kembali!",
                                            null).show();
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    DialogUtils.createErrorDialog(
                                            mContext,
                                            "Error",
                                            "Ulasan tidak bisa terkirim, silahkan mencoba kembali!",
                                            null).show();
                                }
                            };

                            // getInt("installer_id") throws if the key is missing. The catch only
                            // logs it, so no request is sent and the user sees no message.
                            try {
                                HashMap <String, String> params = new HashMap<String, String>();
                                params.put("orderType", ""+orderType);
                                params.put("orderId", ""+orderId);
                                params.put("statusId", ""+statusId);
                                // The float rating is sent as text, so 3 stars becomes "3.0". The
                                // remark is sent untrimmed.
                                params.put("rating", ""+ratingBar.getRating());
                                params.put("remark", ""+editRemark.getText());
                                params.put("memberId", ""+ MemberProfile.getProfile().getMemberId());
                                params.put("installerId", ""+orderData.getInt("installer_id"));

                                Utils.jsonRequestPost2(params, "/Order/updateRating.json", callback, null);
                            } catch (Exception e) {
                                Log.e(TAG,"Error submitting rating" + e, e);
                            }
                        }
                    }
                }
            });
        }

        /**
         * A click opens a confirmation dialog. Confirming sends updateOrder and closes that dialog
         * right away, without waiting for the reply. The reply then decides between the OK dialog,
         * the rating dialog or the error dialog. Each confirmation sends one request, so repeated
         * clicks and confirmations send repeated requests.
         */
        public void activateButton() {
            FloatingActionButton fabMyButton = activateButton(buttonId);

            fabMyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SweetAlertDialog.OnSweetClickListener clickHandler = new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            JsonCallback callback = new JsonCallback(mContext) {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    try {
                                        // With the rating flag set, no result is set and the
                                        // screen does not close here. showRatingDialog takes over,
                                        // and its own success handler finishes the screen.
                                        if (enableRatingDialog) {
                                            try {
                                                showRatingDialog();
                                            } catch (Exception e) {
                                                Log.e(TAG, "Error show rating dialog: "+e, e);
                                            }
                                        } else {
                                            SweetAlertDialog.OnSweetClickListener sDialogListener = new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {

                                                    Intent data = new Intent();
                                                    data.putExtra("sourceActivity", OrderDetailActivity.class.getSimpleName());
                                                    data.putExtra("orderType", orderType);
                                                    data.putExtra("orderId", orderId);
                                                    // The caller gets the same order type and id back,
                                                    // so it can reload that order.
                                                    setResult(RESULT_RELOAD_ORDER, data);

                                                    sDialog.dismissWithAnimation();
                                                    finish();
                                                }
                                            };

                                            SweetAlertDialog sDialog = DialogUtils.createOkDialog(
                                                    mContext,
                                                    dialogOkTitle,
                                                    dialogOkDescription,
                                                    sDialogListener);

                                            sDialog.show();
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "ERROR: " + e, e);
                                    }
                                }

                                // A refused update and a failed request show the same error
                                // dialog. The screen and its buttons stay, so the action can be
                                // tried again.
                                @Override
                                public void onUnsuccess(JSONObject jsonObject) {
                                    DialogUtils.createErrorDialog(
                                            mContext,
                                            dialogNotOkTitle,
                                            dialogNotOkDescription,
                                            null)
                                            .show();
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    DialogUtils.createErrorDialog(
                                            mContext,
                                            dialogNotOkTitle,
                                            dialogNotOkDescription,
                                            null)
                                            .show();
                                }
                            };

                            // The request is only started here. The confirmation dialog closes
                            // immediately after, and the response arrives later in the callback.
                            updateOrder(statusId, callback);

                            sDialog.dismissWithAnimation();
                        }
                    };

                    SweetAlertDialog sDialog = DialogUtils.createConfirmDialogWarning(
                            mContext,
                            dialogConfirmationTitle,
                            dialogConfirmationDescription,
                            clickHandler);

                    sDialog.show();
                }
            });


        }

        public void setDialogOkTitle(String dialogOkTitle) {
            this.dialogOkTitle = dialogOkTitle;
        }

        public void setDialogOkDescription(String dialogOkDescription) {
            this.dialogOkDescription = dialogOkDescription;
        }

        public void setDialogNotOkTitle(String dialogNotOkTitle) {
            this.dialogNotOkTitle = dialogNotOkTitle;
        }

        public void setDialogNotOkDescription(String dialogNotOkDescription) {
            this.dialogNotOkDescription = dialogNotOkDescription;
        }

        public void setDialogConfirmationTitle(String dialogConfirmationTitle) {
            this.dialogConfirmationTitle = dialogConfirmationTitle;
        }

        public void setDialogConfirmationDescription(String dialogConfirmationDescription) {
            this.dialogConfirmationDescription = dialogConfirmationDescription;
        }

        /**
         * Only customer finish sets this flag, which is read in the success callback of
         * activateButton.
         */
        public void setEnableRatingDialog(boolean enableRatingDialog) {
            this.enableRatingDialog = enableRatingDialog;
        }

        public void setRoleId(int roleId) {
            this.roleId = roleId;
        }
    }

    /**
     * Lists the order's log entries from the response's "logs" array. Each entry's role id picks a
     * left or right row layout, and the last row can show the order's rating.
     */
    private class LogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private final Context mContext;
        final JSONArray itemList;

        public LogListAdapter(Context mContext, JSONArray itemList) {
            this.mContext = mContext;
            this.itemList = itemList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            // viewType 1 uses the left layout, and any other value, for example role 2, uses the
            // right one.
            if (viewType==1) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_history_order_left, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_history_order_right, parent, false);
            }
            return new MyViewHolder(itemView);
        }

        // The role of the log entry's author picks the left or right layout
        @Override
        public int getItemViewType(int position) {
            try {
                JSONObject data = itemList.getJSONObject(position);
                // Returns the entry's "role_id" as the view type. A missing entry or key falls
                // back to 1, which is the left layout.
                return data.getInt("role_id");
            } catch (Exception e) {}

            return 1;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Any exception ends binding at that point and is dropped. Views not yet set keep
            // whatever the recycled row showed before.
            JSONObject data;
            try {
                data = itemList.getJSONObject(position);

                int statusId = data.getInt("status_id");
                ViewGroup mView = (ViewGroup) ((MyViewHolder) holder).getMyView();
                TextView viewDate = (TextView) mView.findViewById(R.id.date);
                viewDate.setText(Utils.reformatDate(data.getString("ins_on")));


                TextView viewName = (TextView) mView.findViewById(R.id.profile_name);
                viewName.setText(data.getString("name"));

                TextView viewStatus = (TextView) mView.findViewById(R.id.status_name);
                viewStatus.setText(data.getString("status_name"));
                viewStatus.setTextColor(Utils.getStatusColor(statusId));

                // isNull is true for a missing key and for JSON null. The note is shown only when
                // the description exists and is not blank after trimming, and it is hidden
                // otherwise so a recycled row does not keep an old note.
                if (!(data.isNull("description") || data.getString("description").trim().isEmpty())) {
                    TextView viewDescription = (TextView) mView.findViewById(R.id.note);
                    viewDescription.setText(data.getString("description"));
                    viewDescription.setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.note).setVisibility(View.GONE);
                }

                // A missing "photo_url" throws here, which skips the photo and the rating and
                // padding steps below.
                String photoUrl = data.getString("photo_url");
                if (photoUrl != null) {
                    CircleImageView viewPicture = (CircleImageView) mView.findViewById(R.id.profile_image);
                    Picasso.with(mContext).load(photoUrl).into(viewPicture);
                }

                // Only the last entry shows the order's rating, and only when it is above 0. That
                // row's padding is removed; a recycled row gets both back as they were.
                mView.findViewById(R.id.rating).setVisibility(View.GONE);
                // Padding is set on every bind because rows are recycled. A row that was last
                // bound as the final entry would otherwise stay without padding.
                int padding = mContext.getResources().getDimensionPixelSize(R.dimen.list_row_padding);
                mView.setPadding(padding, padding, padding, padding);
                // Example: with 5 entries, only position 4 reads "rating". A rating of 0 keeps the
                // bar hidden, but the padding is still removed.
                if (position == (itemList.length()-1)) {
                    int rating = data.getInt("rating");
                    if (rating > 0) {
                        RatingBar ratingBar = (RatingBar) mView.findViewById(R.id.rating);
                        ratingBar.setVisibility(View.VISIBLE);
                        ratingBar.setRating(rating);
                    }
                    mView.setPadding(0,0,0,0);
                }

            } catch (Exception e) {

            }
        }

        @Override
        public int getItemCount() {
            // The count follows the array length at the time of each call.
            return itemList.length();
        }

        /**
         * Keeps the inflated row root. onBindViewHolder looks up the child views from it on every
         * bind.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final View thisView;

            public MyViewHolder(View itemView) {
                super(itemView);

                thisView = itemView;
            }

            public View getMyView() {
                return thisView;
            }
        }
    }
}
