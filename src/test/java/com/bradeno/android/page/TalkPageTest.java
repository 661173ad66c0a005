package com.bradeno.android.page;

import android.app.Dialog;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.fragment.GroupProfileDialog;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.message.MessageView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import android.app.Service;
import android.content.Intent;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TalkPageTest extends AppTestBase {
    static final String WALKERS = "7fe753ea7beafdc37a7c8480";

    private ServiceController<? extends Service> service;

    /**
     * Signs in, then runs the service the app asked for (VorService) as Android would; Robolectric
     * only records the request.
     */
    MainPage signedIn(String email) throws Exception {
        MainPage main = signIn(email, "secret1");
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) service = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                .asSubclass(Service.class), started).create().startCommand(0, 1);
        waitFor("socket signed in", () -> server.isOnline(MyProfile.getMemberId()));
        return main;
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
        app.disconnect();
    }

    /** From a group's profile (as the group lists open it), its join button opens the channel. */
    static TalkPage openGroup(MainPage main, String groupId) {
        MaterialDialog profile = GroupProfileDialog.showProfile(main, groupId, false);
        profile.show();
        waitFor("group profile", () -> profile.findViewById(R.id.group_container).getVisibility() == View.VISIBLE);
        assertTrue(profile.findViewById(R.id.group_join_btn).performClick());
        return next(main, TalkPage.class);
    }

    static MessageView lastRow(TalkPage talk) {
        java.util.List<com.bradeno.android.message.ChatMessage> rows = new MessageDbManager(talk).getMessagesInChannel(talk.getSessionId(), 100);
        for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i).messageId != null) return (MessageView) rows.get(i);
        return null;
    }

    @Test
    public void sendTextGoesOutAndTurnsSent() throws Exception {
        MainPage main = signedIn("amy@example.com");
        TalkPage talk = openGroup(main, WALKERS);
        waitFor("joined", () -> talk.channelJoined);
        click(talk, R.id.talkpanel_chat);
        ((EditText) talk.findViewById(R.id.inputbar_textfield)).setText("hello walkers");
        click(talk, R.id.inputbar_action_btn);
        for (int k = 0; k < 30; k++) { shadowOf(android.os.Looper.getMainLooper()).idle(); try { Thread.sleep(100);} catch (Exception e) {} }
        MessageView r = lastRow(talk);
        System.out.println("ROWDBG " + (r == null ? null : r.messageStatus + " " + r.messageData) + " adapter=" + talk.messageListView.getAdapter() + " count=" + (talk.messageAdapter == null ? -1 : talk.messageAdapter.getCount()) + " children=" + talk.messageListView.getChildCount()+ " h=" + talk.messageListView.getHeight());
        waitFor("server got it", () -> server.messages(WALKERS).size() == 1);
        waitFor("row sent", () -> lastRow(talk).messageStatus == ChatMessage.STATUS_SENT);
        System.out.println("ROW " + lastRow(talk).timestamp + " " + server.messages(WALKERS));
        String ben = server.memberIdOf("ben@example.com");
        server.act(ben, "message_send", "{\"channel_id\":\"" + WALKERS + "\",\"msg_id\":\"b1\",\"type\":\"text\",\"data\":\"hi amy\"}");
        waitFor("received", () -> "hi amy".equals(lastRow(talk).messageData));
        waitFor("read count", () -> new MessageDbManager(talk).getMessageReadCount(lastRow(talk).messageId) >= 0);
        System.out.println("PUSHED " + server.pushed(null));
    }

    @Test
    public void explore() throws Exception {
        MainPage main = signedIn("amy@example.com");
        TalkPage talk = openGroup(main, WALKERS);
        waitFor("joined", () -> talk.channelJoined);
        System.out.println("SUBTITLE " + talk.getSupportActionBar().getSubtitle());
    }
}
