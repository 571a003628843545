/*
 * Turns each incoming FCM data message into a system notification and schedules a follow-up job.
 * sendNotification decides where a tap leads. In the foreground the tap opens a screen chosen by
 * the "module" field; otherwise it opens the splash screen in a fresh task. The whole data map
 * goes along as JSON under "notificationData". Every notification uses id 0, so each one replaces
 * the last, and messages without a data payload are ignored.
 */
package tv.beldavik.myninmedia.service;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tv.beldavik.myninmedia.R;
import tv.beldavik.myninmedia.activity.Splash;
import tv.beldavik.myninmedia.activity.member.NewsDetailActivity;
import tv.beldavik.myninmedia.activity.member.OrderDetailActivity;
import tv.beldavik.myninmedia.activity.member.PointActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            String body = "";
            // Concatenating onto an empty string turns a missing "body" into the text "null"
            // rather than a null reference.
            body += remoteMessage.getData().get("body");

            sendNotification(body, remoteMessage.getData());

            // Runs after the notification is posted, once per data message.
            scheduleJob();
        }
    }


    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // UNTIL_NEXT_BOOT keeps the job from surviving a reboot; mustSchedule throws instead of
        // returning a status if scheduling fails.
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyFirebaseJobService.class)
                .setTag("my-job-tag")
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .build();
        dispatcher.mustSchedule(myJob);
    }

    /**
     * Logs that a short-lived task has finished.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        /**
         * Counts the app as foreground only when a running process named after the package has
         * IMPORTANCE_FOREGROUND; a null process list gives false.
         */
        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, Map<String, String> data) {
        JSONObject jsonData;
        Intent intent = new Intent(this, Splash.class);
        try {
            jsonData = new JSONObject(data);
            // get() blocks the calling thread until the background check returns its result.
            Boolean foreground = new ForegroundCheckTask().execute(this.getApplicationContext()).get();
            if(foreground){
                // With no "module" key, equals on null throws and the catch below gives the splash
                // intent new-task flags; an unmatched module in the foreground keeps the splash
                // intent with no added flags.
                if (data.get("module").equals("OrderDetail")){
                    intent = new Intent(this, OrderDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // A parse failure here or on the next line happens after the intent was
                    // replaced, so the catch adds the new-task flags to the OrderDetailActivity
                    // intent, which then lacks notificationData.
                    intent.putExtra("orderId", Integer.parseInt(data.get("orderId")));
                    int orderType = Integer.parseInt(data.get("orderType"));
                    // Swaps the order type passed to the screen: 1 becomes 2, and any other value,
                    // e.g. 2 or 3, becomes 1.
                    orderType = orderType == 1 ? 2 : 1;
                    intent.putExtra("orderType", orderType);
                }else if (data.get("module").equals("Point")){
                    intent = new Intent(this, PointActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }else if (data.get("module").equals("News")){
                    intent = new Intent(this, NewsDetailActivity.class);
                    intent.putExtra("id", Integer.parseInt(data.get("id")));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            }else{
                // Outside the foreground the splash screen starts in a new task that clears any
                // existing one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // Reached only when nothing above threw.
            intent.putExtra("notificationData",jsonData.toString());
        } catch (Exception e) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // With FLAG_ONE_SHOT, the PendingIntent can be sent only once. FLAG_UPDATE_CURRENT puts
        // this message's extras in it, in place of those of an earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Drawable mDrawable = ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher);
        Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bitmap)
                .setContentTitle("Beldavik # " + data.get("subject"))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing id 0 replaces any notification this service posted before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
