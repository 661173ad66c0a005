// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

/** Media statistics of a call. The stand-in carries no media, so it never reports any. */
public interface LinphoneCallStats {

    /**
     * The SDK's IceState has more values.
     */
    enum IceState {
        NotActivated
    }

    IceState getIceState();

    float getDownloadBandwidth();

    float getUploadBandwidth();

    float getRoundTripDelay();
}
