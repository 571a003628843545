/*
 * Shows an order summary before it is confirmed: the chosen installer's profile, the ordered
 * service and its cost, the destination address and a route image between installer and
 * destination. onCreate parses three JSON string extras, copies them into one orderDetail object
 * and binds their fields to the views. The floating button sends orderDetail to DisclaimerActivity
 * for a result, and onActivityResult closes this screen, passing ORDER_SUCCESS on to its own
 * caller when the disclaimer reports it.
 */
package tv.beldavik.myninmedia.activity.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.DisclaimerActivity;
import tv.beldavik.myninmedia.core.MapUtils;
import tv.beldavik.myninmedia.core.Utils;

public class OrderActivity extends AppCompatActivity {
    JSONObject  serviceDetail = null;
    private final String TAG = OrderActivity.class.getSimpleName();
    AppCompatActivity mContext = null;
    double srcLat;
    double srcLng;
    double desLat ;
    /**
     * LatLng copies of the coordinates, set only after all four numbers were read without error.
     */
    LatLng srcLatLng = null;
    LatLng desLatLng = null;
    String desAddress = "";
    JSONObject desLocation = null;
    JSONObject installerProfile;
    double desLng = 0;
    /**
     * Result code this activity returns to its caller; the same value is also checked as the
     * result from DisclaimerActivity.
     */
    public static final int ORDER_SUCCESS = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        mContext = this;
        // Final so the button's listener can capture it; it is filled here and read only when the
        // button is pressed.
        final JSONObject orderDetail = new JSONObject();
        Utils.firebaseAnalyticsLogEvent(mContext, mContext.getClass().getCanonicalName(), mContext.getClass().getSimpleName()+"#order service list", "Activity");
        ViewGroup viewHeader = (ViewGroup) findViewById(R.id.custom_header);
        ImageView cardImage  = (ImageView) viewHeader.findViewById(R.id.card_item_img);
        cardImage.setImageResource(R.drawable.ic_order_status);
        ((TextView)viewHeader.findViewById(R.id.card_item_title)).setText("Detail order");
        ((TextView)viewHeader.findViewById(R.id.card_item_description)).setText("Berikut rincian order/pesanan Anda, mohon diperiksa kembali, dan tekan tombol dikanan bawah untuk melanjutkan proses.");
        // One catch covers this whole block, so the first missing key stops all later binding; for
        // example, a destination without "address" throws before any put, and an empty orderDetail
        // is later sent on.
        try {
            desLocation = new JSONObject(getIntent().getStringExtra("desLocation"));
            Log.d(TAG, "Passed data profile: "+getIntent().getStringExtra("installerProfile"));
            installerProfile = new JSONObject(getIntent().getStringExtra("installerProfile"));
            serviceDetail = new JSONObject(getIntent().getStringExtra("serviceDetail"));
            desAddress = desLocation.getString("address");
            Log.d(TAG, "Destination address: "+desAddress);
            // These puts come before any view binding, so a later binding error still leaves all
            // three objects in orderDetail.
            orderDetail.put("installerProfile", installerProfile);
            orderDetail.put("serviceDetail", serviceDetail);
            orderDetail.put("desLocation", desLocation);


            View viewProfile =  findViewById(R.id.installer_profile);


            CircleImageView viewPicture =  (CircleImageView) viewProfile.findViewById(R.id.profile_image);
            ((TextView)viewProfile.findViewById(R.id.profile_name)).setText(installerProfile.getString("store_name"));
            ((TextView)viewProfile.findViewById(R.id.profile_email)).setText(installerProfile.getString("email"));
            ((TextView)viewProfile.findViewById(R.id.profile_mobile)).setText(installerProfile.has("mobile") ? installerProfile.getString("mobile"): "-");

                ((TextView)viewProfile.findViewById(R.id.distance)).setText("Jarak: "+installerProfile.getString("distance")+" km");
            ((RatingBar) viewProfile.findViewById(R.id.profile_rating)).setRating(installerProfile.getInt("rating"));
            ((TextView) findViewById(R.id.desAddress)).setText(desAddress);
            String  photoUrl = installerProfile.getString("photo_url");
            if (photoUrl!=null) {
                Picasso.with(this).load(photoUrl).into(viewPicture);
            }
            //=== bind service detail
            View viewService = findViewById(R.id.service_detail);
            ((TextView)viewService.findViewById(R.id.title)).setText(serviceDetail.getString("title"));
            ((TextView)viewService.findViewById(R.id.description)).setText(serviceDetail.getString("description"));
            ((TextView)viewService.findViewById(R.id.cost)).setText("Rp "+ Utils.createCurrencyFormatter(serviceDetail.getLong("cost")));


            // The installer's position comes from "lat2" and "lon2", while the destination uses
            // "lat" and "lon".
            srcLat = installerProfile.getDouble("lat2");
            srcLng = installerProfile.getDouble("lon2");
            desLat = desLocation.getDouble("lat");
            desLng = desLocation.getDouble("lon");
            Log.d(TAG, "Source location "+srcLat+", "+srcLng);
            Log.d(TAG, "Destination location "+desLat+", "+desLng);
            srcLatLng = new LatLng(srcLat, srcLng);
            desLatLng = new LatLng(desLat, desLng);
            ImageView imageMap = (ImageView) findViewById(R.id.image_path);
            MapUtils.createImagePath(mContext, imageMap,  srcLat,  srcLng,  desLat, desLng, null);
        } catch (Exception e) {
            Log.e(TAG, "Error: "+e, e);
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_ok);
        //==== open the disclaimer activity
        fab.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
               Intent disclaimer = new Intent(OrderActivity.this, DisclaimerActivity.class);
               // The JSON is turned into a string only when the button is pressed, so it carries
               // whatever onCreate managed to add.
               disclaimer.putExtra("orderDetail", orderDetail.toString());
               // The request code is also sent as an extra. onActivityResult ignores the request
               // code and checks only result codes.
               disclaimer.putExtra("requestCode", DisclaimerActivity.DISCLAIMER_MEMBER_ORDER);
               startActivityForResult(disclaimer, DisclaimerActivity.DISCLAIMER_MEMBER_ORDER);

            }
        });
    }
    //==== handle result from disclaimer activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 closes this screen without setting a result of its own; a cancelled
        // disclaimer (RESULT_CANCELED, 0) matches neither check and leaves the summary open.
        if (resultCode == 1) {
            finish();
        }
        if (resultCode == ORDER_SUCCESS) {
            // Passing ORDER_SUCCESS on lets the activity that started this one see the completed
            // order in its own onActivityResult.
            setResult(ORDER_SUCCESS);
            finish();
        }
    }

}
