// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

/** An audio codec the core offers; keeps the bitrate set for it. */
public class PayloadType {

    final String mime;
    final int clockRate;
    int bitrate;

    PayloadType(String mime, int clockRate, int bitrate) {
        this.mime = mime;
        this.clockRate = clockRate;
        this.bitrate = bitrate;
    }
}
