/*
 * Base application that sets up shared state when the process starts and holds the single socket
 * connection used to send packets. onCreate stores the instance, runs the setUp hook, initializes
 * the helpers and the image loader, then starts the background service and the watchdog worker
 * thread. The connection, the connecting flag and the connect start time are public and shared
 * with that worker, which reads them and may call disconnect. Subclasses supply serviceClass and
 * workerClass, which must be set by the time onCreate reaches startWorker, for example in setUp.
 */
package com.valravio.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.LibraryStartup;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;

import org.json.JSONArray;

public abstract class CoreApplication extends Application implements ListAdapterHelper.KeyProvider {

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    protected static CoreApplication instance = null;
    protected String logTag = "CoreApp";
    public SocketIOClient connection = null;
    /**
     * The watchdog reads this flag with connectStartTime and calls disconnect once an attempt has
     * been pending for more than 15 seconds.
     */
    public boolean connecting = false;
    public long connectStartTime = 0;

    protected Class<? extends CoreService> serviceClass;
    protected Class<? extends ConnectionWatchdog> workerClass;
    protected Thread workerThread;
    protected String sessionId;

    public static CoreApplication getInstance() {
        return instance;
    }

    public abstract String getStaticUrl();
    public abstract String getSessionId();
    public abstract void clearUserData();

    /**
     * Clears the connecting flag even when there is no client, so a stalled attempt stops counting
     * down. The callback is detached and the field nulled before the queued close runs, so later
     * callers already see no connection.
     */
    public final   void disconnect() {
        connecting = false;
        if (connection != null) {
            connection.setDisconnectCallback(null);
            closeLater(connection);
            connection = null;
        }
    }

    /**
     * Closes the client from the AsyncServer thread's queue. The socket's callbacks run on that
     * thread while the library walks its clients, so the client closes after the callback returns.
     */
    public static void closeLater(final SocketIOClient client) {
        AsyncHttpClient.getDefaultInstance().getServer().post(new Runnable() {
            @Override
            public void run() {
                client.disconnect();
            }
        });
    }

    public final   boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before setUp and the helper init calls, so code running inside them can already
        // reach the application through getInstance.
        instance = this;

        setUp();
        ListAdapterHelper.init(this);
        BroadcastSender.init(this);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // Settings not given here (executors, file name generator, downloader, decoder) are
        // filled with the library's defaults by build().
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.MIN_PRIORITY)
                .defaultDisplayImageOptions(options)
                .threadPoolSize(4)
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this, true)))
                .memoryCache(new WeakMemoryCache())
                .build();

        ImageLoader.getInstance().init(config);

        // mkdir creates only the last directory level, and its result is not checked.
        File stickerTemp = new File(getFilesDir() + "/sticker/");
        if (!stickerTemp.isDirectory()) {
            stickerTemp.mkdir();
        }

        // Runs last, so the worker thread only starts after the image loader and helpers are
        // ready.
        startWorker();
    }

    /**
     * A service counts as running only when both its package and its class name match. If none of
     * the running services matches, the service is started with an explicit intent.
     */
    public final void ensureServiceRunning() {

        boolean isRunning = false;
        String packageName = ListAdapterHelper.getAppPackageName();

        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so a match is not cut off by a short
        // list.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            ComponentName serviceInfo = info.service;
            boolean isPackage = packageName.equals(serviceInfo.getPackageName());
            boolean isClass = serviceClass.getName().equals(serviceInfo.getClassName());
            if (isPackage && isClass) {
                isRunning = true;
            }
        }
        if (!isRunning) {
            Intent service = new Intent(this, serviceClass);
            startService(service);
        }
    }

    /**
     * Hook for subclasses, run before the library helpers and the image loader are initialized.
     */
    public        void setUp() {}
    public String getPathPrefix() {
        return null;
    }

    /**
     * The worker is built with workerClass's no-argument constructor and its thread is named after
     * that class. If creating or starting it throws, the exception is swallowed and no worker
     * runs, but LibraryStartup.start is still called.
     */
    public void startWorker() {
        ensureServiceRunning();
        try {
            workerThread = new Thread(workerClass.newInstance(), workerClass.getName());
            workerThread.setPriority(Thread.MIN_PRIORITY);
            workerThread.start();
        } catch (Exception ex) {
        }
        LibraryStartup.start();
    }

    /**
     * With no live socket the packet is not queued: a TRY_TO_CONNECT broadcast is sent instead,
     * and the caller has to send again later.
     */
    public final   void sendPacket(String eventName, Packet packet, Acknowledge cb) {
        // Read once: the watchdog thread may disconnect, setting connection to null, meanwhile.
        final SocketIOClient socket = connection;

        if (socket != null && socket.isConnected()) {
            try {
                JSONArray args = packet.toJSONArray();
                // With an acknowledge the server's reply is handed to cb.
                socket.emit(eventName, args, cb);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } else {
            Intent intent = new Intent("wt.TRY_TO_CONNECT");
            intent.putExtra("origin", "packet emitting");
            BroadcastSender.send(intent, "packet emitting");
        }
    }

    /**
     * Called when the server says this app version is no longer supported: drops the connection.
     * VorService does not connect again while the backend flag is_support_version is false.
     */
    public void handleUnsupportedVersion() {
        disconnect();
    }

    /**
     * Appends "Upload" and the separator to the prefix, so a prefix of "/files/" gives
     * "/files/Upload/".
     */
    public final   String getUploadPath() {
        return getPathPrefix() + "Upload" + File.separator;
    }

}
