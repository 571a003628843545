/*
 * These tests cover the profile tab of the home screen and the settings screen. profileTab checks
 * that there are three tabs with the third labelled Profile, switches the pager there and returns
 * that page's view by its fragment tag. The first test saves an edited profile, logs out and
 * checks that a fresh Splash asks for Google sign-in again. The second checks that the installer
 * card in settings opens the installer profile only for installers.
 */
package tv.beldavik.myninmedia.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.StandInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.Main2Activity;
import tv.beldavik.myninmedia.activity.Splash;
import tv.beldavik.myninmedia.activity.installer.InstallerProfileActivity;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailEdit;

public class ProfileTabAndSettingsTest extends AppTest {

    private View profileTab(Main2Activity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Profile", ((TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_label)).getText().toString());
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        // Pager fragments are tagged "android:switcher:<pager id>:<position>", so position 2 is
        // the profile page.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
    }

    @Test
    public void theProfileTabSavesTheProfileAndLogsOut() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        Main2Activity main = launch(Main2Activity.class, new Intent());
        View profile = profileTab(main);
        assertEquals("Dewi Lestari", ((EditText) profile.findViewById(R.id.profile_name)).getText().toString());

        ((EditText) profile.findViewById(R.id.profile_name)).setText("");
        // With the name emptied, saving only sets an error on the name's input layout.
        profile.findViewById(R.id.fabSave).performClick();
        assertEquals("Masukkan nama lengkap anda!", ((TextInputLayout) profile.findViewById(R.id.input_layout_name)).getError().toString());

        ((EditText) profile.findViewById(R.id.profile_name)).setText("Dewi L.");
        ((EditText) profile.findViewById(R.id.profile_address)).setText("Jl. Cikini No. 3");
        profile.findViewById(R.id.fabSave).performClick();
        // A valid save asks for confirmation first. Only after it is confirmed does member index 3
        // hold the new address.
        waitUntil("the confirmation", alertTitled("Simpan profile"));
        confirmAlert();
        waitUntil("the saved dialog", alertTitled("Perubahan berhasil"));
        assertEquals("Jl. Cikini No. 3", new JSONArray(Backend.dump("members")).getJSONObject(3).getString("address"));
        confirmAlert();

        profile.findViewById(R.id.fabLogout).performClick();
        waitUntil("the logout question", alertTitled("Logout?"));
        confirmAlert();
        waitUntil("the logout", alertTitled("Logout berhasil!"));
        // Logout revokes the account through StandInAccount and removes the stored defaultEmail
        // preference.
        assertTrue(StandInAccount.isRevoked());
        assertNull(app.getSharedPreferences(app.getString(R.string.pref_name), 0).getString("defaultEmail", null));
        confirmAlert();
        assertTrue(main.isFinishing());

        // the next start asks for sign-in again
        shadowOf(app).grantPermissions(Splash.PERMISSIONS);
        // Splash's permissions are granted first so it goes straight on to sign-in. The started
        // SignInHubActivity is peeked, not popped, so the intent stays queued.
        final Splash splash = launch(Splash.class, new Intent());
        waitUntil("the sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next = shadowOf(splash).peekNextStartedActivityForResult();
                return next != null && next.intent.getComponent().getClassName().equals(SignInHubActivity.class.getName());
            }
        });
    }

    @Test
    public void settingsComeFromTheMainMenuAndKeepTheInstallerCardForInstallers() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        Main2Activity main = launch(Main2Activity.class, new Intent());
        // Settings are reached from the options menu.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingActivity settings = follow(main, SettingActivity.class);
        settings.findViewById(R.id.item_profile).findViewById(R.id.card_view).performClick();
        assertEquals(ProfileDetailEdit.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.item_installer).findViewById(R.id.card_view).performClick();
        // A customer pressing the installer card only gets a "Khusus teknisi" alert.
        assertTrue(alertTitled("Khusus teknisi").call());

        signedIn("budi.teknisi@example.com");
        // For an installer, the same card starts InstallerProfileActivity.
        SettingActivity installer = launch(SettingActivity.class, new Intent());
        installer.findViewById(R.id.item_installer).findViewById(R.id.card_view).performClick();
        assertEquals(InstallerProfileActivity.class.getName(), shadowOf(installer).getNextStartedActivity().getComponent().getClassName());
    }
}
