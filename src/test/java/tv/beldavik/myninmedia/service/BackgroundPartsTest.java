/*
 * Robolectric tests of the app's background parts. They cover the Firebase messaging service,
 * which turns data messages into notifications, the job service each message schedules, and the
 * boot broadcast that starts LocationServicePersistant. appInForeground fakes the process
 * importance the app sees, which decides whether a notification opens its screen directly or goes
 * through Splash. push posts one message and returns the intent its notification would open.
 */
package tv.beldavik.myninmedia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.JobService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.Callable;

import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.activity.Main2Activity;
import tv.beldavik.myninmedia.activity.Splash;
import tv.beldavik.myninmedia.activity.member.NewsDetailActivity;
import tv.beldavik.myninmedia.activity.member.OrderDetailActivity;
import tv.beldavik.myninmedia.activity.member.PointActivity;
import tv.beldavik.myninmedia.core.Utils;

public class BackgroundPartsTest extends AppTest {

    /**
     * Replaces the running process list with a single entry for this package, marked FOREGROUND or
     * CACHED.
     */
    private void appInForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * A data message as Firebase delivers it; returns the intent its notification opens.
     */
    private Intent push(String... data) throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the count of 1 awaited below this message's own notification, not
        // one left from an earlier push.
        notifications.cancelAll();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key, value pairs, so an odd count throws on data[i + 1]. Every
        // caller passes "subject" first, so data[1] is the subject used in the title check.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // The service is started directly with the message intent; the test then waits for the
        // notification rather than expecting it at once.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        waitUntil("the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).size() == 1;
            }
        });
        Notification notification = shadowOf(notifications).getNotification(0);
        // For example, a "Berita" subject must give the title "Beldavik # Berita".
        assertEquals("Beldavik # " + data[1], notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one wrapped by the notification's PendingIntent, i.e. the screen
        // a tap would open.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachNotificationOpensItsOwnItem() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        appInForeground(true);
        push("subject", "Berita", "body", "Berita baru", "module", "News", "id", "101");
        // The second News notification carries id 102, not the 101 of the first, so each
        // notification keeps its own extras.
        Intent second = push("subject", "Berita", "body", "Berita lain", "module", "News", "id", "102");
        assertEquals(NewsDetailActivity.class.getName(), second.getComponent().getClassName());
        assertEquals(102, second.getIntExtra("id", 0));

        Intent order = push("subject", "Order", "body", "Pesanan diproses", "module", "OrderDetail", "orderId", "1", "orderType", "1");
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(1, order.getIntExtra("orderId", 0));
        // orderId "1" arrives as the int 1, while orderType "1" arrives as 2.
        assertEquals(2, order.getIntExtra("orderType", 0));

        // each message schedules the job service, which has nothing left to do
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(MyFirebaseJobService.class.getName(), job.getComponent().getClassName());
        assertEquals(JobService.ACTION_EXECUTE, job.getAction());
        // Started with the execute intent, the job service stops itself at once.
        ServiceController<MyFirebaseJobService> service = Robolectric.buildService(MyFirebaseJobService.class, job).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void inTheBackgroundTheNotificationGoesThroughSplashToTheMainScreensRouting() throws Exception {
        signedIn("dewi.pelanggan@example.com");
        appInForeground(false);
        Intent open = push("subject", "Poin", "body", "Poin bertambah", "module", "Point");
        assertEquals(Splash.class.getName(), open.getComponent().getClassName());
        // notificationData holds the message data as a JSON string, here with module "Point".
        String data = open.getStringExtra("notificationData");
        assertEquals("Point", new JSONObject(data).getString("module"));

        // The extra is handed straight to Main2Activity, whose routing opens PointActivity for
        // module "Point".
        final Main2Activity main = launch(Main2Activity.class, new Intent().putExtra("notificationData", data));
        waitUntil("the points screen", started(main, PointActivity.class));
    }

    @Test
    public void bootStartsTheLocationServiceOnlyForASignedInMember() throws Exception {
        // Before anyone is signed in, the boot broadcast starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(50);
        assertNull(shadowOf(app).getNextStartedService());

        // The started service's "memberId" extra must equal the id of the member who is signed in.
        int memberId = signedIn("dewi.pelanggan@example.com").getMemberId();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle(50);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationServicePersistant.class.getName(), start.getComponent().getClassName());
        assertEquals(memberId, start.getIntExtra("memberId", 0));

        // the service takes a fix through Utils, kept as the current location
        grantLocation();
        ServiceController<LocationServicePersistant> service = Robolectric.buildService(LocationServicePersistant.class, start).create().startCommand(0, 1);
        // A fix at -6.2, 106.84 fed after the service starts becomes Utils' current location.
        gpsFix(-6.2, 106.84);
        assertEquals(-6.2, Utils.getCurrentLocation().getLatitude(), 1e-9);

        // a second start keeps the one loop, which ends with the service
        Thread loop = ReflectionHelpers.getField(service.get(), "loopThread");
        service.startCommand(0, 2);
        assertSame(loop, ReflectionHelpers.getField(service.get(), "loopThread"));
        // After destroy, the loop must end within the 2-second join.
        service.destroy();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }
}
