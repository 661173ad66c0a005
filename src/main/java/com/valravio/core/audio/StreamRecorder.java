/*
 * Pipes microphone samples through a Speex encoder into Base64 packets on a dedicated thread. The
 * calling thread sets the session and audio id and starts the recorder and the worker.
 * stopRecording clears the volatile flag and joins the worker, so the last partial packet is sent
 * before it returns. Subclasses set memberId and target, and may add fields through decorate.
 */
package com.valravio.core.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;
import com.valravio.core.CoreApplication;
import com.valravio.core.Packet;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Records the microphone (16 kHz mono 16-bit), encodes it as wide-band Speex and streams it to the
 * server as "target" packets through CoreApplication.sendPacket, one packet per FRAMES_PER_PACKET
 * frames. Each packet carries audio_id (one id per recording), channel_id (the session given to
 * prepare), member_id, data (the Base64 of the packet's encoded frames, back to back) and
 * frame_length (the bytes of one encoded frame), and whatever decorate adds.
 *
 * Use: initRecorder once; for each recording prepare, startRecording, stopRecording; release at
 * the end.
 */
public abstract class StreamRecorder {

    protected static final int SAMPLE_RATE = 16000;
    /** Wide-band quality 5 gives 42-byte frames, the frame length receivers assume by default. */
    protected static final int QUALITY = 5;
    /** 10 frames of 20 ms: one packet every 200 ms. */
    protected static final int FRAMES_PER_PACKET = 10;

    protected String memberId;
    /** The socket event the packets are sent as. */
    protected String target;

    /**
     * Created once in initRecorder and reused across recordings until release.
     */
    protected AudioRecord audioRecord;
    protected SpeexEncoder encoder;
    protected String sessionId;
    protected String audioId;
    /**
     * Volatile because the worker reads it in its loop while the caller clears it. The loop also
     * clears it when the microphone stops delivering.
     */
    protected volatile boolean recording = false;
    protected Thread recordThread;

    public void initRecorder() {
        encoder = new SpeexEncoder(FrequencyBand.WIDE_BAND, QUALITY);
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // PCM bytes of one packet: frame size in samples, two bytes per sample, ten frames. For
        // example, 320 samples give 6400 bytes, which raises the buffer above a smaller platform
        // minimum.
        int packetBytes = encoder.getFrameSize() * 2 * FRAMES_PER_PACKET;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, packetBytes));
    }

    /** Sets the session (channel) the next recording goes to, under a new audio id. */
    public void prepare(String sessionId) {
        this.sessionId = sessionId;
        // Each prepare gives a fresh id. Starting again without prepare reuses the previous id.
        this.audioId = UUID.randomUUID().toString();
    }

    /**
     * Starts recording and streaming on a worker thread. If the microphone cannot start, nothing
     * is recorded and isRecording stays false.
     */
    public void startRecording() {
        // A second start while recording is ignored, so only one worker thread reads the
        // microphone.
        if (recording) {
            return;
        }
        try {
            // Throws IllegalStateException when the AudioRecord failed to initialise. The flag
            // then stays false and no thread starts.
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop();
            }
        }, "StreamRecorder");
        recordThread.start();
    }

    /** Stops recording; the frames recorded so far are sent before this returns. */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        // The worker sees the cleared flag after its current frame, sends what remains and stops
        // the microphone. join waits for that.
        recording = false;
        try {
            // An interrupt ends the wait early, and the worker finishes on its own.
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void release() {
        // Stops first, so the worker never reads from a released AudioRecord.
        stopRecording();
        audioRecord.release();
    }

    /** Hook to add fields to each packet before it is sent. */
    protected Packet decorate(Packet packet) {
        return packet;
    }

    protected void recordLoop() {
        // Sized to the encoder's frame, so every encode gets exactly one full frame.
        short[] frame = new short[encoder.getFrameSize()];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int frames = 0;
        int frameLength = 0;
        while (recording) {
            int read = 0;
            // read can return fewer samples than asked for. This loop fills the frame, and a zero
            // or negative result, which is an error code, aborts it.
            while (read < frame.length) {
                int n = audioRecord.read(frame, read, frame.length - read);
                if (n <= 0) {
                    break;
                }
                read += n;
            }
            // A short frame means the microphone stopped or failed. Recording ends and the partial
            // frame is discarded.
            if (read < frame.length) {
                break;
            }
            byte[] encoded = encoder.encode(frame);
            data.write(encoded, 0, encoded.length);
            // At a fixed quality every frame has the same length, so the last frame's length
            // stands for the whole packet.
            frameLength = encoded.length;
            // After the tenth frame the packet goes out and the buffer starts over: for example,
            // 10 frames of 42 bytes send 420 encoded bytes.
            if (++frames == FRAMES_PER_PACKET) {
                send(data.toByteArray(), frameLength);
                data.reset();
                frames = 0;
            }
        }
        // Flushes leftover frames: for example, stopping after 23 frames sends packets of 10, 10
        // and 3 frames.
        if (frames > 0) {
            send(data.toByteArray(), frameLength);
        }
        audioRecord.stop();
        // Cleared here too, so isRecording turns false when the loop ended on a read failure.
        recording = false;
    }

    protected void send(byte[] data, int frameLength) {
        Packet packet = new Packet();
        packet.put("audio_id", audioId);
        packet.put("channel_id", sessionId);
        packet.put("member_id", memberId);
        packet.put("frame_length", frameLength);
        // NO_WRAP keeps the Base64 text on one line with no newlines.
        packet.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
        // Runs on the worker thread, so decorate is called there for each packet.
        CoreApplication.getInstance().sendPacket(target, decorate(packet), null);
    }
}
