/*
 * Runs as a worker thread's body and polls forever. On each pass it calls onHeartbeat only while
 * there is a session id and the network is available. It also calls disconnect when a connect
 * attempt has been pending for more than 15000 ms.
 */
package com.valravio.core;

import com.valravio.library.util.ListAdapterHelper;
import com.valravio.library.util.NetworkHelper;

public abstract class ConnectionWatchdog implements ListAdapterHelper.KeyProvider, Runnable {

    protected CoreApplication app;

    public ConnectionWatchdog() {
        this.app = CoreApplication.getInstance();
    }

    @Override
    public void run() {
        // The loop has no exit, so the thread runs until the process ends.
        while (true) {
            ListAdapterHelper.sleep(10.0, null);
            final String sessionId = CoreApplication.getInstance().getSessionId();
            if (sessionId != null && NetworkHelper.isNetworkAvailable()) {
                onHeartbeat();
            }

            // Drop a connect attempt still pending after 15 seconds
            if (app.connecting && app.connectStartTime + 15000L < System.currentTimeMillis()) {
                app.disconnect();
            }
        }
    }

    public abstract void onHeartbeat();

}
