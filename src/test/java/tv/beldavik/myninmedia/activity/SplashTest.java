/*
 * Tests the splash screen's start-up routing. Each test builds the splash through start. It then
 * answers the permission request with answerPermissions and the account chooser with answerSignIn
 * when the flow reaches them, and polls for the next screen. A new account is signed up and sent
 * to the terms. A returning member is routed by the stored terms flag and the stored mobile, or is
 * made to choose the account again once access has been revoked. An outdated app is sent to the
 * store, and denied permissions, a failed sign-in and an unreachable backend each end the splash.
 */
package tv.beldavik.myninmedia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.StandInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.core.MemberProfile;

public class SplashTest extends AppTest {

    /**
     * setup drives the activity through create, start and resume, so the splash begins its checks
     * at once.
     */
    private Splash start() {
        return Robolectric.buildActivity(Splash.class, new Intent()).setup().get();
    }

    /**
     * Answers the permission request the way the user does.
     */
    private void answerPermissions(final Splash splash, boolean grant) throws Exception {
        // The request is issued asynchronously after start, so this waits until the shadow has
        // recorded one.
        waitUntil("the permission request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(splash).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Splash.MY_PERMISSION_REQUEST, request.requestCode);
        // One result per requested permission, all granted or all denied. A partial grant is not
        // produced here.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting is also recorded on the application, so later permission checks by the app see
        // the permissions as held.
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Plays the sign-in hub the app opened, and hands its answer back.
     */
    private void answerSignIn(Splash splash) {
        ShadowActivity.IntentForResult signIn = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Creating the hub activity from the app's intent lets it set its own result code and
        // data. These are handed back as if the user had left the chooser.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).create().get();
        shadowOf(splash).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    @Test
    public void firstStartSignsUpTheGoogleAccountAndOpensTheTerms() throws Exception {
        // Sets the Google account the sign-in hub will return. This address is not yet in the
        // members table.
        StandInAccount.set("rina.baru@example.com", "Rina Baru");
        Splash splash = start();
        answerPermissions(splash, true);
        answerSignIn(splash);
        waitUntil("the terms screen", started(splash, DisclaimerActivity.class));

        Intent terms = shadowOf(splash).getNextStartedActivity();
        assertEquals(DisclaimerActivity.DISCLAIMER_LOGIN, terms.getIntExtra("requestCode", 0));
        // The new member is appended as the fifth row (index 4). The in-memory profile is checked
        // to carry the same generated member_id.
        JSONObject member = new JSONArray(Backend.dump("members")).getJSONObject(4);
        assertEquals("rina.baru@example.com", member.getString("email"));
        assertEquals("Rina Baru", MemberProfile.getProfile().getName());
        assertEquals(member.getInt("member_id"), MemberProfile.getProfile().getMemberId());
        // The signed-in email and the serialized profile are persisted in the app's named
        // preferences.
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.pref_name), 0);
        assertEquals("rina.baru@example.com", prefs.getString("defaultEmail", null));
        assertTrue(prefs.getString("myProfile", "").contains("rina.baru@example.com"));
    }

    @Test
    public void returningUserIsRoutedByTheStoredFlagsAndProfile() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        // Permissions are already held, so no request is made and the member, who has a mobile and
        // accepted terms, is routed to the main screen.
        shadowOf(app).grantPermissions(Splash.PERMISSIONS);
        final Splash toMain = start();
        waitUntil("the main screen", started(toMain, Main2Activity.class));

        // a member without a mobile number completes the profile first
        Backend.load("members", Backend.dump("members").replace("\"+6281234500004\"", "null"));
        signedIn("dewi.pelanggan@example.com");
        Splash toMobile = start();
        waitUntil("the mobile number screen", started(toMobile, CompleteProfileActivity.class));

        // terms not yet accepted on this phone
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startAppDisclaimer", false).commit();
        Splash toTerms = start();
        waitUntil("the terms screen", started(toTerms, DisclaimerActivity.class));

        // the app's access was revoked since: the silent sign-in fails and the account is chosen again
        Backend.reset();
        signedIn("dewi.pelanggan@example.com");
        Auth.GoogleSignInApi.revokeAccess(null);
        Splash revoked = start();
        answerSignIn(revoked);
        waitUntil("the main screen", started(revoked, Main2Activity.class));
    }

    @Test
    public void olderAppVersionIsSentToTheStore() throws Exception {
        // Raising minVer from "5" to "11" puts the installed app below the minimum the server
        // accepts.
        Backend.load("config", Backend.dump("config").replace("\"minVer\":\"5\"", "\"minVer\":\"11\""));
        Splash splash = start();
        waitUntil("the version dialog", alertTitled("Versi aplikasi tidak valid!"));
        confirmAlert();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=tv.beldavik.myninmedia", store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedPermissionClosesTheApp() throws Exception {
        Splash splash = start();
        answerPermissions(splash, false);
        // A single denied permission ends start-up with a toast and finishes the splash.
        assertEquals("Untuk menjalankan aplikasi ini semua ijin harus diberikan.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedSignInAndUnreachableBackendGiveTheAppsMessages() throws Exception {
        // no Google account on the phone: the chooser is cancelled
        Splash noAccount = start();
        answerPermissions(noAccount, true);
        answerSignIn(noAccount);
        assertEquals("Problem signing to google!", ShadowToast.getTextOfLatestToast());
        assertTrue(noAccount.isFinishing());
        // After a failed sign-in the terms screen is never started.
        assertFalse(started(noAccount, DisclaimerActivity.class).call());

        Backend.stop();
        Splash offline = start();
        waitUntil("the connection dialog", alertTitled("Connection Problem!"));
        confirmAlert();
        assertTrue(offline.isFinishing());
    }
}
