/*
 * Static helpers shared across the app. Requests go through one lazily built OkHttp client: POSTs
 * send the map as form fields and GETs as query parameters, both skipping null values. A path
 * without an "http" prefix is joined to DefaultInit.serverBaseUrl, or to the server_base_url
 * string when that is empty. The JsonCallback variants first show a busy dialog that the callback
 * holds and dismisses. The location helpers keep the last one-shot fix in a static field, which
 * getCurrentLocation() returns.
 */
package tv.beldavik.myninmedia.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.providers.LocationManagerProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import tv.beldavik.myninmedia.BeldavikApplication;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailActivity;

/**
 * Shared helpers: server requests, dialogs, formats, permissions, location.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Server timestamps, also the form the app writes its own times in.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The cached client is derived from this client, so both share its connection pool and
     * 30-second timeouts.
     */
    private static OkHttpClient client = null;
    private static OkHttpClient cachedClient = null;
    /**
     * The cache folder that cachedClient was built for, used to notice when the folder changes.
     */
    private static File cacheDir = null;
    private static Location currentLocation = null;

    // ---------------------------------------------------------------- server requests

    private static synchronized OkHttpClient getClient() {
        // The method is synchronized, so two threads asking at once still get the same client.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * A client whose answers are kept in the app's cache folder for as long as the request asks.
     */
    private static synchronized OkHttpClient getCachedClient() {
        File dir = new File(BeldavikApplication.getAppContext().getCacheDir(), "http");
        // The folder is worked out again on each call. If it differs from the stored one, a new
        // client with a new 1 MB cache replaces the old one.
        if (cachedClient == null || !dir.equals(cacheDir)) {
            cacheDir = dir;
            cachedClient = getClient().newBuilder()
                    .cache(new Cache(dir, 1024 * 1024))
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            return chain.proceed(request).newBuilder()
                                    .header("Cache-Control", "max-age=" + request.cacheControl().maxAgeSeconds())
                                    .removeHeader("Pragma")
                                    .build();
                        }
                    })
                    .build();
        }
        return cachedClient;
    }

    /**
     * An absolute URL is used as it is; a path goes to the app's server.
     */
    private static String toUrl(String path) {
        // Any string starting with "http", including "https", counts as absolute. Anything else is
        // appended to the base by plain concatenation, so the slash belongs on only one side.
        if (path.startsWith("http")) {
            return path;
        }
        String base = DefaultInit.serverBaseUrl;
        // A null or empty DefaultInit.serverBaseUrl falls back to the build's resource string.
        if (base == null || base.isEmpty()) {
            base = BeldavikApplication.getAppContext().getString(R.string.server_base_url);
        }
        return base + path;
    }

    private static Request buildPost(Map<String, String> params, String path) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A null value is left out of the form entirely, while an empty string is still
                // sent as an empty field.
                if (param.getValue() != null) {
                    body.add(param.getKey(), param.getValue());
                }
            }
        }
        return new Request.Builder().url(toUrl(path)).post(body.build()).build();
    }

    private static Request.Builder buildGet(Map<String, String> params, String path) {
        HttpUrl.Builder url = HttpUrl.parse(toUrl(path)).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    // Null values are skipped as in buildPost, and the URL builder encodes keys
                    // and values.
                    url.addQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        return new Request.Builder().url(url.build()).get();
    }

    /**
     * Shows a busy dialog that the callback dismisses once the answer is handled.
     */
    private static void showProgress(JsonCallback callback, DialogInterface.OnDismissListener onDismiss) {
        // The dialog is not cancelable, so it stays up until the callback dismisses it, and only
        // then does the caller's onDismiss run.
        Dialog dialog = createProgressDialog(callback.getContext(), false);
        if (onDismiss != null) {
            dialog.setOnDismissListener(onDismiss);
        }
        // The dialog is handed to the callback before any request is enqueued, so even a fast
        // answer finds it to dismiss.
        callback.setProgressBar(dialog);
        dialog.show();
    }

    public static void jsonRequestPost2(Map<String, String> params, String path, JsonCallback callback,
                                        DialogInterface.OnDismissListener onDismiss) {
        jsonRequestPost2(params, path, callback, onDismiss, true);
    }

    public static void jsonRequestPost2(Map<String, String> params, String path, JsonCallback callback,
                                        DialogInterface.OnDismissListener onDismiss, boolean showProgress) {
        if (showProgress) {
            showProgress(callback, onDismiss);
        }
        // enqueue returns at once; OkHttp calls the callback later on one of its worker threads.
        getClient().newCall(buildPost(params, path)).enqueue(callback);
    }

    /**
     * Shows no dialog and returns the shared client the call was enqueued on.
     */
    public static OkHttpClient jsonRequestPost(Map<String, String> params, String path, Callback callback) {
        OkHttpClient httpClient = getClient();
        httpClient.newCall(buildPost(params, path)).enqueue(callback);
        return httpClient;
    }

    public static JSONObject jsonRequestPostSync(HashMap<String, String> params, String path) throws Exception {
        // Blocks the calling thread until the whole body is read, so it cannot run on Android's
        // main thread. The HTTP status is not checked, and a body that is not a JSON object throws
        // JSONException.
        Response response = getClient().newCall(buildPost(params, path)).execute();
        return new JSONObject(response.body().string());
    }

    public static void jsonRequestGet(HashMap<String, String> params, String url, Callback callback, boolean showProgress) {
        // Only a JsonCallback can hold the dialog, so a plain Callback gets no dialog even when
        // showProgress is true.
        if (showProgress && callback instanceof JsonCallback) {
            showProgress((JsonCallback) callback, null);
        }
        getClient().newCall(buildGet(params, url).build()).enqueue(callback);
    }

    /**
     * GET whose answer is reused for cacheTime seconds.
     */
    public static void jsonRequestGetCached(HashMap<String, String> params, String path, JsonCallback callback,
                                            boolean showProgress, int cacheTime) {
        if (showProgress) {
            showProgress(callback, null);
        }
        // The max-age on the request lets the cache answer without the network for cacheTime
        // seconds, and the interceptor above stores the answer for that long.
        Request request = buildGet(params, path)
                .cacheControl(new CacheControl.Builder().maxAge(cacheTime, TimeUnit.SECONDS).build())
                .build();
        getCachedClient().newCall(request).enqueue(callback);
    }

    // ---------------------------------------------------------------- dialogs and views

    /**
     * A busy dialog, not yet shown.
     */
    public static Dialog createProgressDialog(Context context) {
        return createProgressDialog(context, false);
    }

    public static Dialog createProgressDialog(Context context, boolean cancelable) {
        // Uses the default "Mohon tunggu..." title.
        return createProgressDialog(context, "Mohon tunggu...", cancelable);
    }

    public static Dialog createProgressDialog(Context context, String message, boolean cancelable) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE).setTitleText(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * A busy dialog for a wait of at most timeout milliseconds.
     */
    public static Dialog createProgressDialog(Context context, String message, long timeout, boolean cancelable) {
        SweetAlertDialog dialog = (SweetAlertDialog) createProgressDialog(context, message, cancelable);
        // Example: a timeout of 45000 shows "Maksimal 45 detik". Integer division drops the rest,
        // so 1500 ms shows 1.
        dialog.setContentText("Maksimal " + (timeout / 1000) + " detik");
        return dialog;
    }

    /**
     * Fills the custom_header block of the activity's layout.
     */
    public static void buildHeader(Activity activity, String title, String description, int icon) {
        // The activity's layout must contain custom_header with the three card_item views, or
        // findViewById returns null and the casts fail.
        View header = activity.findViewById(R.id.custom_header);
        ((ImageView) header.findViewById(R.id.card_item_img)).setImageResource(icon);
        ((TextView) header.findViewById(R.id.card_item_title)).setText(title);
        ((TextView) header.findViewById(R.id.card_item_description)).setText(description);
    }

    public static void openMemberDetail(Context context, int memberId) {
        Intent intent = new Intent(context, ProfileDetailActivity.class);
        // The member id goes as an int extra named "memberId".
        intent.putExtra("memberId", memberId);
        context.startActivity(intent);
    }

    public static int dipToPixels(int dp) {
        // Uses the system display density, not an activity's. For example, 16 dp is 32 px at
        // density 2.0 and 24 px at density 1.5.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getStatusColor(int statusId) {
        // Statuses 41 and 42 share the cancelled red, and any unlisted id gets grey.
        switch (statusId) {
            case 1:
                return Color.parseColor("#1565C0"); // new
            case 2:
                return Color.parseColor("#EF6C00"); // processed by the installer
            case 3:
                return Color.parseColor("#00838F"); // being installed
            case 98:
                return Color.parseColor("#7CB342"); // done, waiting for the customer
            case 99:
                return Color.parseColor("#2E7D32"); // finished
            case 41:
            case 42:
                return Color.parseColor("#C62828"); // cancelled
            default:
                return Color.parseColor("#616161");
        }
    }

    // ---------------------------------------------------------------- formats

    /**
     * 1250000 becomes "1.250.000".
     */
    public static String createCurrencyFormatter(long value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // The grouping separator is forced to '.', so the output does not depend on the device
        // locale. For example, -1500 becomes "-1.500".
        symbols.setGroupingSeparator('.');
        return new DecimalFormat("#,##0", symbols).format(value);
    }

    /**
     * A server timestamp for display; any other text comes back unchanged.
     */
    public static String reformatDate(String serverDate) {
        Date date = jsonStringToDate(serverDate);
        // jsonStringToDate returns null for anything it cannot parse, null included, so that text
        // is shown unchanged.
        if (date == null) {
            return serverDate;
        }
        // The "in" / "ID" locale gives Indonesian month abbreviations.
        return new SimpleDateFormat("dd MMM yyyy, HH:mm", new Locale("in", "ID")).format(date);
    }

    /**
     * @return the server timestamp as a date, or null when it is none
     */
    public static Date jsonStringToDate(String serverDate) {
        try {
            // Locale.US makes the digits parse the same on any device. A new formatter per call
            // avoids sharing SimpleDateFormat, which is not thread-safe, and parse ignores any
            // text after a match.
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(serverDate);
        } catch (Exception e) {
            return null;
        }
    }

    public static HashMap<String, String> jsonToMapString(JSONObject json) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null becomes Java null, which buildPost and buildGet then leave out. Numbers
            // and nested values become their string form, so 5 becomes "5".
            map.put(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
        }
        return map;
    }

    /**
     * An Indonesian mobile number in the E.164 form the app stores.
     */
    public static String reformatMobile(String mobile) throws NumberParseException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Region "ID" applies to numbers written without a leading +, so a national number
        // starting with 0 gets the +62 country code. Text that cannot be parsed throws
        // NumberParseException.
        return phoneUtil.format(phoneUtil.parse(mobile, "ID"), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * @return the number in E.164, or null when it is not a number
     */
    public static String validateMobile(String mobile) {
        try {
            // Returns null only when parsing fails. A number that parses is returned in E.164
            // without a validity check.
            return reformatMobile(mobile);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] compressJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 70 out of 100, and the bitmap itself is left as it is.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- device and app

    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission that is not granted. An empty list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the installed version into DefaultInit.versionCode.
     */
    public static int getVersionCode() throws PackageManager.NameNotFoundException {
        Context context = BeldavikApplication.getAppContext();
        // Also stores the installed version code in DefaultInit.versionCode as a side effect.
        DefaultInit.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        return DefaultInit.versionCode;
    }

    public static void firebaseAnalyticsLogEvent(Context context, String id, String name, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        // Each call logs one select_content event carrying the id, name and type.
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void sendError(Class<?> source, Exception e) {
        // Only logs under this class's tag, naming the source class.
        Log.e(TAG, "Error in " + source.getSimpleName() + ": " + e, e);
    }

    /**
     * One location fix for the listener.
     */
    public static void requestLocation(Context context, OnLocationUpdatedListener listener) {
        // oneFix stops listening after the first location the platform LocationManager provider
        // delivers.
        SmartLocation.with(context).location(new LocationManagerProvider()).oneFix().start(listener);
    }

    /**
     * Takes one fix, keeps it as the current location, then runs onFix when given.
     */
    private static void takeFix(Context context, final Callable<?> onFix) {
        requestLocation(context, new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                // The fix is stored before onFix runs, so getCurrentLocation() inside the callback
                // already returns it.
                currentLocation = location;
                Log.d(TAG, "Current location: " + location.getLatitude() + ", " + location.getLongitude());
                if (onFix != null) {
                    try {
                        onFix.call();
                    } catch (Exception e) {
                        // An exception from onFix is only logged, so the stored fix is kept.
                        Log.d(TAG, "Error after location fix: " + e, e);
                    }
                }
            }
        });
    }

    public static void getCurrentLocation(Callable<?> onFix) {
        // Uses the application context, so no activity is held while the fix is pending.
        takeFix(BeldavikApplication.getAppContext(), onFix);
    }

    public static Location getCurrentLocation() {
        // Returns null until the first fix arrives, and afterwards the latest fix from any of
        // these helpers.
        return currentLocation;
    }

    public static void updateCurrentLocation(Context context) {
        // Stores a fresh fix with no callback. LocationServicePersistant calls it on its timed
        // loop.
        takeFix(context, null);
    }
}
