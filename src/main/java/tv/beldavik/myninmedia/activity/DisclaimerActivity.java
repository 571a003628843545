/*
 * Shows terms fetched from the server and, once the user agrees, runs the action tied to the
 * request code the screen was opened with. The action is submitting an order, starting installer
 * registration, or continuing app start. The code comes from the intent extra "requestCode" and
 * picks both the terms path and the action taken after agreement. The terms arrive as JSON whose
 * "text" field holds HTML, which is loaded into a custom WebView. The agree button gets its
 * listener only after that parse succeeds, and network or parse failures show an error dialog that
 * closes the screen.
 */
package tv.beldavik.myninmedia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

import tv.beldavik.myninmedia.BeldavikApplication;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.installer.InstallerFormActivity;
import tv.beldavik.myninmedia.component.CustomWebView;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.OrderAction;
import tv.beldavik.myninmedia.core.Utils;

public class DisclaimerActivity extends AppCompatActivity {

    /**
     * The three codes pick which terms are loaded and what agreeing does. Any other value posts an
     * empty path, and agreeing then does nothing.
     */
    public final static int DISCLAIMER_MEMBER_ORDER = 171;
    public final static int DISCLAIMER_BECOME_INSTALLER = 172;
    public final static int DISCLAIMER_LOGIN = 173;
    CustomWebView webView = null;
    Dialog progressDialog = null;
    Context mContext = null;
    private final String TAG = DisclaimerActivity.class.getSimpleName();
    /**
     * Read from the intent in onCreate, defaulting to DISCLAIMER_MEMBER_ORDER;
     * startActivityForResult can overwrite it later.
     */
    private int requestCode = 0;
    FloatingActionButton fab = null;
    /**
     * Set to true once the scroll reaches the bottom of the content and never set back to false.
     */
    boolean readAll = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        mContext = this;
        requestCode = getIntent().getIntExtra("requestCode", DISCLAIMER_MEMBER_ORDER);

        webView = (CustomWebView) findViewById(R.id.webView1);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        webView.setOnScrollChangedCallback(new CustomWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t) {
                // getContentHeight is in CSS pixels, so it is scaled by the display density to
                // compare with scroll values in screen pixels. For example, 1000 CSS px at density
                // 2.0 gives 2000 px.
                int contentHeight = (int) Math.floor(webView.getContentHeight() * getResources().getDisplayMetrics().density);
                int overscroll = contentHeight - webView.getScrollY();

                // The bottom counts as reached when the remaining content equals the view height.
                // With 2000 px of content and an 800 px view, scrollY 1200 leaves 800. The test is
                // exact equality.
                if (overscroll == webView.getHeight() && !DisclaimerActivity.this.readAll) {
                    DisclaimerActivity.this.readAll = true;
                }
            }
        });


        ViewGroup viewHeader = (ViewGroup) findViewById(R.id.custom_header);
        ((ImageView) viewHeader.findViewById(R.id.card_item_img)).setImageResource(R.drawable.ic_editor);
        ((TextView) viewHeader.findViewById(R.id.card_item_title)).setText("Syarat dan Ketentuan");
        ((TextView) viewHeader.findViewById(R.id.card_item_description)).setText("Untuk melanjutkan proses berikutnya, Anda harus membaca dan menyetujui syarat dan ketentuan dibawah.");

        loadDisclaimer();
    }


    private void loadDisclaimer() {
        // Stays visible until the request completes, whatever the outcome.
        progressDialog = Utils.createProgressDialog(mContext);
        progressDialog.show();
        // OkHttp calls these methods on a background thread, which is why the UI updates below go
        // through runOnUiThread.
        okhttp3.Callback callback = new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                progressDialog.dismiss();
                showLoadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String responseString = response.body().string();
                        JSONObject json = new JSONObject(responseString);
                        // The terms HTML must be in the "text" field. A missing field or a
                        // non-JSON body throws, and the failure dialog is shown.
                        final String html = json.getString("text");
                        Log.d(TAG, "Response html: " + html);

                        // Assigned only after a successful parse, so before that this code gives
                        // the button no action.
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {

                                    public void run() {
                                        SweetAlertDialog disclaimerDialog =
                                                DialogUtils.createConfirmDialogWarning(mContext, "Persetujuan Pengguna", "Dengan ini saya telah MEMBACA, MEMAHAMI, dan MENYETUJUI semua syarat dan ketentuan yang berlaku.\n", new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        // The request code is read when the user taps, so
                                                        // any change made in between by
                                                        // startActivityForResult is the one used.
                                                        switch (requestCode) {
                                                            case DISCLAIMER_MEMBER_ORDER:
                                                                actionMemberOrder();
                                                                break;
                                                            case DISCLAIMER_BECOME_INSTALLER:
                                                                actionBecomeInstaller();
                                                                break;
                                                            case DISCLAIMER_LOGIN:
                                                                actionStartApp();
                                                                break;
                                                            default:
                                                                break;

                                                        }

                                                        // Dismissed after the action runs, so actions that
                                                        // open another screen do that first.
                                                        sDialog.dismiss();
                                                    }
                                                });
                                        disclaimerDialog.setConfirmText("YA");
                                        disclaimerDialog.setCancelText("TIDAK");
                                        disclaimerDialog.show();

                                    }
                                });
                            }
                        });

                        updateWebView(html);
                    } catch (Exception e) {
                        Log.e(TAG, "Error load html: " + e, e);
                        showLoadFailed();
                    }
                } else {
                    // Closes the unsuccessful response before reporting the failure.
                    response.close();
                    showLoadFailed();
                }

                Log.d(TAG, "update error response: " + response.body().toString());
                progressDialog.dismiss();
            }
        };

        // Stays empty for an unknown request code, and the empty path is still posted.
        String path = "";
        switch (requestCode) {
            case DISCLAIMER_MEMBER_ORDER:
                path = "/Disclaimer/memberOrder.json";

                Utils.firebaseAnalyticsLogEvent(this, getClass().getCanonicalName() + "#order disclaimer", getClass().getSimpleName() + "#order disclaimer", "Activity");
                break;
            case DISCLAIMER_BECOME_INSTALLER:
                Utils.firebaseAnalyticsLogEvent(this, getClass().getCanonicalName() + "#become installer", getClass().getSimpleName() + "#become installer", "Activity");
                path = "/Disclaimer/installerRegistration.json";
                break;
            case DISCLAIMER_LOGIN:
                Utils.firebaseAnalyticsLogEvent(this, getClass().getCanonicalName() + "#login", getClass().getSimpleName() + "#login", "Activity");
                path = "/Disclaimer/startApp.json";
                break;
            default:
                break;
        }
        Log.d(TAG, "Path: " + path);
        // Sent with no parameters; the path alone selects which terms come back.
        Utils.jsonRequestPost(new HashMap<String, String>(), path, callback);
    }


    /**
     * Without the terms there is nothing to agree to: the user is told and the screen closes.
     */
    private void showLoadFailed() {
        // Callers include the OkHttp callback thread, so the dialog is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                DialogUtils.createErrorDialog(mContext, "Connection Problem!", "Sedang terjadi masalah dengan koneksi, mohon mencoba kembali!", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        finish();
                    }
                }).show();
            }
        });
    }

    private void updateWebView(final String html) {

        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "Update adapter!");

                try {
                    // loadData takes the HTML as a string along with its MIME type and encoding;
                    // errors are only logged.
                    webView.loadData(html, "text/html", "UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e, e);
                }
            }
        });

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Also overwrites this screen's own request code. It passes the code on as the
        // "requestCode" extra, which a DisclaimerActivity reads in onCreate.
        this.requestCode = requestCode;

        intent.putExtra("requestCode", requestCode);

        super.startActivityForResult(intent, requestCode);
    }


    public void actionMemberOrder() {
        OrderAction.memberSubmitOrder(mContext);
    }


    public void actionBecomeInstaller() {
        InstallerFormActivity.actionBecomeInstaller(mContext);
    }


    public void actionStartApp() {
        // Records in the default shared preferences that the start-app terms were accepted; apply
        // writes in the background.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BeldavikApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("startAppDisclaimer", true);
        editor.apply();

        try {
            // A profile without a mobile number goes to CompleteProfileActivity first; otherwise
            // the user goes straight to the main screen.
            if (MemberProfile.getProfile().getMobile() == null) {
                Log.d(TAG, "Opening complete profile activity!");
                Intent intent = new Intent(this, CompleteProfileActivity.class);
                startActivity(intent);
            } else {

                Log.d(TAG, "User already login, no need to get google account! Detail: " + MemberProfile.getJson());
                Intent intent = new Intent(this, Main2Activity.class);

                // Passes on any notification data this screen was started with, which may be null.
                String notificationData = getIntent().getStringExtra("notificationData");
                intent.putExtra("notificationData", notificationData);
                startActivity(intent);

            }
            // This is inside the try, so if a step above throws, the error is logged and this
            // screen stays open.
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e, e);
        }

    }

}
