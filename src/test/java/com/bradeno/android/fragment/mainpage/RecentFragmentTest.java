/*
 * Checks the recent-channels fragment on MainPage. It holds child ChannelListFragments told apart
 * by their group_type argument, 0 for groups and 1 for one-to-one talks. The @Before step has the
 * stub server act as Amy before she signs in, so both lists come from server state. The second
 * test follows the follow toggle from the row to the server and back through gsu pushes.
 */
package com.bradeno.android.fragment.mainpage;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.User;
import com.bradeno.android.page.MainPage;
import com.bradeno.android.page.TalkPage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stubserver.ChatServer;

import static org.junit.Assert.assertEquals;

public class RecentFragmentTest extends AppTestBase {
    static final String AMY = "0a80ee37061d3d26fd5a3f9c", BEN = "c699ae935b203fa90eafeb96", WALKERS = "7fe753ea7beafdc37a7c8480";

    MainPage main;

    /** Amy has a group she does not follow and a talk with Ben among her recent channels. */
    @Before
    public void signInWithRecentChannels() {
        // The guf action with the group's id brings the group into her recent list. The text sent
        // to the channel "u" plus Ben's id adds the talk with Ben.
        server.act(AMY, "guf", "{\"id\":\"" + WALKERS + "\"}");
        server.act(AMY, "message_send", "{\"channel_id\":\"u" + BEN + "\",\"type\":\"text\",\"data\":\"hi\"}");
        main = signIn("amy@example.com", "secret1");
    }

    /**
     * The child fragments are searched rather than taken by position. A missing type fails the
     * test with that type in the message.
     */
    private ListView page(int groupType) {
        for (Fragment f : fragment(main, RecentFragment.class).getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("group_type") == groupType) return ((ChannelListFragment) f).getListView();
        throw new AssertionError("no page " + groupType);
    }

    private static ChannelItem row(ListView list, int position) {
        return (ChannelItem) list.getItemAtPosition(position);
    }

    @Test
    public void listsGroupsAndFriendsAndTapOpensTalkPage() {
        ListView groups = page(0), friends = page(1);
        assertEquals(1, groups.getCount());
        assertEquals("Morning Walkers", row(groups, 0).name);
        assertEquals(1, friends.getCount());
        assertEquals("Ben Okafor", row(friends, 0).name);
        clickRow(friends, 0);
        assertEquals(User.getChannelId(BEN), started(main, TalkPage.class).getStringExtra("channel_id"));
    }

    @Test
    public void followToggleIsStoredToldAndShownWithOnlineCountsFromGsu() {
        // The toggle is pressed only once the app reports a connection, and a row must be laid out
        // before its button can be clicked.
        waitFor("socket", () -> app.isConnected());
        ListView groups = page(0);
        waitFor("group row", () -> groups.getChildCount() > 0);
        groups.getChildAt(0).findViewById(R.id.channel_connect).performClick();
        // The row must both mark the item followed and show its online-count view.
        waitFor("row to show followed", () -> row(groups, 0).follow && groups.getChildAt(0).findViewById(R.id.channel_online_count).isShown());
        waitFor("server to store the follow", () -> server.follows(AMY, WALKERS));
        // the server now counts Amy as a follower: another member listening reaches her through gsu,
        // and the row shows the count the server pushed last
        int before = server.pushed("gsu").size();
        server.act(BEN, "chl", "{\"id\":\"" + WALKERS + "\"}");
        waitFor("pushed count shown", () -> {
            List<ChatServer.Pushed> gsu = server.pushed("gsu");
            String last = null;
            // The last gsu push addressed to Amy wins. The shown count must equal its online_count
            // as text, and the wait keeps polling while no push to her has arrived.
            for (ChatServer.Pushed p : gsu.subList(before, gsu.size()))
                if (p.to.equals(AMY)) last = p.payload.getAsJsonObject().get("online_count").getAsString();
            View count = groups.getChildAt(0).findViewById(R.id.channel_online_count);
            return last != null && count.isShown() && last.equals(((TextView) count).getText().toString());
        });
    }
}
