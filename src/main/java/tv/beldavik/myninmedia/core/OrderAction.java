/*
 * Submits an installation order for the signed-in member. It parses the JSON in the launching
 * activity's "orderDetail" intent extra and takes fields from its serviceDetail, installerProfile
 * and desLocation objects. It adds the member's id and name, puts everything into a string map and
 * posts the map to the order endpoint. A JsonCallback turns the outcome into a dialog. On success,
 * confirming the dialog finishes the activity with ORDER_SUCCESS; a server rejection shows the
 * server's "msg"; a transport failure shows a generic error. The context passed in must be an
 * Activity.
 */
package tv.beldavik.myninmedia.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.activity.member.OrderActivity;

public class OrderAction {
    private static final String TAG = OrderAction.class.getSimpleName();

    public static void memberSubmitOrder(final Context mContext) {
        // The cast sits outside the try, so a non-Activity context throws ClassCastException to
        // the caller instead of being logged.
        final Activity mActivity = (Activity) mContext;
        try {
            String orderDetailString = mActivity.getIntent().getStringExtra("orderDetail");
            Log.d(TAG, "Order detail: " + orderDetailString);
            // A missing extra yields null here and the constructor throws; like any parse error
            // before the request, it is only logged by the outer catch and the user sees no
            // dialog.
            JSONObject orderDetail = new JSONObject(orderDetailString);


            // These three objects are read before the progress dialog appears, so a detail lacking
            // any of them fails without opening it.
            final JSONObject serviceDetail = orderDetail.getJSONObject("serviceDetail");
            final JSONObject installerProfile = orderDetail.getJSONObject("installerProfile");
            final JSONObject desLocation = orderDetail.getJSONObject("desLocation");

            Utils.createProgressDialog(mContext, true);
            HashMap<String, String> params = new HashMap<>();
            params.put("memberId", "" + MemberProfile.getProfile().getMemberId());
            params.put("memberName", "" + MemberProfile.getProfile().getName());
            // getString turns non-string JSON values into text, so a numeric member_id of 42 is
            // sent as "42"; a missing key throws here, after the progress dialog is already shown.
            params.put("installerId", installerProfile.getString("member_id"));
            params.put("serviceId", serviceDetail.getString("service_id"));
            params.put("serviceTitle", serviceDetail.getString("title"));
            params.put("serviceDescription", serviceDetail.getString("description"));
            params.put("serviceCost", serviceDetail.getString("cost"));
            params.put("desLat", desLocation.getString("lat"));
            params.put("desLon", desLocation.getString("lon"));
            params.put("desAddress", desLocation.getString("address"));


            JsonCallback callback = new JsonCallback(mContext) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    DialogUtils.createOkDialog(mContext, "Pemesanan berhasil",
                            "Pemesanan instalasi berhasil, mohon menunggu balasan dari teknisi untuk proses instalasi.",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    // The result code is set before finish so that the caller
                                    // receives it in onActivityResult.
                                    mActivity.setResult(OrderActivity.ORDER_SUCCESS);
                                    mActivity.finish();
                                    sweetAlertDialog.dismiss();
                                }
                            }
                    ).show();
                }

                @Override
                public void onUnsuccess(JSONObject jsonObject) {
                    try {
                        // If the response has no "msg", getString throws and a toast replaces the
                        // dialog.
                        DialogUtils.createErrorDialog(mContext, "Pemesanan gagal", jsonObject.getString("msg"), null).show();
                    } catch (Exception e) {
                        OrderAction.showToast(mContext, "Proses pemesanan gagal! Mohon untuk mencoba kembali!");
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    DialogUtils.createErrorDialog(mContext, "Pemesanan gagal", "Pemesanan gagal, mohon untuk mencoba kembali", null).show();
                }
            };

            Utils.jsonRequestPost2(params, "/Order/submitNewOrder.json", callback, null);

        } catch (Exception e) {
            Log.d(TAG, "Error submit order! " + e, e);
        }
    }

    /**
     * Posts the toast through runOnUiThread, so callers on background threads can use it; the
     * context must be an Activity.
     */
    public static void showToast(final Context mContext, final String message) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
