package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import localbackend.Backend;

/**
 * The phone network, played for the app under Robolectric: it takes the text message the app
 * handed to the SMS manager, reports it sent and delivered, and brings it back when it was sent to
 * this phone's own number; it brings the backend's outgoing messages (verification codes) in as
 * incoming SMS, as the SMS_RECEIVED broadcast with 3GPP PDUs.
 */
public final class PhoneNetwork {
    private static String ownNumber = null;

    private PhoneNetwork() {
    }

    /**
     * The number of this phone's SIM, in E.164.
     */
    public static void setOwnNumber(String number) {
        ownNumber = number;
    }

    /**
     * Carries the message the app sent last, if any. Returns it as {to, text}, or null.
     */
    public static String[] transmit(Context context) {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        if (sent == null) {
            return null;
        }
        sms.clearLastSentTextMessageParams();
        report(context, sent.getSentIntent());
        report(context, sent.getDeliveryIntent());
        if (sent.getDestinationAddress().equals(ownNumber)) {
            receive(context, ownNumber, sent.getText());
        }
        return new String[]{sent.getDestinationAddress(), sent.getText()};
    }

    private static void report(Context context, PendingIntent status) {
        if (status != null) {
            Intent intent = shadowOf(status).getSavedIntent();
            context.sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, null, null);
        }
    }

    /**
     * Brings the backend's outgoing messages for this phone in. Returns how many came.
     */
    public static int deliverFromBackend(Context context) {
        List<String[]> messages = Backend.takeOutgoingSms();
        int count = 0;
        for (String[] message : messages) {
            if (message[0].equals(ownNumber)) {
                receive(context, message[1], message[2]);
                count++;
            }
        }
        return count;
    }

    /**
     * An incoming text message from the sender.
     */
    public static void receive(Context context, String sender, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{deliverPdu(sender, text)});
        intent.putExtra("format", "3gpp");
        context.sendBroadcast(intent);
    }

    /**
     * A 3GPP TS 23.040 SMS-DELIVER PDU with a UCS-2 text (at most 70 characters).
     */
    static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        boolean international = sender.startsWith("+");
        String digits = international ? sender.substring(1) : sender;
        pdu.write(digits.length());
        pdu.write(international ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        byte[] timestamp = {0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}; // 26-12-17 12:00:00, semi-octets
        pdu.write(timestamp, 0, timestamp.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
