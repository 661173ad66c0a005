/*
 * Keeps one Context in a package-visible static field that the other helpers of this package
 * (FileUtils, FileDownloader, NetworkHelper) read directly, so init must run before any of them.
 * Every getter here dereferences that field and throws NullPointerException if init has not run.
 * The two nested interfaces only give BroadcastSender a way to name a sender.
 */
package com.valravio.library.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Application-wide helpers that need the application context: strings, sizes, the app's own
 * identity, and small thread utilities. init must run first (CoreApplication.onCreate does it).
 */
public final class ListAdapterHelper {

    /** Implemented by objects that have a key naming them (pages, fragments, services). */
    public interface KeyProvider {
        String getKey();
    }

    /** Implemented by objects that have a tag naming them (packet handlers). */
    public interface Tagged {
        String getTag();
    }

    static Context context;

    private ListAdapterHelper() {
    }

    public static void init(Context context) {
        // The application context is kept when there is one, so the static field does not hold an
        // Activity or Service alive; the passed context is only the fallback.
        ListAdapterHelper.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static int dpToPx(int dp) {
        // Scales by the screen density and rounds to the nearest pixel: 10 dp at density 2.625
        // gives 26.25, returned as 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Sleeps the given number of seconds. An interruption ends the sleep early and is swallowed;
     * reason only names the wait.
     */
    public static void sleep(double seconds, String reason) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
        }
    }

    public static boolean isRunning(Thread thread) {
        return thread != null && thread.isAlive();
    }

    public static String getAppPackageName() {
        return context.getPackageName();
    }

    /** The id the app presents to the server: its application (package) id. */
    public static String getAppId() {
        return context.getPackageName();
    }

    /** The versionName of the installed package, or null when the package manager has none. */
    public static String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
