/*
 * Robolectric tests of free calls between the app, signed in as amy, and a Phone, a real SIP core
 * registered with the credential the stub server handed out. await is the pump every wait goes
 * through: each poll advances the main looper 20 ms, starts the services the app asked for
 * (Robolectric does not start them itself), destroys the ones that stopped themselves, and
 * iterates every phone's core so SIP traffic moves. services and phones hold this shared state,
 * and hangUp tears it down after each test. The tests check InCallPage's status text and buttons
 * together with CallingService's state.
 */
package com.valrario.calling;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.fragment.UserProfileDialog;
import com.bradeno.android.page.MainPage;
import com.bradeno.android.page.TalkPage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Free calls between the app (amy) and another member whose device is a SIP core driven here,
 * registered with the credential the server gave that member.
 */
public class FreeCallTest extends AppTestBase {
    /**
     * Service controllers keyed by class name; one controller per class receives every start
     * command until the service stops itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each Phone adds itself here from its constructor, so await iterates it and hangUp destroys
     * it.
     */
    private final List<Phone> phones = new ArrayList<>();
    private String amy, ben;
    private MainPage main;

    /** The other member's device. */
    private final class Phone extends LinphoneCoreListenerBase {
        final LinphoneCore core;
        /**
         * Each reported state is recorded as "<state> <message>", for example "CallEnd Call
         * declined", which the tests search for.
         */
        final List<String> heard = new ArrayList<>();
        /**
         * The call from the latest state report; accept, decline and terminate use it.
         */
        LinphoneCall call;

        Phone(JsonObject credential) throws Exception {
            LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
            String address = credential.get("address").getAsString();
            core = factory.createLinphoneCore(this, null);
            LinphoneProxyConfig account = core.createProxyConfig(address, null, null, true);
            // The SIP user name and domain are taken from the address, and the password from the
            // credential.
            core.addAuthInfo(factory.createAuthInfo(factory.createLinphoneAddress(address).getUserName(),
                    credential.get("password").getAsString(), null, factory.createLinphoneAddress(address).getDomain()));
            core.addProxyConfig(account);
            core.setDefaultProxyConfig(account);
            // The phone is added only once fully configured, so await never iterates a half-built
            // core.
            phones.add(this);
        }

        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // Overwritten on every state, so it always holds the call the latest report was about.
            this.call = call;
            heard.add(state + " " + message);
        }
    }

    @After
    public void hangUp() {
        // Phones are destroyed before the services, and both lists are left as they are for the
        // next test's fresh instance.
        for (Phone phone : phones) phone.core.destroy();
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
    }

    /** waitFor, while time runs on the main looper, Android starts and stops the app's services and the phones work. */
    private void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll moves looper time on by 20 ms, so timers on the main looper advance while
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            // getNextStartedService consumes each start intent, so the loop drains every start
            // requested since the previous poll.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        // A service is built and created on its first start; a missing class fails
                        // the test through the AssertionError.
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                // Every start intent, the first included, is delivered to the service's start
                // command.
                services.get(name).withIntent(started).startCommand(0, 1);
            }
            // Iterates over a copy because stopped services are removed from the map inside the
            // loop.
            for (String name : new ArrayList<>(services.keySet())) {
                // A service that stopped itself is destroyed and forgotten, so the next start
                // builds a fresh one.
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
            }
            // Without iterate() the cores would not process SIP messages, and no call state would
            // ever change.
            for (Phone phone : phones) phone.core.iterate();
            return condition.getAsBoolean();
        });
    }

    private void signInAmy() {
        main = signIn("amy@example.com", "secret1");
        amy = server.memberIdOf("amy@example.com");
        ben = server.memberIdOf("ben@example.com");
    }

    private Dialog bensProfile() {
        Dialog profile = UserProfileDialog.create(main, ben);
        profile.show();
        // Waits until the profile content is shown before its buttons are used.
        await("ben's profile", () -> profile.findViewById(com.bradeno.android.R.id.user_container).isShown());
        return profile;
    }

    /** Amy calls ben from his profile; ben's phone registers with the credential his invite brought. */
    private InCallPage callBen() throws Exception {
        signInAmy();
        assertTrue(bensProfile().findViewById(com.bradeno.android.R.id.user_freecall_btn).performClick());
        // The call button makes the server push an invite to ben whose payload carries his
        // credential; his phone registers with it only then.
        await("ben's invite", () -> !server.pushed("v2_calling_invite").isEmpty());
        InCallPage page = next(main, InCallPage.class);
        ChatServer.Pushed invite = server.pushed("v2_calling_invite").get(0);
        assertEquals(ben, invite.to);
        new Phone(invite.payload.getAsJsonObject().getAsJsonObject("credential"));
        return page;
    }

    /** Another member calls amy (the server pushes her the invite), and its phone rings hers. */
    private Phone callAmy(String callerEmail) throws Exception {
        String caller = server.memberIdOf(callerEmail);
        // amy must be online to get the pushed invite; newCall returns the caller's credential and
        // amy's SIP contact address.
        await("amy online", () -> server.isOnline(amy));
        JsonObject call = server.newCall(caller, amy).getAsJsonObject();
        Phone phone = new Phone(call.getAsJsonObject("credential"));
        // The invite is sent only once amy's calling service exists with its core, so there is
        // something to receive it.
        await("amy's calling service", () -> CallingService.getInstance() != null && CallingService.getInstance().core != null);
        phone.core.invite(call.getAsJsonObject("contact").get("address").getAsString());
        return phone;
    }

    private static String status(Activity page) {
        return ((TextView) page.findViewById(R.id.calling_status)).getText().toString();
    }

    private void awaitClosed(InCallPage page) {
        // The page counts as closed when it shows "Call ended" and is finishing.
        await("the page to close", () -> "Call ended".equals(status(page)) && page.isFinishing());
    }

    @Test
    public void placeCallShowsContactRingsConnectsAndEnds() throws Exception {
        InCallPage page = callBen();
        assertEquals("Connecting…", status(page));
        assertEquals("Ben Okafor", ((TextView) page.findViewById(R.id.calling_contact_name)).getText().toString());
        // When Picasso has loaded ben's picture, the thumbnail's drawable turns into a
        // PicassoDrawable.
        await("ben's picture", () -> page.contactThumbnail.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // The ongoing call posts a notification under the tag "free_calling_notification" with id
        // 0, which ending the call removes.
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("free_calling_notification", 0);
        assertNotNull(ongoing.getSmallIcon().loadDrawable(app));
        Phone phone = phones.get(0);
        // The caller's page shows "Calling" once ben's phone reports the call.
        await("ringing", () -> phone.call != null && "Calling".equals(status(page)));
        phone.core.acceptCall(phone.call);
        // Accepting hides the status text and shows the running duration in its place.
        await("the timer", () -> shown(page, R.id.calling_duration) && !shown(page, R.id.calling_status));
        // Robolectric keeps the windows GONE; on a device the page's window is visible
        page.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // 2.5 s of looper time shows "00:02", since the duration counts whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", ((TextView) page.findViewById(R.id.calling_duration)).getText().toString());
        click(page, R.id.calling_end_button);
        awaitClosed(page);
        // ben's phone hears the hang-up as "Call terminated".
        await("ben's end", () -> phone.heard.contains("CallEnd Call terminated"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("free_calling_notification", 0));
    }

    @Test
    public void statesArrivingWhileDeclinedIsHeldAllShowSoThePageCloses() throws Exception {
        InCallPage page = callBen();
        Phone phone = phones.get(0);
        await("ringing", () -> phone.call != null && "Calling".equals(status(page)));
        // a failure right after the decline: it and the stop's END wait behind the held "Declined"
        CallingService.getInstance().setCallState(CallState.DECLINED);
        CallingService.getInstance().setCallState(CallState.NETWORK_ERROR);
        awaitClosed(page);
    }

    @Test
    public void receiveCallOffersAcceptAndDeclineThenCallerHangsUp() throws Exception {
        signInAmy();
        Phone phone = callAmy("ben@example.com");
        InCallPage page = next(main, InCallPage.class);
        assertEquals("Ben Okafor", ((TextView) page.findViewById(R.id.calling_contact_name)).getText().toString());
        // An incoming call offers accept and decline but no end button until it is accepted.
        assertTrue(shown(page, R.id.calling_accept_button) && shown(page, R.id.calling_decline_button));
        assertFalse(shown(page, R.id.calling_end_button));
        click(page, R.id.calling_accept_button);
        await("the timer", () -> shown(page, R.id.calling_duration) && shown(page, R.id.calling_end_button));
        assertFalse(shown(page, R.id.calling_accept_button));
        phone.core.terminateCall(phone.call);
        awaitClosed(page);
        // The calling service is gone once the caller hangs up and the page closes.
        assertNull(CallingService.getInstance());
    }

    @Test
    public void declinedCallShowsDeclinedToTheCaller() throws Exception {
        signInAmy();
        Phone phone = callAmy("ben@example.com");
        InCallPage page = next(main, InCallPage.class);
        click(page, R.id.calling_decline_button);
        // Declining on amy's page reaches the caller as "Call declined".
        await("ben hears the decline", () -> phone.heard.contains("CallEnd Call declined"));
        awaitClosed(page);
    }

    @Test
    public void duringCallMuteSpeakerAndProximityDimming() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor with a 5 cm range: a reading of 0 counts as near and blacks out the
        // screen at brightness 0.1, and a reading of 5 restores it.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity);
        signInAmy();
        Phone phone = callAmy("ben@example.com");
        InCallPage page = next(main, InCallPage.class);
        click(page, R.id.calling_accept_button);
        await("in call", () -> CallingService.getInstance().getCallState() == CallState.IN_CALL);
        click(page, R.id.calling_mute);
        assertTrue(CallingService.getInstance().isMicMuted());
        assertEquals(R.drawable.calling_button_mute_enable, shadowOf(((ImageView) page.findViewById(R.id.calling_mute)).getDrawable()).getCreatedFromResId());
        click(page, R.id.calling_speaker);
        assertTrue(CallingService.getInstance().isSpeakerOn());
        assertEquals(R.drawable.calling_button_speaker_enable, shadowOf(((ImageView) page.findViewById(R.id.calling_speaker)).getDrawable()).getCreatedFromResId());
        click(page, R.id.calling_mute);
        assertFalse(CallingService.getInstance().isMicMuted());
        assertEquals(R.drawable.calling_button_mute_disable, shadowOf(((ImageView) page.findViewById(R.id.calling_mute)).getDrawable()).getCreatedFromResId());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(page, R.id.black_screen));
        assertEquals(0.1f, page.getWindow().getAttributes().screenBrightness, 0f);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(page, R.id.black_screen));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, page.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void calleeNeverRegisteringEndsNotOnlineAfterFortyInvites() throws Exception {
        signInAmy();
        assertTrue(bensProfile().findViewById(com.bradeno.android.R.id.user_freecall_btn).performClick());
        await("amy's calling service", () -> CallingService.getInstance() != null);
        CallingService service = CallingService.getInstance();
        InCallPage page = next(main, InCallPage.class);
        await("not online", () -> "Not online".equals(status(page)));
        assertEquals(40, service.inviteAttempts);
        awaitClosed(page);
    }

    @Test
    public void calleeDeclineAndBusyShowOnTheCallersPage() throws Exception {
        signInAmy();
        // This time the call starts from the talk page's free-call button instead of the profile.
        assertTrue(bensProfile().findViewById(com.bradeno.android.R.id.user_talk_btn).performClick());
        TalkPage talk = next(main, TalkPage.class);
        click(talk, com.bradeno.android.R.id.talkpanel_freecall);
        await("ben's invite", () -> !server.pushed("v2_calling_invite").isEmpty());
        Phone phone = new Phone(server.pushed("v2_calling_invite").get(0).payload.getAsJsonObject().getAsJsonObject("credential"));
        InCallPage page = next(talk, InCallPage.class);
        await("ringing", () -> phone.heard.contains("IncomingReceived Incoming call") && "Calling".equals(status(page)));
        phone.core.declineCall(phone.call, Reason.Declined);
        await("declined", () -> "Declined".equals(status(page)));
        awaitClosed(page);

        click(talk, com.bradeno.android.R.id.talkpanel_freecall);
        await("amy's second call", () -> CallingService.getInstance() != null);
        InCallPage again = next(talk, InCallPage.class);
        // heard still holds the first call's entries, so the second ring must show as an
        // IncomingReceived past the start of the list, not merely any such entry.
        await("ringing again", () -> phone.heard.lastIndexOf("IncomingReceived Incoming call") > 0 && "Calling".equals(status(again)));
        // Declining with reason Busy shows "Busy" instead of "Declined".
        phone.core.declineCall(phone.call, Reason.Busy);
        await("busy", () -> "Busy".equals(status(again)));
        awaitClosed(again);
    }

    @Test
    public void secondCallIsRefusedBusyAndCallsOffAsDoNotDisturb() throws Exception {
        signInAmy();
        Phone phone = callAmy("ben@example.com");
        InCallPage page = next(main, InCallPage.class);
        click(page, R.id.calling_accept_button);
        await("in call", () -> CallingService.getInstance().getCallState() == CallState.IN_CALL);
        // A second caller during an active call is refused with "Busy Here", while the current
        // call with ben stays in progress.
        Phone chen = callAmy("chen@example.com");
        await("chen refused", () -> chen.heard.contains("Error Busy Here"));
        assertEquals(ben, CallingService.getInstance().getRemoteContact().id);
        assertEquals(CallState.IN_CALL, CallingService.getInstance().getCallState());
        phone.core.terminateCall(phone.call);
        awaitClosed(page);

        // With receive_freecall off, the caller gets "Busy Everywhere" and no calling service
        // stays behind.
        AppPreferences.putBoolean("receive_freecall", false);
        Phone dana = callAmy("dana@example.com");
        await("dana refused", () -> dana.heard.contains("Error Busy Everywhere") && CallingService.getInstance() == null);
        Intent opened;
        while ((opened = shadowOf(main).getNextStartedActivity()) != null) assertFalse(opened.getComponent().getClassName().endsWith("InCallPage"));
    }
}
