/*
 * Runs one SIP call inside an Android service, driven by a Linphone core. onStartCommand reads the
 * direction, contact and credential extras and holds a partial wake lock. An outgoing call (1)
 * first asks RestAPI.newCall for a credential and contact, while an incoming call (2) uses the
 * ones it was given. Both reach startCall, which builds a TLS-registered core and a 20 ms timer
 * that calls core.iterate. Registration and call events then go to onRegistrationStateChanged and
 * onCallStateChanged, which invite, mark an incoming call accepted or stop the service; every
 * state change passes through setCallState.
 */
package com.valrario.calling;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.valrario.calling.item.Contact;
import com.valrario.calling.item.Credential;
import com.valrario.calling.item.NewCallResult;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallingService extends Service
{
	/**
	 * 1 for outgoing, 2 for incoming, read from the extra with a default of 0. Any other value
	 * stops the service at once.
	 */
	protected int callDirection;

	protected Contact remoteContact;

	protected Credential credential;

	/**
	 * Set only when an incoming invite passes the checks in onCallStateChanged. The 10-second
	 * check after registration stops the service while this is still false.
	 */
	protected boolean callAccepted = false;

	protected CallState callState;

	protected NotificationManager notificationManager;

	protected PowerManager.WakeLock wakeLock;

	protected android.support.v4.content.LocalBroadcastManager broadcastManager;

	protected LinphoneCore core;

	/**
	 * Set only for a matched incoming call, so acceptCall and declineCall depend on that having
	 * happened first.
	 */
	protected LinphoneCall currentCall;

	/**
	 * Counts invites that core.invite took without throwing. retryInvite refuses once the count
	 * reaches 40.
	 */
	protected int inviteAttempts;

	protected CallStateCallback stateListener;

	protected Intent inCallIntent;

    protected Timer iterateTimer;

    protected long connectedAt;

    /**
     * Set in onStartCommand and cleared last in onDestroy. Calling treats a non-null value as a
     * call in progress.
     */
    protected static CallingService instance;


    public CallingService() {
    }

    public static CallingService getInstance() {
        return instance;
    }
    public final long getConnectedAt() { return connectedAt; }

    public final CallState getCallState() { return callState; }

    public final void setStateListener(CallStateCallback listener) { stateListener = listener; }

    public final int getCallDirection() { return callDirection; }

    public final Contact getRemoteContact() { return remoteContact; }

    public IBinder onBind(Intent intent) { return null; }

    public void onDestroy()
    {
        super.onDestroy();

        // Setting END first makes END the last state any listener receives.
        setCallState(CallState.END);

        // Relies on onStartCommand having created and acquired the lock, which it does before
        // every branch, including the stopSelf one.
        wakeLock.release();
        // The teardown holds the service's lock, as each iterate does, so it waits for an iterate
        // in progress. A setup that failed before setting the default proxy leaves it null.
        synchronized (this) {
            if (core != null) {
                core.clearCallLogs();
                if (core.getDefaultProxyConfig() != null)
                    core.getDefaultProxyConfig().edit().enableRegister(false).done();
                core.destroy();
            }
        }
        // The timer is cancelled only after the core is destroyed, so one more iterate can run on
        // a destroyed core. The run method ignores the resulting "object already destroyed"
        // exception instead of reporting NETWORK_ERROR.
        if (iterateTimer != null)
            iterateTimer.cancel();
        // Uses the same tag and id 0 as showCallNotification, so it removes that ongoing
        // notification.
        notificationManager.cancel("free_calling_notification", 0);
        instance = null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        callDirection = intent.getIntExtra("call_direction", 0);
        remoteContact = (Contact) intent.getSerializableExtra("remote_contact");
        credential = (Credential)intent.getSerializableExtra("credential");

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Published before the direction is checked, so Calling sees a call in progress from here
        // until onDestroy clears it.
        instance = this;


        // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off. It is
        // released in onDestroy.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wtt_call");
        wakeLock.acquire();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        inCallIntent = new Intent();
        inCallIntent.setClass(this, InCallPage.class);


        if (callDirection == 1) {
            setCallState(CallState.CONNECTING);

            // The credential and contact from the response replace the extras before startCall
            // runs. A failed request sets NETWORK_ERROR, which stops the service, so startCall
            // never runs.
            Calling.apiProvider.createApi(Calling.RestAPI.class).newCall(remoteContact.id, new Callback<NewCallResult>() {
                public final void success(NewCallResult newCallResult, Response response)
                {
                    credential = newCallResult.credential;
                    remoteContact = newCallResult.contact;

                    startCall();
                }

                public final void failure(RetrofitError error){ setCallState(CallState.NETWORK_ERROR); }
            });


            // Outgoing calls show the in-call page and the notification right away, before the
            // request returns. Incoming calls show them only once the matching invite arrives.
            showCallNotification();
        } else if (callDirection == 2) {
            setCallState(CallState.CONNECTING);

            startCall();

            if (Calling.callHook != null) {
            }
        } else {
            // For an unknown direction, stopSelf leads to onDestroy, which still finds the wake
            // lock acquired above.
            stopSelf();
        }
        // The service is not recreated after being killed, because a
        // restart would arrive without the call extras.
        return START_NOT_STICKY;
    }

    /**
     * These report false, and the toggles do nothing, until startCall has created the core.
     */
    public final boolean isMicMuted() { return core != null && core.isMicMuted(); }

    public final boolean isSpeakerOn() { return core != null && core.isSpeakerEnabled(); }

    public final void toggleMic() { if (core != null) core.muteMic(!isMicMuted()); }

    public final void toggleSpeaker() { if (core != null) core.enableSpeaker(!isSpeakerOn()); }

    private void showCallNotification() {
        // Cloning means only the started copy gets FLAG_ACTIVITY_NEW_TASK. The PendingIntent below
        // uses the unmodified inCallIntent, so tapping the ongoing notification reopens
        // InCallPage.
        Intent intent = (Intent) inCallIntent.clone();
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, inCallIntent, 2);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(Calling.appName + " calling").setContentIntent(contentIntent).setOngoing(true);
        notificationManager.notify("free_calling_notification", 0, builder.build());
    }

    protected final void startCall()
    {
        // Runs only while CONNECTING, so an earlier state such as NETWORK_ERROR from a failed
        // request keeps the core from being built.
        if (callState != CallState.CONNECTING) {
            return;
        }
        LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
        factory.setDebugMode(true, "Linphone");
        String address = credential.address;
        String password = credential.password;
        try {
            LinphoneAddress sipAddress = factory.createLinphoneAddress(address);
            sipAddress.setTransport(LinphoneAddress.TransportType.LinphoneTransportTls);
            String username = sipAddress.getUserName();
            String host = sipAddress.getDomain();
            // The proxy route uses only the domain, with TLS: for sip:user@host it is
            // <sip:host;transport=tls>. The same username and host key the auth info below.
            String transportProxy = "<sip:" + host + ";transport=tls>";

            core = factory.createLinphoneCore(new CallingCoreListener(this), this);
            // copyRawResource returns the target path even when the copy fails, so the core may
            // receive a path to a missing or partial file.
            core.setRootCA(this.copyRawResource(RawFiles.RawFileIds.rootca, getFilesDir().getAbsoluteFile() + "/rootca.pem"));
            core.setRing(this.copyRawResource(RawFiles.RawFileIds.ringtone, getFilesDir().getAbsoluteFile() + "/ringtone.wav"));
            core.setRingback(this.copyRawResource(RawFiles.RawFileIds.ringback, getFilesDir().getAbsoluteFile() + "/ringback.wav"));
            core.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
            core.enableDnsSrv(false);
            core.setAudioPortRange(10240, 60000);

            LinphoneProxyConfig proxyConfig = core.createProxyConfig(address, transportProxy, null, true);
            LinphoneAuthInfo authInfo = factory.createAuthInfo(username, password, null, host);
            core.addAuthInfo(authInfo);
            core.addProxyConfig(proxyConfig);
            core.setDefaultProxyConfig(proxyConfig);

            if (this.credential.stunServer != null) {
                this.core.setStunServer(this.credential.stunServer);
            }
            this.core.setFirewallPolicy(LinphoneCore.FirewallPolicy.UseIce);
            // Called only after the core is fully configured and before iteration begins. An
            // exception during setup skips it.
            Calling.coreListener.onCoreReady(this.core);
        } catch (LinphoneCoreException exception) {
            exception.printStackTrace();
            // NETWORK_ERROR stops the service. A core created before the failure is still
            // destroyed in onDestroy.
            setCallState(CallState.NETWORK_ERROR);
            return;
        }

        // Iterates every 20 ms from time 0 on the timer's own thread. Each run holds the service's
        // monitor, so it never overlaps the teardown in onDestroy.
        iterateTimer = new Timer("LinphoneCore-iterate");
        iterateTimer.schedule(new TimerTask() {
            public final void run() {
                try { synchronized (CallingService.this) { core.iterate(); } } catch (Exception exp) {
                    if (!exp.getMessage().equals("object already destroyed")) {
                        setCallState(CallState.NETWORK_ERROR);
                    }
                }
            }
        }, 0L, 20);
    }

    private String copyRawResource(int rawResId, String targetPath) {
        // Copies in chunks of up to 1024 bytes until read returns 0 or less. A 2500-byte resource
        // could take reads of 1024, 1024 and 452, and then -1 ends the loop. Any error is printed
        // and then ignored.
        try (InputStream inputStream = getResources().openRawResource(rawResId);
             OutputStream outputStream = new FileOutputStream(targetPath)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int byteCount = inputStream.read(buffer);
                if (byteCount <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, byteCount);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return targetPath;
    }

    protected final void onRegistrationStateChanged(LinphoneCore.RegistrationState state)
    {
        // Once registered, an outgoing call sends its first invite. An incoming call waits 10
        // seconds on the main looper for the expected invite and stops if none was marked
        // accepted. Other registration states are ignored.
        if (LinphoneCore.RegistrationState.RegistrationOk == state) {
            if (callDirection == 1) {
                retryInvite();
            } else if (callDirection == 2) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public final void run() {
                        if (!callAccepted) {
                            stopSelf();
                        }
                    }
                }, 10000);
            }
        } else if (LinphoneCore.RegistrationState.RegistrationFailed == state) {
            setCallState(CallState.NETWORK_ERROR);
        }
    }

    private boolean retryInvite() {
        // Caps the total at 40 invites. An invite that throws is not counted and returns false,
        // which the Error branch treats like exhausted retries.
        if (inviteAttempts == 40) {
            return false;
        }
        try {
            core.invite(remoteContact.address);
            inviteAttempts++;
            return true;
        } catch (LinphoneCoreException exception) {
            return false;
        }
    }

    protected final void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        // The checks run in order. The gate comes first, so an unavailable user declines even the
        // expected contact with DoNotDisturb. Next, an exact string match against
        // remoteContact.address declines every other caller as Busy. Only a match is kept, shown
        // and marked accepted; answering waits for acceptCall.
        if (state == LinphoneCall.State.IncomingReceived) {
            String remoteAddress = call.getRemoteAddress().asStringUriOnly();
            if (!Calling.callGate.isAvailable()) {
                core.declineCall(call, Reason.DoNotDisturb);
            } else if (!remoteAddress.equals(remoteContact.address)) {
                core.declineCall(call, Reason.Busy);
            } else {
                callAccepted = true;
                setCallState(CallState.CALLING);
                currentCall = call;
                showCallNotification();
            }
        } else if (LinphoneCall.State.OutgoingRinging == state) {
            // Outgoing ringing and an accepted incoming call share CALLING. IN_CALL waits for
            // StreamsRunning, which comes after Connected has set connectedAt.
            setCallState(CallState.CALLING);
        } else if (LinphoneCall.State.Connected == state) {
            connectedAt = SystemClock.elapsedRealtime();
        } else if (LinphoneCall.State.StreamsRunning == state) {
            setCallState(CallState.IN_CALL);
        } else if (LinphoneCall.State.CallEnd == state) {
            String remoteAddress = call.getRemoteAddress().asStringUriOnly();
            // Ends from other addresses, such as a declined stranger, are ignored, so the service
            // keeps running. A message containing "decline" sets DECLINED first; otherwise
            // onDestroy's END becomes the last state.
            if (remoteAddress.equals(remoteContact.address)) {
                if (message.toLowerCase().contains("decline")) {
                    setCallState(CallState.DECLINED);
                }
                stopSelf();
            }
        } else if (LinphoneCall.State.Error == state) {
            String errorMessage = message.toLowerCase();
            // A "not found" answer re-invites and returns without stopping as long as retryInvite
            // succeeds; once it fails, the state becomes NOT_ONLINE. "busy" sets BUSY_HERE. Every
            // other error stops the service with the state unchanged.
            if (errorMessage.contains("not found")) {
                if (retryInvite()) {
                    return;
                }
                setCallState(CallState.NOT_ONLINE);
            } else if (errorMessage.contains("busy")) {
                setCallState(CallState.BUSY_HERE);
            }
            stopSelf();
        }
    }

    protected final void acceptCall() {
        try {
            // Needs currentCall from a matched incoming invite. A failure sets NETWORK_ERROR,
            // which stops the service.
            core.acceptCall(currentCall);
        } catch (LinphoneCoreException exception) {
            exception.printStackTrace();
            setCallState(CallState.NETWORK_ERROR);
        }
    }

    protected final void declineCall() { core.declineCall(currentCall, Reason.Declined); }

    protected final void setCallState(final CallState state)
    {
        // The field changes at once on the calling thread, and the listener hears of it later on
        // the main thread, in posting order. For example, NETWORK_ERROR stops the service, and the
        // listener then receives NETWORK_ERROR followed by END from onDestroy.
        callState = state;

        if (stateListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                public final void run() { stateListener.onCallStateChanged(state); }
            });
        }

        if (state == CallState.NETWORK_ERROR) {
            stopSelf();
        }
    }
}
