/*
 * Keeps the Firebase Cloud Messaging token cached in the default SharedPreferences under fcmToken
 * and reports it to the server. updateToken reads the cached value, asks FirebaseInstanceId for a
 * token when it is missing or blank, and caches the new one. It then posts the token with the
 * current member id to /Account/updateFcmToken.json. Only after a successful response is the token
 * stored in MemberProfile.
 */
package tv.beldavik.myninmedia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import org.json.JSONObject;

import tv.beldavik.myninmedia.BeldavikApplication;

public class FcmUtils {

    public static void saveTokenToPrefs(String _token) {
        // Access Shared Preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BeldavikApplication.getAppContext());

        // Save to SharedPreferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fcmToken", _token);
        // apply writes to disk asynchronously, but the in-memory value is visible to
        // getTokenFromPrefs at once.
        editor.apply();
    }

    public static String getTokenFromPrefs() {
        // Access Shared Preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BeldavikApplication.getAppContext());

        // Returns null when nothing has been saved.
        return preferences.getString("fcmToken",null);
    }

    public static void updateToken(Context mContext) {
        String token = getTokenFromPrefs();
        // A null cache and a whitespace-only one both trigger a fresh fetch; for example "  "
        // trims to empty and is replaced. If Firebase has no token yet, null is cached and sent,
        // so the next call asks again.
        if (token == null) {
            token = FirebaseInstanceId.getInstance().getToken();

            //>> save to preferences
            saveTokenToPrefs(token);
        } else {
            if(token.trim().isEmpty()) {
                token = FirebaseInstanceId.getInstance().getToken();

                //>> save to preferences
                saveTokenToPrefs(token);
            }
        }
        final String fcmToken = token;

        int memberId = MemberProfile.getProfile().getMemberId();

        final JsonCallback callback = new JsonCallback(mContext) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                MemberProfile.getProfile().setFcmToken(fcmToken);
            }

            @Override
            public void onFailure(Exception ex) {

            }
        };

        HashMap<String,String> params = new HashMap<>();
        // Sent as a decimal string, so 42 becomes "42".
        params.put("memberId",memberId + "");
        params.put("fcmToken",token);

        Utils.jsonRequestPost2(params,"/Account/updateFcmToken.json",callback,null,false);
    }
}
