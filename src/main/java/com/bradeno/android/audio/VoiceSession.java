/*
 * Records voice as a StreamRecorder for this member toward "sa_s_v1". When the attach_location
 * backend preference is on, the current location is added to each packet. A static count of
 * sessions now recording backs hasActiveSession.
 */
package com.bradeno.android.audio;

import com.bradeno.android.MyProfile;
import com.bradeno.android.item.LocationItem;
import com.valravio.core.Packet;
import com.valravio.core.audio.StreamRecorder;
import com.valravio.library.Prefs;

public final class VoiceSession extends StreamRecorder {

	protected static int activeCount = 0;

	/** Whether this session's recording is in activeCount. */
	private boolean counted = false;

	public VoiceSession() {
		memberId = MyProfile.getMemberId();
		target = "sa_s_v1";
		initRecorder();
	}

	public static final boolean hasActiveSession() {
		return activeCount != 0;
	}

	@Override
	protected final Packet decorate(final Packet packet) {
		if (Prefs.getBackendBoolean("attach_location", false)) {
			packet.put("location", LocationItem.getCurrentLocation());
		}
		return packet;
	}

	@Override
	public final void startRecording() {
		super.startRecording();
		// Counted only if recording actually started, and at most once, so repeated starts do not
		// inflate activeCount.
		if (!counted && isRecording()) {
			counted = true;
			++activeCount;
		}
	}

	@Override
	public final void stopRecording() {
		super.stopRecording();
		if (counted) {
			counted = false;
			--activeCount;
		}
	}

}
