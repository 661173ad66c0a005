/*
 * Plays streamed voice audio through one static pipeline shared by three threads. playPacket gives
 * each packet a priority per audio_id, queues it in packets, and starts any missing threads. The
 * producer thread decodes the base64 Speex data into PCM frames kept in a sorted set, and the
 * player thread writes those frames to an AudioTrack at 16 kHz mono 16-bit. A watchdog tracks
 * whether the audio mode is normal. Once the pipeline is idle or disabled, the watchdog queues the
 * endFrame and endPacket sentinels, which make the other two loops exit.
 */
package com.bradeno.android.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;
import com.bradeno.android.VorApp;
import com.bradeno.android.packet.Packet;
import com.valravio.library.util.ListAdapterHelper;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingQueue;

public final class PcmPlayer {

	/**
	 * A decoded chunk of samples, ordered by lowest priority value and then by sequence, so every
	 * frame of the first audio_id seen plays before any frame of a later one.
	 */
	public static final class PcmFrame implements Comparable<PcmFrame> {

		public int priority;
		public int sequence;
		public short[] samples;

		@Override
		public final int compareTo(final PcmFrame f) {
			// Example: (priority 1, sequence 0) against (priority 0, sequence 5) gives 1, so the
			// priority 0 frame sorts first. Frames that compare equal count as one element in the
			// set, so sequences must differ.
			int c = priority - f.priority;
			if (c == 0) {
				c = sequence - f.sequence;
			}
			return c;
		}

	}

	protected static final ConcurrentSkipListSet<PcmFrame> frames = new ConcurrentSkipListSet<PcmFrame>();
	protected static final LinkedBlockingQueue<Packet> packets = new LinkedBlockingQueue<Packet>();
	protected static VorApp app = (VorApp) VorApp.getInstance();
	protected static AudioManager audioManager;
	protected static AudioTrack track;
	protected static Thread playerThread;
	protected static Thread producerThread;
	protected static SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.WIDE_BAND);
	protected static Thread watchdogThread;

	protected static Packet endPacket;

	protected static PcmFrame endFrame;

	protected static ConcurrentHashMap<String, Integer> audioPriorities;
	protected static int nextPriority;

	protected static int frameSequence;

	protected static boolean enabled = true;
	protected static boolean normalMode = true;

	public static final void playPacket(final Packet packet) {
		if (!canPlay()) {
			return;
		}

		// start player if not working
		if (!ListAdapterHelper.isRunning(playerThread) || !ListAdapterHelper.isRunning(producerThread)) {
			if (audioManager == null) {
				audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			}

			if (!ListAdapterHelper.isRunning(playerThread)) {
				playerThread = new Thread(new Runnable() {
					@Override
					public final void run() {
						playLoop();
					}
				}, "PcmPlayer player thread");
				playerThread.setPriority(Thread.MIN_PRIORITY);
				playerThread.start();
			}

			if (!ListAdapterHelper.isRunning(producerThread)) {
				producerThread = new Thread(new Runnable() {
					@Override
					public final void run() {
						decodeLoop();
					}
				}, "PcmPlayer producer thread");
				producerThread.setPriority(Thread.MAX_PRIORITY);
				producerThread.start();
			}

			if (!ListAdapterHelper.isRunning(watchdogThread)) {
				normalMode = true;
				watchdogThread = new Thread(new Runnable() {
					@Override
					public final void run() {
						watchdogLoop();
					}
				}, "PcmPlayer watchdog thread");
				watchdogThread.setPriority(Thread.MIN_PRIORITY);
				watchdogThread.start();
			}

			// Only reached when a thread was restarted, so priorities and sequence numbers start
			// again from 0.
			audioPriorities = new ConcurrentHashMap<String, Integer>();
			nextPriority = 0;
			frameSequence = 0;
		}

		final int priority;
		final String audioId = packet.getString("audio_id");
		// Example: packets for ids "a", "b", "a" get priorities 0, 1, 0, so the second "a" packet
		// still sorts ahead of every "b" frame.
		if (audioPriorities.get(audioId) != null) {
			priority = audioPriorities.get(audioId);
		} else {
			priority = nextPriority++;
			audioPriorities.put(audioId, priority);
		}

		packet.put("priority", priority);
		packets.add(packet);
	}

	private static final boolean canPlay() {
		return enabled && normalMode;
	}

	public static final void setEnabled(final boolean enabled) {
		PcmPlayer.enabled = enabled;
		// Disabling drops every queued packet and frame, then pauses, flushes and restarts the
		// track, so audio already handed to it is discarded while it stays ready for later writes.
		if (!enabled) {
			packets.clear();
			frames.clear();
			// Read once: the player thread may release the track and null the field meanwhile.
			final AudioTrack track = PcmPlayer.track;
			if (track != null) {
				try {
					track.pause();
					track.flush();
					track.play();
				} catch (final IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected static final void playLoop() {
		final int minBuffer = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);
		// The sentinels exist only once a player thread has started, and both loops test them by
		// identity.
		endFrame = new PcmFrame();
		endPacket = new Packet();
		try {
			track.play();
		} catch (final IllegalStateException e) {
			e.printStackTrace();
		}

		PcmFrame frame;
		while (true) {
			frame = frames.pollFirst();
			if (frame == null) {
				continue;
			}
			// The track is stopped and released if initialized, and the fields are nulled so the
			// next playPacket builds a new player.
			if (endFrame == frame) {
				if (track.getState() == AudioTrack.STATE_INITIALIZED) {
					track.stop();
					track.release();
				}
				track = null;
				playerThread = null;
				break;
			}

			// Frames are still taken while playback is blocked, so they are dropped instead of
			// piling up.
			if (canPlay()) {
				track.write(frame.samples, 0, frame.samples.length);
			}
		}
	}

	protected static final void decodeLoop() {
		try {
			Packet packet;
			while (true) {
				packet = packets.take();
				if (endPacket == packet) {
					break;
				}
				// Packets taken while playback is blocked are discarded undecoded.
				if (!canPlay()) {
					continue;
				}

				final String base64 = packet.getString("data");
				final byte[] bytes = com.valrario.codec.Base64.decode(base64.getBytes());
				final int frameLength = packet.getInt("frame_length");
				final int priority = packet.getInt("priority");
				final int step;
				if (frameLength == 0) {
					// default frame size in bytes
					step = 42;
				} else {
					step = frameLength;
				}

				short[] samples;
				PcmFrame frame;
				// Cuts the payload into step-byte chunks, one decoder call each. Example: 100
				// bytes with step 42 give chunks at 0, 42 and 84; copyOfRange pads the last one's
				// 16 bytes with 26 zeros.
				for (int i = 0; i < bytes.length; i += step) {
					if (!app.isAudioActive() || !app.isAutoPlayAudio()) {
						continue;
					}

					samples = decoder.decode(Arrays.copyOfRange(bytes, i, i + step));
					frame = new PcmFrame();
					frame.samples = samples;
					frame.priority = priority;
					frame.sequence = frameSequence++;
					frames.add(frame);
				}
			}
			producerThread = null;
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected static final void watchdogLoop() {
		int step = 0;
		do {
			// Re-read on every pass; while the mode is not normal, canPlay is false and audio is
			// dropped.
			normalMode = audioManager.getMode() == AudioManager.MODE_NORMAL;

			ListAdapterHelper.sleep(2.0, " PcmPlayer WtWatchdog");
			// Stops when disabled, or on every fifth pass if both workers run and both queues are
			// empty; step counts every pass because it is the left operand. normalMode is reset on
			// exit so the mode check does not block playPacket.
			if (++step >= 5 &&
					(ListAdapterHelper.isRunning(playerThread) && frames.size() == 0 &&
					ListAdapterHelper.isRunning(producerThread) && packets.size() == 0) ||
					!enabled) {
				frames.add(endFrame);
				packets.add(endPacket);
				normalMode = true;
				break;
			}
			if (step >= 5) {
				step = 0;
			}
		} while (true);
	}

}
