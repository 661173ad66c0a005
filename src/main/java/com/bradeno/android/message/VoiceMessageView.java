/*
 * Plays audio messages with one MediaPlayer per row. The static playing field marks the single
 * active row across the process. play reads the id and broadcasts the stop action synchronously so
 * any other row releases its player. It then picks the local file or the stream URL, starting a
 * download in the second case, prepares asynchronously and registers for the stop action; stop
 * undoes all of this. On completion, playNext looks up the channel's following message in the
 * store.
 */
package com.bradeno.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.valravio.library.util.FileDownloader;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Audio row: the data is {"id"}. A tap plays the audio, from the downloaded file when there is
 * one and from the audio host otherwise; a second tap, or wt.AUDIO_MESSAGE_STOP_ALL, stops it.
 * With auto play on, the next message of the channel plays after it when it is audio too.
 */
public final class VoiceMessageView extends MessageView {

	private MediaPlayer player;
	/**
	 * Points at this instance's newest view. For the playing instance, createView redirects it to
	 * a rebuilt row's button.
	 */
	private ImageView playButton;
	/** The row that plays. A list reload rebuilds the rows; the new row of its message takes over its button. */
	private static VoiceMessageView playing;

	/**
	 * Registered only while this row has a player, so the unregister in stop always matches an
	 * earlier register.
	 */
	private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			stop();
		}
	};

	public VoiceMessageView(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public final View createView() {
		View view = super.createView();
		dataStub.setLayoutResource(R.layout.inc_message_voice);
		View content = dataStub.inflate();
		playButton = (ImageView) content.findViewById(R.id.message_voice_play);
		// A rebuilt row for the message that is playing hands its button to the playing instance.
		// The icon then flips back when that instance stops.
		if (playing != null && messageId.equals(playing.messageId)) {
			playing.playButton = playButton;
			playButton.setImageResource(android.R.drawable.ic_media_pause);
		}
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Matching is by message id, not by instance, so a tap on a rebuilt row stops the
				// older instance that owns the player.
				if (playing != null && messageId.equals(playing.messageId)) {
					playing.stop();
				} else {
					play();
				}
			}
		});
		bindLongClick(content);
		return view;
	}

	public final void play() {
		String id;
		try {
			id = new JSONObject(messageData).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Whatever else plays stops first.
		broadcaster.sendBroadcastSync(new Intent("wt.AUDIO_MESSAGE_STOP_ALL"));

		// The id also names the local file: for example, id abc plays files/audio/abc.mp3 when it
		// exists. The download started below is not waited for, so this play streams from the URL.
		String fileName = id + ".mp3";
		String url = "https://static.chatservice.example/streaming_audio/" + fileName;
		File file = new File(new File(appContext.getFilesDir(), "audio"), fileName);
		String source = url;
		if (file.exists()) {
			source = file.getAbsolutePath();
		} else {
			FileDownloader.download(url, fileName);
		}

		player = new MediaPlayer();
		try {
			player.setDataSource(source);
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
			player = null;
			return;
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public final void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public final void onCompletion(MediaPlayer mp) {
				stop();
				playNext();
			}
		});
		// Playback starts in onPrepared. The receiver and playing are set right after this call,
		// so a stop during preparation still releases the player.
		player.prepareAsync();
		broadcaster.registerReceiver(stopReceiver, new IntentFilter("wt.AUDIO_MESSAGE_STOP_ALL"));
		playing = this;
		if (playButton != null) {
			playButton.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	public final void stop() {
		if (player == null) {
			return;
		}
		broadcaster.unregisterReceiver(stopReceiver);
		player.release();
		player = null;
		// Cleared unconditionally, so at most one row counts as playing.
		playing = null;
		if (playButton != null) {
			playButton.setImageResource(android.R.drawable.ic_media_play);
		}
	}

	private void playNext() {
		// With the app setting off, playback ends with this message.
		if (!((VorApp) VorApp.getInstance()).isAutoPlayAudio()) {
			return;
		}
		String nextId = store.getNextMessageId(channelId, timestamp);
		if (nextId != null) {
			MessageView next = store.getMessage(nextId);
			// A next message that is not audio ends the chain. Playback continues on whatever
			// instance the store returns.
			if (next instanceof VoiceMessageView) {
				((VoiceMessageView) next).play();
			}
		}
	}

	@Override
	public final void onHidden(Intent intent) {
		// A list reload (FeedAdapter.unbindItems) passes no intent; the page hiding does.
		if (intent != null) {
			stop();
		}
		super.onHidden(intent);
	}

	@Override
	protected final String getCopyText() {
		return null;
	}

	@Override
	protected final boolean canCopy() {
		return false;
	}
}
