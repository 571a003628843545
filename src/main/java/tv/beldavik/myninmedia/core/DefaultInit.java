/*
 * Holds app-wide constants and mutable static state: store links, the preference file name,
 * request and result codes, and fields such as the signed-in email and server address that other
 * code sets at runtime and reads globally.
 */
package tv.beldavik.myninmedia.core;

import org.json.JSONObject;

public class DefaultInit {

    public final static String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=tv.beldavik.myninmedia";
    public final static String PLAY_STORE_SHORT_URL = "http://x.co/ninapp";

    public static final String PREF_NAME = "NinPref";

    public static int versionCode = 0;

    public static String defaultEmail = null;

    public static String myDeviceId = null;

    public static String serverBaseUrl = "";

    public static JSONObject jsonUser = null;

    public static boolean serviceLocationRunning = false;

    /**
     * Request codes sit in one range, so each is distinct from the others.
     */
    public static final int ACTION_PICK_CONTACT = 11111;
    public static final int ACTION_REQUEST_PERMISSION = 11112;
    public static final int ACTION_SEND_SMS = 11113;
    public static final int ACTION_CAMERA = 11114;
    public static final int ACTION_PROMO_QR_SCAN = 11115;

    public static final int ACTIVITY_RESULT_SUCCESS = 1;
    public static final int ACTIVITY_RESULT_FAILED = 2;

    /**
     * Differs from Activity.RESULT_OK, which is -1.
     */
    public static final int RESULT_OK = 60001;
}
