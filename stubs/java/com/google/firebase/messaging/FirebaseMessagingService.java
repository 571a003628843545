package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's messaging service. A MESSAGING_EVENT intent carries a data message in
 * its extras; as the real service does, it is handed to onMessageReceived on a worker thread.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final RemoteMessage message = new RemoteMessage(intent == null ? null : intent.getExtras());
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(message);
                stopSelf(startId);
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
