// Stand-in for the Speex JNI binding's FrequencyBand (com.purplefrog.speexjni), which no registry
// serves; the codec work is handed to Debian's pure-Java Speex (org.xiph.speex, jspeex).
package com.purplefrog.speexjni;

public enum FrequencyBand {
    /** 16 kHz, 320 samples per frame. */
    WIDE_BAND(1, 16000);

    /** The Speex mode number (0 narrow, 1 wide, 2 ultra-wide). */
    final int mode;
    final int sampleRate;

    FrequencyBand(int mode, int sampleRate) {
        this.mode = mode;
        this.sampleRate = sampleRate;
    }
}
