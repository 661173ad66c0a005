/*
 * Signs members in through AppTestBase and feeds GPS fixes or a Watchdog heartbeat into the app.
 * It then checks the result on the server, in an outgoing message's extra, or in the people list's
 * distance text. LocationItem keeps the last fix in static fields, so the @Before hook resets them
 * for each test. waitFor polls for effects that arrive on other threads, and the main looper's
 * clock is advanced by hand to get past throttling intervals.
 */
package com.bradeno.android;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.fragment.GroupDetailFragment;
import com.bradeno.android.item.LocationItem;
import com.bradeno.android.item.User;
import com.bradeno.android.page.MainPage;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.page.MePage;
import com.bradeno.android.page.TalkPage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class LocationReportTest extends AppTestBase {
    /**
     * Server-side ids: Dana's, under which server.locationOf reports her position, and the Morning
     * Walkers group's.
     */
    private static final String DANA = "7d3986ad33566d8c6a0f3c2b", WALKERS = "7fe753ea7beafdc37a7c8480";

    /** The app's last fix is kept in memory for the process; each test starts without one. */
    @Before
    public void forgetLastFix() throws ReflectiveOperationException {
        // Double.MAX_VALUE in both static fields is the no-fix state; setAccessible lets the test
        // write them whatever their declared access.
        for (String name : new String[]{"currentLat", "currentLng"}) {
            Field f = LocationItem.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, Double.MAX_VALUE);
        }
    }

    /**
     * Sends a GPS-provider fix stamped with the current wall-clock time, through the inherited
     * four-argument fix.
     */
    private static void fix(double lat, double lng) {
        fix(LocationManager.GPS_PROVIDER, lat, lng, System.currentTimeMillis());
    }

    /**
     * A member with no stored location yields null and counts as not there yet. Because of ==, the
     * values must come back exactly as they were sent.
     */
    private boolean serverHas(String memberId, double lat, double lng) {
        double[] at = server.locationOf(memberId);
        return at != null && at[0] == lat && at[1] == lng;
    }

    @Test
    public void trackerSendsEachFixToTheServer() {
        signIn("dana@example.com", "secret1");
        fix(24.5, 121.1);
        waitFor("the first fix on the server", () -> serverHas(DANA, 24.5, 121.1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); // the fused provider's fastest interval
        fix(24.6, 121.2);
        waitFor("the second fix on the server", () -> serverHas(DANA, 24.6, 121.2));
    }

    @Test
    public void trackerSendsFixesAgainAfterSigningOutAndIn() {
        signIn("dana@example.com", "secret1").goToLoginPage();
        for (int i = 1; i <= 2; i++) { // fixes while signed out stop the tracker
            // Two different fixes, 121.1 then 121.2, ten minutes apart, so neither falls inside
            // the fastest interval.
            fix(24.5, 121.0 + i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        }
        // Signing in again must restart the tracker; only then can the next fix reach the server.
        signIn("dana@example.com", "secret1");
        fix(24.7, 121.3);
        waitFor("the fix on the server", () -> serverHas(DANA, 24.7, 121.3));
    }

    @Test
    public void watchdogAsksTheServerToResolveAnUnknownLocation() {
        signIn("dana@example.com", "secret1");
        Watchdog watchdog = new Watchdog();
        // No fix was given, so the app's location is unknown. The preset count is what makes this
        // single heartbeat the one that sends the request the test waits for.
        watchdog.tickCount = 89;
        watchdog.onHeartbeat();
        waitFor("the resolved location on the server", () -> server.locationOf(DANA) != null);
        LocationItem here = LocationItem.getCurrentLocation();
        // The coordinates the server resolved must also be what LocationItem now holds, lat then
        // lng, within 1e-9.
        assertArrayEquals(new double[]{here.getLat(), here.getLng()}, server.locationOf(DANA), 1e-9);
    }

    @Test
    public void messagesCarryTheLocationWhenAttachLocationIsOn() {
        signIn("amy@example.com", "secret1");
        fix(24.5, 121.1);
        // This makes sure the message below is built only after LocationItem holds the fix.
        waitFor("the fix", () -> LocationItem.getCurrentLocation().getLat() == 24.5);
        MePage me = Robolectric.buildActivity(MePage.class).setup().get();
        click(me, R.id.me_attach_location);

        joined(WALKERS, "Morning Walkers");
        TalkPage talk = Robolectric.buildActivity(TalkPage.class, new Intent(app, TalkPage.class).putExtra("channel_id", WALKERS)).setup().get();
        waitFor("the channel to be joined", () -> talk.channelJoined);
        click(talk, R.id.talkpanel_chat);
        ((EditText) talk.findViewById(R.id.inputbar_textfield)).setText("here");
        click(talk, R.id.inputbar_action_btn);
        ChatMessage sent = null;
        // Keeps the last entry of the returned list whose text is "here".
        for (ChatMessage m : new MessageDbManager(talk).getMessagesInChannel(WALKERS, 20)) if ("here".equals(m.messageData)) sent = m;
        assertNotNull(sent);
        JsonObject extra = new JsonParser().parse(sent.extra).getAsJsonObject();
        // Coordinates are stored longitude first, as in GeoJSON, so the fix 24.5, 121.1 reads
        // [121.1,24.5].
        assertEquals("[121.1,24.5]", extra.getAsJsonObject("location").getAsJsonObject("loc").get("coordinates").toString());
    }

    @Test
    public void userListShowsTheDistance() {
        MainPage main = signIn("amy@example.com", "secret1");
        GroupDetailFragment people = null;
        // If no GroupDetailFragment is attached, people stays null and the next line throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof GroupDetailFragment) people = (GroupDetailFragment) f;
        ListView list = people.getListView();
        waitFor("the people list", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (!"Ben Okafor".equals(((User) list.getAdapter().getItem(i)).name)) continue;
            // A null convertView makes the adapter build and bind a fresh row.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("2.5 km", ((TextView) row.findViewById(R.id.member_distance)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.member_distance).getVisibility());
            return;
        }
        // Reached only when no listed row is named Ben Okafor.
        throw new AssertionError("Ben is not listed");
    }
}
