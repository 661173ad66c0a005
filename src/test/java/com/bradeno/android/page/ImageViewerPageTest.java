/*
 * One test: an image message whose data id is gone/1 is stored in the local message table of a
 * joined channel, and the image viewer is then opened with img_id gone. The test waits until the
 * loading indicator is hidden and the helper's passes() condition holds, then expects the save
 * button to be disabled. This covers a picture the server cannot supply: loading must end instead
 * of spinning forever, and saving must stay off.
 */
package com.bradeno.android.page;

import android.content.Intent;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.db.MessageDbManager;
import com.bradeno.android.message.ChatMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;

public class ImageViewerPageTest extends AppTestBase {

    @Test
    public void aPictureTheServerCannotGiveStopsItsSpinner() throws Exception {
        signIn("amy@example.com", "secret1");
        joined("7fe753ea7beafdc37a7c8480", "Morning Walkers");
        new MessageDbManager(app).insertMessage(new JSONObject().put("channel_id", "7fe753ea7beafdc37a7c8480").put("msg_id", "m1")
                .put("status", ChatMessage.STATUS_RECEIVED).put("time", 1).put("type", ChatMessage.TYPE_IMAGE)
                .put("data", "{\"id\": \"gone/1\"}").put("member_id", server.memberIdOf("ben@example.com")));
        Intent open = new Intent(app, ImageViewerPage.class).putExtra("channel_id", "7fe753ea7beafdc37a7c8480").putExtra("img_id", "gone");
        ImageViewerPage page = Robolectric.buildActivity(ImageViewerPage.class, open).setup().get();
        waitFor("the spinner to stop", () -> passes() && !shown(page, R.id.loading)); // Picasso hands results on after a delay
        assertFalse(page.findViewById(R.id.imageviewer_saveimage).isEnabled());
    }
}
