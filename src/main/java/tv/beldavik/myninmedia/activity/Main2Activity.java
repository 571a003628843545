/*
 * Hosts the app's main screen: a three-page tabbed pager plus a contact-based SMS referral flow,
 * deep links from notification data, barcode scan results and a store version check. onCreate
 * builds the pager and tabs, registers the messaging token and topics, wires the share button and
 * starts the version check. The share button leads either to a permission request, answered in
 * onRequestPermissionsResult, or straight to the contact picker. The picker's result returns
 * through onActivityResult to processReferral, which collects the contact's numbers and hands them
 * to sendSmsReferral.
 */
package tv.beldavik.myninmedia.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import tv.beldavik.myninmedia.BeldavikApplication;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.installer.Main2InstallerRootFragment;
import tv.beldavik.myninmedia.activity.member.Main2MemberFragment;
import tv.beldavik.myninmedia.activity.member.NewsDetailActivity;
import tv.beldavik.myninmedia.activity.member.OrderDetailActivity;
import tv.beldavik.myninmedia.activity.member.PointActivity;
import tv.beldavik.myninmedia.activity.member.ProfileFragment;
import tv.beldavik.myninmedia.activity.member.PromoQrActivity;
import tv.beldavik.myninmedia.activity.member.SettingActivity;
import tv.beldavik.myninmedia.core.ConfigUtils;
import tv.beldavik.myninmedia.core.DefaultInit;
import tv.beldavik.myninmedia.core.DialogUtils;
import tv.beldavik.myninmedia.core.FcmUtils;
import tv.beldavik.myninmedia.core.JsonCallback;
import tv.beldavik.myninmedia.core.MemberProfile;
import tv.beldavik.myninmedia.core.SmsUtils;
import tv.beldavik.myninmedia.core.Utils;
import tv.beldavik.myninmedia.service.LocationServicePersistant;

public class Main2Activity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity. checkGooglePlayVersion fills it
     * from the installed package info and then compares it with the remote "cur_ver_code" value.
     */
    private static int versionCode = 0;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    ImageView bottomBannerImg;
    ViewGroup bottomBanner;

    /**
     * me must be assigned before processTaskFromNotification runs, because its delayed runnable
     * builds intents and the progress dialog from it. mContext is only assigned after that call.
     */
    private Activity me;
    final AppCompatActivity context = this;
    AppCompatActivity mContext;

    Intent locationServiceIntent = null;
    LocationServicePersistant locationService = null;

    /**
     * Both entries are needed together: contacts access lets processReferral read the picked
     * contact's phone rows, and SMS access lets SmsUtils send. onRequestPermissionsResult opens
     * the picker only when every entry is granted.
     */
    final String[] REFERRAL_PERMISSIONS = new String[] {
        android.Manifest.permission.READ_CONTACTS,
        android.Manifest.permission.SEND_SMS
    };

    private final String TAG = Main2Activity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        me = this;
        // Only the progress dialog is shown at once. The navigation runs from a runnable posted
        // 500 ms later, so the pager and tab setup below finish first.
        processTaskFromNotification();

        mContext = this;
        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views have to be
        // attached after this call; set before it, they would be replaced. Only getCount() tabs
        // exist here, which is 3.
        tabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // The custom view for index i takes tabLabels[i] and tabIcons[i], so both arrays must
            // stay as long as getCount().
            tab.setCustomView(mSectionsPagerAdapter.getTabView(i));
        }

        FcmUtils.updateToken(this);

        // Topic names must match the topics that messages are published to; a device subscribed to
        // none of them receives only token-addressed messages.
        FirebaseMessaging.getInstance().subscribeToTopic("promotion");
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        FirebaseMessaging.getInstance().subscribeToTopic("news");

        // Logs a screen event keyed by this activity's canonical and simple class names, with
        // "Activity" as the category.
        Utils.firebaseAnalyticsLogEvent(mContext, mContext.getClass().getCanonicalName(), mContext.getClass().getSimpleName(), "Activity");

        // add share
        ViewGroup shareButton = (ViewGroup) findViewById(R.id.share_button);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three-step flow: a confirm dialog first; on confirm, either an explanation
                // dialog that leads to the permission request, or the contact picker directly when
                // both permissions are already held.
                DialogUtils.createConfirmDialogWarning(mContext, "Bagikan Beldavik ke teman", "Bagikan ke teman/saudara anda melalui daftar kontak Anda.\nAnda akan mendapatkan poin untuk setiap teman yang anda kirimkan berhasil meng-install aplikasi Beldavik\nKumpulkan poin sebanyaknya untuk ditukarkan dengan hadiah menarik.", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog d1) {
                        if (!Utils.hasPermissions(mContext, REFERRAL_PERMISSIONS)) {
                            DialogUtils.createInfoDialog(mContext, "Ijin untuk membuka kontak", "Untuk membagikan ke kontak anda, harap diberikan ijin untuk membuka kontak anda dan mengirimkan SMS!", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog d2) {
                                    // The same code as the case in onRequestPermissionsResult,
                                    // which opens the contact picker once both permissions are
                                    // granted.
                                    ActivityCompat.requestPermissions(mContext, REFERRAL_PERMISSIONS, DefaultInit.ACTION_REQUEST_PERMISSION);
                                    d2.dismiss();
                                }
                            }).show();

                        } else {
                            chooseContact();
                        }
                        // The outer dialog is dismissed after either branch has started, so the
                        // explanation dialog or the picker is already on its way.
                        d1.dismiss();
                    }
                }).show();
            }
        });
        checkGooglePlayVersion();
    }

    /**
     * Asks for consent to SMS charges and then sends one SMS per number. After each send,
     * SmsUtils' completion callback posts a referral record for that number. The list must not
     * change after this call, because the posted runnables read it later by index.
     */
    private void sendSmsReferral(final ArrayList<String> numbers) {
        DialogUtils.createConfirmDialogWarning(mContext, "Kirim SMS", "Dengan ini saya memberikan ijin untuk mengirimkan SMS kepada kontak yang dipilih dan bersedia dibebankan biaya normal SMS sesuai dengan operator yang digunakan.", new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();

                // Each number gets its own runnable on this thread's Handler. None of them runs
                // until onClick returns, so a failure for one number shows its toast and does not
                // stop the others.
                for (int i = 0; i < numbers.size(); i++) {
                    // Copied into a final local so the anonymous Runnable can capture the index.
                    final int position = i;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Declared outside the try so the failure toast can name the number;
                            // it stays null if the list lookup itself threw.
                            String number = null;
                            try {
                                number = numbers.get(position);

                                final String numberFinal = number;
                                // register the referral once the SMS has been handed over
                                SmsUtils.sendSMS(mContext, number, "Ayo pasang aplikasi Beldavik dan pasang satelit TV tanpa iuran. Kumpulkan poin untuk hadiah menarik.\nKlik:\nhttp://x.co/ninapp", new Callable<Void>() {
                                    public Void call() throws Exception {
                                        // Both handlers are empty, so the server's answer to the
                                        // referral post is ignored either way.
                                        JsonCallback callback = new JsonCallback(mContext) {
                                            @Override
                                            public void onSuccess(JSONObject obj) {
                                            }

                                            @Override
                                            public void onFailure(Exception e) {
                                            }
                                        };
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("mobile", numberFinal);
                                        // MemberProfile.getProfile() must return a profile by the
                                        // time the callback runs. The id is turned into text by
                                        // concatenation with an empty string.
                                        params.put("memberId", "" + MemberProfile.getProfile().getMemberId());
                                        Utils.jsonRequestPost2(params, "/Referral/addReferral.json", callback, null, false);

                                        return null;
                                    }
                                });
                            } catch (Exception ex) {
                                // Built from the application-level context, not the activity, so
                                // the toast still has a valid context if the activity has finished
                                // by the time the runnable runs.
                                Toast.makeText(BeldavikApplication.getAppContext(), "Pengiriman SMS ke " + number + " gagal!", Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Error sending message " + ex);
                            }
                        }
                    });
                }

                // Shown synchronously, before any posted send has run, which is why it reports
                // sending as in progress rather than finished.
                DialogUtils.createOkDialog(mContext, "Pengiriman SMS berlangsung", "Saat ini anda telah membagikan ke kontak anda! Apabila kontak yang anda kirimkan memasang aplikasi ini, Anda akan medapatkan tambahan poin!", null).show();
            }
        }).show();
    }

    /**
     * The public void method taking a single View is the signature an android:onClick layout
     * attribute requires; the method only logs.
     */
    public void bottomBannerAction(View view) {
        Log.d(TAG, "Banner cliecked");
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Parallel to tabLabels: index i of each array describes the same tab.
         */
        private final int[] tabIcons = { R.drawable.ic_home_user, R.drawable.ic_home_installer, R.drawable.ic_contact
        };
        private final String[] tabLabels = { "Pelanggan", "Teknisi", "Profile"
        };

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
         * position yet. After the activity is recreated, restored fragments are reused and these
         * factory methods are not called again.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // Position 1 is the installer tab and 2 the profile tab. Position 0 and any other value
            // produce a member fragment that receives its position.
            switch (position) {
                case 0:
                    fragment = Main2MemberFragment.newInstance(position);
                    break;
                case 1:
                    fragment = Main2InstallerRootFragment.newInstance();
                    break;
                case 2:
                    fragment = ProfileFragment.newInstance();
                    break;
                default:
                    fragment = Main2MemberFragment.newInstance(position);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One tab per label.
            return tabLabels.length;
        }

        public View getTabView(int position) {
            // Inflated with a null parent, so the root's layout_* attributes are dropped;
            // TabLayout applies its own layout params when the view is attached. A position
            // outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            View v = getLayoutInflater().inflate(R.layout.custom_tab_button, null);
            TextView label = (TextView) v.findViewById(R.id.tab_label);
            label.setText(tabLabels[position]);

            ImageView img = (ImageView) v.findViewById(R.id.tab_icon);

            img.setImageResource(tabIcons[position]);

            return v;
        }
    }

    private void chooseContact() {
        // Open the contact picker
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The same code as the case in onActivityResult that reads the chosen contact's numbers.
        startActivityForResult(intent, DefaultInit.ACTION_PICK_CONTACT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the referral request code is handled; results for any other code fall through and
        // are dropped.
        switch (requestCode) {
            case DefaultInit.ACTION_REQUEST_PERMISSION: {
                // If request is cancelled, the result arrays are empty: nothing is granted.
                boolean allPermissionGranted = grantResults.length > 0;
                // A single denial makes the outcome false. For example, contacts granted and SMS
                // denied gives grantResults {GRANTED, DENIED}, which leads to the error dialog.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allPermissionGranted = false;
                    }
                }

                if (!allPermissionGranted) {
                    DialogUtils.createErrorDialog(mContext, "Ijin untuk membuka kontak / SMS", "Untuk membagikan ke kontak anda, harap diberikan ijin untuk membuka kontak anda!", null).show();
                } else {
                    chooseContact();
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // super runs first so that fragments which started activities for a result still get their
        // callbacks.
        super.onActivityResult(reqCode, resultCode, data);

        // parseActivityResult returns null unless reqCode is the scanner's own request code. A
        // scan result, including a cancelled scan, is therefore handled here and never reaches the
        // switch.
        IntentResult result = IntentIntegrator.parseActivityResult(reqCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Log.d(TAG, "Cancelled scan");
            } else {
                Log.d(TAG, "Scanned");
                // The scanned text is handed over unchanged, with this activity as the context for
                // any dialogs the validation shows.
                PromoQrActivity.validateAndSubmitQr(mContext, result.getContents());
            }
        } else {

            switch (reqCode) {

                case DefaultInit.ACTION_PICK_CONTACT:
                    // A cancelled pick returns RESULT_CANCELED, possibly with null data.
                    // processReferral dereferences data at once, so this check must stay.
                    if (resultCode == RESULT_OK) {
                        // a contact was picked, read its phone numbers
                        processReferral(data);
                    }
                    break;
                case DefaultInit.ACTION_SEND_SMS:
                    if (resultCode == RESULT_OK) {
                        processReferralSms(data);
                        Log.d(TAG, "SMS Result: " + data);
                    }
                    break;
            }
        }
    }

    private void processReferralSms(Intent data) {
    }

    /**
     * Reads the picked contact's row, then every phone row with the same CONTACT_ID. Each number
     * is reduced to digits and '+', duplicates are dropped, and the result goes to
     * sendSmsReferral, or an error dialog is shown if no usable number remains.
     */
    private void processReferral(Intent data) {

        Uri contactData = data.getData();
        Cursor c = getContentResolver().query(contactData, null, null, null, null);
        // If the contact row is missing, nothing is shown to the user; the cursor is still closed
        // below.
        if (c.moveToFirst()) {
            // cont_id is the contact ID
            String cont_id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
            String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // HAS_PHONE_NUMBER is 1 when the contact has one or more phone numbers
            String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            final ArrayList<String> mobiles = new ArrayList<>();

            // only when at least one phone number exists, we go inside the block
            if (Integer.valueOf(hasNumber) == 1) {
                // One row per stored number, so a contact with a mobile and a work number yields
                // two rows.
                Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + cont_id, null, null);
                while (numbers.moveToNext()) {
                    try {
                        // keep only digits and '+'
                        String num = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9\\+]", "");

                        if (!mobiles.contains(num)) {
                            mobiles.add(num);
                        }
                    } catch (Exception ex) {
                        // A row with a null number makes replaceAll throw a NullPointerException,
                        // so that row is skipped and the loop moves on.
                        continue;
                    }

                }
                numbers.close();
            }
            if (mobiles.size() > 0) {
                try {
                    // sendSmsReferral only shows the consent dialog, so this catch covers dialog
                    // creation; failures during the later sends are handled inside the posted
                    // runnables.
                    sendSmsReferral(mobiles);

                } catch (Exception e) {
                    Log.e(TAG, "Error opening SMS window : " + e, e);
                }

                Log.d(TAG, "Selected number: " + mobiles);
            } else {
                DialogUtils.createErrorDialog(mContext, "Proses gagal", "Tidak dapat membagikan ke kontak", null).show();
            }
        }
        c.close();
    }

    private void XXX() {
    }

    /**
     * Compares the fully qualified class name with each running service's component.
     * Integer.MAX_VALUE asks for every entry, and from Android 8.0 the platform returns only the
     * caller's own services.
     */
    boolean isLocationServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i(TAG, "true");
                return true;
            }
        }
        Log.i(TAG, "Service is not running!");
        return false;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy!");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main2, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads a JSON string from the launching intent's "notificationData" extra and routes on its
     * "module" value: "OrderDetail", "Point" or "News". Any other value opens nothing. Exceptions,
     * such as malformed JSON or a missing key, are swallowed, and the progress dialog is dismissed
     * in every case because the dismiss call sits after the catch.
     */
    private void processTaskFromNotification() {
        try {
            final String notificationData = this.getIntent().getStringExtra("notificationData");
            if (notificationData != null) {
                final Dialog progressDialog = Utils.createProgressDialog(me, false);
                progressDialog.show();
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            JSONObject jsonData = new JSONObject(notificationData);

                            // getString throws JSONException when the key is missing, so a payload
                            // without "module" lands in the catch and nothing opens.
                            String module = jsonData.getString("module");
                            if (module != null && module.equals("OrderDetail")) {
                                Intent intent = new Intent(me, OrderDetailActivity.class);
                                intent.putExtra("orderId", jsonData.getInt("orderId"));
                                int orderType = jsonData.getInt("orderType");
                                // open the order from the opposite side
                                if (orderType == 1) {
                                    orderType = 2;
                                } else {
                                    orderType = 1;
                                }
                                intent.putExtra("orderType", orderType);
                                startActivity(intent);
                            } else if (module != null && module.equals("Point")) {
                                Intent intent = new Intent(me, PointActivity.class);
                                startActivity(intent);
                            } else if (module != null && module.equals("News")) {
                                Intent intent = new Intent(me, NewsDetailActivity.class);
                                intent.putExtra("id", jsonData.getInt("id"));
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                        }
                        progressDialog.dismiss();
                    }
                };
                // The Handler was created on the main thread in onCreate, so the runnable runs
                // there after 500 ms.
                handler.postDelayed(r, 500);
            }

        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never closes the screen directly. Only the
        // confirm button finishes the activity; cancel just closes the dialog.
        new SweetAlertDialog(this, SweetAlertDialog.CUSTOM_IMAGE_TYPE).setTitleText("Keluar dari aplikasi?").setCustomImage(R.drawable.ic_question).setCancelText("Batalkan!").showContentText(false).setConfirmText("Keluar!").showCancelButton(true).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                finish();
            }
        }).show();
    }

    /**
     * Compares the installed versionCode with the remote "cur_ver_code" string. For example, local
     * 12 with remote "13" shows the update dialog; "12" shows nothing; "abc" throws
     * NumberFormatException, which is caught and logged. A null remote value also skips the check.
     */
    private void checkGooglePlayVersion() {
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            ConfigUtils.getConfig("cur_ver_code", new ConfigUtils.OnConfigRetrieved(mContext) {
                @Override
                public void onRetrieve(String value) {
                    if (value != null) {
                        try {
                            int currentVersion = Integer.parseInt(value);
                            if (currentVersion > versionCode) {
                                DialogUtils.createConfirmDialogWarning(mContext, "Ada versi terbaru", "Saat ini tersedia versi terbaru dari applikasi Beldavik, disarankan untuk memperbarui!", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        String appPackageName = BeldavikApplication.getApplicationPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }

                                        // The listener is set before dismiss so that finish runs
                                        // once the dialog has closed, leaving the store page in
                                        // front. Cancelling the dialog does not finish the
                                        // activity.
                                        sweetAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface arg0) {
                                                finish();
                                            }
                                        });
                                        sweetAlertDialog.dismiss();
                                    }
                                }).setConfirmText("Perbarui!").show();
                            }
                        } catch (Exception ex) {
                            Log.d(TAG, "Error get version from server: " + ex, ex);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            // Reached when the package lookup fails; the remote comparison is then never
            // requested.
            Log.d(TAG, "Error get package code!");
        }
    }
}
