/*
 * Sends one text message and reports its sent and delivered outcomes as toasts. Before sending it
 * registers two receivers, one per outcome, each on an action made unique for this call. Each
 * receiver unregisters itself on its first broadcast. A successful send runs the optional onSent
 * callback before its toast. The context must be an Activity, since both receivers cast it to
 * reach getBaseContext.
 */
package tv.beldavik.myninmedia.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.concurrent.Callable;

public class SmsUtils {
    public static void sendSMS(final Context mContext, final String phoneNumber, String message, final Callable<Void> onSent) {
        // Each message gets actions of its own, so its receivers hear only its own results.
        String SENT = "SMS_SENT" + System.nanoTime();
        // The second nanoTime call comes later, so the two action names differ from each other as
        // well as from those of other calls.
        String DELIVERED = "SMS_DELIVERED" + System.nanoTime();

        // Request code and flags are 0; the PendingIntents still stay apart across calls because
        // their actions differ.
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, new Intent(DELIVERED), 0);

        //---when the SMS has been sent---
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Each receiver hears its one message's result once, then goes.
                mContext.unregisterReceiver(this);
                // The result code is the one the system attached when it fired sentPI; a code not
                // listed here produces no toast.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        // An exception thrown by onSent is caught and ignored, so the success
                        // toast still shows.
                        try {
                            if (onSent != null)
                                onSent.call();
                        } catch (Exception e) {

                        }
                        Toast.makeText(((Activity) mContext).getBaseContext(),
                                "SMS ke " + phoneNumber + " terkirim",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(((Activity) mContext).getBaseContext(), "SMS ke " + phoneNumber + " gagal",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(((Activity) mContext).getBaseContext(), "No service",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(((Activity) mContext).getBaseContext(), "Null PDU",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(((Activity) mContext).getBaseContext(), "Radio off",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                mContext.unregisterReceiver(this);
                // RESULT_OK means the delivery report arrived; any code other than OK or CANCELED
                // shows nothing.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(((Activity) mContext).getBaseContext(), "SMS ke " + phoneNumber + " diterima",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(((Activity) mContext).getBaseContext(), "SMS not delivered",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        // Both receivers are registered before the send, so neither outcome can be broadcast
        // before something is listening.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }
}
