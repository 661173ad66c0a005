/*
 * Exercises the people list on MainPage's tab 2 against the stub server that AppTestBase runs. The
 * gender menu items and the search box reload the list, and a row tap opens a user's profile
 * dialog whose buttons start a talk, a call or a report. A refused request and an out-of-order
 * answer must leave the app running and the newest list shown. peopleTab must run first, since it
 * sets main and list, which waitForNames and profileOfBen read.
 */
package com.bradeno.android.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.item.User;
import com.bradeno.android.page.MainPage;
import com.bradeno.android.page.TalkPage;
import com.valrario.calling.CallingService;
import com.valravio.library.util.ListAdapterHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import retrofit.RestAdapter;
import retrofit.client.Client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupDetailFragmentTest extends AppTestBase {
    static final String AMY = "0a80ee37061d3d26fd5a3f9c", BEN = "c699ae935b203fa90eafeb96";

    MainPage main;
    ListView list;

    /**
     * Each test starts from the unfiltered list, with the three other fixture users in this order.
     */
    private void peopleTab() {
        main = signIn("amy@example.com", "secret1");
        tab(main, 2);
        list = fragment(main, GroupDetailFragment.class).getListView();
        waitForNames("Ben Okafor", "Chen Wei", "Dana Ruiz");
    }

    /**
     * Polls until the adapter's user names equal the expected ones in the same order. A shorter,
     * longer or reordered list keeps it waiting, and the printed array labels the wait.
     */
    private void waitForNames(String... expected) {
        waitFor(Arrays.toString(expected), () -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) names.add(((User) list.getItemAtPosition(i)).name);
            return names.equals(Arrays.asList(expected));
        });
    }

    /**
     * Row 0 is Ben in both the unfiltered and the male list. The dialog is taken right after the
     * click, then polled until its user container is shown, because the profile fills in after the
     * dialog opens.
     */
    private Dialog profileOfBen() {
        clickRow(list, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("Ben's profile", () -> dialog.findViewById(R.id.user_container).isShown());
        return dialog;
    }

    @Test
    public void genderFilterCountsAViewAndSearchNeedsThreeCharacters() {
        peopleTab();
        shadowOf(main).clickMenuItem(R.id.action_gender_female_only);
        waitForNames("Dana Ruiz");
        // Each gender pick is also reported to the server as a view event, and the female pick
        // must be counted exactly once.
        waitFor("view counted", () -> server.clicks("vor_view_itemSelectOption_gender_female") == 1);
        shadowOf(main).clickMenuItem(R.id.action_gender_male_only);
        waitForNames("Ben Okafor", "Chen Wei");
        search(main, "ch"); // too short: the next load still lists both
        // Picking male again reloads with the two-character query still typed. The male view count
        // reaching 2 shows that this second load really happened.
        shadowOf(main).clickMenuItem(R.id.action_gender_male_only);
        waitFor("second view counted", () -> server.clicks("vor_view_itemSelectOption_gender_male") == 2);
        waitForNames("Ben Okafor", "Chen Wei");
        // Four characters, counting the trailing space, reach the three-character minimum, so this
        // load keeps only the matching user.
        search(main, "che ");
        waitForNames("Chen Wei");
    }

    @Test
    public void profileShowsTheUserTalkOpensTheChannelFreeCallCallsReportIsSent() {
        peopleTab();
        Dialog profile = profileOfBen();
        assertEquals("Ben Okafor", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Driving, talk later", ((TextView) profile.findViewById(R.id.user_status)).getText().toString());
        assertTrue(profile.findViewById(R.id.user_gender_age).isShown());
        assertTrue(((TextView) profile.findViewById(R.id.m_age)).getText().length() > 0);
        assertTrue(profile.findViewById(R.id.user_thumbnail).isShown());
        click(profile.findViewById(R.id.user_talk_btn));
        // The talk button must start TalkPage with the one-to-one channel id that
        // User.getChannelId derives from Ben's member id.
        assertEquals(User.getChannelId(BEN), started(main, TalkPage.class).getStringExtra("channel_id"));

        click(profileOfBen().findViewById(R.id.user_freecall_btn));
        // The started service is polled, because it may start after the click returns. It must be
        // CallingService with call_direction 1.
        waitFor("call service started", () -> {
            Intent service = shadowOf(app).getNextStartedService();
            return service != null && service.getComponent().getClassName().equals(CallingService.class.getName())
                    && service.getIntExtra("call_direction", 0) == 1;
        });

        click(profileOfBen().findViewById(R.id.report_button));
        MaterialDialog report = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) report.findViewById(R.id.report_field)).setText("rude");
        report.getActionButton(DialogAction.POSITIVE).performClick();
        // The stub server records each report as the target path, the reporter id and the typed
        // text, so this string names Ben's user path, Amy as reporter and "rude".
        waitFor("report sent", () -> server.reports().contains("users/" + BEN + " by " + AMY + ": rude"));
        // A second dialog must be showing, not the report form itself, and its content must be the
        // report_sent string.
        waitFor("report_sent shown", () -> ShadowDialog.getLatestDialog() != report && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ListAdapterHelper.getString(R.string.report_sent), ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    /** The server refuses the report (this device's pass key is gone): the app goes on. */
    @Test
    public void failedReportLeavesTheAppRunning() throws Exception {
        peopleTab();
        Dialog profile = profileOfBen();
        // Dialog keeps its dismiss Message in the private field mDismissMessage. Its obj is read
        // as the UserProfileDialog, whose subscription shows when the report request has ended.
        Field listener = Dialog.class.getDeclaredField("mDismissMessage");
        listener.setAccessible(true);
        UserProfileDialog helper = (UserProfileDialog) ((Message) listener.get(profile)).obj;
        click(profile.findViewById(R.id.report_button));
        MaterialDialog report = (MaterialDialog) ShadowDialog.getLatestDialog();
        // After this call the server no longer accepts this device's key, so the report request is
        // refused.
        server.signInElsewhere(AMY);
        failOnUncaught(() -> {
            report.getActionButton(DialogAction.POSITIVE).performClick();
            // The wait ends when the subscription is unsubscribed, that is, once the refused
            // request has run its course.
            waitFor("the report to fail", () -> helper.subscription.isUnsubscribed());
        });
        // Nothing was stored on the server, so the refusal was not retried into success.
        assertTrue(server.reports().isEmpty());
    }

    /** A filter changed while the earlier load is still out: the earlier answer, coming last, changes nothing. */
    @Test
    public void slowerEarlierLoadDoesNotReplaceTheNewerList() throws Exception {
        peopleTab();
        Field field = ApiClient.class.getDeclaredField("restAdapter");
        field.setAccessible(true);
        // ApiClient's static RestAdapter and its client provider are reached by reflection to get
        // the real HTTP client, which the wrapper below delegates to.
        RestAdapter rest = (RestAdapter) field.get(null);
        field = RestAdapter.class.getDeclaredField("clientProvider");
        field.setAccessible(true);
        Client client = ((Client.Provider) field.get(rest)).get();
        Semaphore asked = new Semaphore(0), female = new Semaphore(0), answered = new Semaphore(0);
        // Every request runs unchanged except those for the female filter. Such a request signals
        // asked, blocks until female is released, then runs and always signals answered, even if
        // execute throws.
        field.set(rest, (Client.Provider) () -> request -> {
            if (!request.getUrl().contains("gender=female")) return client.execute(request);
            asked.release();
            female.acquireUninterruptibly(); // held until the newer load is shown
            try {
                return client.execute(request);
            } finally {
                answered.release();
            }
        });
        shadowOf(main).clickMenuItem(R.id.action_gender_female_only);
        // tryAcquire succeeds once the female request has reached the client, so the male pick is
        // made while that request is still pending.
        waitFor("the earlier request to be out", asked::tryAcquire);
        shadowOf(main).clickMenuItem(R.id.action_gender_male_only);
        // The newer male load must show its two names while the female answer is still held back.
        waitForNames("Ben Okafor", "Chen Wei");
        female.release();
        waitFor("the earlier answer", answered::tryAcquire);
        // Once the held answer has returned, a fixed 500 ms pass gives it time to reach the list.
        // The male names must still be listed at the end.
        long end = System.currentTimeMillis() + 500;
        waitFor("its delivery", () -> System.currentTimeMillis() > end);
        waitForNames("Ben Okafor", "Chen Wei");
    }

    /** Made without arguments (onCreate allows it): every user is listed. */
    @Test
    public void withoutArgumentsListsEveryone() {
        main = signIn("amy@example.com", "secret1");
        GroupDetailFragment bare = new GroupDetailFragment();
        // commitNow attaches the fragment at once with no arguments, so getListView can be called
        // on the next line.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bare).commitNow();
        list = bare.getListView();
        waitForNames("Ben Okafor", "Chen Wei", "Dana Ruiz");
    }
}
