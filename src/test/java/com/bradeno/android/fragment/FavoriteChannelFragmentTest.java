/*
 * Checks the favorites tab end to end. Channels are saved straight into the local ORM store, then
 * the tab must list them newest first. Tapping a row must start TalkPage for that channel. A long
 * press, once its dialog is confirmed, must remove the row from both the list and the store.
 */
package com.bradeno.android.fragment;

import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;
import com.bradeno.android.db.ChannelOrmDao;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.page.MainPage;
import com.bradeno.android.page.TalkPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FavoriteChannelFragmentTest extends AppTestBase {
    static final String WALKERS = "7fe753ea7beafdc37a7c8480", OWLS = "25b06380747af781a8fb1ef6";

    /**
     * Every field except id, name and time is fixed, with an empty description and one image id.
     * Time is in milliseconds, so a favorite saved with 2000 is newer than one saved with 1000.
     */
    private static void saveFavorite(ChannelOrmDao favorites, String id, String name, long time) {
        ChannelItem item = new ChannelItem();
        item.id = id;
        item.name = name;
        item.description = "";
        item.imageId = "53738e148d4bc91114a715c3";
        item.time = new Date(time);
        favorites.saveChannel(item);
    }

    private static String nameAt(ListView list, int position) {
        return ((ChannelItem) list.getItemAtPosition(position)).name;
    }

    @Test
    public void listsNewestFirstTapOpensTalkPageLongPressRemoves() {
        signIn("amy@example.com", "secret1");
        ChannelOrmDao favorites = new ChannelOrmDao(app);
        saveFavorite(favorites, WALKERS, "Morning Walkers", 1000);
        saveFavorite(favorites, OWLS, "Night Owls", 2000);
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        tab(main, 3);
        ListView list = fragment(main, FavoriteChannelFragment.class).getListView();
        assertEquals(2, list.getCount());
        // Night Owls was saved at 2000 and Morning Walkers at 1000, so the newer one must be at
        // position 0.
        assertEquals("Night Owls", nameAt(list, 0));
        assertEquals("Morning Walkers", nameAt(list, 1));

        clickRow(list, 0);
        assertEquals(OWLS, started(main, TalkPage.class).getStringExtra("channel_id"));
        assertEquals(0, new ChannelDbManager(main).getChannel(OWLS).type);

        // The listener is called directly with row 1's view, position 1 and id 0. It must return
        // true, having consumed the press, and the MaterialDialog it opens is confirmed through
        // its positive button.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Removal ends asynchronously, so the count is polled rather than asserted at once.
        // Afterwards the store itself must hold only the remaining channel.
        waitFor("removed", () -> list.getCount() == 1);
        assertEquals("Night Owls", nameAt(list, 0));
        assertEquals(1, favorites.getAllChannels().size());
    }
}
