package com.valravio.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.b.a.c.f.g;
import com.b.a.c.f.h;
import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.e.a.c.d$1;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.LibraryStartup;
import com.valravio.library.util.ListAdapterHelper;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base application. It keeps the single instance, the connection state, and the start of the
 * service and the worker thread.
 */
public abstract class CoreApplication extends Application implements ListAdapterHelper.KeyProvider {

    /**
     * This stays null until onCreate runs. ConnectionWatchdog reads it in its constructor.
     */
    protected static CoreApplication instance = null;
    protected String logTag = "CoreApp";
    public g connection = null;
    public boolean connectionActive = false;
    public long lastActivityTime = 0;

    protected Class<? extends CoreService> serviceClass;
    protected Class<? extends ConnectionWatchdog> workerClass;
    protected Thread workerThread;
    protected String appLabel;

    public static CoreApplication getInstance() {
        return instance;
    }

    public abstract String getUserName();
    public abstract String getSessionId();
    public abstract void onConnectionReady();

    public final   void disconnect() {
        // The flag is cleared first, and connection is set to null afterwards so isConnected
        // returns false from then on.
        connectionActive = false;
        if (connection != null) {
            connection.f = null;
            connection.b();
            connection = null;
        }
    }

    public final   boolean isConnected() {
        return connection != null && connection.a();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance must be set before startWorker creates the worker, because the worker's
        // constructor reads getInstance.
        instance = this;

        // serviceClass and workerClass must be set by the time startWorker runs at the end of
        // onCreate. setUp is the hook that runs first.
        setUp();
        ListAdapterHelper.init(this);
        BroadcastSender.init(this);

        com.e.a.b.c_2.a_2 optionsBuilder = new com.e.a.b.c_2.a_2();
        optionsBuilder.h = true;
        optionsBuilder.i = true;
        optionsBuilder.j = com.e.a.b.a.d.c;
        com.e.a.b.c_2 options = optionsBuilder.a();

        e_2.a_2 configBuilder = new e_2.a_2(this);
        if (configBuilder.c != null || configBuilder.d != null) {
            com.e.a.c.c_2.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        configBuilder.h = 1;
        configBuilder.s = options;
        if (configBuilder.c != null || configBuilder.d != null) {
            com.e.a.c.c_2.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        configBuilder.g_3 = 4;

        com.e.a.a.a.a.b_2 diskCache = new com.e.a.a.a.a.b_2(com.e.a.c.e.a(this, true));
        if (configBuilder.l > 0L || configBuilder.m > 0) {
            com.e.a.c.c_2.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
        }
        if (configBuilder.p != null) {
            com.e.a.c.c_2.c("diskCache() and diskCacheFileNameGenerator() calls overlap each other");
        }
        configBuilder.o = diskCache;

        com.e.a.a.b.a.c_2 memoryCache = new com.e.a.a.b.a.c_2();
        if (configBuilder.k != 0) {
            com.e.a.c.c_2.c("memoryCache() and memoryCacheSize() calls overlap each other");
        }
        configBuilder.n = memoryCache;

        // Fill the remaining settings with defaults
        if (configBuilder.c == null) {
            configBuilder.c = com.e.a.b.a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
        } else {
            configBuilder.e = true;
        }
        if (configBuilder.d == null) {
            configBuilder.d = com.e.a.b.a_2.a(configBuilder.g_3, configBuilder.h, configBuilder.j);
        } else {
            configBuilder.f = true;
        }
        if (configBuilder.o == null) {
            if (configBuilder.p == null) {
                configBuilder.p = new com.e.a.a.a.b.b_2();
            }
            configBuilder.o = com.e.a.b.a_2.a(configBuilder.b, configBuilder.p, configBuilder.l, configBuilder.m);
        }
        if (configBuilder.n == null) {
            // With no size set, the memory cache gets one-eighth of the maximum heap. For example,
            // a 64 MB heap gives 8 MB.
            int memoryCacheSize = configBuilder.k == 0 ? (int) (Runtime.getRuntime().maxMemory() / 8L) : configBuilder.k;
            configBuilder.n = new com.e.a.a.b.a.b_2(memoryCacheSize);
        }
        if (configBuilder.i) {
            configBuilder.n = new com.e.a.a.b.a.a_2(configBuilder.n, new d$1());
        }
        if (configBuilder.q == null) {
            Context builderContext = configBuilder.b;
            configBuilder.q = new com.e.a.b.d.a_2(builderContext);
        }
        if (configBuilder.r == null) {
            configBuilder.r = new com.e.a.b.b.a_2(configBuilder.t);
        }
        if (configBuilder.s == null) {
            configBuilder.s = new com.e.a.b.c_2.a_2().a();
        }

        e_2  config = new e_2(configBuilder, (byte) 0);

        // The config is handed over once, after every field has a value.
        d_2.a().a(config);

        File stickerTemp = new File(getFilesDir() + "/sticker/");
        if (!stickerTemp.isDirectory()) {
            // mkdir creates only the last level, which works because the files directory already
            // exists. Its result is ignored.
            stickerTemp.mkdir();
        }

        startWorker();
    }

    public final void ensureServiceRunning() {

        boolean isRunning = false;
        String packageName = ListAdapterHelper.getAppPackageName();

        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service. A service counts as running only if both
        // its package and its class name match.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            ComponentName serviceInfo = info.service;
            boolean isPackage = packageName.equals(serviceInfo.getPackageName());
            boolean isClass = serviceClass.getName().equals(serviceInfo.getClassName());
            if (isPackage && isClass) {
                isRunning = true;
            }
        }
        new StringBuilder()
            .append("Service is ")
            .append(isRunning ? "running" : "not running");

        if (!isRunning) {
            Intent service = new Intent(this, serviceClass);
            startService(service);
        }
    }

    public        void setUp() {}
    public String getPathPrefix() {
        return null;
    }

    public void startWorker() {
        ensureServiceRunning();
        try {
            // The worker is created through its no-argument constructor. If that fails, there is
            // no worker thread, but LibraryStartup still starts.
            workerThread = new Thread(workerClass.newInstance(), workerClass.getName());
            workerThread.setPriority(Thread.MIN_PRIORITY);
            workerThread.start();
        } catch (Exception ex) {
            ex.toString();
        }
        LibraryStartup.start();
    }

    public final   void sendPacket(String eventName, Packet packet, com.b.a.c.f.a_2 cb) {
        final String packetName = eventName;

        if (isConnected()) {
            if (!packetName.equals("streaming_audio_v1_send")
                    && !packetName.equals("sa_s_v1")
                    && !packetName.equals("v2_sa_s_v1")) {
                packet.toString();
            }

            try {
                g socket = connection;
                JSONArray args = packet.toJSONArray();
                JSONObject event = new JSONObject();
                try {
                    event.put("name", packetName);
                    event.put("args", args);
                    String eventJson = event.toString();
                    h client = socket.g;
                    String messageId = "";
                    // Registers the callback under a new message id when one is given
                    if (cb != null) {
                        // The key is the counter value before it is incremented. For example, a
                        // counter of 7 gives key "7" and message id "7+", so the frame starts with
                        // "5:7+:".
                        String callbackKey = "" + client.h_3++;
                        messageId = callbackKey + "+";
                        client.g.put(callbackKey, cb);
                    }
                    // Locale.ENGLISH keeps %d in ASCII digits on every device locale.
                    client.e.a(String.format(Locale.ENGLISH, "%d:%s:%s:%s", Integer.valueOf(5), messageId, socket.h, eventJson));
                } catch (Exception ex) {}
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } else {
            // While disconnected, the packet is neither sent nor kept. Only a connect request is
            // broadcast.
            Intent intent = new Intent("wt.TRY_TO_CONNECT");
            intent.putExtra("origin", "packet emitting");
            BroadcastSender.send(intent, "packet emitting");
        }
    }

    public final   String getUploadPath() {
        // getPathPrefix returns null unless it is overridden, and string concatenation then gives
        // "nullUpload" plus the separator.
        return getPathPrefix() + "Upload" + File.separator;
    }

}
