/*
 * Covers blocking and unblocking another member. The first test blocks from a TalkPage's addon
 * panel, then checks that the local channel is deleted, a fresh MainPage no longer lists Ben, and
 * the blocked list shows him. The other two start from a block made on the stub server and unblock
 * through the long-press menu, once with success and once with the server refusing. listed walks
 * the whole view tree, so it finds rows in any list of any MainPage page.
 */
package com.bradeno.android.page;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.fragment.BlockedUserListFragment;
import com.bradeno.android.item.User;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import rx.Subscription;

import static com.bradeno.android.page.MePageTest.openMePage;
import static com.bradeno.android.page.MePageTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BlockedUsersTest extends AppTestBase {

    /** Whether a row shown in a list under the view has the text (for null: whether a list is shown). */
    private static boolean listed(View view, String text) {
        // The search is depth-first. A shown TextView counts only when some ancestor is an
        // AbsListView, so a label with the same text outside a list never matches.
        if (text == null && view instanceof AbsListView && view.isShown()) return true;
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) if (p instanceof AbsListView) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (listed(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static ListView list(BlockedMemberPage page) {
        return (ListView) page.findViewById(android.R.id.list);
    }

    @Test
    public void blockingFromTheTalkPageListsTheUserAndDropsTheChannel() {
        String amy = server.memberIdOf("amy@example.com"), ben = server.memberIdOf("ben@example.com");
        JsonObject hello = new JsonObject();
        hello.addProperty("channel_id", "u" + amy);
        // A random msg_id gives the message its own id, and sending it before sign-in leaves the
        // talk waiting on the server, so Ben appears in her lists.
        hello.addProperty("msg_id", UUID.randomUUID().toString());
        hello.addProperty("data", "Hello Amy");
        server.act(ben, "message_send", hello);
        MainPage main = signIn("amy@example.com", "secret1");
        waitFor("Ben in the lists", () -> listed(main.getWindow().getDecorView(), "Ben Okafor"));

        String channelId = User.getChannelId(ben);
        TalkPage talk = Robolectric.buildActivity(TalkPage.class, new Intent(app, TalkPage.class).putExtra("channel_id", channelId)).setup().get();
        waitFor("the channel to be joined", () -> talk.channelJoined);
        // The expand item opens the addon panel, and its block button is polled for because it
        // appears after the click.
        shadowOf(talk).clickMenuItem(R.id.menu_expand);
        waitFor("the addon panel", () -> shown(talk, R.id.talk_addon_block_this_user));
        click(talk, R.id.talk_addon_block_this_user);
        waitFor("the talk page to close", talk::isFinishing);
        // Blocking deletes the channel from the local ChannelDbManager store, so getChannel
        // returns null.
        assertNull(new ChannelDbManager(app).getChannel(channelId));
        // A fresh MainPage loads its lists after the block. Waiting until any list is shown keeps
        // the negative check from passing on a screen not yet filled.
        MainPage lists = Robolectric.buildActivity(MainPage.class).setup().get();
        waitFor("the lists", () -> listed(lists.getWindow().getDecorView(), null));
        assertFalse(listed(lists.getWindow().getDecorView(), "Ben Okafor"));

        MePage me = openMePage(main);
        click(me, R.id.me_blocking);
        BlockedMemberPage blocked = next(me, BlockedMemberPage.class);
        // Exactly one row must be laid out before the name is read.
        waitFor("Ben on the list", () -> list(blocked).getChildCount() == 1);
        assertEquals("Ben Okafor", text(blocked, R.id.user_name));
    }

    @Test
    public void longPressUnblocks() {
        // The block is made on the server only, so the device learns of it by loading the blocked
        // list.
        server.block(server.memberIdOf("amy@example.com"), server.memberIdOf("ben@example.com"));
        MePage me = openMePage(signIn("amy@example.com", "secret1"));
        click(me, R.id.me_blocking);
        BlockedMemberPage blocked = next(me, BlockedMemberPage.class);
        waitFor("Ben on the list", () -> list(blocked).getChildCount() == 1);

        assertTrue(list(blocked).getChildAt(0).performLongClick());
        // Item 0 of the long-press menu unblocks, and the list is polled until it reloads empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the list, loaded again, to be empty", () -> list(blocked).getCount() == 0);
    }

    /** The server refuses the unblock (this device's pass key is gone): the app goes on, Ben stays listed. */
    @Test
    public void failedUnblockKeepsTheUserListed() {
        String amy = server.memberIdOf("amy@example.com");
        server.block(amy, server.memberIdOf("ben@example.com"));
        MePage me = openMePage(signIn("amy@example.com", "secret1"));
        click(me, R.id.me_blocking);
        BlockedMemberPage blocked = next(me, BlockedMemberPage.class);
        waitFor("Ben on the list", () -> list(blocked).getChildCount() == 1);
        assertTrue(list(blocked).getChildAt(0).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // After this call the server no longer accepts this device's key, so the unblock request
        // is refused.
        server.signInElsewhere(amy);
        failOnUncaught(() -> {
            shadowOf(menu).clickOnItem(0);
            // The fragment's private subscription field is read after the click, when it holds the
            // unblock request. It becomes unsubscribed once that request ends.
            Subscription request = ReflectionHelpers.getField(fragment(blocked, BlockedUserListFragment.class), "subscription");
            waitFor("the unblock to fail", request::isUnsubscribed);
        });
        // The refused unblock leaves Ben's row in place.
        assertEquals("Ben Okafor", text(blocked, R.id.user_name));
    }
}
