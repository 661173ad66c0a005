// Stand-in for the Speex JNI binding's SpeexEncoder (com.purplefrog.speexjni), which no registry
// serves; it hands each frame to Debian's pure-Java Speex encoder (org.xiph.speex, jspeex).
package com.purplefrog.speexjni;

public class SpeexEncoder {
    private final org.xiph.speex.SpeexEncoder encoder = new org.xiph.speex.SpeexEncoder();

    public SpeexEncoder(FrequencyBand band, int quality) {
        encoder.init(band.mode, quality, band.sampleRate, 1);
    }

    /** Samples per frame that {@link #encode} takes (320 for wide band). */
    public int getFrameSize() {
        return encoder.getFrameSize();
    }

    /** Encodes one frame of 16-bit mono PCM ({@link #getFrameSize()} samples) into one Speex frame. */
    public synchronized byte[] encode(short[] samples) {
        encoder.processData(samples, 0, samples.length);
        byte[] frame = new byte[encoder.getProcessedDataByteSize()];
        encoder.getProcessedData(frame, 0);
        return frame;
    }
}
