/*
 * Holds one LocalBroadcastManager in a static field and routes every send through it. The
 * overloads differ only in logging: the ones with an origin or a sender write the action and the
 * origin at debug level before sending. Broadcasts reach only receivers registered with that same
 * manager in this process.
 */
package com.valravio.library.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Sends app-internal broadcasts through the support LocalBroadcastManager, where the service and
 * the pages register their receivers. init must run first (CoreApplication.onCreate does it).
 */
public final class BroadcastSender {

    private static final String TAG = "BroadcastSender";
    private static LocalBroadcastManager manager;

    private BroadcastSender() {
    }

    public static void init(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    public static void send(Intent intent) {
        // Throws NullPointerException if init has not run, because manager is still null.
        manager.sendBroadcast(intent);
    }

    /** origin names the place the broadcast comes from, for the log. */
    public static void send(Intent intent, String origin) {
        Log.d(TAG, intent.getAction() + " from " + origin);
        manager.sendBroadcast(intent);
    }

    /** The sender's key or tag, when it has one, is logged as the origin. */
    public static void send(Object sender, Intent intent) {
        String origin;
        // KeyProvider is tested before Tagged, so an object implementing both is logged by its
        // key; any other sender goes through String.valueOf, which gives "null" for null.
        if (sender instanceof ListAdapterHelper.KeyProvider) {
            origin = ((ListAdapterHelper.KeyProvider) sender).getKey();
        } else if (sender instanceof ListAdapterHelper.Tagged) {
            origin = ((ListAdapterHelper.Tagged) sender).getTag();
        } else {
            origin = String.valueOf(sender);
        }
        send(intent, origin);
    }
}
