/*
 * Sends a scanned promo QR code with the current member id to the promo endpoint and shows the
 * server's "msg" in a success or error dialog; a transport failure shows a fixed error message
 * instead.
 */
package tv.beldavik.myninmedia.core;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class PromoQrAction {

    public static void submitPromoQr(final Context mContext, String qrCode) {
        JsonCallback callback = new JsonCallback(mContext) {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // When the response has no "msg" the exception is only logged, so neither success
                // nor rejection shows a dialog.
                try {
                    String msg = jsonObject.getString("msg");
                    DialogUtils.createOkDialog(mContext, "Selamat!", msg, null).show();
                } catch (Exception e) {
                    Log.d("QR PROMO", "Error parse result: " + e, e);
                }
            }

            @Override
            public void onUnsuccess(JSONObject jsonObject) {
                try {
                    String msg = jsonObject.getString("msg");
                    DialogUtils.createErrorDialog(mContext, "Pengiriman kode gagal!", msg, null).show();
                } catch (Exception e) {
                    Log.d("QR PROMO", "Error parse result: " + e, e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                String msg = "Pengiriman kode gagal, silahkan mencoba kembali!";
                DialogUtils.createErrorDialog(mContext, "Maaf!", msg, null).show();
                Log.d("QR PROMO", "Error parse result: " + e, e);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // Prefixing "" turns the member id into the string the parameter map requires.
        params.put("memberId", "" + MemberProfile.getProfile().getMemberId());
        params.put("qrCode", qrCode);

        Utils.jsonRequestPost2(params, "/PromoQr/submitQr.json", callback, null);
    }
}
