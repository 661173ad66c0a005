/*
 * Background service that keeps one socket.io connection to the server and routes local broadcasts
 * to packet handlers. onStartCommand() registers the broadcast receiver, builds the handlers and
 * starts a first connect. Later attempts come through the wt.TRY_TO_CONNECT broadcast, which
 * SocketCallback sends on every error or disconnect. connectSocket() waits a growing delay on a
 * worker thread, then opens the socket on the caller's looper. On success SocketCallback stores
 * the client in VorApp, sends authentication, resets the delay and binds each server event to its
 * handler.
 */
package com.bradeno.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.bradeno.android.packet2.CallingPacketHandler;
import com.bradeno.android.packet2.CallingPacketHandler.CallInviteListener;
import com.bradeno.android.packet.AuthPacketHandler;
import com.bradeno.android.packet.AuthPacketHandler.DiscardPassKeyListener;
import com.bradeno.android.packet.GroupPacketHandler;
import com.bradeno.android.packet.GroupPacketHandler.StatusUpdateListener;
import com.bradeno.android.packet.MessagePacketHandler;
import com.bradeno.android.packet.MessagePacketHandler.SendResultListener;
import com.bradeno.android.packet.MessagePacketHandler.ReadCountListener;
import com.bradeno.android.packet.MessageReceivePacketHandler.ReceiveListener;
import com.bradeno.android.packet.Packet;
import com.bradeno.android.packet.PacketService;
import com.bradeno.android.packet.PacketService.StreamingAudioListener;
import com.valravio.core.CoreApplication;
import com.valravio.core.CoreService;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;
import com.valravio.library.util.NetworkHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VorService extends CoreService {
    private SocketCallback socketCallback = new SocketCallback();
    /**
     * Serialises connect decisions in the receiver so that app.connecting is checked and set as
     * one step.
     */
    Lock connectLock = new ReentrantLock();
    LocationTracker locationTracker;
    private BroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;

    PacketService packetService;
    AuthPacketHandler authHandler;
    MessagePacketHandler messageManager;
    CallingPacketHandler callingManager;
    GroupPacketHandler groupManager;

    VorApp app;

    @Override
    public final String getKey() {
        return "VorService";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Wait before the next connect, grown by each attempt and reset to zero on a successful
     * connection or a reset_delay request.
     */
    double reconnectDelay = 0;

    final void connectSocket(final String origin) {
        // Bound to the calling thread's looper, so the socket is opened back on that thread;
        // callers here are onStartCommand() and the local broadcast receiver.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The sleep uses the delay from before this attempt's update, so the first attempt
                // after a reset waits zero.
                ListAdapterHelper.sleep(reconnectDelay, "delay before try to connect");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Open the socket.io connection, reporting to socketCallback
                        AsyncHttpClient server = AsyncHttpClient.getDefaultInstance();
                        SocketIORequest request = new SocketIORequest("https://connect.nimbus.example/");
                        // The service reconnects by itself (wt.TRY_TO_CONNECT) with a new client. The
                        // library's own reconnect of the dropped client would open a second socket
                        // that nothing uses, so its delay is set beyond reach.
                        request.getConfig().setReconnectDelay(Long.MAX_VALUE / 2);
                        request.getConfig().setReconnectDelayMax(Long.MAX_VALUE / 2);
                        SocketIOClient.connect(server, request, socketCallback);
                    }
                });

                // From zero the delays run 0.6, 1.5, 2.85, 4.875, 7.9125, 12.46875; the next
                // update sees a value above 12, resets to 0 and starts the cycle at 0.6 again.
                if (reconnectDelay > 12) reconnectDelay = 0;
                reconnectDelay += 0.4;
                reconnectDelay = reconnectDelay * 1.5;
            }
        }).start();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        app = (VorApp) VorApp.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilterBuilder()
                .addAction("wt.TRY_TO_CONNECT")
                .addAction(PassKeyIntents.passKeyDiscardedIntent.getAction())
                .addAction("wt.MESSAGE_SEND")
                .addAction("wt.REQUEST_LOCATION_CHANGE")
                .addAction("wt.MESSAGE_READ_ALL")
                .addAction("wt.WHO_READ_MESSAGE_REQUEST")
                .addAction("vor.UPDATE_GROUP_FOLLOW")
                .addAction("vor.GROUP_LISTEN_ALL_FOLLOW")
                .filter;

        // A start while the service runs replaces the receiver of the earlier start and keeps its
        // location tracker, so neither handles a broadcast or a fix twice.
        if (receiver != null) broadcastManager.unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter only lets the listed actions in, so each arrives at one case below.
                switch (intent.getAction()) {
                    // Only one connect attempt starts at a time. connecting is set under
                    // connectLock and stays true until SocketCallback reports the connection or an
                    // error.
                    case "wt.TRY_TO_CONNECT": {
                        boolean allowToConnect = false;

                        try {
                            connectLock.lockInterruptibly();

                            // An attempt still marked as connecting is handed to app.disconnect()
                            // when the network is gone, before the next check reads the flags
                            // again.
                            if (app.connecting) {
                                if (!NetworkHelper.isNetworkAvailable()) app.disconnect();
                            }
                            if (!app.connecting && !app.isConnected()) {
                                // The backend flag defaults to true when unset; when false no
                                // connect is made.
                                if (AppPreferences.getBackendBoolean("is_support_version", true)) {
                                    if (!NetworkHelper.isNetworkAvailable()) {
                                        new StringBuilder().append("Not allow to reconnect").append(" due no active network");
                                    } else {
                                        // No pass key means no session to authenticate, so the
                                        // stored user data is cleared instead of connecting.
                                        if (app.getSessionId() == null) {
                                            new StringBuilder().append("Not allow to reconnect").append(" due no pass_key");
                                            app.clearUserData();
                                        } else {
                                            allowToConnect = true;
                                        }
                                    }
                                }

                                if (allowToConnect) {
                                    // Set before releasing the lock, so a second TRY_TO_CONNECT
                                    // arriving now finds connecting true and does nothing.
                                    app.connecting = true;
                                    app.connectStartTime = System.currentTimeMillis();

                                    if (intent.getBooleanExtra("reset_delay", false)) reconnectDelay = 0;

                                    String origin = intent.getStringExtra("origin");
                                    // origin defaults to SERVICE_TRY_TO_CONNECT when the broadcast
                                    // carries none.
                                    if (origin == null) origin = "SERVICE_TRY_TO_CONNECT";
                                    connectSocket(origin);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            connectLock.unlock();
                        }
                    }
                    break;
                    case "wt.REQUEST_LOCATION_CHANGE":
                        locationTracker.updateLocationRequests();
                        break;
                    case "vor.UPDATE_GROUP_FOLLOW":
                        groupManager.handleFollowIntent(intent);
                        break;
                    case "vor.GROUP_LISTEN_ALL_FOLLOW":
                        groupManager.requestChannelStatuses();
                        break;
                    // This literal must stay equal to the action of
                    // PassKeyIntents.passKeyDiscardedIntent, which the filter registers.
                    case "wt.PASS_KEY_DISCARDED":
                        app.clearUserData();
                        break;
                    case "wt.MESSAGE_SEND":
                        // The intent is turned into a Packet with Packet.fromIntent() before it
                        // reaches the message handler.
                        messageManager.sendMessage(Packet.fromIntent(intent));
                        break;
                    case "wt.MESSAGE_READ_ALL":
                        messageManager.markAllRead(Packet.fromIntent(intent));
                        break;
                    case "wt.WHO_READ_MESSAGE_REQUEST":
                        messageManager.requestReaders(intent.getStringExtra("msg_id"));
                        break;
                }
            }
        };

        broadcastManager.registerReceiver(receiver, intentFilter);

        if (locationTracker == null) locationTracker = new LocationTracker(this);
        // Packet handlers are rebuilt on every start; a later successful connection binds server
        // events to these newest instances.
        authHandler = new AuthPacketHandler(this);
        messageManager = new MessagePacketHandler(this);
        packetService = new PacketService(this);
        callingManager = new CallingPacketHandler(this);
        groupManager = new GroupPacketHandler(this);

        // Each start makes its own connect attempt without taking connectLock or setting
        // app.connecting; onConnectCompleted() closes the surplus client if another attempt
        // already connected.
        connectSocket("onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * One callback instance serves every connect attempt: it receives connect results and, once a
     * client is adopted, that client's disconnects and exceptions.
     */
    private final class SocketCallback implements DisconnectCallback, ConnectCallback, ExceptionCallback, ListAdapterHelper.KeyProvider {
        SocketIOClient socket;

        @Override
        public String getKey() {
            return "SocketIOCallback";
        }

        @Override
        public void onException(Exception error) {
            // Exceptions on a live client are treated exactly like a disconnect.
            onDisconnect(error);
        }

        @Override
        public void onDisconnect(Exception error) {
            socket = null;

            if (error != null) logSocketError(error);

            app.disconnect();
            // Tracking depends on the session and device setting, not the socket, so this only
            // re-evaluates the location client.
            locationTracker.updateLocationRequests();

            // Each disconnect asks for a new connection through the receiver, which applies the
            // lock, the network and session checks, and the back-off.
            Intent intent = new Intent("wt.TRY_TO_CONNECT");
            intent.putExtra("origin", "socket onDisconnect()");
            BroadcastSender.send(intent, "onDisconnect()");
        }

        @Override
        public void onConnectCompleted(Exception error, SocketIOClient client) {
            // Three outcomes: a failed connect asks for a retry, a client that arrives when
            // another is already connected is closed, and otherwise this client is adopted.
            if (error != null) {
                logSocketError(error);
                app.disconnect();

                Intent intent = new Intent("wt.TRY_TO_CONNECT");
                intent.putExtra("origin", "socket is null");
                BroadcastSender.send(intent, "socket is null");
            } else if (app.isConnected()) {
                CoreApplication.closeLater(client);
            } else {
                socket = client;

                client.setDisconnectCallback(this);
                client.setExceptionCallback(this);

                app.connecting = false;
                app.connection = client;
                // Adopting the client stores it as VorApp's connection and zeroes the back-off so
                // a later drop retries quickly.
                reconnectDelay = 0;

                locationTracker.updateLocationRequests();
                authHandler.sendAuthentication();

                authHandler.socketClient = client;
                // Each event name is bound to a new listener wrapping the matching handler built
                // in the latest onStartCommand().
                client.on("discard_pass_key", new DiscardPassKeyListener(authHandler));
                client.on("gsu", new StatusUpdateListener(groupManager));
                client.on("sa_r_v1", new StreamingAudioListener(packetService));
                client.on("v2_calling_invite", new CallInviteListener(callingManager));
                client.on("message_receive", new ReceiveListener(messageManager.messageReceiver));
                client.on("message_send_rpl", new SendResultListener(messageManager));
                client.on("message_read_count_update", new ReadCountListener(messageManager));
            }
        }

        private void logSocketError(Exception e) {
            String errorMessage = e.getMessage();
            String errorClass = e.getClass().toString();
            // Class.toString() gives "class java.net.ConnectException", so this keeps the simple
            // name "ConnectException"; a nested class keeps its Outer$Inner form.
            String errorType = errorClass.substring(errorClass.lastIndexOf(".") + 1);
            List<String> errorTypes = Arrays.asList(
                    "SocketException",
                    "ConnectException",
                    "TimeoutException",
                    "Exception",
                    "ConnectionClosedException"
            );

            // Listed names pass silently, including plain Exception since the match is on the
            // exact simple name; any other error prints its stack trace.
            if (!errorTypes.contains(errorType)) e.printStackTrace();
        }
    }
}
