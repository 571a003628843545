package tv.beldavik.myninmedia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.StandInAccount;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import apphost.HostRunner;
import cn.pedant.SweetAlert.SweetAlertDialog;
import localbackend.Backend;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import tv.beldavik.myninmedia.activity.LocationPickerActivity;
import tv.beldavik.myninmedia.core.DefaultInit;
import tv.beldavik.myninmedia.core.MemberProfile;

/**
 * Base of the tests: the app under Robolectric against the backend replacement, reset for each
 * test, and the few moves a user or the host makes.
 */
@RunWith(HostRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void resetWorld() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.ensureRunning(new URL(app.getString(R.string.server_base_url)).getPort());
        Backend.reset();
        StandInAccount.clear();
        ReflectionHelpers.setStaticField(MemberProfile.class, "profile", null);
        DefaultInit.versionCode = 0;
        DefaultInit.defaultEmail = null;
        DefaultInit.myDeviceId = null;
        DefaultInit.serverBaseUrl = "";
    }

    /**
     * Runs the main thread until the condition holds, the clock going on as it does; the server
     * answers on other threads.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /**
     * Lets the app work for a while: answers come back, posted work runs.
     */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A seeded member signed in on this phone, as the sign-in flow leaves it: the profile the server
     * answers stored by the app's own code, the email remembered, the terms accepted.
     */
    protected MemberProfile signedIn(String email) throws IOException {
        MemberProfile profile = MemberProfile.updateFromJson(app, post("/Account/getProfileByEmail.json", "defaultEmail", email));
        app.getSharedPreferences(app.getString(R.string.pref_name), 0).edit().putString("defaultEmail", email).commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startAppDisclaimer", true).commit();
        StandInAccount.set(email, profile.getName());
        return profile;
    }

    /**
     * The user allows what the screen asks for, once it asks.
     */
    protected static void grantRequested(final Activity screen) throws Exception {
        waitUntil("the permission request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The GPS: once the app asks for a location, a fix at this point.
     */
    protected void gpsFix(double latitude, double longitude) throws Exception {
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        waitUntil("a location request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(locationManager).getLocationUpdateListeners().isEmpty();
            }
        });
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user's moves in the location picker: allows the location, the GPS gives this fix, the
     * address lookup (Google's service, out of reach here) fails, and the address is typed in the
     * confirmation. Returns the picker's result.
     */
    protected Intent pickLocation(Intent pickerIntent, double latitude, double longitude, String address) throws Exception {
        boolean asked = app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        final LocationPickerActivity picker = launch(LocationPickerActivity.class, pickerIntent);
        if (asked) {
            grantRequested(picker);
        }
        gpsFix(latitude, longitude);
        waitUntil("the address lookup", showsText(picker, R.id.address_edit, "Alamat tidak tersedia."));
        confirmLocation(picker, address);
        assertTrue("the picker closed", picker.isFinishing());
        return shadowOf(picker).getResultIntent();
    }

    protected static void confirmLocation(LocationPickerActivity picker, String address) {
        picker.findViewById(R.id.fab_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.address_edit)).setText(address);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A request to the backend as another phone would make it; returns the answer.
     */
    protected String post(String path, String... params) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i], params[i + 1]);
        }
        return new OkHttpClient().newCall(new Request.Builder().url(app.getString(R.string.server_base_url) + path)
                .post(form.build()).build()).execute().body().string();
    }

    protected static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Opens the screen the activity started last, as the system would.
     */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + " but got " + next,
                next != null && next.getComponent().getClassName().equals(expected.getName()));
        return launch(expected, next);
    }

    /**
     * Whether the screen has started this activity.
     */
    protected static Callable<Boolean> started(final Activity from, final Class<?> target) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(from).peekNextStartedActivity();
                return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(target.getName());
            }
        };
    }

    /**
     * Whether the view with this id, under root, shows this text.
     */
    protected static Callable<Boolean> showsText(final View root, final int id, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) root.findViewById(id)).getText().toString().equals(text);
            }
        };
    }

    protected static Callable<Boolean> showsText(Activity screen, int id, String text) {
        return showsText(screen.getWindow().getDecorView(), id, text);
    }

    protected static SweetAlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog ? (SweetAlertDialog) dialog : null;
    }

    protected static Callable<Boolean> alertTitled(final String title) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                SweetAlertDialog alert = latestAlert();
                return alert != null && alert.isShowing() && title.equals(alert.getTitleText());
            }
        };
    }

    /**
     * Presses the confirm button of the dialog shown last.
     */
    protected static void confirmAlert() {
        latestAlert().findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The grid cell whose title is this, found once the grid has laid it out.
     */
    protected static View cell(final ViewGroup grid, final String title) throws Exception {
        final View[] found = new View[1];
        waitUntil("the cell " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    TextView cellTitle = (TextView) grid.getChildAt(i).findViewById(R.id.menuTitle);
                    if (cellTitle != null && cellTitle.getText().toString().equals(title)) {
                        found[0] = grid.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * Hands a grid's cell to another position, as the grid does with a cell scrolled away; returns
     * the title the cell then shows.
     */
    protected static String recycledTitle(ViewGroup grid, View cell, int position) {
        View shown = ((GridView) grid).getAdapter().getView(position, cell, grid);
        return ((TextView) shown.findViewById(R.id.menuTitle)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Context context, int id) {
        return context.getString(id);
    }
}
