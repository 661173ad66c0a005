/*
 * Runs periodic checks on each heartbeat of the connection watchdog base class. On every beat it
 * enables or disables PCM playback according to the audio mode, unless a voice session is active.
 * It counts beats so that every 90th one asks the server to resolve a location when none is known.
 * It also drives a group-listen flag from the current page: the packet is sent once, and the
 * follow intent is broadcast once when a page other than the talk page is current.
 */
package com.bradeno.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.bradeno.android.audio.PcmPlayer;
import com.bradeno.android.audio.VoiceSession;
import com.bradeno.android.image.JsonResultCallback;
import com.bradeno.android.item.LocationItem;
import com.bradeno.android.page.BasePage;
import com.bradeno.android.page.TalkPage;
import com.bradeno.android.packet.Packet;
import com.valravio.core.ConnectionWatchdog;
import com.valravio.library.util.BroadcastSender;

public class Watchdog extends ConnectionWatchdog {

    protected AudioManager audioManager;
    /**
     * Counts heartbeats since the last location check and is reset to 0 when it reaches 90.
     */
    protected long tickCount = 0;
    /**
     * Set when the group-listen packet is sent and cleared when the follow broadcast goes out, so
     * neither action repeats on later beats.
     */
    protected boolean groupListening = false;

    public Watchdog() {
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public final String getKey() {
        return "VorWatchdog";
    }

    @Override
    public final void onHeartbeat() {
        // During an active voice session the player state is left alone. Otherwise playback is on
        // only in MODE_NORMAL and off in any other mode, such as MODE_IN_CALL.
        if (!VoiceSession.hasActiveSession()) {
            if (audioManager.getMode() == AudioManager.MODE_NORMAL) {
                PcmPlayer.setEnabled(true);
            } else {
                PcmPlayer.setEnabled(false);
            }
        }

        // On each 90 ticks
        tickCount++;
        if (tickCount >= 90) {
            tickCount = 0;

            // Runs only when there is a session, because the request sends the session id as its
            // pass key.
            if (app.getSessionId() != null) {
                // Resolve the location on the server when none is known yet
                LocationItem currentLocation = LocationItem.getCurrentLocation();
                // A latitude of Double.MAX_VALUE is treated as no known location.
                if (currentLocation.getLat() == Double.MAX_VALUE) {
                    VorApp vorApp = (VorApp) app;
                    Ion.with(vorApp)
                            .load("POST", "https://api.talkapp.example/service/resolve_location")
                            .setBodyParameter("pass_key", vorApp.getSessionId())
                            .asJsonObject()
                            .setCallback(new JsonResultCallback() {
                                @Override
                                public final void onSuccess(JsonObject json) {
                                    // Stores the server's lat and lng, then sends the location
                                    // back with updateLocationToServer.
                                    LocationItem.setCurrentLocation(
                                            json.get("lat").getAsDouble(),
                                            json.get("lng").getAsDouble()
                                    );
                                    LocationItem.updateLocationToServer();
                                }
                            });
                }
            }
        }

        // Do group listening
        VorApp vorApp = (VorApp) app;

        // While TalkPage is current, neither branch runs and the flag keeps its value.
        if (BasePage.currentPage.equals("")) {
            // Send the group listen packet once while no page is current
            // and audio is not active
            if (!vorApp.isAudioActive() && !groupListening) {
                groupListening = true;
                vorApp.sendPacket("chula", Packet.BLANK_PACKET, null);
            }
        } else if (!BasePage.currentPage.equals(TalkPage.tag)) {
            // Broadcast group listen all follow
            // if group listening is active
            // and TalkPage is not the current page
            if (groupListening) {
                groupListening = false;
                BroadcastSender.send(this, new Intent("vor.GROUP_LISTEN_ALL_FOLLOW"));
            }
        }
    }
}
