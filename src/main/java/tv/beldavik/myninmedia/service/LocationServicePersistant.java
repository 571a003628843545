package tv.beldavik.myninmedia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import tv.beldavik.myninmedia.core.Utils;

/**
 * Started service that calls Utils.updateCurrentLocation on a timed loop.
 */
public class LocationServicePersistant extends Service {
    private final long LOOP_DELAY = 1000;
    private final String TAG = LocationServicePersistant.class.getSimpleName();
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private int counter = 0;
    private volatile boolean keepRunning = true;
    Handler handler;
    Thread loopThread;
    int startId = 0;

    @Override
    public void onCreate() {
        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("TutorialService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;

        // A Handler built with no Looper binds to the calling thread. onStartCommand runs on the
        // main thread, so updateCurrentLocation runs there.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d(TAG, "Counter: " + counter++);
                Utils.updateCurrentLocation(LocationServicePersistant.this);
                // sendEmptyMessage leaves arg1 at 0. stopSelf(0) stops the service only when 0
                // matches the latest start id.
                stopSelf(msg.arg1);
            }
        };

        // A later start command keeps the loop thread already running.
        if (loopThread != null && loopThread.isAlive()) {
            return START_STICKY;
        }
        loopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (keepRunning) {
                    try {
                        // Waits 0.5 s, posts one update, then sleeps 60 s. The first update comes
                        // about 0.5 s after start, and later ones roughly every 60.5 s.
                        Thread.sleep(500);
                        handler.sendEmptyMessage(0);
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "Thread interupted!");
                    }
                }
            }
        });

        loopThread.start();

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "Task removed!!!");
        Log.i(TAG, "Task destroyed!!!");
        // Runs when the user removes the app's task from recents.
        keepRunning = false;
        loopThread.interrupt();
        stopSelf();
        stopService(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Task destroyed!!!");
        keepRunning = false;
        loopThread.interrupt();
        mServiceLooper.quit();
        stopSelf();
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        private Looper looper;

        public ServiceHandler(Looper looper) {
            super(looper);
            this.looper = looper;
        }

        @Override
        public void handleMessage(Message msg) {
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }
}
