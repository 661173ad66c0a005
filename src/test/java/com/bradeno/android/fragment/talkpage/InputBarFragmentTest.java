/*
 * Checks that two TalkPage instances on the same group keep separate input bars. Opening the chat
 * panel on the second page must leave the first page's text field shown. InChannelTestBase
 * supplies openChannel, GROUP and shown.
 */
package com.bradeno.android.fragment.talkpage;

import android.content.Intent;

import com.bradeno.android.R;
import com.bradeno.android.page.InChannelTestBase;
import com.bradeno.android.page.TalkPage;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class InputBarFragmentTest extends InChannelTestBase {

    /** A talk page opened over another one, both with their input bar up, each shows its own. */
    @Test
    public void secondPageShowsItsOwnInputBar() {
        TalkPage first = openChannel();
        click(first, R.id.talkpanel_chat);
        assertTrue(shown(first, R.id.inputbar_textfield));
        // The second page is built on the GROUP channel with the first page as context. It must
        // finish joining before its chat panel is opened.
        TalkPage second = Robolectric.buildActivity(TalkPage.class, new Intent(first, TalkPage.class).putExtra("channel_id", GROUP)).setup().get();
        waitFor("channel joined", () -> second.channelJoined);
        click(second, R.id.talkpanel_chat);
        assertTrue(shown(second, R.id.inputbar_textfield));
        assertTrue(shown(first, R.id.inputbar_textfield));
    }
}
