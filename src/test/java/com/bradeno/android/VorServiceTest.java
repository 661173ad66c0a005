/*
 * Signs Amy in and watches the app's socket from both ends: the server's records (online state,
 * pushes, heard requests, socket counts) and the app's local broadcasts. Each test waits for an
 * asynchronous effect. Where duplicates are the risk, it also pauses for a fixed time before
 * counting, so late extra traffic would show up.
 */
package com.bradeno.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;

public class VorServiceTest extends AppTestBase {
    private static final String WALKERS = "7fe753ea7beafdc37a7c8480";

    @Test
    public void afterSignInTheSocketAuthenticatesAndAsksForFollowAndStatuses() {
        String amy = server.memberIdOf("amy@example.com");
        // Sends gf for Walkers as Amy on the server side before the app signs in.
        server.act(amy, "gf", "{\"id\": \"" + WALKERS + "\"}");
        // A one-element array lets the anonymous receiver set a flag that the waitFor lambda
        // reads.
        boolean[] followAnswered = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                followAnswered[0] = true;
            }
        }, new IntentFilter("vor.GROUP_STATUS_UPDATED_" + WALKERS));

        signIn("amy@example.com", "secret1");
        waitFor("the socket", () -> app.isConnected());
        // the server answers gf and chl only on a socket signed in by authen
        waitFor("the gf ack", () -> followAnswered[0]);
        waitFor("chl: the group's listener count pushed back", () -> {
            for (ChatServer.Pushed p : server.pushed("gsu"))
                if (p.to.equals(amy) && p.payload.getAsJsonObject().get("online_count").getAsInt() == 1) return true;
            return false;
        });
    }

    @Test
    public void droppedSocketReconnectsAndTheAckSetsRegistered() throws Exception {
        signIn("amy@example.com", "secret1");
        String amy = server.memberIdOf("amy@example.com");
        waitFor("the socket signed in", () -> server.isOnline(amy) && app.isConnected());
        // Clearing the flag first means only the authen ack on the new socket can set it again.
        MyProfile.setRegistered(false);
        server.dropSockets(amy);
        waitFor("the socket dropped", () -> !server.isOnline(amy));
        waitFor("the socket signed in again", () -> server.isOnline(amy) && app.isConnected());
        waitFor("the registered flag from the authen ack", MyProfile::isRegistered);
        Thread.sleep(2500); // past AndroidAsync's own reconnect delays (1 s, then 2 s)
        // Exactly one open socket: the app's reconnect and the library's own retries must not both
        // leave a connection behind.
        assertEquals(1, server.socketsOpen());
    }

    @Test
    public void aSecondStartHandlesEachBroadcastOnce() throws Exception {
        signIn("amy@example.com", "secret1");
        String amy = server.memberIdOf("amy@example.com");
        waitFor("the socket signed in", () -> server.isOnline(amy) && app.isConnected());
        // A second startCommand on the same service must not make one broadcast get handled twice.
        service.startCommand(0, 2);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("wt.WHO_READ_MESSAGE_REQUEST").putExtra("msg_id", "m1"));
        waitFor("the request on the server", () -> server.heard(amy, "message_who_read") > 0);
        // The pause gives a duplicate handler time to send a second request before the count is
        // taken.
        Thread.sleep(1000);
        assertEquals(1, server.heard(amy, "message_who_read"));
    }
}
