/*
 * Shows one product that can be bought with points, passed in as a JSON string extra, next to the
 * member's current point balance, and lets the member exchange points for it. onCreate parses the
 * extra into item and caches the status and price. The floating button checks availability and
 * balance, then validateRequirement shows a confirmation that matches the product's
 * required_field. Only the confirm button of that dialog calls exchangePoint, which posts the
 * product and member ids. After a successful response is acknowledged the activity returns
 * RESULT_OK and finishes; the balance it shows and checks is read from MemberProfile.getProfile().
 */
package tv.beldavik.myninmedia.activity.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailEdit;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class PointProductDetailActivity extends AppCompatActivity {

    public static final int ACTION_PRODUCT_DETAIL = 1284;

    /**
     * Values of the product's required_field that validateRequirement recognises; for any other
     * value it shows no dialog and submits nothing.
     */
    private static final String VALIDATE_ADDRESS_FIELD = "address";
    private static final String VALIDATE_MOBILE_FIELD = "mobile";

    Context mContext;
    TextView pointView = null;
    /**
     * Filled from item in onCreate; if parsing fails before they are set they keep their zero or
     * null defaults, and the button listener is never attached.
     */
    int statusId = 0;
    long pointPrice = 0;
    JSONObject item = null;

    private final String TAG = PointProductDetailActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_product_detail);

        mContext = this;

        pointView = (TextView) findViewById(R.id.point_value);
        // The balance is shown once at creation and not refreshed here, since a successful
        // exchange finishes the activity.
        pointView.setText(Utils.createCurrencyFormatter(MemberProfile.getProfile().getPoint()));

    /* Set product detail */
        try{
            // The caller must pass the product as a JSON string under "itemJson"; a missing or
            // malformed extra, or any missing key, throws into the catch below and leaves the
            // screen only partly filled.
            item = new JSONObject(getIntent().getStringExtra("itemJson"));

            ((TextView) findViewById(R.id.product_name)).setText(item.getString("product_name"));
            ((TextView) findViewById(R.id.point_price)).setText(Utils.createCurrencyFormatter(item.getLong("point_price")) + " poin");
            ((TextView) findViewById(R.id.product_status)).setText("Status: "+ item.getString("status_name"));
            ((TextView) findViewById(R.id.product_description)).setText(item.getString("product_description"));

            // status_id and point_price are copied to fields because the click listener reads them
            // later; productName is final so the anonymous listener can capture it.
            statusId = item.getInt("status_id");
            pointPrice = item.getLong("point_price");
            final String productName = item.getString("product_name");

            //Set product image
            ImageView productImage = (ImageView) findViewById(R.id.product_image);
            Picasso.with(mContext).load(item.getString("image_url")).into(productImage);

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_ok);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checks run in order: status 2 is treated as unavailable, then a price
                    // above the current balance is rejected. A price equal to the balance passes,
                    // e.g. 500 against a balance of 500 goes on to validateRequirement.
                    if(statusId == 2){
                        //Item not available
                        DialogUtils
                        .createErrorDialog(mContext, "Barang tidak tersedia",
                        "Maaf untuk saat ini '"+ productName +"' yang akan anda tukarkan sedang tidak tersedia, mohon mencoba kembali nanti.", null).show();
                    }else if(pointPrice > MemberProfile.getProfile().getPoint()){
            /* Point not enough */
                        DialogUtils.createErrorDialog(mContext, "Poin tidak cukup",
                                "Maaf poin anda tidak cukup untuk ditukarkan dengan '"+ productName +"' ", null).show();
                    }else {
            /* Validate requirement & submit exchange point */
                        validateRequirement();
                    }
                }
            });

        }catch (Exception e){
            // Parsing errors are only logged; no dialog is shown and the activity stays open.
            Log.d(TAG, "error init item: "+ e, e);
        }
    }

    /**
     * Validate requirement (address or mobile or user need to fill some field)
     */
    private void validateRequirement() {

        try {
            // required_field picks the confirmation: "address" needs a stored address and shows it
            // for checking, and "mobile" shows the stored number. A missing key throws into the
            // catch below, and nothing is shown.
            String requiredField = item.getString("required_field");
            Log.d(TAG, "Required fields: "+ requiredField);
            if(requiredField.equals(VALIDATE_ADDRESS_FIELD)){
                String address = MemberProfile.getProfile().getAddress();
                Log.d(TAG, "Address: "+ address);
                // Only a null address sends the member to profile editing; any non-null value,
                // even an empty string, goes on to the confirmation.
                if(address == null){
                    DialogUtils.createErrorDialog(mContext, "Alamat rumah tidak tersedia", "Untuk menukarkan poin dengan produk ini anda harus mengisi alamat lengkap anda di menu 'Profil'.\nSilahkan melengkapi data alamat anda, dan mencoba kembali.",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                    /* Launch the edit profile */
                                    Intent intent = new Intent(mContext, ProfileDetailEdit.class);
                                    // The profile editor opens on top of this screen, which stays
                                    // open so the member can press the button again after saving.
                                    mContext.startActivity(intent);
                                    sweetAlertDialog.dismiss();
                                }
                            }
                    ).show();
                }else {
                    SweetAlertDialog dialog = DialogUtils.createConfirmDialogWarning(mContext, "Konfirmasi Penukaran!",
                            "Poin anda akan ditukarkan dengan '"+ item.getString("product_name") +"' sebesar '"+ Utils.createCurrencyFormatter(item.getLong("point_price")) +"' poin?\n\nPastikan alamat pengiriman benar:\n"+ address
                                    + "\nKami tidak bertanggung jawab dengan kesalahan pengisian alamat.",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // exchangePoint runs only from this dialog's confirm listener,
                                    // so points are exchanged only after an explicit confirmation.
                                    exchangePoint();
                                    sweetAlertDialog.dismiss();
                                }
                            }
                    );
                    dialog.show();
                }
            }else if(requiredField.equals(VALIDATE_MOBILE_FIELD)){
                // The mobile number is only shown for checking; this branch has no check that
                // blocks the exchange.
                final String mobile = MemberProfile.getProfile().getMobile();
                SweetAlertDialog dialog = DialogUtils.createConfirmDialogWarning(mContext, "Konfirmasi Penukaran",
                        "Poin anda akan ditukarkan dengan '"+ item.getString("product_name") +"' sebesar '"+ Utils.createCurrencyFormatter(item.getLong("point_price")) +"' poin?\nPastikan nomor HP anda '"+ mobile +"' adalah benar!\nKami tidak bertanggung jawab dengan kesalahan pengisian nomor HP.\nBeldavik",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                                exchangePoint();
                                sweetAlertDialog.dismiss();
                            }
                        }
                );
                dialog.show();
            }
        }catch (Exception e){
            Log.d(TAG, "error process validate: "+ e, e);
        }
    }

    /**
     * Exchange point request
     */
    private void exchangePoint() {
        try {
            // onSuccess handles an accepted exchange, onUnsuccess shows the msg of a rejected
            // response, and onFailure covers request errors. Every failing path ends in an error
            // dialog and leaves the activity open.
            JsonCallback callback   =   new JsonCallback(mContext) {
                @Override public void onSuccess(JSONObject jsonObject) {
                    try {
                        final String msg = jsonObject.getString("msg");
                        DialogUtils.createOkDialog(mContext, "Penukaran poin berhasil", msg, new SweetAlertDialog.OnSweetClickListener() {
                            @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // RESULT_OK is set and the activity finishes only after the member
                                // taps the success dialog, so the starting activity receives the
                                // result at that point.
                                PointProductDetailActivity.this.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        }).show();
                    }catch (Exception e){
                        // A success response without msg is shown to the member as a failed
                        // exchange, and the activity stays open.
                        Log.d(TAG, "Error :" +e, e);
                        DialogUtils
                        .createErrorDialog(mContext, "Penukaran poin gagal", "Maaf penukaran poin gagal, silahkan mencoba kembali!", null)
                        .show();
                    }
                }

                @Override public void onUnsuccess(JSONObject jsonObject) {
                    try {
                        final String msg = jsonObject.getString("msg");
                        DialogUtils
                        .createErrorDialog(mContext, "Penukaran poin gagal", msg, null)
                        .show();
                    }catch (Exception e){
                        Log.d(TAG, "Error :" +e, e);
                        DialogUtils
                        .createErrorDialog(mContext, "Penukaran poin gagal", "Maaf penukaran poin gagal, silahkan mencoba kembali!", null)
                        .show();
                    }
                }

                @Override public void onFailure(Exception e) {
                    Log.d(TAG, "Error :" +e, e);
                    DialogUtils
                    .createErrorDialog(mContext, "Penukaran poin gagal", "Maaf penukaran poin gagal, silahkan mencoba kembali!", null)
                    .show();
                }
            };

            HashMap<String, String> params = new HashMap<String, String>();
            // Ids are sent as strings built by concatenation. product_id must be an int in item;
            // otherwise the outer catch shows the generic error and no request is sent.
            params.put("productId", ""+ item.getInt("product_id"));
            params.put("memberId", ""+ MemberProfile.getProfile().getMemberId());
            Utils.jsonRequestPost2(params, "/Point/exchangePoint.json", callback, null);
        }catch (Exception e){

            DialogUtils
            .createErrorDialog(mContext, "Penukaran poin gagal", "Maaf penukaran poin gagal, silahkan mencoba kembali!", null)
            .show();
        }
    }
}
