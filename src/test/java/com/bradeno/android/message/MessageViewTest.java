/*
 * Sends a text from a group's TalkPage. Once the text is stored as sent, no LocalBroadcastManager
 * receiver may remain for that message's send result.
 */
package com.bradeno.android.message;

import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.bradeno.android.R;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.page.InChannelTestBase;
import com.bradeno.android.page.TalkPage;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

public class MessageViewTest extends InChannelTestBase {

    /** Once a sent text's send is over, nothing listens for its send result any more. */
    @Test
    public void sentTextLeavesNoResultReceiver() throws Exception {
        TalkPage page = openChannel();
        click(page, R.id.talkpanel_chat);
        ((EditText) page.findViewById(R.id.inputbar_textfield)).setText("hello walkers");
        click(page, R.id.inputbar_action_btn);
        MessageDbManager store = new MessageDbManager(page);
        ChatMessage[] sent = new ChatMessage[1];
        // Up to 1000 of the group's stored messages are scanned until the typed text appears with
        // STATUS_SENT. Its messageId then names the result action.
        waitFor("sent", () -> {
            for (ChatMessage row : store.getMessagesInChannel(GROUP, 1000))
                if ("hello walkers".equals(row.messageData)) sent[0] = row;
            return sent[0] != null && sent[0].messageStatus == ChatMessage.STATUS_SENT;
        });
        // LocalBroadcastManager keeps registered receivers in the private map mActions, keyed by
        // action string. That key is polled, since unregistering may come after the status
        // changes.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(page));
        waitFor("the result receiver gone", () -> !receivers.containsKey("wt.INTER_MESSAGE_SEND_RESULT_" + sent[0].messageId));
    }
}
