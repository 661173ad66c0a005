/*
 * Exercises the group list through MainPage's groups tab and through MePage's My Channels. Rows
 * are read as Group items, clicks open a profile dialog, and menu items and searches reload the
 * list. waitForNames polls until the names match an exact order, since each load arrives
 * asynchronously from the server.
 */
package com.bradeno.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.item.Group;
import com.bradeno.android.page.MainPage;
import com.bradeno.android.page.MePage;
import com.bradeno.android.page.MyChannelsPage;
import com.bradeno.android.page.TalkPage;
import com.valravio.library.util.ListAdapterHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelListFragmentTest extends AppTestBase {
    /**
     * Server ids for Amy, Morning Walkers and Secret Garden. AMY and SECRET must match the text
     * the server records for a report.
     */
    static final String AMY = "0a8c654a80eb31eb4d8af929", WALKERS = "7fcbc0b05db1f4495397e7af", SECRET = "e8415b1cc42913aa91c6e1cc";
    /**
     * The server's ranking by hits, which the default listing and a cleared search must both show.
     */
    static final String[] BY_HITS = {"Morning Walkers", "Night Owls", "Road Trip Crew", "Secret Garden"};

    MainPage main;
    ListView list;

    /**
     * Signs Amy in, opens tab 1 and waits for the hits listing; sets main and list for the test.
     */
    private void groupsTab() {
        main = signIn("amy@example.com", "secret1");
        tab(main, 1);
        list = fragment(main, ChannelListFragment.class).getListView();
        waitForNames(list, BY_HITS);
    }

    private static void waitForNames(ListView list, String... expected) {
        waitFor(Arrays.toString(expected), () -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) names.add(((Group) list.getItemAtPosition(i)).name);
            // List equality checks both order and count, so a partial load or a different order
            // keeps waitFor polling.
            return names.equals(Arrays.asList(expected));
        });
    }

    /**
     * Clicks the row, then waits until the latest dialog's group_name shows the expected name.
     */
    private Dialog profileOf(int position, String name) {
        clickRow(list, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("profile of " + name, () -> name.equals(((TextView) dialog.findViewById(R.id.group_name)).getText().toString()));
        return dialog;
    }

    @Test
    public void profileShowsTheGroupReportIsSentAndJoinOpensTalkPage() {
        groupsTab();
        Dialog profile = profileOf(3, "Secret Garden");
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        assertNotNull(((TextView) profile.findViewById(R.id.group_name)).getCompoundDrawables()[2]); // the lock
        assertEquals("Members only", ((TextView) profile.findViewById(R.id.group_description)).getText().toString());
        ListView mods = (ListView) profile.findViewById(R.id.group_mods_list);
        assertTrue(mods.isShown());
        // Secret Garden lists exactly one moderator.
        assertEquals(1, mods.getCount());
        click(profile.findViewById(R.id.report_button));
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) report.findViewById(R.id.report_field)).setText("spam");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server records each report as path by member: text, here groups/SECRET by AMY: spam.
        waitFor("report sent", () -> server.reports().contains("groups/" + SECRET + " by " + AMY + ": spam"));
        // The confirmation must be a new dialog, not the profile, and it must be showing.
        waitFor("report_sent shown", () -> ShadowDialog.getLatestDialog() != profile && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ListAdapterHelper.getString(R.string.report_sent), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        click(profileOf(0, "Morning Walkers").findViewById(R.id.group_join_btn));
        // Joining starts TalkPage with the group's id and stores the channel locally under that
        // id.
        assertEquals(WALKERS, started(main, TalkPage.class).getStringExtra("channel_id"));
        assertEquals("Morning Walkers", new ChannelDbManager(main).getChannel(WALKERS).name);
    }

    /** Joining a group kept from an earlier join rewrites its row here only: no unfollow goes out. */
    @Test
    public void joiningAStoredFollowedGroupAgainSendsNoUnfollow() {
        groupsTab();
        joined(WALKERS, "Morning Walkers");
        // Marks the stored row as followed, so the join below finds an already-followed group in
        // storage.
        new ChannelDbManager(main).updateGroupFollow(WALKERS, true);
        List<Boolean> follows = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the follow flag of each vor.UPDATE_GROUP_FOLLOW broadcast for Walkers; a
                // missing extra reads as false.
                if (WALKERS.equals(intent.getStringExtra("id"))) follows.add(intent.getBooleanExtra("follow", false));
            }
        }, new IntentFilter("vor.UPDATE_GROUP_FOLLOW"));
        click(profileOf(0, "Morning Walkers").findViewById(R.id.group_join_btn));
        started(main, TalkPage.class);
        // Exactly one broadcast, with follow true; an unfollow would have added a false.
        assertEquals(Arrays.asList(true), follows);
    }

    /** Each sort orders the list as the server ranks it; a search needs 3 characters (trimmed) or none. */
    @Test
    public void sortsAndSearchesWithThreeCharactersAtLeast() {
        groupsTab();
        shadowOf(main).clickMenuItem(R.id.action_group_new);
        // Each sort has its own server order, and waiting for the exact list proves that the
        // reload has finished.
        waitForNames(list, "Road Trip Crew", "Night Owls", "Secret Garden", "Morning Walkers");
        shadowOf(main).clickMenuItem(R.id.action_group_recommended);
        waitForNames(list, "Morning Walkers", "Road Trip Crew", "Night Owls", "Secret Garden");
        shadowOf(main).clickMenuItem(R.id.action_group_nearby);
        waitForNames(list, "Morning Walkers", "Road Trip Crew", "Secret Garden", "Night Owls");

        // " ow " trims to 2 characters, under the 3 required, so it is not applied.
        search(main, " ow "); // too short: the next load still lists every group
        shadowOf(main).clickMenuItem(R.id.action_group_hit);
        waitForNames(list, BY_HITS);
        // " owl" trims to 3 characters and matches only Night Owls.
        search(main, " owl");
        waitForNames(list, "Night Owls");
        // An empty search is allowed and brings the full hits listing back.
        search(main, "");
        waitForNames(list, BY_HITS);
    }

    @Test
    public void myChannelsFromMePageListsTheGroupsIModerate() {
        main = signIn("ben@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        // Builds MePage from the intent MainPage started, so MePage gets its extras.
        MePage me = Robolectric.buildActivity(MePage.class, started(main, MePage.class)).setup().get();
        click(me, R.id.me_my_channels);
        MyChannelsPage mine = next(me, MyChannelsPage.class);
        // Ben moderates these two groups, and they are listed in this order.
        waitForNames(fragment(mine, ChannelListFragment.class).getListView(), "Secret Garden", "Road Trip Crew");
    }

    /** Made without arguments (onCreate allows it): the general listing, by hits. */
    @Test
    public void withoutArgumentsListsAllGroups() {
        main = signIn("amy@example.com", "secret1");
        ChannelListFragment bare = new ChannelListFragment();
        // commitNow attaches the fragment at once, so its list view is ready on the next line.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bare).commitNow();
        waitForNames(bare.getListView(), BY_HITS);
    }
}
