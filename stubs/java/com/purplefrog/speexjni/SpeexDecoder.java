// Stand-in for the Speex JNI binding's SpeexDecoder (com.purplefrog.speexjni), which no registry
// serves; it hands each frame to Debian's pure-Java Speex decoder (org.xiph.speex, jspeex).
package com.purplefrog.speexjni;

import java.io.StreamCorruptedException;

public class SpeexDecoder {
    private final org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();

    public SpeexDecoder(FrequencyBand band) {
        decoder.init(band.mode, band.sampleRate, 1, false);
    }

    /**
     * Decodes one encoded frame into 16-bit mono PCM samples. A frame the decoder cannot read is
     * decoded as a lost frame (the codec's concealment), so it still gives one frame of samples.
     */
    public synchronized short[] decode(byte[] frame) {
        try {
            try {
                decoder.processData(frame, 0, frame.length);
            } catch (StreamCorruptedException e) {
                decoder.processData(true);
            }
        } catch (StreamCorruptedException e) {
            throw new IllegalStateException(e);
        }
        short[] samples = new short[decoder.getProcessedDataByteSize() / 2];
        decoder.getProcessedData(samples, 0);
        return samples;
    }
}
