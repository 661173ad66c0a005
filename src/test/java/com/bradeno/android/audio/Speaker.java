/*
 * A Robolectric shadow whose static state is shared by every test in the JVM. written collects
 * each 16-bit sample PcmPlayer writes until clear() empties it, and heard() reads those samples
 * back. tone and encodedTone make the reference signal, closeTo compares against it, and
 * microphone feeds the same tone to AudioRecord. Access to written is synchronized because the
 * player writes from its own thread while tests read it.
 */
package com.bradeno.android.audio;

import android.media.AudioTrack;

import android.util.Base64;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Robolectric's AudioTrack, which takes only byte writes, also taking the 16-bit writes PcmPlayer
 * makes; heard() gives back the samples written.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {
    static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Packs the samples little-endian at 2 bytes each, the order heard() decodes; 320 samples
        // become 640 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        synchronized (written) {
            written.write(bytes.array(), 0, size * 2);
        }
        // Passes the bytes on to the shadow's byte write so its behaviour still applies, and
        // halves the byte count it returns to get samples.
        return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
    }

    public static short[] heard() {
        byte[] b;
        synchronized (written) {
            b = written.toByteArray();
        }
        short[] s = new short[b.length / 2];
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** A 440 Hz tone at 16 kHz, samples from..from+n. */
    public static short[] tone(int n, int from) {
        short[] s = new short[n];
        // Amplitude 6000 stays well inside 16 bits. Indexing by from + i keeps the phase
        // continuous, so frame f, starting at f × 320, carries straight on from frame f − 1.
        for (int i = 0; i < n; i++) s[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * (from + i) / 16000.0));
        return s;
    }

    /** The tone's first frames, wide-band Speex frames back to back, as StreamRecorder sends them. */
    public static String encodedTone(int frames) {
        // A fresh encoder per call gives every packet the same starting codec state.
        SpeexEncoder encoder = new SpeexEncoder(FrequencyBand.WIDE_BAND, 5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int f = 0; f < frames; f++) {
            byte[] frame = encoder.encode(tone(320, f * 320));
            out.write(frame, 0, frame.length);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Whether the heard PCM carries the said tone: strongly correlated at some codec delay, similar level. */
    public static boolean closeTo(short[] heard, short[] said) {
        // Lags 0 to 639 are tried to cover the codec delay, and the window is heard[640..n). With
        // 8000 samples on each side that is 640..7360.
        int n = Math.min(heard.length, said.length) - 640;
        double best = 0;
        for (int lag = 0; lag < 640; lag++) {
            double xy = 0, xx = 0, yy = 0;
            for (int i = 640; i < n; i++) {
                xy += (double) heard[i] * said[i - lag];
                xx += (double) heard[i] * heard[i];
                yy += (double) said[i - lag] * said[i - lag];
            }
            // A lag counts only if the energy ratio lies between 0.25 and 4, that is, amplitude
            // within a factor of 2. A silent said (yy 0) gives an infinite ratio and is rejected.
            if (xx > 0 && xx / yy > 0.25 && xx / yy < 4) best = Math.max(best, xy / Math.sqrt(xx * yy));
        }
        // Requires a normalized correlation above 0.8, where 1.0 would be a perfect match.
        return best > 0.8;
    }

    /** Robolectric's microphone gives the tone at the pace a real one does. */
    public static void microphone() {
        // at lives in a one-element array so the anonymous source can advance it across reads,
        // keeping the tone continuous.
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                try {
                    // size / 16 ms, because at 16 kHz 16 samples last 1 ms; a 320-sample read
                    // sleeps 20 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples instead of throwing.
                    return 0;
                }
                System.arraycopy(tone(size, at[0]), 0, buf, off, size);
                at[0] += size;
                return size;
            }
        });
    }

    public static void clear() {
        synchronized (written) {
            written.reset();
        }
    }
}
