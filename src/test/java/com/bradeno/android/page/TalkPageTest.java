/*
 * Robolectric tests drive the chat page (TalkPage) against the stub server from AppTestBase: a
 * test signs in, opens a channel through a group profile's join button, and then checks both the
 * message rows stored in the local database and the row views the message list draws. Actions by
 * the other member (say, server.act) reach the page over its socket asynchronously, so almost
 * every check polls with waitFor instead of asserting at once. signedIn must run first because it
 * fills ben. openGroup stores the activity controller in page, and left() later drives that same
 * controller's lifecycle.
 */
package com.bradeno.android.page;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.fragment.GroupProfileDialog;
import com.bradeno.android.fragment.UserProfileDialog;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.message.MessageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * At 1600dp the list lays out enough child views that rows looked up with shownRow, such as the
 * newest of twenty, have views without any scrolling.
 */
@Config(qualifiers = "w400dp-h1600dp") // room for a page of rows
public class TalkPageTest extends AppTestBase {
    /**
     * Channel ids known to the stub server; GARDEN is the password-locked one, which the tests
     * unlock with "garden".
     */
    static final String WALKERS = "7fe753ea7beafdc37a7c8480", GARDEN = "e8247bb6be4ec07e8ecece95";

    /**
     * The other member's id, filled by signedIn; it stays null in a test that never calls it.
     */
    private String ben;
    /**
     * Controller of the TalkPage opened last, set by openGroup or built directly from a
     * notification intent, so left() always acts on the most recent page.
     */
    private org.robolectric.android.controller.ActivityController<TalkPage> page;

    /** Signs in and waits for the service's socket to sign in too. */
    MainPage signedIn(String email) throws Exception {
        MainPage main = signIn(email, "secret1");
        // Waiting until the stub server sees the member online means later server-side sends have
        // a connected socket to arrive on.
        waitFor("socket signed in", () -> server.isOnline(MyProfile.getMemberId()));
        ben = server.memberIdOf("ben@example.com");
        return main;
    }

    /** From a group's profile (as the group lists open it), its join button opens the channel. */
    TalkPage openGroup(MainPage main, String groupId) {
        MaterialDialog profile = GroupProfileDialog.showProfile(main, groupId, false);
        profile.show();
        // The join button sits inside the container, which turns visible only once the profile has
        // loaded, so the click waits for it.
        waitFor("group profile", () -> profile.findViewById(R.id.group_container).getVisibility() == View.VISIBLE);
        assertTrue(profile.findViewById(R.id.group_join_btn).performClick());
        // getNextStartedActivity consumes the intent it returns, so the lambda keeps it in this
        // one-element array rather than reading it a second time.
        Intent[] started = new Intent[1];
        waitFor("TalkPage to open", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // setup() runs create, start and resume with the intent the join button sent, so the page
        // reads the channel exactly as on a device.
        page = Robolectric.buildActivity(TalkPage.class, started[0]).setup();
        return page.get();
    }

    /** Android pauses a page that finished. */
    void left(TalkPage talk) {
        // Robolectric does not move a finished activity on by itself, so this pauses and stops it,
        // then drains the main looper so work posted by onPause and onStop also runs.
        assertTrue(talk.isFinishing());
        page.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TalkPage joined(TalkPage talk) {
        // Polls the page's channelJoined flag and returns the same page, so calls can be chained
        // as joined(openGroup(...)).
        waitFor("join", () -> talk.channelJoined);
        return talk;
    }

    static List<ChatMessage> rows(TalkPage talk) {
        // Reads up to 1000 of the session's stored rows straight from the database, independent of
        // what the list currently shows.
        List<ChatMessage> rows = new MessageDbManager(talk).getMessagesInChannel(talk.getSessionId(), 1000);
        // Rows whose messageId is null are dropped, so the size checks count only rows that carry
        // an id.
        rows.removeIf(m -> m.messageId == null);
        return rows;
    }

    static MessageView last(TalkPage talk) {
        List<ChatMessage> rows = rows(talk);
        // Returns null on an empty channel, which lets conditions like last(talk) != null poll
        // before anything is stored without throwing.
        return rows.isEmpty() ? null : (MessageView) rows.get(rows.size() - 1);
    }

    /** The row's view in the list (the list makes one view per row on screen). */
    static View shownRow(TalkPage talk, String text) {
        // Scans every child of the list together with its descendants and returns the list child,
        // not the matching TextView, so callers can search inside that row; the match is on exact
        // text, and null means no row with that text is laid out.
        for (int i = 0; i < talk.messageListView.getChildCount(); i++)
            for (View v : all(talk.messageListView.getChildAt(i)))
                if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return talk.messageListView.getChildAt(i);
        return null;
    }

    String say(String from, String channel, String text) {
        // A fresh random id per message keeps repeated texts distinct; the JSON is concatenated
        // without escaping, so text must not contain quotes or backslashes.
        String id = UUID.randomUUID().toString();
        server.act(from, "message_send", "{\"channel_id\":\"" + channel + "\",\"msg_id\":\"" + id + "\",\"type\":\"text\",\"data\":\"" + text + "\"}");
        return id;
    }

    static void type(TalkPage talk, String text) {
        // The input field is shown only after the chat panel is opened, so the chat tab is clicked
        // only while the field is hidden.
        if (!shown(talk, R.id.inputbar_textfield)) click(talk, R.id.talkpanel_chat);
        ((EditText) talk.findViewById(R.id.inputbar_textfield)).setText(text);
        click(talk, R.id.inputbar_action_btn);
    }

    static MaterialDialog dialog() {
        // Returns null unless the latest dialog is a MaterialDialog that is still showing, so
        // waitFor conditions can poll for one appearing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MaterialDialog && d.isShowing() ? (MaterialDialog) d : null;
    }

    @Test
    public void enterGroupLoadsHistoryAndOlderAtTheTop() throws Exception {
        MainPage main = signedIn("amy@example.com");
        // Twenty-five messages are stored at the server before the page opens, so the first load
        // cannot fetch all of them.
        for (int i = 1; i <= 25; i++) say(ben, WALKERS, "walk " + i);
        TalkPage talk = joined(openGroup(main, WALKERS));
        // The first load brings the newest 20 of 25, so the oldest loaded row is 25 - 20 + 1 = 6,
        // that is "walk 6".
        waitFor("newest 20 loaded", () -> rows(talk).size() == 20);
        assertEquals("walk 6", rows(talk).get(0).messageData);
        waitFor("list shown", () -> shownRow(talk, "walk 25") != null);
        // Moving the list to its first position is what starts loading the older messages.
        talk.messageListView.setSelection(0);
        // After the older five arrive, all 25 are stored, and the adapter reports more items than
        // there are stored rows.
        waitFor("older loaded", () -> rows(talk).size() == 25 && talk.messageAdapter.getCount() > 25);
        assertEquals("walk 1", rows(talk).get(0).messageData);
    }

    /** The password prompt shown after the given one. */
    static MaterialDialog passwordAsked(MaterialDialog before) {
        // Passing the previous prompt makes this wait for a new dialog instead of returning one
        // still on screen; the prompt is recognised by the password field in its custom view.
        waitFor("password asked", () -> dialog() != null && dialog() != before && dialog().getCustomView() != null
                && dialog().getCustomView().findViewById(R.id.password_field) != null);
        return dialog();
    }

    @Test
    public void lockedGroupAsksPasswordAgainUntilRight() throws Exception {
        TalkPage talk = openGroup(signedIn("amy@example.com"), GARDEN);
        // The first loop round waits with null; the second passes the prompt that took "wrong", so
        // it waits for the fresh prompt shown after the rejection.
        MaterialDialog ask = null;
        for (String password : new String[]{"wrong", "garden"}) {
            ask = passwordAsked(ask);
            ((EditText) ask.getCustomView().findViewById(R.id.password_field)).setText(password);
            ask.getActionButton(DialogAction.POSITIVE).performClick();
        }
        // The join completes only after the right password, and the page must stay open.
        joined(talk);
        assertFalse(talk.isFinishing());
    }

    @Test
    public void cancelledPasswordAndRefusedJoinLeave() throws Exception {
        MainPage main = signedIn("amy@example.com");
        TalkPage garden = openGroup(main, GARDEN);
        // Cancelling the prompt closes the page and stores nothing for the locked channel.
        passwordAsked(null).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(garden.isFinishing());
        assertNull(garden.channelStore.getChannel(GARDEN));

        // With ben blocking amy, the talk button on his profile opens a page that the join refusal
        // closes, showing the no-permission toast.
        server.block(ben, MyProfile.getMemberId());
        MaterialDialog profile = UserProfileDialog.create(main, ben);
        profile.show();
        waitFor("profile", () -> profile.findViewById(R.id.user_talk_btn).isShown());
        profile.findViewById(R.id.user_talk_btn).performClick();
        TalkPage talk = next(main, TalkPage.class);
        waitFor("refused", talk::isFinishing);
        assertEquals(talk.getString(R.string.you_have_no_permission_this_group), ShadowToast.getTextOfLatestToast());
        assertFalse(talk.channelJoined);

        // An unknown channel id makes the page finish during create() alone, before start or
        // resume.
        TalkPage unknown = Robolectric.buildActivity(TalkPage.class, new Intent().putExtra("channel_id", "gone")).create().get();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void sentTextGoesOutAndTurnsSentWithServerTime() throws Exception {
        TalkPage talk = joined(openGroup(signedIn("amy@example.com"), WALKERS));
        type(talk, "hello walkers");
        // The row is stored first and turns STATUS_SENT once the server confirms it.
        waitFor("sent", () -> last(talk) != null && last(talk).messageStatus == ChatMessage.STATUS_SENT);
        assertEquals(1, server.messages(WALKERS).size());
        assertEquals("hello walkers", server.messages(WALKERS).get(0).getAsJsonObject().get("data").getAsString());
        // The row's timestamp is replaced with the time the server stored, not the local send
        // time.
        assertEquals(server.messages(WALKERS).get(0).getAsJsonObject().get("time").getAsLong(), last(talk).timestamp);
    }

    @Test
    public void receivedMessageShowsAndOwnReadCountsAndReaders() throws Exception {
        TalkPage talk = joined(openGroup(signedIn("amy@example.com"), WALKERS));
        // ben listens on the channel before sending, as the page itself does every ten seconds.
        server.act(ben, "chl", "{\"id\":\"" + WALKERS + "\"}");
        say(ben, WALKERS, "morning amy");
        waitFor("shown", () -> shownRow(talk, "morning amy") != null);

        type(talk, "morning ben");
        waitFor("sent", () -> last(talk).messageStatus == ChatMessage.STATUS_SENT);
        String mine = last(talk).messageId;
        // ben's receive reply for amy's own message makes that row show a read count of one.
        server.act(ben, "message_receive_rpl", "{\"msg_id\":\"" + mine + "\"}");
        waitFor("read count", () -> shownRow(talk, talk.getString(R.string.read_d, 1)) != null);

        // The own message's menu opens who read it.
        waitFor("row shown", () -> shownRow(talk, "morning ben") != null);
        // The own row's long-press menu is an AlertDialog; item 1 opens the page listing who read
        // the message.
        longPress(shownRow(talk, "morning ben"));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1);
        MessageReaderPage readers = next(talk, MessageReaderPage.class);
        waitFor("readers", () -> ((TextView) readers.findViewById(R.id.message_readers)).getText().toString().contains("Ben Okafor"));
    }

    static void longPress(View row) {
        // Tries each long-clickable view in the row in tree order and stops at the first one that
        // handles the press, then drains the looper so the menu shows.
        for (View v : all(row)) if (v.isLongClickable() && v.performLongClick()) break;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, parent-first list of v and all its descendants; a plain View yields just
     * itself.
     */
    static List<View> all(View v) {
        List<View> out = new java.util.ArrayList<>();
        out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(all(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void messageAwayFromThePageNotifiesAndOpensTheChannel() throws Exception {
        MainPage main = signedIn("amy@example.com");
        String amy = MyProfile.getMemberId();
        AppPreferences.putBoolean("noti_enable", true);
        AppPreferences.putBoolean("noti_vibrate", true);
        // A direct conversation with amy uses the channel id "u" followed by her member id.
        say(ben, "u" + amy, "are you there");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("are you there", shadowOf(n).getContentText().toString());
        // vibrate is set only because noti_vibrate was switched on above.
        assertTrue(n.vibrate != null);

        // The notification's pending intent carries the intent that opens the conversation, and
        // the page is built from it as a tap would.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        page = Robolectric.buildActivity(TalkPage.class, open).setup();
        TalkPage talk = joined(page.get());
        waitFor("shown", () -> shownRow(talk, "are you there") != null);
        waitFor("ping answered", () -> "".contentEquals(talk.getSupportActionBar().getSubtitle()));
        // Opening the conversation clears its notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Once the page is destroyed and notifications are switched off, a new message is still
        // stored (two rows) but posts no notification.
        page.pause().stop().destroy();
        AppPreferences.putBoolean("noti_enable", false);
        say(ben, "u" + amy, "never mind");
        waitFor("stored", () -> rows(talk).size() == 2);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void picturesFileAndLocationUploadThenSendAndOpenTheirPages() throws Exception {
        TalkPage talk = joined(openGroup(signedIn("amy@example.com"), WALKERS));
        java.io.File dir = new java.io.File(talk.getCacheDir(), "picked");
        dir.mkdirs();
        String[] picked = new String[2];
        // Two PNGs of 8x8 and 9x8 pixels, so the pictures differ; javax.imageio writes them on the
        // JVM that runs the test.
        for (int i = 0; i < 2; i++) {
            java.io.File f = new java.io.File(dir, "p" + i + ".png");
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8 + i, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
            picked[i] = f.getAbsolutePath();
        }
        // Two image paths, one file and one location make four messages: one per picture, one file
        // and one location.
        pick(talk, R.id.addon_image, new Intent().putExtra("all_path", picked));
        pick(talk, R.id.addon_file, new Intent().setData(android.net.Uri.fromFile(new java.io.File(picked[0]))));
        pick(talk, R.id.addon_location, new Intent().putExtra("lat", 25.04).putExtra("lng", 121.56).putExtra("title", "Park"));
        waitFor("all sent", () -> rows(talk).size() == 4 && rows(talk).stream().allMatch(m -> m.messageStatus == ChatMessage.STATUS_SENT));
        assertEquals(4, server.messages(WALKERS).size());
        // Every message but the location holds JSON with an "id", so the uploads finished before
        // the messages were sent.
        for (ChatMessage m : rows(talk))
            if (!m.messageType.equals(ChatMessage.TYPE_LOCATION)) assertTrue(m.messageData, new org.json.JSONObject(m.messageData).has("id"));

        waitFor("picture shown", () -> talk.messageListView.findViewById(R.id.message_image) != null);
        talk.messageListView.findViewById(R.id.message_image).performClick();
        ImageViewerPage viewer = next(talk, ImageViewerPage.class);
        // The subtitle reports the position within both pictures, hence the "/2" ending.
        assertTrue(viewer.getSupportActionBar().getSubtitle().toString().endsWith("/2"));
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.pager);
        // With two pages, 1 - current toggles between 0 and 1 whichever picture opened first.
        pager.setCurrentItem(1 - pager.getCurrentItem()); // swipe to the other picture
        View[] save = new View[1];
        waitFor("picture loaded", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); // Picasso hands results on after a delay
            // The save button is looked for only once it is enabled, which happens when its
            // picture has loaded.
            for (View v : all(pager)) if (v.getId() == R.id.imageviewer_saveimage && v.isEnabled()) save[0] = v;
            return save[0] != null;
        });
        save[0].performClick();
        assertEquals(viewer.getString(R.string.save_image_success), ShadowToast.getTextOfLatestToast());
        // Exactly one .jpg whose name does not start with "IMG_" appears under the app's path
        // prefix.
        assertEquals(1, new java.io.File(app.getPathPrefix()).listFiles((d, n) -> n.endsWith(".jpg") && !n.startsWith("IMG_")).length);
        waitFor("location shown", () -> shownRow(talk, "Park") != null);
        shownRow(talk, "Park").findViewById(R.id.message_location_title).performClick();
        LocationViewerPage map = next(talk, LocationViewerPage.class);
        // The map page receives the location's latitude from the row it was opened from.
        assertEquals(25.04, map.getIntent().getDoubleExtra("lat", 0), 1e-9);
    }

    /** Opens the input bar's addon panel, taps the button and returns the result as the picker would. */
    static void pick(TalkPage talk, int button, Intent result) {
        // The addon button sits in the input bar, which shows only after the chat panel is opened.
        if (!shown(talk, R.id.inputbar_addon_btn)) click(talk, R.id.talkpanel_chat);
        click(talk, R.id.inputbar_addon_btn);
        waitFor("addon panel", () -> shown(talk, button));
        click(talk, button);
        // Takes the picker intent the button started, then drains any other started activities so
        // a later next() call does not pick one of them up.
        Intent asked = shadowOf(talk).getNextStartedActivityForResult().intent;
        while (shadowOf(talk).getNextStartedActivity() != null) ;
        // Delivering RESULT_OK with the prepared intent stands in for the picker's answer; idling
        // runs the page's handling of it.
        shadowOf(talk).receiveResult(asked, android.app.Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsFailedResendAndCopy() throws Exception {
        MainPage main = signedIn("amy@example.com");
        com.bradeno.android.packet.Packet stuck = com.bradeno.android.packet.Packet.packingUp(main, ChatMessage.TYPE_TEXT, "stuck", WALKERS);
        // Stored directly as a sending message with nothing sending it, so opening the page shows
        // it as failed.
        new MessageDbManager(main).insertMessage(stuck); // stored as sending, its sender gone (the app was closed)
        say(ben, WALKERS, "copy me");
        TalkPage talk = joined(openGroup(main, WALKERS));
        waitFor("failed", () -> shownRow(talk, talk.getString(R.string.sending_failed)) != null);
        View failed = shownRow(talk, talk.getString(R.string.sending_failed));
        // The exclamation button opens a menu whose item 0 resends; the server then holds two
        // messages, "copy me" and the resent one.
        failed.findViewById(R.id.message_exclamation_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor("resent", () -> server.messages(WALKERS).size() == 2);
        waitFor("sent", () -> new MessageDbManager(talk).getMessage(stuck.getString("msg_id")).messageStatus == ChatMessage.STATUS_SENT);

        waitFor("received shown", () -> shownRow(talk, "copy me") != null);
        longPress(shownRow(talk, "copy me"));
        Bundle state = new Bundle(); // the page goes to the background with the menu open
        // Saving state while the menu is open and then writing the bundle into a Parcel would
        // throw if the saved state held values that cannot be parcelled.
        ReflectionHelpers.callInstanceMethod(talk, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        Parcel.obtain().writeBundle(state);
        // Item 0 of a received message's menu copies its text to the clipboard.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) talk.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void textSentWhileOfflineFailsAndResendDeliversItOnceTheNetworkIsBack() throws Exception {
        MainPage main = signedIn("amy@example.com");
        String amy = MyProfile.getMemberId();
        TalkPage talk = joined(openGroup(main, WALKERS));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // Keeps the connected network info so it can be restored after the offline part.
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Dropping the member's sockets at the server, together with the disconnected network,
        // leaves the page no way to send.
        server.dropSockets(amy);
        type(talk, "while offline");
        // The wait allows up to 50 s, longer than the default, for the send to give up and show as
        // failed.
        waitFor("sending failed", 50000, () -> shownRow(talk, talk.getString(R.string.sending_failed)) != null);

        network.setActiveNetworkInfo(up);
        shownRow(talk, talk.getString(R.string.sending_failed)).findViewById(R.id.message_exclamation_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor("online again", () -> server.isOnline(amy));
        waitFor("delivered", () -> server.messages(WALKERS).toString().contains("while offline"));
        waitFor("sent", () -> last(talk).messageStatus == ChatMessage.STATUS_SENT);
        // After reconnecting and resending, only one socket stays open at the server.
        assertEquals(1, server.socketsOpen());
    }

    @Test
    public void subtitleShowsOnlineCountListensEvery10sAndTabsSwitch() throws Exception {
        MainPage main = signedIn("amy@example.com");
        // This channel is opened and left first so the walkers page later shows a tab for it.
        TalkPage owls = joined(openGroup(main, "25b06380747af781a8fb1ef6"));
        owls.finish();
        left(owls);
        TalkPage talk = joined(openGroup(main, WALKERS));
        // Alone in the channel, the subtitle shows an online count of one; it rises to two once
        // ben listens.
        waitFor("own count", () -> talk.getString(R.string.talkpage_online_count, 1).equals(talk.getSupportActionBar().getSubtitle()));
        server.act(ben, "chl", "{\"id\":\"" + WALKERS + "\"}");
        waitFor("gsu", () -> talk.getString(R.string.talkpage_online_count, 2).equals(talk.getSupportActionBar().getSubtitle()));
        int listens = server.heard(MyProfile.getMemberId(), "chl");
        // Advancing the looper ten seconds must send another "chl", counted at the server beyond
        // the earlier number.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        waitFor("listened again", () -> server.heard(MyProfile.getMemberId(), "chl") > listens);

        for (View tab : all(talk.talkPageIndicator))
            if (tab instanceof TextView && "Night Owls".contentEquals(((TextView) tab).getText())) tab.performClick();
        // Tapping the tab switches the same page to the other channel, changing its session id and
        // title, and then joins it.
        assertEquals("25b06380747af781a8fb1ef6", talk.getSessionId());
        assertEquals("Night Owls", talk.getSupportActionBar().getTitle());
        joined(talk);
    }

    @Test
    public void menuFavouriteFollowExpandAndLeavingAsksOnceToFollow() throws Exception {
        MainPage main = signedIn("amy@example.com");
        String amy = MyProfile.getMemberId();
        TalkPage talk = joined(openGroup(main, WALKERS));
        // Each favourite toggle asks for confirmation; the first adds the channel, the second
        // removes it again.
        shadowOf(talk).clickMenuItem(R.id.action_favorite);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(talk.favoriteStore.existsChannel(WALKERS));
        shadowOf(talk).clickMenuItem(R.id.action_favorite);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(talk.favoriteStore.existsChannel(WALKERS));

        shadowOf(talk).clickMenuItem(R.id.menu_expand);
        shadowOf(Looper.getMainLooper()).idle();
        // The expand menu item puts TalkAddonFragment in place under the "full_fragment" tag.
        assertTrue(talk.fragmentManager.findFragmentByTag("full_fragment") instanceof com.bradeno.android.fragment.talkpage.TalkAddonFragment);

        shadowOf(talk).clickMenuItem(R.id.action_follow);
        assertTrue(talk.channel.follow);
        // Because the channel is followed, home closes the page at once without the follow prompt.
        shadowOf(talk).clickMenuItem(android.R.id.home); // followed: not asked
        left(talk);
        waitFor("followed", () -> server.follows(amy, WALKERS));
        assertTrue(talk.channelStore.getChannel(WALKERS).follow);

        TalkPage owls = joined(openGroup(main, "25b06380747af781a8fb1ef6"));
        waitFor("listened", () -> owls.getString(R.string.talkpage_online_count, 1).equals(owls.getSupportActionBar().getSubtitle()));
        shadowOf(owls).clickMenuItem(android.R.id.home);
        // An unfollowed channel asks to follow when leaving; the negative button keeps the page
        // open.
        assertEquals(owls.getString(R.string.ask_follow_channel), dialog().getTitleView().getText().toString());
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(owls.isFinishing());
        shadowOf(owls).clickMenuItem(android.R.id.home); // asked once only
        left(owls);
        // The second home press finishes without asking, and the channel is not left followed at
        // the server.
        waitFor("unfollowed sent", () -> !server.follows(amy, "25b06380747af781a8fb1ef6"));
    }

    @Test
    public void backClosesOnePanelAtATime() throws Exception {
        TalkPage talk = joined(openGroup(signedIn("amy@example.com"), WALKERS));
        click(talk, R.id.talkpanel_chat);
        click(talk, R.id.inputbar_addon_btn);
        waitFor("addon panel", () -> shown(talk, R.id.addon_image));
        // Each back press closes one layer: first the addon panel, then the input bar back to the
        // chat panel, and only the third finishes the page.
        talk.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(talk, R.id.addon_image));
        assertTrue(shown(talk, R.id.inputbar_textfield));
        talk.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(talk, R.id.talkpanel_chat));
        assertFalse(talk.isFinishing());
        talk.onBackPressed();
        assertTrue(talk.isFinishing());
    }

    @Test
    public void joinRetriesStopWhenThePageCloses() throws Exception {
        MainPage main = signedIn("amy@example.com");
        String gone = "5c0ffee5c0ffee5c0ffee5c0"; // still stored here, no longer at the server
        joined(gone, "Old Walkers");
        // The page tries to join a channel the server refuses; the subtitle is cleared so the next
        // try is noticed when it sets a new one.
        page = Robolectric.buildActivity(TalkPage.class, new Intent(main, TalkPage.class).putExtra("channel_id", gone)).setup();
        TalkPage talk = page.get();
        android.support.v7.app.ActionBar bar = talk.getSupportActionBar();
        bar.setSubtitle(null);
        waitFor("join tried again", () -> bar.getSubtitle() != null);
        // Real time is slept, not looper time, so the delay before the next try passes before the
        // looper is drained.
        Thread.sleep(200); // refused, the next try waits
        shadowOf(Looper.getMainLooper()).idle();
        talk.finish();
        page.pause().stop().destroy();
        // After finish and destroy, the subtitle is cleared again; if it is still null after a
        // further second, no try ran after the page closed.
        bar.setSubtitle(null);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(bar.getSubtitle());
    }

    @Test
    public void scrollCallbacksNearTheTopStartOneLoad() throws Exception {
        MainPage main = signedIn("amy@example.com");
        for (int i = 1; i <= 10; i++) say(ben, WALKERS, "walk " + i);
        TalkPage talk = joined(openGroup(main, WALKERS));
        waitFor("list shown", () -> shownRow(talk, "walk 10") != null);
        // Reads the list's private loading flag by reflection and waits until the first load's
        // pause has cleared it.
        waitFor("the first load's pause to end", () -> !(Boolean) ReflectionHelpers.getField(talk.messageListView, "loading"));
        int[] loads = {0};
        talk.messageListView.setOnLoadMoreListener(first -> loads[0]++);
        // Four callbacks, as the first visible row goes 3, 2, 1, 0 with 10 of 20 rows shown, must
        // start exactly one load between them.
        for (int first = 3; first >= 0; first--) talk.messageListView.onScroll(talk.messageListView, first, 10, 20);
        assertEquals(1, loads[0]);
    }
}
