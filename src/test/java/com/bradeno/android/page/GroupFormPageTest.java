/*
 * Robolectric tests that drive the group form and then check what the fake server and the local
 * channel table hold. Each test reaches the form through openForm, which signs in and taps the
 * main page's create button. Fields are filled through type, and field errors are read back
 * through error. A picture is chosen by choosePicture, which hands back the intent the form
 * started so the test can answer it with receiveResult. A location is chosen by tickLocation and
 * returnResult: the select page is built from the form's own intent, and its result code and
 * intent are passed back to the form.
 */
package com.bradeno.android.page;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupFormPageTest extends AppTestBase {

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * String.valueOf turns a field with no error into the text "null" instead of throwing, so
     * assertEquals always compares two strings.
     */
    private static String error(Activity page, int id) {
        return String.valueOf(((EditText) page.findViewById(id)).getError());
    }

    /**
     * The email picks the account and the password is the same for every account; next returns the
     * GroupFormPage that the create button started.
     */
    private GroupFormPage openForm(String email) {
        MainPage main = signIn(email, "secret1");
        click(main, R.id.fab_action_create_new_group);
        return next(main, GroupFormPage.class);
    }

    /** Picks item `which` of the thumbnail's list (0 gallery, 1 camera); returns the request started. */
    private static Intent choosePicture(GroupFormPage form, int which) {
        click(form, R.id.groupform_thumbnail);
        // This must be the list that the thumbnail click just opened; clickOnItem picks by
        // position, so the meaning of 0 and 1 depends on the order of the list's items.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // getNextStartedActivity consumes the started intent, so a second call would not return
        // the same request.
        return shadowOf(form).getNextStartedActivity();
    }

    private static void writePicture(File file) throws IOException {
        // The parent directory may not exist yet, for example under the app's path prefix, so it
        // is created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real, decodable 64x64 JPEG at quality 90, which gives the preview something
            // to load.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Ticks the location box and returns SelectLocationPage as the form opened it. */
    private static SelectLocationPage tickLocation(GroupFormPage form) {
        // performClick ticks the box; the looper is then drained so that whatever the form posts
        // in response runs before the started intent is read.
        form.findViewById(R.id.groupform_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(SelectLocationPage.class.getName(), started.getComponent().getClassName());
        // The page is built from the exact intent the form started, so select.getIntent() later
        // matches the form's pending request.
        return Robolectric.buildActivity(SelectLocationPage.class, started).setup().get();
    }

    private static void returnResult(GroupFormPage form, SelectLocationPage select) {
        // receiveResult finds the form's request by matching this intent, then delivers whatever
        // result code and data the select page set, including a cancel.
        shadowOf(form).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** The device's media provider, asked to scan a camera intent's file:// output (target SDK below 30). */
    public static class MediaScanner extends ContentProvider {
        /**
         * Every method call gets the same bundle, holding one fixed content Uri under
         * EXTRA_STREAM, whatever method or arguments are passed.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * query, getType, insert, delete and update answer null or 0, so call is the only
         * operation that returns data.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void createPrivateGroupWithCameraPictureAndPlaceOpensItsTalkPage() throws IOException {
        // A GPS fix at latitude 25.1, longitude 121.4; the select page starts there, and the
        // server later stores it as [121.4,25.1], longitude first.
        fix(LocationManager.GPS_PROVIDER, 25.1, 121.4, System.currentTimeMillis());
        // Registers MediaScanner under MediaStore.AUTHORITY, so the form's calls to that authority
        // reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        GroupFormPage form = openForm("amy@example.com");
        type(form, R.id.groupform_name, "Hill Climbers");
        type(form, R.id.groupform_description, "Up and down");

        ImageView thumbnail = (ImageView) form.findViewById(R.id.groupform_thumbnail);
        // The placeholder is kept so the wait below can tell when a loaded preview has replaced
        // it.
        Drawable placeholder = thumbnail.getDrawable();
        Intent camera = choosePicture(form, 1);
        // The file is written after the camera request was started and before its result arrives;
        // the result itself carries null data.
        writePicture(new File(app.getPathPrefix(), "tmp.jpg"));
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        // Each poll advances the main looper by 200 ms and then checks whether the drawable has
        // changed.
        waitFor("the preview", () -> { // Picasso hands results on in batches, 200 ms apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return thumbnail.getDrawable() != null && thumbnail.getDrawable() != placeholder;
        });

        ((Spinner) form.findViewById(R.id.groupform_type)).setSelection(1);
        // setSelection(1) picks the second type entry; draining the looper runs the selection
        // callback, which is what shows the password field.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(form, R.id.groupform_password));
        type(form, R.id.groupform_password, "pw1234");
        type(form, R.id.groupform_confirm_password, "pw1234");

        // Accepting on the select page without moving the map returns the starting fix, so the
        // form's map centres at latitude 25.1.
        SelectLocationPage select = tickLocation(form);
        shadowOf(select).clickMenuItem(R.id.menu_accept);
        returnResult(form, select);
        assertTrue(shown(form, R.id.map_wrapper));
        assertEquals(25.1, form.map.getCameraPosition().target.latitude, 1e-9);

        click(form, R.id.groupform_accept);
        TalkPage talk = next(form, TalkPage.class);
        JsonObject group = server.groupNamed("Hill Climbers").getAsJsonObject();
        assertEquals(group.get("id").getAsString(), talk.getIntent().getStringExtra("channel_id"));
        // Description, type, password and location are joined into one string; the location prints
        // as a JSON array with longitude first, so 121.4 comes before 25.1.
        assertEquals("Up and down private pw1234 [121.4,25.1]", group.get("description").getAsString() + " " + group.get("type").getAsString()
                + " " + group.get("password").getAsString() + " " + group.get("location"));
        assertNotEquals("53738e148d4bc91114a715c3", group.get("image_id").getAsString());
        // Besides the server, the local ChannelDbManager must hold the new channel under the
        // server's id and name.
        assertEquals("Hill Climbers", new ChannelDbManager(app).getChannel(group.get("id").getAsString()).name);
    }

    @Test
    public void cancelledLocationOrPictureKeepsPickedPicture() throws IOException {
        GroupFormPage form = openForm("amy@example.com");
        File picture = new File(app.getCacheDir(), "picked.jpg");
        writePicture(picture);
        Intent pick = choosePicture(form, 0);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertNotNull(form.imagePath);

        SelectLocationPage select = tickLocation(form);
        // Home leaves the select page without accepting; after its result is delivered, the
        // checkbox must be unticked again while the picture stays.
        shadowOf(select).clickMenuItem(android.R.id.home);
        returnResult(form, select);
        assertFalse(((CheckBox) form.findViewById(R.id.groupform_location)).isChecked());
        assertNotNull(form.imagePath);

        // A cancelled second gallery pick must not clear the picture chosen earlier.
        shadowOf(form).receiveResult(choosePicture(form, 0), Activity.RESULT_CANCELED, null);
        assertNotNull(form.imagePath);
    }

    @Test
    public void pictureSourceListOutlivesARotationAndServesTheNewPage() {
        signIn("amy@example.com", "secret1");
        // The form is built directly rather than through the main page, so the ActivityController
        // can be recreated.
        ActivityController<GroupFormPage> form = Robolectric.buildActivity(GroupFormPage.class).setup();
        click(form.get(), R.id.groupform_thumbnail);
        // The list opened before recreation is picked from on the recreated page, and the request
        // it starts must use GroupFormPage.requestPickImage.
        assertEquals(GroupFormPage.requestPickImage, pickFromList(recreated(form), 0));
    }

    @Test
    public void duplicateNameShowsItsDialog() {
        GroupFormPage form = openForm("amy@example.com");
        // The name is expected to already exist in the fake server's data, so accepting leads to
        // the duplicate-name dialog.
        type(form, R.id.groupform_name, "Night Owls");
        type(form, R.id.groupform_description, "Another one");
        click(form, R.id.groupform_accept);
        waitFor("the duplicate-name dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(form.getString(R.string.duplicated_group_name),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // The form stays open after the refusal, so the user can change the name.
        assertFalse(form.isFinishing());
    }

    @Test
    public void eachRefusalShowsItsMessageAndSendsNothing() {
        GroupFormPage form = openForm("amy@example.com");
        String required = form.getString(R.string.this_field_is_required);

        // A two-letter name padded with spaces is refused with the same required-field message as
        // an empty one.
        type(form, R.id.groupform_name, " ab ");
        type(form, R.id.groupform_description, "Fine");
        click(form, R.id.groupform_accept);
        assertEquals(required, error(form, R.id.groupform_name));

        type(form, R.id.groupform_name, "abc");
        // A description of only spaces counts as empty.
        type(form, R.id.groupform_description, "  ");
        click(form, R.id.groupform_accept);
        assertEquals(required, error(form, R.id.groupform_description));

        type(form, R.id.groupform_description, "Fine");
        ((Spinner) form.findViewById(R.id.groupform_type)).setSelection(1);
        // After switching to the second type entry, an empty password is refused on the password
        // field.
        shadowOf(Looper.getMainLooper()).idle();
        click(form, R.id.groupform_accept);
        assertEquals(required, error(form, R.id.groupform_password));

        type(form, R.id.groupform_password, "pw1234");
        // Matching lengths are not enough: pw1234 against pw12345 gives the mismatch error on the
        // confirm field.
        type(form, R.id.groupform_confirm_password, "pw12345");
        click(form, R.id.groupform_accept);
        assertEquals(form.getString(R.string.password_dont_match), error(form, R.id.groupform_confirm_password));

        // After all four refusals, no progress dialog was shown, no group named abc reached the
        // server, and no page was started.
        assertNull(form.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        assertNull(server.groupNamed("abc"));
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void moderatorEditsPrivateGroupFromTalkPageAddonPanel() {
        // A second account, which must be allowed to edit this group, joins it locally before its
        // TalkPage is opened by channel id.
        signIn("ben@example.com", "secret1");
        joined("e8415b1cc42913aa91c6e1cc", "Secret Garden");
        Intent open = new Intent(app, TalkPage.class).putExtra("channel_id", "e8415b1cc42913aa91c6e1cc");
        TalkPage talk = Robolectric.buildActivity(TalkPage.class, open).setup().get();
        waitFor("the channel to be joined", () -> talk.channelJoined);
        shadowOf(talk).clickMenuItem(R.id.menu_expand);
        // menu_expand opens the add-on panel, and the looper is drained so the edit button is laid
        // out and shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(talk, R.id.talk_addon_edit_group));
        click(talk, R.id.talk_addon_edit_group);
        GroupFormPage form = next(talk, GroupFormPage.class);
        EditText name = (EditText) form.findViewById(R.id.groupform_name);
        // The group's details arrive asynchronously, so the test waits until the name field holds
        // the loaded name.
        waitFor("the group to load", () -> name.getText().toString().equals("Secret Garden"));
        assertEquals("Members only", ((EditText) form.findViewById(R.id.groupform_description)).getText().toString());
        // Position 1 is the same type entry that makes a group private in the first test, and the
        // location box is ticked for a group that has a place.
        assertEquals(1, ((Spinner) form.findViewById(R.id.groupform_type)).getSelectedItemPosition());
        assertTrue(((CheckBox) form.findViewById(R.id.groupform_location)).isChecked());

        type(form, R.id.groupform_description, "Members only, bring tea");
        click(form, R.id.groupform_accept);
        waitFor("the form to close", form::isFinishing);
        JsonObject group = server.groupNamed("Secret Garden").getAsJsonObject();
        assertEquals("Members only, bring tea", group.get("description").getAsString());
        // Only the description was edited, so the password stored on the server is left as it was.
        assertEquals("garden", group.get("password").getAsString());
    }
}
