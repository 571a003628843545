/*
 * Abstract receiver for incoming SMS broadcasts. It decodes each PDU in the "pdus" extra and hands
 * that PDU's sender and body to the subclass's onSmsReceive. It then logs one combined line for
 * the whole broadcast, and subclasses decide what each message means.
 */
package tv.beldavik.myninmedia.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.concurrent.Callable;

public abstract class SmsListener extends BroadcastReceiver {
    final String TAG = SmsListener.class.getSimpleName();
    private SharedPreferences preferences;
    private static Callable<Void> onReceive = null;

    public static void setOnReceive(Callable<Void> _onReceive) {
        onReceive = _onReceive;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle myBundle = intent.getExtras();
        SmsMessage[] messages;
        String strMessage = "";
        Log.d(TAG, "New incoming SMS!");

        // A broadcast without extras is ignored: nothing is decoded and onSmsReceive is not
        // called.
        if (myBundle != null) {
            Object[] pdus = (Object[]) myBundle.get("pdus");
            messages = new SmsMessage[pdus.length];

            for (int i = 0; i < messages.length; i++) {
                // On Android M and later each PDU is decoded with the "format" extra that came
                // with the broadcast; older versions use the single-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String format = myBundle.getString("format");
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                } else {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                strMessage += "SMS From: " + messages[i].getOriginatingAddress();
                strMessage += " : ";
                strMessage += messages[i].getMessageBody();

                String msg = messages[i].getMessageBody();
                String msisdn = messages[i].getOriginatingAddress();
                // Called once per PDU, so a message delivered as three parts yields three calls,
                // each carrying one part's body.
                onSmsReceive(msisdn, msg);
                Log.d(TAG, "Context class: " + context.getClass().getSimpleName());
            }
            Log.e(TAG, strMessage);
        }
    }

    public abstract void onSmsReceive(String msisdn, String msg);
}
