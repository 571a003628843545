/*
 * Robolectric tests of the member menu's Promo QR flow. Tapping the "Promo QR" cell of
 * Main2Activity's member grid either starts PromoQrActivity for a result or, when the profile
 * lacks an address, first asks for the profile to be edited. A scan is simulated by handing
 * Main2Activity a ZXing-style result for the intent it started. Each step is checked through the
 * alert shown and the member's points in the local backend. The main field is set by tapPromoQr
 * and read by scanned, so a test must tap before it scans.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.Main2Activity;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailEdit;

public class PromoQrTest extends AppTest {

    private Main2Activity main;

    /**
     * Launches a fresh Main2Activity each call and clicks the cell's menuContainer. It returns the
     * next activity started for a result, or null when the tap started none, as with an incomplete
     * profile.
     */
    private ShadowActivity.IntentForResult tapPromoQr() throws Exception {
        main = launch(Main2Activity.class, new Intent());
        cell((ViewGroup) main.findViewById(R.id.memberMenuGrid), "Promo QR").findViewById(R.id.menuContainer).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /**
     * What the scanner hands back after reading a code.
     */
    private void scanned(ShadowActivity.IntentForResult scan, String contents) {
        // Delivers RESULT_OK to main as if the activity started by scan.intent had finished, with
        // the decoded text and format under the ZXing Intents.Scan keys.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, contents).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
    }

    private static int dewisPoints() throws Exception {
        // Reads "point" from the fourth entry (index 3) of the members array dumped from the
        // backend; it is 300 before any credit in these tests.
        return new JSONArray(Backend.dump("members")).getJSONObject(3).getInt("point");
    }

    @Test
    public void aScannedCodeCreditsItsPointsOnceAndOpensThePoints() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        ShadowActivity.IntentForResult scan = tapPromoQr();
        assertEquals(PromoQrActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The scanner is created from the intent main started only to check its title; the scan
        // results below are injected into main through scanned.
        PromoQrActivity scanner = launch(PromoQrActivity.class, scan.intent);
        assertEquals("Promo QR", ((TextView) scanner.findViewById(R.id.card_item_title)).getText().toString());

        // A code ending in "#2" asks for the delivery address first; after confirming, the reward
        // of 50 points takes the member from 300 to 350.
        scanned(scan, "BLDVK-TV-001#2");
        assertTrue(alertTitled("Alamat pengiriman hadiah!").call());
        confirmAlert();
        waitUntil("the reward", alertTitled("Selamat!"));
        assertEquals("Selamat, Anda mendapatkan 50 poin!", latestAlert().getContentText());
        assertEquals(350, dewisPoints());
        confirmAlert();
        waitUntil("the points screen", started(main, PointActivity.class));

        // the same code again, with the mobile confirmation
        scanned(scan, "BLDVK-TV-001#1");
        // The same code with the "#1" suffix asks for the mobile number instead, and the backend
        // refuses it as already used.
        assertTrue(alertTitled("Konfirmasi no HP").call());
        confirmAlert();
        waitUntil("the refusal", alertTitled("Pengiriman kode gagal!"));
        assertEquals("Kode promo sudah digunakan", latestAlert().getContentText());
        confirmAlert();

        // An unrecognised code is refused without any confirmation alert, and the points stay at
        // 350, so neither refusal credited anything.
        scanned(scan, "BUKAN-KODE");
        waitUntil("the refusal", alertTitled("Pengiriman kode gagal!"));
        assertEquals("Kode promo tidak valid", latestAlert().getContentText());
        assertEquals(350, dewisPoints());
    }

    @Test
    public void anIncompleteProfileIsEditedBeforeTheScan() throws Exception {
        // Replaces the member's address string in the dumped JSON with null and reloads it before
        // signing in, leaving the profile incomplete.
        Backend.load("members", Backend.dump("members").replace("\"Jl. Menteng Raya No. 8, Jakarta Pusat\"", "null"));
        signedIn("dewi.pelanggan@example.com");
        ShadowActivity.IntentForResult edit = tapPromoQr();
        // With the incomplete profile, the tap starts no activity and shows the alert instead.
        assertEquals(null, edit);
        assertTrue(alertTitled("Profil belum lengkap!").call());
        confirmAlert();
        edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ProfileDetailEdit.class.getName(), edit.intent.getComponent().getClassName());
        // An OK result with no data from the edit screen is enough for main to go on and start the
        // scanner.
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PromoQrActivity.class.getName(), scan.intent.getComponent().getClassName());

        // a code asking for the address, with none on the profile, submits nothing
        shadowOf(main).clearNextStartedActivities();
        // The edit above changed nothing, so the address is still null. Clearing the started
        // activities first makes the edit screen checked below the one opened from this alert.
        scanned(scan, "BLDVK-TV-002#2");
        assertTrue(alertTitled("Alamat rumah tidak tersedia").call());
        confirmAlert();
        assertEquals(ProfileDetailEdit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Points still at 300 show the code was never submitted.
        assertEquals(300, dewisPoints());
    }
}
