/*
 * Holds the signed-in member as one static profile parsed from the server's account JSON, whose
 * "detail" object supplies each field. updateFromJson replaces that profile and, when asked,
 * commits the raw reply, email, member id and detail JSON to shared preferences. getProfile
 * rebuilds the profile from the stored detail JSON on first use. reload fetches a fresh reply by
 * the stored default email and feeds it back through updateFromJson. Callers get null whenever
 * parsing fails or nothing is stored.
 */
package tv.beldavik.myninmedia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import tv.beldavik.myninmedia.BeldavikApplication;
import tv.beldavik.myninmedia.R;

/**
 * Member profile class<br>
 * Ensure every activity/service/form must check if profile is not null
 */
public class MemberProfile {
    /**
     * Shared by all callers and replaced wholesale by each updateFromJson call, which resets it to
     * null first.
     */
    private static MemberProfile profile = null; // current profile
    private static final String TAG = MemberProfile.class.getSimpleName();
    /**
     * Pattern for birth_date; for example, "1990-05-17" parses to that day at midnight in the
     * device's time zone.
     */
    public static SimpleDateFormat defaultDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Kept so getJson can return the whole "detail" object, including keys this class does not map
     * to fields.
     */
    private JSONObject jsonUser; // raw json
    private int memberId = 0;
    private int rating = 0;
    private String name = null;
    private String email = null;
    private String mobile = null;
    private String deviceId = null;
    private String address = null;
    private String fcmToken = null;
    private String photoUrl = null;
    private String birthPlace = null;
    private Date birthDate = null;
    private String gender = null;
    private int villageId = 0;
    private String addressAdministrative = null;
    private long point = 0;
    private int typeId = 0; // 2 = installer

    /**
     * Update profile from json using the application context
     */
    public static MemberProfile updateFromJson(String jsonRaw, boolean updateLocal) {
        // Delegates with the application context, so it can be called where no Activity is at
        // hand.
        return updateFromJson(BeldavikApplication.getAppContext(), jsonRaw, updateLocal);
    }

    /**
     * Update profile from json, optionally storing it in shared preferences
     * @return the new profile, or null if parsing failed
     */
    public static MemberProfile updateFromJson(Context context, String jsonRaw, boolean updateLocal) {
        // Cleared first so that a parse failure below leaves no stale profile behind.
        profile = null;
        // setting shared pref
        final String prefname = context.getApplicationContext().getResources().getString(R.string.pref_name);
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(prefname, 0);
        // Side effect: the stored device id is copied into DefaultInit on every call, whether or
        // not the parse succeeds.
        DefaultInit.myDeviceId = pref.getString("myDeviceId", null);
        SharedPreferences.Editor editor = pref.edit();
        // The raw reply is queued before parsing, so with updateLocal it is committed even when
        // parsing fails.
        if (updateLocal) editor.putString("myProfile", jsonRaw); // myProfile
        try {
            JSONObject json = new JSONObject(jsonRaw);
            // profile creation from json
            profile = new MemberProfile();
            // "detail" is required, and its absence throws and yields null; the keys checked with
            // isNull below are optional and keep their defaults when they are absent or JSON null.
            profile.jsonUser = json.getJSONObject("detail");
            if (!profile.jsonUser.isNull("name")) {
                profile.name = profile.jsonUser.getString("name");
            }
            if (!profile.jsonUser.isNull("email")) {
                // overwrite new email
                profile.email = profile.jsonUser.getString("email");
                if (updateLocal) editor.putString("email", profile.email); // overwrite new email
            }
            if (!profile.jsonUser.isNull("member_id")) {
                profile.memberId = profile.jsonUser.getInt("member_id");
                if (updateLocal) editor.putInt("memberId", profile.jsonUser.getInt("member_id")); // overwrite memberId
            }
            if (!profile.jsonUser.isNull("fcm_token")) {
                // Goes through the setter, unlike the other fields; the token is kept in memory
                // only and is not written to preferences.
                profile.setFcmToken(profile.jsonUser.getString("fcm_token")); // overwrite new fcm_token
            }
            if (!profile.jsonUser.isNull("mobile")) {
                profile.mobile = profile.jsonUser.getString("mobile");
            }
            if (!profile.jsonUser.isNull("device_id")) {
                profile.deviceId = profile.jsonUser.getString("device_id");
            }
            if (!profile.jsonUser.isNull("type_id")) {
                profile.typeId = profile.jsonUser.getInt("type_id");
            }
            if (!profile.jsonUser.isNull("address")) {
                profile.address = profile.jsonUser.getString("address");
            }
            if (!profile.jsonUser.isNull("photo_url")) {
                profile.photoUrl = profile.jsonUser.getString("photo_url");
            }
            if (!profile.jsonUser.isNull("point")) {
                profile.point = profile.jsonUser.getLong("point");
            }

            // parsing user form data
            if (!profile.jsonUser.isNull("village_id")) {
                profile.villageId = profile.jsonUser.getInt("village_id");
            }
            if (!profile.jsonUser.isNull("address_administrative")) {
                profile.addressAdministrative = profile.jsonUser.getString("address_administrative");
            }
            if (!profile.jsonUser.isNull("gender")) {
                profile.gender = profile.jsonUser.getString("gender");
            }
            if (!profile.jsonUser.isNull("birth_place")) {
                profile.birthPlace = profile.jsonUser.getString("birth_place");
            }
            if (!profile.jsonUser.isNull("birth_date")) {
                // A date not in yyyy-MM-dd form throws ParseException and discards the whole
                // profile, not just this field.
                profile.birthDate = defaultDateFormat.parse(profile.jsonUser.getString("birth_date"));
            }
            // rating is read without an isNull check, so a missing or null rating makes the whole
            // update fail and return null.
            profile.rating = profile.jsonUser.getInt("rating");
            // overwrite profile
            editor.putString("jsonProfile", profile.jsonUser.toString()); // update profile string json
        } catch (Exception e) {
            Log.d(TAG, "Error update profile from JSON: " + e, e);
            profile = null;
        }
        // One commit for all queued edits; it sits after the try, so it also runs when parsing
        // failed.
        if (updateLocal) editor.commit();
        return profile;
    }

    /**
     * Update profile from json and store it locally
     */
    public static MemberProfile updateFromJson(Context context, String jsonRaw) {
        return updateFromJson(context, jsonRaw, true);
    }

    /**
     * Reloading profile from server
     */
    public static void reload(Context context) {
        reload(context, null);
    }

    /**
     * Reloading profile from server
     * @param onLoaded Task after done reloading
     */
    public static void reload(final Context context, final Runnable onLoaded) {
        // Refreshes DefaultInit's default email from preferences and its server base URL from
        // resources before posting.
        final String prefname = BeldavikApplication.getAppContext().getResources().getString(R.string.pref_name);
        DefaultInit.defaultEmail = BeldavikApplication.getAppContext().getSharedPreferences(prefname, 0).getString("defaultEmail", null);
        DefaultInit.serverBaseUrl = BeldavikApplication.getAppContext().getResources().getString(R.string.server_base_url);
        // JsonCallback delivers onSuccess on the UI thread, so the Handler created there is bound
        // to the main looper and onLoaded runs after the current message.
        JsonCallback jsonCallback = new JsonCallback(context) {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // Persists the fresh reply with updateLocal true before onLoaded is scheduled,
                    // so onLoaded sees the new profile.
                    updateFromJson(this.getContext(), json.toString()); // update to new
                    // Without onLoaded, the profile is still updated and nothing further runs.
                    if (onLoaded != null) {
                        Handler handler = new Handler();
                        handler.post(onLoaded);
                    } else {
                        throw new Exception("Error signin profile");
                    }
                } catch (Exception e) {
                }
            }

            // Failures are ignored here apart from JsonCallback's toast, so the previous in-memory
            // profile stays in place.
            @Override
            public void onFailure(Exception e) {
            }
        };
        HttpParams httpParams = new HttpParams();
        httpParams.put("defaultEmail", DefaultInit.defaultEmail);
        Utils.jsonRequestPost2(httpParams.getMap(), "/Account/getProfileByEmail.json", jsonCallback, null);
    }

    public static JSONObject getJson() {
        // Reads the static field directly, without getProfile's lazy load, so a profile must
        // already be loaded.
        return profile.jsonUser;
    }

    public static MemberProfile getProfile() {
        // Lazy load from the "jsonProfile" preference, wrapped in {"detail": ...} to match the
        // server reply shape; updateLocal false leaves the preferences unchanged.
        if (profile == null) {
            final Context context = BeldavikApplication.getAppContext();
            // loading from local
            final String prefname = context.getApplicationContext().getResources().getString(R.string.pref_name);
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences(prefname, 0);
            try {
                JSONObject json = new JSONObject();
                // If no profile is stored, parsing the null default throws and profile stays null,
                // so callers must check for null.
                json.put("detail", new JSONObject(pref.getString("jsonProfile", null)));
                profile = updateFromJson(context, json.toString(), false);
            } catch (Exception e) {
            }
        }
        return profile;
    }

    public boolean isInstaller() {
        return (this.typeId == 2);
    }

    public int getTypeId() {
        return typeId;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public int getVillageId() {
        return villageId;
    }

    public String getAddressAdministrative() {
        return addressAdministrative;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAddress() {
        return address;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getRating() {
        return rating;
    }

    public long getPoint() {
        return point;
    }

    public void setPoint(long point) {
        // Changes only the in-memory value; the stored JSON keeps the old point until the next
        // update.
        this.point = point;
    }

}
