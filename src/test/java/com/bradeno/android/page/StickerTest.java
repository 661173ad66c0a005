/*
 * Covers getting sticker sets, picking stickers in a channel, and showing sticker messages. enter
 * opens TalkPage for a joined group from MainPage, picker opens the set bar, download unpacks a
 * set into the app's files directory, and stickerRow waits for a message row whose picture has
 * loaded. The tests follow the set list through its detail page and download, then the picker's
 * tabs, sending and history. They also cover a set folder with no thumbnails, a sticker from
 * another member whose set was never downloaded, sticker ids made of two or three parts, and the
 * order of the history list.
 */
package com.bradeno.android.page;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.adapter.StickerThumbnailAdapter;
import com.bradeno.android.item.StickerSet;
import com.bradeno.android.message.ChatMessage;
import com.bradeno.android.message.StickerMessageView;
import com.google.gson.JsonObject;
import com.valravio.core.database.StickerDbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sticker sets, the picker in a channel, sticker rows, and the rules they rest on. */
public class StickerTest extends AppTestBase {
    /**
     * GROUP and SET are ids the stub server knows; SET's pictures include 5_2.png, which is used
     * as the three-part id.
     */
    static final String GROUP = "7fe753ea7beafdc37a7c8480", SET = "2fa70034a4fb7e0942d30454";

    /** Enters the group as its profile's join button does. */
    static ActivityController<TalkPage> enter(MainPage main, String groupId) {
        joined(groupId, "Morning Walkers");
        Intent intent = new Intent(main, TalkPage.class);
        intent.putExtra("channel_id", groupId);
        main.startActivity(intent);
        // The page is built from the intent main actually started, so the channel_id extra reaches
        // it; setup takes it through to resumed.
        return Robolectric.buildActivity(TalkPage.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Opens the picker from the talk panel. */
    static LinearLayout picker(TalkPage talk) {
        click(talk, R.id.talkpanel_sticker);
        // The bar's children carry tags: "history", one tag per downloaded set id, and "addmore".
        return (LinearLayout) talk.findViewById(R.id.stickerset_bar);
    }

    /** Downloads and unpacks the set as StickerSetDetailPage's task does. */
    void download(String setId) {
        StickerSet set = new StickerSet(app);
        set.id = setId;
        // The set's zip is fetched through getZipFile and unpacked under sticker/<id> in the files
        // directory, as the assertions in the first test expect.
        set.unZip(set.getZipFile());
    }

    /** The shown sticker row of the message with that sticker id, once its picture is in. */
    static ImageView stickerRow(TalkPage talk, String stickerId) {
        ListView list = (ListView) talk.findViewById(R.id.talkpage_message_list);
        ImageView[] found = new ImageView[1];
        waitFor("the sticker row of " + stickerId, () -> {
            passes();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child i is at adapter position getFirstVisiblePosition() + i, because the list
                // only has child views for the rows on screen.
                Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                ImageView picture = (ImageView) list.getChildAt(i).findViewById(R.id.message_sticker);
                // The sticker id is matched as a substring of messageData, and the row counts only
                // once its picture has a drawable.
                if (item instanceof StickerMessageView && ((ChatMessage) item).messageData.contains(stickerId)
                        && picture != null && picture.getDrawable() != null) found[0] = picture;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void addMoreOpensSetListAndDetailDownloadsSetAndMarksIt() {
        ActivityController<TalkPage> channel = enter(signIn("amy@example.com", "secret1"), GROUP);
        TalkPage talk = channel.get();
        picker(talk).findViewWithTag("addmore").performClick();
        StickerSetListPage list = next(talk, StickerSetListPage.class);
        // Pausing and stopping the channel page copies it being covered by the set list, which
        // makes the later restart and resume meaningful.
        channel.pause().stop();
        ListView sets = (ListView) list.findViewById(android.R.id.list);
        // The stub server offers exactly two sets, and the first one is SET.
        waitFor("the sets", () -> sets.getAdapter() != null && sets.getAdapter().getCount() == 2);
        shadowOf(sets).performItemClick(0);

        StickerSetDetailPage detail = next(list, StickerSetDetailPage.class);
        waitFor("name, publisher, thumbnail and preview", () -> passes() && shown(detail, R.id.sticketdetail_preview)
                && shown(detail, R.id.stickerdetail_thumbnail) && shown(detail, R.id.stickerdetail_publisher));
        assertEquals("Plain Shapes", ((TextView) detail.findViewById(R.id.stickerdetail_name)).getText().toString());
        assertEquals("Stand-in Studio", ((TextView) detail.findViewById(R.id.stickerdetail_publisher)).getText().toString());
        click(detail, R.id.stickerdetail_downlaod_btn);
        waitFor("the download", detail::isFinishing);
        File dir = new File(app.getFilesDir(), "sticker/" + SET);
        // TreeSet ignores the order File.list returns; 5_2.png shows that three-part sticker ids
        // map to a file named after the last two parts.
        Set<String> pictures = new TreeSet<>(Arrays.asList("1.png", "2.png", "3.png", "4.png", "5_2.png"));
        assertEquals(pictures, new TreeSet<>(Arrays.asList(new File(dir, "image").list())));
        assertEquals(pictures, new TreeSet<>(Arrays.asList(new File(dir, "thumbnail").list())));
        assertTrue(new File(dir, "icon.png").isFile());

        shadowOf(sets).performItemClick(0);
        StickerSetDetailPage again = next(list, StickerSetDetailPage.class);
        TextView button = (TextView) again.findViewById(R.id.stickerdetail_downlaod_btn);
        // The button only becomes visible once the page has checked the stored set, and it must
        // then read as downloaded and be disabled.
        waitFor("the set shown as downloaded", () -> shown(again, R.id.stickerdetail_downlaod_btn));
        assertEquals(app.getString(R.string.sticker_downloaded), button.getText().toString());
        assertFalse(button.isEnabled());
        again.finish();
        list.finish();
        // Restarting and resuming the channel page is what rebuilds the picker, so the new set's
        // tab should appear without reopening it.
        channel.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the picker shows the new set", talk.findViewById(R.id.stickerset_bar).findViewWithTag(SET));
    }

    @Test
    public void pickerShowsSetsAndHistoryAndTappedPreviewSendsSticker() {
        MainPage main = signIn("amy@example.com", "secret1");
        download(SET);
        TalkPage talk = enter(main, GROUP).get();
        LinearLayout bar = picker(talk);
        List<Object> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) tabs.add(bar.getChildAt(i).getTag());
        // Tab order is the history tab, the downloaded sets, then the add-more tab.
        assertEquals(Arrays.asList("history", SET, "addmore"), tabs);
        GridView grid = (GridView) talk.findViewById(R.id.sticker_grid);
        // The picker opens on the history tab, which is empty before anything has been sent.
        assertEquals(0, grid.getAdapter().getCount());

        bar.findViewWithTag(SET).performClick();
        assertEquals(5, grid.getAdapter().getCount());
        // Position 4 is the fifth picture; its id is the set id plus _5_2.
        String id = SET + "_5_2";
        assertEquals(id, grid.getAdapter().getItem(4));
        // The grid's item-click path does not need a view, so null stands in for it.
        grid.performItemClick(null, 4, 4);
        ImageView preview = (ImageView) talk.findViewById(R.id.sticker_preview);
        waitFor("the preview", () -> passes() && preview.isShown() && preview.getDrawable() != null);
        click(talk, R.id.sticker_preview);

        stickerRow(talk, id);
        // Sending puts the sticker at the top of the used history.
        assertEquals(id, new StickerDbManager(app).getList().get(0));
        // The grid is removed from the page when the picker closes, so findViewById returns null.
        waitFor("the picker to close", () -> talk.findViewById(R.id.sticker_grid) == null);
        picker(talk);
        GridView history = (GridView) talk.findViewById(R.id.sticker_grid);
        assertEquals(id, history.getAdapter().getItem(0));
    }

    /** A set folder with no thumbnail folder in it (its unpacking cut short) shows an empty grid. */
    @Test
    public void setWithoutThumbnailsShowsAnEmptyGrid() {
        MainPage main = signIn("amy@example.com", "secret1");
        // mkdirs makes an empty set folder with no image or thumbnail subfolders, and it returns
        // true only because the folder did not exist before.
        assertTrue(new File(app.getFilesDir(), "sticker/" + SET).mkdirs());
        TalkPage talk = enter(main, GROUP).get();
        picker(talk).findViewWithTag(SET).performClick();
        assertEquals(0, ((GridView) talk.findViewById(R.id.sticker_grid)).getAdapter().getCount());
    }

    @Test
    public void stickerFromAnotherMemberShowsWithoutTheSet() {
        String ben = server.memberIdOf("ben@example.com"), id = SET + "_5_2";
        JsonObject message = new JsonObject();
        message.addProperty("channel_id", GROUP);
        message.addProperty("msg_id", UUID.randomUUID().toString());
        message.addProperty("type", ChatMessage.TYPE_STICKER);
        // data is itself a JSON string, built by hand, with the sticker id inside.
        message.addProperty("data", "{\"sticker_id\":\"" + id + "\"}");
        server.act(ben, "message_send", message);

        TalkPage talk = enter(signIn("amy@example.com", "secret1"), GROUP).get();
        stickerRow(talk, id);
        // The row's picture loaded while no set folder exists, so it did not come from a
        // downloaded set.
        assertFalse(new File(app.getFilesDir(), "sticker/" + SET).exists());
    }

    @Test
    public void stickerIdsOfTwoAndThreePartsMapToTheSetsPictures() {
        MainPage main = signIn("amy@example.com", "secret1");
        download(SET);
        List<String> ids = Arrays.asList(SET + "_1", SET + "_5_2");
        // The list is copied into a new ArrayList so the adapter never holds the fixed-size list
        // from Arrays.asList.
        StickerThumbnailAdapter cells = new StickerThumbnailAdapter(main, new ArrayList<>(ids));
        for (int i = 0; i < ids.size(); i++) {
            ImageView cell = (ImageView) cells.getView(i, null, new FrameLayout(main)).findViewById(R.id.sticker_thumbnail);
            StickerMessageView row = new StickerMessageView(main);
            row.senderId = server.memberIdOf("ben@example.com");
            row.messageStatus = ChatMessage.STATUS_RECEIVED;
            row.messageData = "{\"sticker_id\":\"" + ids.get(i) + "\"}";
            // Each id is checked in both places a sticker appears: as a picker thumbnail and as a
            // received message row built by hand.
            ImageView picture = (ImageView) row.createView().findViewById(R.id.message_sticker);
            waitFor("the pictures of " + ids.get(i), () -> passes() && cell.getDrawable() != null && picture.getDrawable() != null);
        }
    }

    @Test
    public void historyPutsTheLastUsedStickerFirst() {
        StickerDbManager history = new StickerDbManager(app);
        history.updateSticker("a_1", 1000);
        history.updateSticker("b_2", 2000);
        // Using a_1 again at 3000 replaces its earlier time, so the latest uses are a_1 3000,
        // c_3_2 2500 and b_2 2000, and the list is ordered newest first.
        history.updateSticker("a_1", 3000);
        history.updateSticker("c_3_2", 2500);
        assertEquals(Arrays.asList("a_1", "c_3_2", "b_2"), history.getList());
    }
}
