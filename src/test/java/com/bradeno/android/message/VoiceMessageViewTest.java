/*
 * Follows a received voice message from the stub server to playback. Ben sends an audio message
 * whose data names an uploaded file, and the app must save an exact copy under files/audio as the
 * media id plus .mp3 while Amy is on MainPage. ShadowMediaPlayer is then given a duration for that
 * path and every player it creates is collected. This lets the test check that the first player
 * still plays after a new text reloads the list, and reaches END once the page pauses.
 */
package com.bradeno.android.message;

import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.R;
import com.bradeno.android.fragment.UserProfileDialog;
import com.bradeno.android.page.InChannelTestBase;
import com.bradeno.android.page.MainPage;
import com.bradeno.android.page.TalkPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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

    /**
     * Ben's voice message reaches Amy off the TalkPage and its mp3 is downloaded. In the chat it
     * plays when tapped, plays on while Ben's next text reloads the list, and stops when the page hides.
     */
    @Test
    public void receivedVoiceMessagePlaysThroughAListReloadUntilThePageHides() throws Exception {
        MainPage main = signInConnected();
        // These bytes only need to be copied exactly, since ShadowMediaPlayer is given the file's
        // duration and never reads the file.
        byte[] mp3 = "ID3 a voice message".getBytes(StandardCharsets.UTF_8);
        String media = server.upload(mp3, "audio/mpeg");
        Map<String, Object> message = new HashMap<>();
        // A one-to-one channel id is "u" plus the receiving member's id, so Ben's message goes to
        // Amy's channel.
        message.put("channel_id", "u" + amy);
        message.put("type", "audio");
        message.put("data", "{\"id\":\"" + media + "\"}");
        server.act(ben, "message_send", message);
        File file = new File(new File(app.getFilesDir(), "audio"), media + ".mp3");
        waitFor("the audio downloaded", file::exists);
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));

        // ShadowMediaPlayer needs media info for this exact data source. A 5000 ms duration keeps
        // playback running through the rest of the test, and 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MaterialDialog profile = UserProfileDialog.create(main, ben);
        profile.show();
        waitFor("profile", () -> profile.findViewById(R.id.user_talk_btn).isShown());
        click(profile.findViewById(R.id.user_talk_btn));
        // The TalkPage intent that the profile's talk button started is used to build the real
        // page.
        ActivityController<TalkPage> page = Robolectric.buildActivity(TalkPage.class, started(main, TalkPage.class)).setup();
        ListView list = (ListView) page.get().findViewById(R.id.talkpage_message_list);
        waitFor("the voice row", () -> list.findViewById(R.id.message_voice_play) != null);
        // The row count before Ben's text is kept, so the reload shows up as a larger count.
        int rows = list.getCount();
        click(list.findViewById(R.id.message_voice_play));
        // The same map is reused with new type and data, so the text goes to the same channel.
        message.put("type", "text");
        message.put("data", "did you hear it?");
        server.act(ben, "message_send", message);
        waitFor("the text shown", () -> list.getCount() > rows);
        assertTrue(players.get(0).isPlaying());
        ImageView button = (ImageView) list.findViewById(R.id.message_voice_play);
        // The voice row after the reload must show the pause drawable, so the playing state
        // survived the list reload.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Pausing the page must release the player, which leaves it in END.
        page.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
