/*
 * Scans a promo QR code through the ZXing-based CaptureActivity with this app's own layout and
 * header, then submits the code for the current member. validateAndSubmitQr splits the scanned
 * text into a code and an optional confirmation type. When a type is given it shows a mobile or
 * address confirmation, and it calls submitPromoQr once the member confirms. submitPromoQr posts
 * the member id and code and shows the server's message. Both helpers are static and take a
 * Context, so they work without an instance of this activity.
 */
package tv.beldavik.myninmedia.activity.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailEdit;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.Utils;

public class PromoQrActivity extends CaptureActivity {

    private static final String TAG = PromoQrActivity.class.getSimpleName();
    /**
     * Confirmation types as they appear after the '#' in a scanned code; they are compared as the
     * strings "1" and "2".
     */
    private static final int CONFIRM_TYPE_MOBILE    = 1; //no hp
    private static final int CONFIRM_TYPE_ADDRESS   = 2; //alamat


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.buildHeader(this, "Promo QR", "Scan / pindai QR code yang tampil dalam televisi Anda. Kirimkan dan akan mendapatkan hadiah menarik dari Beldavik.", R.drawable.ic_qr1);
    }

    /**
     * Replaces the library's default screen with this activity's layout; the returned view must be
     * the DecoratedBarcodeView with id zxing_barcode_scanner.
     */
    @Override protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_promo_qr);
        return (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
    }

    public static void validateAndSubmitQr(final Context mContext , String rawQrCode){
        // The text before the first '#' is the code, and a confirmation is considered only when
        // splitting gives exactly two parts. E.g. "AB12#2" asks for address confirmation, "AB12"
        // is submitted at once, and "AB12#1#x" (three parts) submits "AB12" without asking.
        String []  texts    =   rawQrCode.split("#");
        final String code   =   texts[0];
        SweetAlertDialog dialog;
        if(texts.length == 2){
            final String confirmType    =   texts[1].trim();
            // A second part other than 1 or 2 falls through to the direct submit at the end.
            if(confirmType.equals(""+CONFIRM_TYPE_MOBILE)){

                // The mobile number is only shown for checking; this branch does not block when
                // the number is missing.
                final String mobile = MemberProfile.getProfile().getMobile();
                dialog      =   DialogUtils.createConfirmDialogWarning(mContext, "Konfirmasi no HP", "Promo ini akan menggunakan nomor HP anda untuk pengiriman hadiah!\nPastikan nomor HP anda '"+ mobile +"' adalah benar!\nKami tidak bertanggung jawab dengan kesalahan pengisian nomor HP.\nBeldavik",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                                submitPromoQr(mContext, code);
                                sweetAlertDialog.dismiss();
                            }
                        }
                );
                dialog.show();
                return;
            }else if(confirmType.equals(""+ CONFIRM_TYPE_ADDRESS)){
                String address = MemberProfile.getProfile().getAddress();
                Log.d(TAG, "Address: "+ address);
                // A null address blocks the promo and offers profile editing. The code is not
                // kept, so the member has to scan again after saving.
                if(address == null){
                    DialogUtils.createErrorDialog(mContext, "Alamat rumah tidak tersedia", "Untuk mengikuti program ini anda harus mengisi alamat lengkap anda di menu 'Profil'.\nSilahkan melengkapi data alamat anda, dan mencoba kembali.",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                    /* Launch the edit profile */
                                    Intent intent = new Intent(mContext, ProfileDetailEdit.class);
                                    mContext.startActivity(intent);
                                    sweetAlertDialog.dismiss();
                                }
                            }
                    ).show();
                    return;
                }else {
                    dialog      =   DialogUtils.createConfirmDialogWarning(mContext, "Alamat pengiriman hadiah!", "Pastikan alamat pengiriman dibawah adalah benar:\n\n"+ address + "\n\nKami tidak bertanggung jawab dengan kesalahan pengisian alamat. -Beldavik",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    submitPromoQr(mContext, code);
                                    sweetAlertDialog.dismiss();
                                }
                            }
                    );
                    dialog.show();
                    return;
                }
            }
        }

        // Reached only when no confirmation was shown: there was no '#', more than one '#', or an
        // unknown type.
        submitPromoQr(mContext, code);
    }

    /**
     * Submit the QR code of the member to the server
     * @param   mContext
     * @param   qrCode
     */
    private static void submitPromoQr(final Context mContext, String qrCode){

        // On success and on unsuccess the response's msg is shown; a request failure shows a fixed
        // message instead.
        JsonCallback callback   =   new JsonCallback(mContext) {
            @Override public void onSuccess(final JSONObject jsonObject) {
                try {
                    String msg = jsonObject.getString("msg");
                    DialogUtils.createOkDialog(mContext, "Selamat!", msg,
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    try {
                                        //Check if module is point, reload the point page
                                        if (jsonObject.getString("module").equals("point") ){
                                            MemberProfile.reload(mContext, new Runnable() {
                                                @Override public void run() {
                                                    Intent intent = new Intent(mContext, PointActivity.class);
                                                    intent.putExtra("productType", 1);
                                                    /* Launch the point activity with refresh */
                                                    mContext.startActivity(intent);
                                                }
                                            });

                                        }
                                    }catch (Exception e){}

                                    sweetAlertDialog.dismiss();
                                }
                            }
                    ).show();
                }catch (Exception e){
                    // If the success response has no msg, nothing is shown and the error is only
                    // logged; the same holds for onUnsuccess below.
                    Log.d("QR PROMO", "Error parse result: "+ e, e);
                }
            }

            @Override public void onUnsuccess(JSONObject jsonObject) {
                try {
                    String msg = jsonObject.getString("msg");
                    DialogUtils
                             .createErrorDialog(mContext, "Pengiriman kode gagal!", msg, null)
                            .show();
                }catch (Exception e){
                    Log.d("QR PROMO", "Error parse result: "+ e, e);
                }
            }

            @Override public void onFailure(Exception e) {
                String msg = "Pengiriman kode gagal, silahkan mencoba kembali!";
                DialogUtils
                         .createErrorDialog(mContext, "Maaf!", msg, null)
                        .show();
                Log.d("QR PROMO", "Error parse result: " + e, e);
            }
        };

        HashMap<String, String> params  =   new HashMap<>();
        // The member id is read from the shared profile at submit time, and the code is sent as
        // scanned, without trimming.
        params.put("memberId", ""+ MemberProfile.getProfile().getMemberId());
        params.put("qrCode", qrCode);
        Utils.jsonRequestPost2(params, "/PromoQr/submitQr.json", callback, null);
    }

}
