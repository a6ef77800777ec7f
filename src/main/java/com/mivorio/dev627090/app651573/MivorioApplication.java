package com.mivorio.dev627090.app651573;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

/**
 * Application subclass that keeps static handles to resources and context and creates shared
 * singletons at startup.
 */
public class MivorioApplication extends AirBopApplication
{
    private static Resources appResources;
    private static Context   appContext;
    private        a         squareInstance;

    static Context getAppContext()
    {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // MultiDex must be installed right after the base context is attached, before any class
        // from a secondary dex is touched.
        super.attachBaseContext(base);
        // install multidex support before any other classes are loaded
        android.support.multidex.MultiDex.install(this);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Holds the shared instance so it stays reachable for the life of the application.
        squareInstance = a.a;

        // save app resources for later
        appResources = getResources();
        // These statics stay null until onCreate runs, so code that reads them must not run
        // earlier.
        appContext   = getApplicationContext();

        // set up service singletons (for cases where classes can't use injection)
        AppBus          bus             = AppBus.Holder.INSTANCE;
        AdHelper.getInstance();
        DownloadManager downloadManager = DownloadManager.Holder.INSTANCE;
    }

}
