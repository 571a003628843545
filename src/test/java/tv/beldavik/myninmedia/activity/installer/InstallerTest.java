/*
 * Tests the installer flows. A member applies through the installer form: location picker, ID-card
 * photo through a camera app, SMS verification and installer terms. The member's type and store
 * row are then checked, along with the return to the main screen and the tutorial. Other tests
 * cover refusal of a zero location on three screens, the installer home grid with its badge and
 * menu routes and its leave option, the services list editor, and loading and saving the installer
 * profile from two screens. The last case includes a photo arriving after the screen is recreated.
 * Helpers read backend rows, fake the camera app and pass one activity's result back to the one
 * that started it.
 */
package tv.beldavik.myninmedia.activity.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.concurrent.Callable;

import apphost.PhoneNetwork;
import cn.pedant.SweetAlert.SweetAlertDialog;
import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.DisclaimerActivity;
import tv.beldavik.myninmedia.activity.Main2Activity;
import tv.beldavik.myninmedia.activity.TutorialActivity;
import tv.beldavik.myninmedia.activity.member.OrderListActivity;
import tv.beldavik.myninmedia.activity.member.PointActivity;
import tv.beldavik.myninmedia.activity.member.profile.ProfileDetailActivity;
import tv.beldavik.myninmedia.activity.member.profile.ProfileInstallerEdit;
import tv.beldavik.myninmedia.component.CustomWebView;
import tv.beldavik.myninmedia.core.MemberProfile;

public class InstallerTest extends AppTest {

    /**
     * Reads one row of a backend table by position, from a fresh dump each call.
     */
    private static JSONObject row(String table, int index) throws Exception {
        return new JSONArray(Backend.dump(table)).getJSONObject(index);
    }

    /**
     * Main2Activity on its installer tab.
     */
    private Main2Activity installerTab() throws Exception {
        Main2Activity main = launch(Main2Activity.class, new Intent());
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        settle(100);
        return main;
    }

    /**
     * The camera app: takes the picture into the file the form named and returns.
     */
    private void takePhoto(Activity form) throws Exception {
        // Plays the camera app for the last started request. It writes a photo into the file named
        // by EXTRA_OUTPUT and reports success with no data, since the picture is in that file.
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the provider's "external" root is the external storage
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        file.getParentFile().mkdirs();
        OutputStream photo = new FileOutputStream(file);
        // The photo bytes are the Base64-decoded id_card_bitmap of the first installer row, so the
        // form decodes a real image.
        photo.write(Base64.getDecoder().decode(new JSONArray(Backend.dump("installers")).getJSONObject(0).getString("id_card_bitmap")));
        photo.close();
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /**
     * A phone with a camera app, its shared folders (DCIM) on its external storage.
     */
    private void cameraOnThePhone() {
        // Points the public pictures directory at external storage and registers a camera
        // activity. The app's capture intent then resolves, and its output file lands where
        // takePhoto writes.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Takes the caller's next for-result request and feeds the finished activity's result code and
     * data back to the caller, closing the loop between two launched screens.
     */
    private static void returnTo(Activity caller, Activity finished) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void aMemberBecomesAnInstaller() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        cameraOnThePhone();
        Main2Activity main = installerTab();
        // The floating button on the installer tab starts the installer form for a result. The
        // form is launched from that same intent so the test can later send the result back.
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult formRequest = shadowOf(main).getNextStartedActivityForResult();
        final InstallerFormActivity form = launch(InstallerFormActivity.class, formRequest.intent);
        waitUntil("the permission question", alertTitled("Ijin Aplikasi"));
        confirmAlert();
        grantRequested(form);
        // The form is prefilled with the signed-in member's name.
        assertEquals("Dewi Lestari", ((EditText) form.findViewById(R.id.profile_name)).getText().toString());

        form.findViewById(R.id.profile_address).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        // The picker answers with RESULT_FIRST_USER, and the extras built by pickLocation carry
        // the chosen coordinates and address.
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_FIRST_USER,
                pickLocation(picker.intent, -6.1950, 106.8300, "Jl. Menteng Raya No. 8, Jakarta Pusat"));
        ((EditText) form.findViewById(R.id.profile_store_name)).setText("Dewi Parabola");

        click(form, R.id.fab);
        // The first press with the form filled asks for the ID card photo before anything is
        // submitted.
        assertTrue(alertTitled("Unggah KTP/SIM").call());
        confirmAlert();
        takePhoto(form);
        // Decoding the photo is asynchronous, so the test waits until the preview holds a bitmap.
        waitUntil("the ID card preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) form.findViewById(R.id.id_card_preview)).getDrawable() instanceof BitmapDrawable;
            }
        });

        click(form, R.id.fab);
        waitUntil("the verification consent", alertTitled("Verifikasi nomor HP"));
        confirmAlert();
        waitUntil("the wait for the SMS", alertTitled("Mohon tunggu sebentar, dalam proses verifikasi!"));
        // The phone's own number is the member's stored mobile "+6281234500004". The backend's
        // verification SMS, exactly one message, is delivered to it.
        PhoneNetwork.setOwnNumber("+6281234500004");
        assertEquals(1, PhoneNetwork.deliverFromBackend(app));
        // Successful verification starts the installer terms for a result, which is detected by
        // peeking without consuming the request.
        waitUntil("the installer terms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(form).peekNextStartedActivityForResult() != null;
            }
        });

        final DisclaimerActivity terms = follow(form, DisclaimerActivity.class);
        // The terms screen is opened in its become-installer flow, not the sign-in one.
        assertEquals(DisclaimerActivity.DISCLAIMER_BECOME_INSTALLER, terms.getIntent().getIntExtra("requestCode", 0));
        waitUntil("the terms text", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((CustomWebView) terms.findViewById(R.id.webView1)).getLastLoadData() != null;
            }
        });
        click(terms, R.id.fab);
        waitUntil("the consent", alertTitled("Persetujuan Pengguna"));
        confirmAlert();
        waitUntil("the installer answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return terms.isFinishing();
            }
        });
        // After consent the member's type_id becomes 2, and a fourth installers row holds the
        // store name, location and photo. The in-memory profile also reports an installer.
        JSONObject dewi = row("members", 3);
        assertEquals(2, dewi.getInt("type_id"));
        JSONObject store = row("installers", 3);
        assertEquals("Dewi Parabola", store.getString("store_name"));
        assertEquals(-6.1950, store.getDouble("loc_lat"), 1e-9);
        assertFalse(store.getString("id_card_bitmap").isEmpty());
        assertTrue(MemberProfile.getProfile().isInstaller());

        returnTo(form, terms);
        // The terms result passed back makes the form finish with result code 11299. The main
        // screen receives that code and shows the success dialog.
        assertEquals(11299, shadowOf(form).getResultCode());
        shadowOf(main).receiveResult(formRequest.intent, 11299, null);
        assertTrue(alertTitled("Perubahan akun berhasil").call());
        confirmAlert();
        settle(100);
        // After confirming, the installer tab shows the installer menu grid and starts the
        // tutorial in first-time mode, and the tutorial leads on to the services screen.
        assertNotNull(main.findViewById(R.id.menuGrid));
        TutorialActivity tutorial = follow(main, TutorialActivity.class);
        assertTrue(tutorial.getIntent().getBooleanExtra("firstTime", false));
        click(tutorial, R.id.fab_ok);
        follow(tutorial, InstallerServiceActivity.class);
        waitUntil("the add-service prompt", alertTitled("Layanan teknisi"));
    }

    @Test
    public void aZeroLocationIsRefusedByADialogThatOkCloses() throws Exception {
        signedIn("budi.teknisi@example.com");
        // A picker answer at latitude and longitude 0, 0, which each screen must refuse.
        Intent zero = new Intent().putExtra("address", "Laut").putExtra("srcLat", 0d).putExtra("srcLng", 0d);
        // Permissions are granted up front, so none of the three screens stops to ask.
        shadowOf(app).grantPermissions(InstallerFormActivity.PERMISSIONS);
        Activity[] screens = {launch(InstallerFormActivity.class, new Intent()), launch(InstallerProfileActivity.class, new Intent()),
                launch(ProfileInstallerEdit.class, new Intent())};
        for (Activity screen : screens) {
            screen.findViewById(R.id.profile_address).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_FIRST_USER, zero);
            assertTrue(alertTitled("Lokasi tidak valid").call());
            confirmAlert();
            settle(100);
            // Confirming must close the refusal dialog, and the address field stays empty. The
            // screen's class name labels the assertion.
            assertFalse(screen.getClass().getSimpleName(), latestAlert().isShowing());
            assertEquals("", ((EditText) screen.findViewById(R.id.profile_address)).getText().toString());
        }
    }

    @Test
    public void theInstallerHomeTabOpensItsScreensAndStopsBeingAnInstaller() throws Exception {
        signedIn("budi.teknisi@example.com");
        // Submits an order for this installer (installerId 1) before the tab opens, so the Status
        // Order badge should show 1.
        post("/Order/submitNewOrder.json", "memberId", "4", "installerId", "1", "serviceId", "2",
                "desLat", "-6.195", "desLon", "106.83", "desAddress", "Jl. Menteng Raya No. 8");
        Main2Activity main = installerTab();
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.menuGrid);
        final TextView badge = (TextView) cell(grid, "Status Order").findViewById(R.id.menuBadge);
        waitUntil("the badge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1");
            }
        });
        // Pairs each menu label with the activity it must start. The loop clicks each cell and
        // checks the started component.
        Object[][] screens = {{"Status Order", OrderListActivity.class}, {"Jasa / layanan", InstallerServiceActivity.class},
            {"Poin", PointActivity.class}, {"Bantuan", TutorialActivity.class}};
        for (Object[] screen : screens) {
            cell(grid, (String) screen[0]).findViewById(R.id.menuContainer).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), opened.getComponent().getClassName());
        }

        cell(grid, "Berhenti dari teknisi").findViewById(R.id.menuContainer).performClick();
        waitUntil("the question", alertTitled("Berhenti menjadi teknisi/installer"));
        confirmAlert();
        waitUntil("the profile as a member again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MemberProfile.getProfile().isInstaller();
            }
        });
        // Leaving restores type_id 1 on the first member row, and the tab switches back to the
        // member card view.
        assertEquals(1, row("members", 0).getInt("type_id"));
        assertNotNull(main.findViewById(R.id.card_item_container));
    }

    @Test
    public void theServicesEditorAddsEditsAndDeletesServices() throws Exception {
        signedIn("budi.teknisi@example.com");
        InstallerServiceActivity services = launch(InstallerServiceActivity.class, new Intent());
        final RecyclerView list = (RecyclerView) services.findViewById(R.id.recycler_list);
        // The installer starts with two services, and the list loads asynchronously.
        waitUntil("the services", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertEquals(View.GONE, services.findViewById(R.id.profile_container).getVisibility());

        click(services, R.id.fab);
        InstallerServiceFormActivity add = follow(services, InstallerServiceFormActivity.class);
        // A new service has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, add.findViewById(R.id.fabDelete).getVisibility());
        ((EditText) add.findViewById(R.id.service_title)).setText("Pasang antena TV digital");
        ((EditText) add.findViewById(R.id.service_description)).setText("Antena UHF di atap");
        ((EditText) add.findViewById(R.id.service_cost)).setText("150000");
        click(add, R.id.fab);
        confirmAlert();
        waitUntil("the saved list", finished(add));
        returnTo(services, add);
        waitUntil("three services", itemCount(list, 3));

        // Lets the list lay out the new row before its first child is clicked.
        settle(100);
        list.getChildAt(0).findViewById(R.id.item_container).performClick();
        InstallerServiceFormActivity edit = follow(services, InstallerServiceFormActivity.class);
        // The first row opens the editor prefilled with that service. Deleting it leaves "Setting
        // ulang receiver" as the first services row.
        assertEquals("Pasang parabola mini", ((EditText) edit.findViewById(R.id.service_title)).getText().toString());
        click(edit, R.id.fabDelete);
        assertTrue(alertTitled("Hapus layanan?").call());
        SweetAlertDialog question = latestAlert();
        confirmAlert();
        waitUntil("the delete", finished(edit));
        // The delete question is dismissed by the time the editor finishes.
        assertFalse(question.isShowing());
        returnTo(services, edit);
        waitUntil("two services", itemCount(list, 2));
        assertEquals("Setting ulang receiver", row("services", 0).getString("title"));

        // the server is down: the save fails with a message, and the app goes on
        InstallerServiceFormActivity failing = launch(InstallerServiceFormActivity.class, new Intent());
        ((EditText) failing.findViewById(R.id.service_title)).setText("Servis");
        ((EditText) failing.findViewById(R.id.service_description)).setText("Servis receiver");
        ((EditText) failing.findViewById(R.id.service_cost)).setText("50000");
        // The backend is stopped only after the form is filled, so the failure comes from the save
        // request.
        Backend.stop();
        click(failing, R.id.fab);
        confirmAlert();
        waitUntil("the failure toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a missing toast into "null", so the check stays false
                // instead of throwing.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error while update data");
            }
        });
        // A failed save leaves the form open.
        assertFalse(failing.isFinishing());
    }

    /**
     * Polling condition that holds once the screen has started finishing.
     */
    private static Callable<Boolean> finished(final Activity screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        };
    }

    /**
     * Polling condition on the adapter's item count, read fresh on each poll.
     */
    private static Callable<Boolean> itemCount(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        };
    }

    @Test
    public void theInstallerProfileIsLoadedAndSavedFromBothScreens() throws Exception {
        signedIn("budi.teknisi@example.com");
        InstallerProfileActivity profile = launch(InstallerProfileActivity.class, new Intent());
        // The profile screen asks for permissions on launch, and these are granted before it loads
        // the store.
        grantRequested(profile);
        waitUntil("the store", showsText(profile, R.id.profile_store_name, "Budi Parabola"));
        ((EditText) profile.findViewById(R.id.profile_store_name)).setText("Budi Parabola Jaya");
        click(profile, R.id.fab);
        assertTrue(alertTitled("Simpan profil teknisi/toko?").call());
        confirmAlert();
        waitUntil("the saved dialog", alertTitled("Perubahan data sukses"));
        assertEquals("Budi Parabola Jaya", row("installers", 0).getString("store_name"));
        // Saving the new name leaves the stored latitude at -6.2088.
        assertEquals(-6.2088, row("installers", 0).getDouble("loc_lat"), 1e-9);

        // the same from the profile screen's edit button, which returns to it
        final ProfileDetailActivity details = launch(ProfileDetailActivity.class, new Intent());
        // The edit button appears only after the profile has loaded, and may not exist before
        // then.
        waitUntil("the edit button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = details.findViewById(R.id.button_edit_installer);
                return button != null && button.getVisibility() == View.VISIBLE;
            }
        });
        details.findViewById(R.id.button_edit_installer).performClick();
        ProfileInstallerEdit edit = follow(details, ProfileInstallerEdit.class);
        waitUntil("the store", showsText(edit, R.id.profile_store_name, "Budi Parabola Jaya"));
        ((EditText) edit.findViewById(R.id.profile_phone_other)).setText("0215550002");
        click(edit, R.id.fab);
        confirmAlert();
        waitUntil("the saved dialog", alertTitled("Perubahan data sukses"));
        confirmAlert();
        // Confirming the saved dialog ends the edit screen with RESULT_OK for the profile screen.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("0215550002", row("installers", 0).getString("phone_other"));

        // the phone recreates the screen while the camera app is in front: the photo still comes in
        cameraOnThePhone();
        // The controller is kept so the screen can be recreated while the camera request is still
        // pending.
        ActivityController<ProfileInstallerEdit> screen = Robolectric.buildActivity(ProfileInstallerEdit.class, new Intent()).setup();
        waitUntil("the store", showsText(screen.get(), R.id.profile_store_name, "Budi Parabola Jaya"));
        click(screen.get(), R.id.id_card_preview);
        ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The result is delivered to the recreated instance. The camera request's output URI must
        // still be usable after recreation.
        final ProfileInstallerEdit again = screen.recreate().get();
        // The photo is served through the content resolver for the requested URI, not as a file on
        // disk.
        shadowOf(app.getContentResolver()).registerInputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new ByteArrayInputStream(Base64.getDecoder().decode(row("installers", 0).getString("id_card_bitmap"))));
        shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitUntil("the new photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Drawable preview = ((ImageView) again.findViewById(R.id.id_card_preview)).getDrawable();
                // The preview must hold a bitmap 640 pixels wide, and no capture-failure dialog
                // may appear.
                return preview instanceof BitmapDrawable && ((BitmapDrawable) preview).getBitmap().getWidth() == 640;
            }
        });
        assertFalse(alertTitled("Pengambilan gambar gagal").call());
    }
}
