package com.bradeno.android.message;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.bradeno.android.R;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.page.InChannelTestBase;
import com.bradeno.android.page.MainPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceMessageViewTest extends InChannelTestBase {

    /** Ben's voice message reaches Amy off the TalkPage: its mp3 is downloaded, plays when tapped, and stop-all stops it. */
    @Test
    public void receivedVoiceMessageDownloadsAndPlaysUntilStopAll() throws Exception {
        MainPage main = signInConnected();
        byte[] mp3 = "ID3 a voice message".getBytes(StandardCharsets.UTF_8);
        String media = server.upload(mp3, "audio/mpeg");
        Map<String, Object> message = new HashMap<>();
        message.put("channel_id", "u" + amy);
        message.put("type", "audio");
        message.put("data", "{\"id\":\"" + media + "\"}");
        String msgId = server.act(ben, "message_send", message).getAsJsonObject().get("msg_id").getAsString();
        File file = new File(new File(app.getFilesDir(), "audio"), media + ".mp3");
        waitFor("the audio downloaded", file::exists);
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View row = new MessageDbManager(main).getMessage(msgId).createView();
        row.findViewById(R.id.message_voice_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying());

        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("wt.AUDIO_MESSAGE_STOP_ALL"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
