package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.StandInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localbackend.Backend;
import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.Splash;

/**
 * The start command: the host's part for the app under Robolectric. It starts the backend
 * replacement, puts the Google account given on the command line on the phone, starts the launcher
 * activity Splash and lets the app run, granting the permissions it asks for and answering the
 * sign-in hub as the user would; it presses nothing in the app. For each screen reached it prints
 * the activity and its visible texts and writes a PNG of it (target/screens).
 *
 * mvn -B -q test -Dtest=Launcher -Demail=ana@example.com -Dname="Ana Putri"
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    private static final long QUIET_MILLIS = 3000;
    private static final long MAX_MILLIS = 60000;
    private int screens = 0;

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email", "ana.putri@example.com");
        String name = System.getProperty("name", "Ana Putri");
        Backend.ensureRunning(new URL(RuntimeEnvironment.getApplication().getString(R.string.server_base_url)).getPort());
        StandInAccount.set(email, name);
        System.out.println("Google account on the phone: " + name + " <" + email + ">");

        Activity current = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        long started = System.currentTimeMillis();
        long lastChange = started;
        String lastShown = "";
        ShadowActivity.PermissionsRequest answered = null;
        while (System.currentTimeMillis() - started < MAX_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            ShadowActivity host = shadowOf(current);
            ShadowActivity.PermissionsRequest permissions = host.getLastRequestedPermission();
            if (permissions != null && permissions != answered) {
                answered = permissions;
                grant(current, permissions);
                lastChange = System.currentTimeMillis();
            }
            ShadowActivity.IntentForResult forResult = host.getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.getComponent() != null
                    && forResult.intent.getComponent().getClassName().equals(SignInHubActivity.class.getName())) {
                Activity hub = Robolectric.buildActivity(SignInHubActivity.class, forResult.intent).create().get();
                host.receiveResult(forResult.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
                lastChange = System.currentTimeMillis();
            }
            Intent next = host.getNextStartedActivity();
            if (next != null && next.getComponent() != null && !next.getComponent().getClassName().equals(SignInHubActivity.class.getName())) {
                if (!describe(current).equals(lastPrinted)) {
                    print(current, describe(current));
                }
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(screen, next).setup().get();
                lastChange = System.currentTimeMillis();
            }
            String shown = describe(current);
            if (!shown.equals(lastShown)) {
                lastShown = shown;
                lastChange = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastChange > QUIET_MILLIS) {
                break;
            }
            if (System.currentTimeMillis() - lastChange > 600 && !shown.equals(lastPrinted)) {
                print(current, shown);
            }
        }
        if (!lastShown.equals(lastPrinted)) {
            print(current, lastShown);
        }
        System.out.println(current.isFinishing() ? "The app closed." : "The app waits on " + current.getClass().getSimpleName() + ".");
    }

    private String lastPrinted = "";

    private static void grant(Activity activity, ShadowActivity.PermissionsRequest request) {
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        System.out.println("Permissions granted: " + String.join(", ", request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The activity, its visible texts and those of the dialogs over it.
     */
    private static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                texts.add("[dialog]");
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closing)" : "") + "\n  " + String.join("\n  ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
            texts.add("[page] " + shadowOf((WebView) view).getLastLoadData().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void print(Activity activity, String shown) throws Exception {
        lastPrinted = shown;
        screens++;
        File dir = new File("target/screens");
        dir.mkdirs();
        if (screens == 1) {
            for (File old : dir.listFiles()) {
                old.delete();
            }
        }
        File png = new File(dir, String.format("%02d-%s.png", screens, activity.getClass().getSimpleName()));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                View decor = dialog.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                canvas.restore();
            }
        }
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== Screen " + screens + ": " + shown + "\n  (" + png.getPath() + ")");
    }
}
