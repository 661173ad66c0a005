/*
 * Opens a TalkPage on a joined group, taps the camera button and recreates the activity as a
 * rotation would. Then row 0 of the photo source list is picked. The request code started must be
 * MessageAddonFragment.REQUEST_IMAGE, which shows the list survived and now serves the recreated
 * page.
 */
package com.bradeno.android.fragment.talkpage;

import android.content.Intent;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.page.TalkPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class TalkPanelFragmentTest extends AppTestBase {

    @Test
    public void photoSourceListOutlivesARotationAndServesTheNewPage() {
        signIn("amy@example.com", "secret1");
        joined("7fe753ea7beafdc37a7c8480", "Morning Walkers");
        Intent open = new Intent(app, TalkPage.class).putExtra("channel_id", "7fe753ea7beafdc37a7c8480");
        ActivityController<TalkPage> talk = Robolectric.buildActivity(TalkPage.class, open).setup();
        click(talk.get(), R.id.talkpanel_camera);
        assertEquals(MessageAddonFragment.REQUEST_IMAGE, pickFromList(recreated(talk), 0));
    }
}
