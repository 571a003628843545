package tv.beldavik.myninmedia;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that have no other (profile, toasts).
 */
public class BeldavikApplication extends Application {
    private static Context appContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getApplicationPackageName() {
        return appContext.getPackageName();
    }
}
