/*
 * Tests the main screen. The tabs and the menu are rebuilt after a tab switch, the messaging token
 * is uploaded, and topics are subscribed. A newer server version prompts for the store, and the
 * back key asks before closing. The share flow consents, asks for permissions, picks a contact,
 * and sends one SMS and one referral for each distinct number. The permission answer may also come
 * back empty. openMain signs in the member with a mobile and launches the screen. askToShare walks
 * the two dialogs before the permission request, and countToasts counts shown toasts by their
 * text.
 */
package tv.beldavik.myninmedia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

import apphost.PhoneNetwork;
import apphost.StandInContacts;
import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;

public class Main2ActivityTest extends AppTest {

    private Main2Activity openMain() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        return launch(Main2Activity.class, new Intent());
    }

    /**
     * The user shares the app and agrees; the app explains and asks for the permissions.
     */
    private static void askToShare(Main2Activity main) throws Exception {
        click(main, R.id.share_button);
        waitUntil("the share consent", alertTitled("Bagikan Beldavik ke teman"));
        confirmAlert();
        // The explanation dialog comes before the system permission request. confirmAlert here is
        // what starts that request.
        waitUntil("the permission explanation", alertTitled("Ijin untuk membuka kontak"));
        confirmAlert();
    }

    @Test
    public void mainScreenShowsItsTabsAndUploadsTheMessagingToken() throws Exception {
        Main2Activity main = openMain();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals("Pelanggan", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_label)).getText().toString());
        assertEquals("Teknisi", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_label)).getText().toString());
        // Profile tab and back: the home page's view is built anew and its menu holds the 12 entries once
        ViewPager pager = (ViewPager) main.findViewById(R.id.container);
        // Selects the profile tab (index 2) and then returns to the home tab (index 0). The
        // settles and manual computeScroll calls let the pager animation finish before the menu
        // grid is read.
        for (int tab : new int[]{2, 0}) {
            tabs.getTabAt(tab).select();
            settle(700);
            pager.computeScroll(); // the last frames of the slide, which Robolectric does not draw
            pager.computeScroll();
            settle(100);
        }
        assertEquals(12, ((GridView) main.findViewById(R.id.memberMenuGrid)).getAdapter().getCount());
        // The token upload is asynchronous, so the test polls until the fourth member row's
        // fcm_token equals the current messaging token. optString returns an empty string while
        // the field is absent, and the comparison stays false until then.
        waitUntil("the token upload", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject dewi = new JSONArray(Backend.dump("members")).getJSONObject(3);
                return FirebaseInstanceId.getInstance().getToken().equals(dewi.optString("fcm_token"));
            }
        });
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(Arrays.asList("promotion", "all", "news")));
    }

    @Test
    public void newerVersionOnTheServerOffersTheStoreAndBackAsksBeforeLeaving() throws Exception {
        // Raising the config value cur_ver_code from "10" to "11" makes the server's version newer
        // than the app's, which triggers the update prompt.
        Backend.load("config", Backend.dump("config").replace("\"cur_ver_code\":\"10\"", "\"cur_ver_code\":\"11\""));
        Main2Activity outdated = openMain();
        waitUntil("the update prompt", alertTitled("Ada versi terbaru"));
        confirmAlert();
        Intent store = shadowOf(outdated).getNextStartedActivity();
        // Confirming opens the store page for this package, and after a short settle the outdated
        // screen finishes.
        assertEquals("market://details?id=tv.beldavik.myninmedia", store.getDataString());
        settle(500);
        assertTrue(outdated.isFinishing());

        // Restores the original config, so the second screen sees no newer version.
        Backend.reset();
        Main2Activity current = openMain();
        settle(300);
        assertFalse(alertTitled("Ada versi terbaru").call());
        // Back does not finish at once. The screen only finishes after the exit dialog is
        // confirmed.
        current.onBackPressed();
        assertFalse(current.isFinishing());
        waitUntil("the exit confirmation", alertTitled("Keluar dari aplikasi?"));
        confirmAlert();
        assertTrue(current.isFinishing());
    }

    @Test
    public void sharingWithAContactTextsEachNumberAndRegistersItOnce() throws Exception {
        StandInContacts.install();
        Main2Activity main = openMain();
        askToShare(main);
        grantRequested(main);

        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The contact holds three numbers. "0812-1111-2222" and "0812 1111 2222" have the same
        // digits, so only two distinct numbers should get an SMS and a referral.
        Intent picked = new Intent().setData(StandInContacts.add("Rudi", "0812-1111-2222", "+62 813 3333 4444", "0812 1111 2222"));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        waitUntil("the SMS consent", alertTitled("Kirim SMS"));
        // Presses the dialog's confirm button view directly instead of going through confirmAlert.
        latestAlert().findViewById(R.id.confirm_button).performClick();

        // the network carries each message as the app hands it over
        int sent = 0;
        // Drains the main looper one task at a time. After each task, any message the app has just
        // handed over is transmitted and counted, so each send is delivered in the order the app
        // queued it.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (PhoneNetwork.transmit(main) != null) {
                sent++;
            }
        }
        waitUntil("both referrals", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return new JSONArray(Backend.dump("referrals")).length() == 2;
            }
        });
        settle(300);
        assertEquals(2, sent);
        JSONArray referrals = new JSONArray(Backend.dump("referrals"));
        // Referrals are stored in E.164 form, one for each distinct number, in contact order.
        assertEquals("+6281211112222", referrals.getJSONObject(0).getString("mobile"));
        assertEquals("+6281333334444", referrals.getJSONObject(1).getString("mobile"));
        // Each number's toast names it with its separators removed ("0812-1111-2222" becomes
        // "081211112222", "+62 813 3333 4444" becomes "+6281333334444"). Each toast appears once,
        // so the duplicate number was not sent again.
        assertEquals(1, countToasts("SMS ke 081211112222 terkirim"));
        assertEquals(1, countToasts("SMS ke +6281333334444 terkirim"));
        // each message's receivers went with its results
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().getAction(0).startsWith("SMS_"));
        }
    }

    @Test
    public void aCancelledPermissionRequestOpensNoContactPicker() throws Exception {
        Main2Activity main = openMain();
        askToShare(main);
        // the request is interrupted: the answer holds no results
        int request = shadowOf(main).getNextStartedActivityForResult().requestCode;
        // Delivers an empty permissions and results pair, as happens when the request is
        // interrupted.
        main.onRequestPermissionsResult(request, new String[0], new int[0]);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Instead of a picker, the screen shows a permission dialog whose title also mentions SMS.
        assertTrue(alertTitled("Ijin untuk membuka kontak / SMS").call());
    }

    /**
     * How many toasts said this; each number is reported sent once.
     */
    private int countToasts(String text) {
        int count = 0;
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast text is read from the shadow's private text field through reflection.
            // equals on the expected string also handles a null field.
            count += text.equals(ReflectionHelpers.getField(shadowOf(toast), "text")) ? 1 : 0;
        }
        return count;
    }
}
