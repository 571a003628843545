/*
 * Tests the terms screen shown after sign-in and the route out of it. openTerms launches the
 * screen with the login request code and a notification payload, and waits until the web view has
 * loaded the terms text. Accepting stores the startAppDisclaimer preference. The screen then goes
 * to the mobile-number screen when the member has no number, or to the main screen carrying the
 * payload. Further tests cover a backend that cannot be reached and the splash screen forwarding
 * the payload.
 */
package tv.beldavik.myninmedia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;

import java.util.concurrent.Callable;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.component.CustomWebView;

public class DisclaimerActivityTest extends AppTest {
    /**
     * A notification payload passed in as the notificationData extra. The tests check that it
     * arrives unchanged on the next screen.
     */
    private static final String NOTIFICATION = "{\"module\":\"Point\"}";

    private DisclaimerActivity openTerms() throws Exception {
        // The screen reads which flow it serves from the requestCode extra. DISCLAIMER_LOGIN is
        // the sign-in flow.
        final DisclaimerActivity terms = launch(DisclaimerActivity.class, new Intent()
                .putExtra("requestCode", DisclaimerActivity.DISCLAIMER_LOGIN).putExtra("notificationData", NOTIFICATION));
        // The terms come from the backend, so the test waits until the web view has received
        // loaded data before touching the screen.
        waitUntil("the terms text", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CustomWebView page = (CustomWebView) terms.findViewById(R.id.webView1);
                return shadowOf(page).getLastLoadData() != null;
            }
        });
        return terms;
    }

    @Test
    public void acceptingTheTermsAtFirstStartOpensTheMobileNumberScreen() throws Exception {
        // Clears the member's mobile so that accepting the terms must lead to the mobile-number
        // screen.
        Backend.load("members", Backend.dump("members").replace("\"+6281234500004\"", "null"));
        signedIn("dewi.pelanggan@example.com");
        // Marks the terms as not yet accepted on this phone. The assertion after the consent shows
        // that accepting sets the flag to true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startAppDisclaimer", false).commit();
        DisclaimerActivity terms = openTerms();
        String page = shadowOf((CustomWebView) terms.findViewById(R.id.webView1)).getLastLoadData().data;
        assertTrue(page.contains("Syarat dan Ketentuan Penggunaan"));

        click(terms, R.id.fab);
        waitUntil("the consent dialog", alertTitled("Persetujuan Pengguna"));
        confirmAlert();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("startAppDisclaimer", false));
        // With no mobile stored, acceptance leads to CompleteProfileActivity, and the terms screen
        // finishes itself.
        follow(terms, CompleteProfileActivity.class);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void aMemberWithAMobileGoesToTheMainScreenWithTheNotification() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        DisclaimerActivity terms = openTerms();
        click(terms, R.id.fab);
        waitUntil("the consent dialog", alertTitled("Persetujuan Pengguna"));
        confirmAlert();
        // This member keeps a mobile number, so the next activity is the main screen and the
        // notification payload is passed through unchanged.
        Intent main = shadowOf(terms).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());
        assertEquals(NOTIFICATION, main.getStringExtra("notificationData"));
    }

    @Test
    public void termsThatCannotBeLoadedSaySoAndCloseTheScreen() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        // Stopping the backend makes the terms request fail. The screen is launched without a
        // notification extra, and confirming the error dialog closes it.
        Backend.stop();
        DisclaimerActivity terms = launch(DisclaimerActivity.class, new Intent().putExtra("requestCode", DisclaimerActivity.DISCLAIMER_LOGIN));
        waitUntil("the connection dialog", alertTitled("Connection Problem!"));
        confirmAlert();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void splashHandsTheNotificationOnToTheTermsScreen() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startAppDisclaimer", false).commit();
        // Granting the splash permissions up front skips the permission request, so the splash
        // goes straight on to routing.
        shadowOf(app).grantPermissions(Splash.PERMISSIONS);
        final Splash splash = launch(Splash.class, new Intent().putExtra("notificationData", NOTIFICATION));
        waitUntil("the terms screen", started(splash, DisclaimerActivity.class));
        Intent terms = shadowOf(splash).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(NOTIFICATION, terms.getStringExtra("notificationData"));
    }
}
