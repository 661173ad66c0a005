// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

/**
 * One side of a call. A call between two cores of this process is a pair of LinphoneCall objects,
 * each the other's peer; an invite nobody answered has no peer.
 */
public class LinphoneCall {

    /**
     * Fewer states than the SDK's: there is no OutgoingInit, OutgoingProgress or Released, so a
     * call stops at CallEnd or Error.
     */
    public enum State {
        IncomingReceived,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        CallEnd,
        Error
    }

    final LinphoneCore core;
    final LinphoneAddress remoteAddress;
    final boolean incoming;
    LinphoneCall peer;
    State state;

    LinphoneCall(LinphoneCore core, LinphoneAddress remoteAddress, boolean incoming) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.incoming = incoming;
    }

    boolean isEnded() {
        return state == State.CallEnd || state == State.Error;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** No media flows through the stand-in, so no quality is measured. */
    public float getCurrentQuality() {
        return 0f;
    }
}
