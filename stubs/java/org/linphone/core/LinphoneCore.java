// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A SIP user agent. All cores of one process share an in-memory registry: a proxy config that
 * registers makes its core reachable at its identity (user@domain), and invite() rings the core
 * registered at the destination. State changes are queued and handed to the listener by
 * iterate(), on the thread that calls it. Once destroyed, iterate() and the call and account
 * methods throw RuntimeException("object already destroyed").
 */
public class LinphoneCore {

    /**
     * Only RegistrationOk is ever queued here; the SDK also reports Progress before it, Cleared on
     * unregistering, and Failed.
     */
    public enum RegistrationState {
        RegistrationOk,
        RegistrationFailed
    }

    public enum MediaEncryption {
        SRTP
    }

    public enum FirewallPolicy {
        UseIce
    }

    /** An invite to an address nobody registered is answered "Not Found" after this round trip. */
    static final long NOT_FOUND_DELAY_MILLIS = 100;

    /** Guards the registry and every core's calls and queue. */
    static final Object LOCK = new Object();

    private static final Map<String, LinphoneCore> REGISTRY = new HashMap<String, LinphoneCore>();

    private static final class Event {
        LinphoneProxyConfig proxyConfig;
        RegistrationState registrationState;
        LinphoneCall call;
        LinphoneCall.State callState;
        String message;
        long dueAt;
    }

    private final LinphoneCoreFactory factory;
    private final LinphoneCoreListener listener;
    private final List<Event> pending = new ArrayList<Event>();
    private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
    private final List<LinphoneCall> callLogs = new ArrayList<LinphoneCall>();
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();
    private final List<PayloadType> payloadTypes = new ArrayList<PayloadType>();
    private LinphoneProxyConfig defaultProxyConfig;
    private boolean destroyed;
    /**
     * These are flags only: with no media, muting or enabling the speaker changes no audio, unlike
     * the SDK.
     */
    private boolean micMuted;
    private boolean speakerEnabled;
    /**
     * This field and those below it are only stored. No DNS SRV, TLS root, ring tone, SRTP, port
     * range, STUN or ICE is ever applied, unlike the SDK.
     */
    private boolean dnsSrvEnabled = true;
    private String rootCA;
    private String ring;
    private String ringback;
    private String stunServer;
    private MediaEncryption mediaEncryption;
    private FirewallPolicy firewallPolicy;
    private int audioPortMin;
    private int audioPortMax;

    LinphoneCore(LinphoneCoreFactory factory, LinphoneCoreListener listener) {
        this.factory = factory;
        this.listener = listener;
        // Only these three codecs exist here, so findPayloadType gives null for any other mime
        // that the SDK may offer.
        payloadTypes.add(new PayloadType("opus", 48000, 32));
        payloadTypes.add(new PayloadType("PCMU", 8000, 64));
        payloadTypes.add(new PayloadType("PCMA", 8000, 64));
    }

    private void checkAlive() {
        if (destroyed) {
            throw new RuntimeException("object already destroyed");
        }
    }

    // ---- configuration ----

    public void setRootCA(String path) {
        rootCA = path;
    }

    public void setRing(String path) {
        ring = path;
    }

    public void setRingback(String path) {
        ringback = path;
    }

    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    public void enableDnsSrv(boolean enable) {
        dnsSrvEnabled = enable;
    }

    public void setAudioPortRange(int minPort, int maxPort) {
        audioPortMin = minPort;
        audioPortMax = maxPort;
    }

    public void setStunServer(String server) {
        stunServer = server;
    }

    public void setFirewallPolicy(FirewallPolicy policy) {
        firewallPolicy = policy;
    }

    /** The offered codec with this mime type (case ignored), or null. */
    public PayloadType findPayloadType(String mime) {
        for (PayloadType payloadType : payloadTypes) {
            if (payloadType.mime.equalsIgnoreCase(mime)) {
                return payloadType;
            }
        }
        return null;
    }

    public void setPayloadTypeBitrate(PayloadType payloadType, int bitrate) {
        payloadType.bitrate = bitrate;
    }

    // ---- accounts ----

    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException {
        synchronized (LOCK) {
            checkAlive();
        }
        LinphoneAddress identityAddress = LinphoneAddress.parse(identity);
        if (proxy != null) {
            // The proxy is parsed only to reject bad text; nothing is ever sent to it.
            LinphoneAddress.parse(proxy);
        }
        return new LinphoneProxyConfig(identityAddress, proxy, route, enableRegister);
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        synchronized (LOCK) {
            authInfos.add(info);
        }
    }

    /** Adds the account; if it registers, it joins the registry and RegistrationOk is queued. */
    public void addProxyConfig(LinphoneProxyConfig proxyConfig) throws LinphoneCoreException {
        synchronized (LOCK) {
            checkAlive();
            proxyConfigs.add(proxyConfig);
            proxyConfig.core = this;
            applyRegistration(proxyConfig);
        }
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig proxyConfig) {
        defaultProxyConfig = proxyConfig;
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    void applyRegistration(LinphoneProxyConfig proxyConfig) {
        synchronized (LOCK) {
            if (destroyed) {
                return;
            }
            String key = proxyConfig.identity.registryKey();
            // Registering always succeeds at once with no server. Turning registering off only
            // leaves the registry and queues no Cleared state, as the SDK would.
            if (proxyConfig.registerEnabled) {
                REGISTRY.put(key, this);
                Event event = new Event();
                event.proxyConfig = proxyConfig;
                event.registrationState = RegistrationState.RegistrationOk;
                event.message = "Registration successful";
                event.dueAt = System.currentTimeMillis();
                pending.add(event);
            } else if (REGISTRY.get(key) == this) {
                REGISTRY.remove(key);
            }
        }
    }

    // ---- calls ----

    /**
     * Calls destination. When a core is registered there, that core gets IncomingReceived and
     * this one OutgoingRinging; otherwise this one gets Error "Not Found".
     */
    public LinphoneCall invite(String destination) throws LinphoneCoreException {
        LinphoneAddress to = LinphoneAddress.parse(destination);
        synchronized (LOCK) {
            checkAlive();
            LinphoneCall call = new LinphoneCall(this, to, false);
            calls.add(call);
            LinphoneCore callee = REGISTRY.get(to.registryKey());
            if (callee == null) {
                end(call, LinphoneCall.State.Error, "Not Found", NOT_FOUND_DELAY_MILLIS);
                return call;
            }
            LinphoneCall incoming = new LinphoneCall(callee, ownIdentity(), true);
            call.peer = incoming;
            incoming.peer = call;
            callee.calls.add(incoming);
            callee.post(incoming, LinphoneCall.State.IncomingReceived, "Incoming call", 0);
            // The caller goes straight to OutgoingRinging; the SDK first reports OutgoingInit and
            // OutgoingProgress.
            post(call, LinphoneCall.State.OutgoingRinging, "Remote ringing", 0);
            return call;
        }
    }

    /** Answers a ringing incoming call: both sides go through Connected and StreamsRunning. */
    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        synchronized (LOCK) {
            checkAlive();
            if (call == null || call.core != this || !call.incoming || call.state != LinphoneCall.State.IncomingReceived) {
                throw new LinphoneCoreException("no ringing incoming call to accept");
            }
            post(call, LinphoneCall.State.Connected, "Connected", 0);
            post(call, LinphoneCall.State.StreamsRunning, "Streams running", 0);
            call.peer.core.post(call.peer, LinphoneCall.State.Connected, "Connected", 0);
            call.peer.core.post(call.peer, LinphoneCall.State.StreamsRunning, "Streams running", 0);
        }
    }

    /**
     * Refuses a call. This side ends with CallEnd; the caller ends with CallEnd "Call declined"
     * for Declined, and with Error "Busy Here" for Busy or "Busy Everywhere" for DoNotDisturb.
     */
    public void declineCall(LinphoneCall call, Reason reason) {
        synchronized (LOCK) {
            checkAlive();
            if (call == null || call.core != this || call.isEnded()) {
                return;
            }
            end(call, LinphoneCall.State.CallEnd, "Call terminated", 0);
            LinphoneCall peer = call.peer;
            if (peer != null && !peer.isEnded()) {
                if (reason == Reason.Busy) {
                    peer.core.end(peer, LinphoneCall.State.Error, "Busy Here", 0);
                } else if (reason == Reason.DoNotDisturb) {
                    peer.core.end(peer, LinphoneCall.State.Error, "Busy Everywhere", 0);
                } else {
                    peer.core.end(peer, LinphoneCall.State.CallEnd, "Call declined", 0);
                }
            }
        }
    }

    /** Hangs up: both sides end with CallEnd. */
    public void terminateCall(LinphoneCall call) {
        synchronized (LOCK) {
            checkAlive();
            if (call == null || call.core != this || call.isEnded()) {
                return;
            }
            hangUp(call);
        }
    }

    private void hangUp(LinphoneCall call) {
        end(call, LinphoneCall.State.CallEnd, "Call terminated", 0);
        LinphoneCall peer = call.peer;
        if (peer != null && !peer.isEnded()) {
            peer.core.end(peer, LinphoneCall.State.CallEnd, "Call terminated", 0);
        }
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void muteMic(boolean mute) {
        micMuted = mute;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public void enableSpeaker(boolean enable) {
        speakerEnabled = enable;
    }

    public void clearCallLogs() {
        synchronized (LOCK) {
            callLogs.clear();
        }
    }

    // ---- lifecycle ----

    /** Hands the due state changes to the listener, in the order they happened. */
    public void iterate() {
        List<Event> due = new ArrayList<Event>();
        synchronized (LOCK) {
            checkAlive();
            long now = System.currentTimeMillis();
            for (Iterator<Event> it = pending.iterator(); it.hasNext(); ) {
                Event event = it.next();
                if (event.dueAt <= now) {
                    due.add(event);
                    it.remove();
                }
            }
        }
        for (Event event : due) {
            if (event.call != null) {
                if (factory.debug) {
                    Log.d(factory.debugTag, "call " + event.call.getRemoteAddress().asString() + " " + event.callState + " " + event.message);
                }
                listener.callState(this, event.call, event.callState, event.message);
            } else {
                if (factory.debug) {
                    Log.d(factory.debugTag, "registration " + event.proxyConfig.identity.asString() + " " + event.registrationState + " " + event.message);
                }
                listener.registrationState(this, event.proxyConfig, event.registrationState, event.message);
            }
        }
    }

    /** Hangs up every call (the other sides get CallEnd), leaves the registry and stops the core. */
    public void destroy() {
        synchronized (LOCK) {
            if (destroyed) {
                return;
            }
            for (LinphoneCall call : new ArrayList<LinphoneCall>(calls)) {
                hangUp(call);
            }
            for (Iterator<LinphoneCore> it = REGISTRY.values().iterator(); it.hasNext(); ) {
                if (it.next() == this) {
                    it.remove();
                }
            }
            destroyed = true;
            pending.clear();
        }
    }

    // ---- internals (called under LOCK) ----

    private LinphoneAddress ownIdentity() {
        LinphoneProxyConfig proxyConfig = defaultProxyConfig;
        if (proxyConfig == null && !proxyConfigs.isEmpty()) {
            proxyConfig = proxyConfigs.get(0);
        }
        LinphoneAddress identity = new LinphoneAddress();
        if (proxyConfig == null) {
            identity.scheme = "sip";
            identity.userName = "anonymous";
            identity.domain = "anonymous.invalid";
        } else {
            identity.displayName = proxyConfig.identity.displayName;
            identity.scheme = proxyConfig.identity.scheme;
            identity.userName = proxyConfig.identity.userName;
            identity.domain = proxyConfig.identity.domain;
            identity.port = proxyConfig.identity.port;
        }
        return identity;
    }

    private void post(LinphoneCall call, LinphoneCall.State state, String message, long delayMillis) {
        call.state = state;
        if (destroyed) {
            return;
        }
        Event event = new Event();
        event.call = call;
        event.callState = state;
        event.message = message;
        event.dueAt = System.currentTimeMillis() + delayMillis;
        pending.add(event);
    }

    private void end(LinphoneCall call, LinphoneCall.State state, String message, long delayMillis) {
        calls.remove(call);
        callLogs.add(call);
        post(call, state, message, delayMillis);
    }
}
