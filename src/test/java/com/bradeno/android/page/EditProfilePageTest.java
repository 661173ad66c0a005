/*
 * Tests Amy's profile form. Edits are saved through the stub server, read back from it as JSON,
 * and must appear on MePage once the form closes. A photo comes either from an image picker,
 * answered with a content uri whose bytes are registered on the resolver, or from the camera. For
 * the camera, MediaProvider takes the media store's authority, so the test learns which file the
 * app asked to scan and fills it. Other tests cover a gender value with no spinner row, a rotation
 * while the photo source list is up, and refusal of a blank first name.
 */
package com.bradeno.android.page;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.item.Profile;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import static com.bradeno.android.page.MePageTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditProfilePageTest extends AppTestBase {
    /** The device's media provider as the platform uses it for a camera given a file uri: the file is scanned. */
    public static final class MediaProvider extends ContentProvider {
        /**
         * This is static so the test body can read the path after the app's call. It holds the
         * last path passed to call.
         */
        static File scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * Any bytes will do here. A saved image id that differs from DEFAULT_IMAGE shows that a photo
     * was uploaded.
     */
    private static final byte[] PHOTO = "a photo".getBytes();
    private static final String DEFAULT_IMAGE = "53738e148d4bc91114a715c3";
    /**
     * This pattern matches the text the form shows in its birth date field, day / short month /
     * year, so shown and saved dates can be compared.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd / MMM / yyyy");
    /**
     * openForm sets this, so a test can check MePage after the form closes.
     */
    private MePage me;

    /** Amy's profile form, opened from MePage and loaded. */
    private EditProfilePage openForm() {
        me = MePageTest.openMePage(signIn("amy@example.com", "secret1"));
        click(me, R.id.me_my_profile);
        EditProfilePage form = next(me, EditProfilePage.class);
        waitFor("the profile to load", () -> text(form, R.id.editprofile_first_name).equals("Amy"));
        return form;
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Taps the thumbnail and picks the chooser's row (0 an image, 1 the camera); returns the page it starts. */
    private static ShadowActivity.IntentForResult choosePhoto(EditProfilePage form, int row) {
        click(form, R.id.editprofile_thumbnail);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        // Each call takes the next started activity together with its request code, so a second
        // choosePhoto returns a new one.
        return shadowOf(form).getNextStartedActivityForResult();
    }

    /**
     * Accepting must finish the form. The profile the server then holds for Amy is returned, not
     * what the form sent.
     */
    private JsonObject saved(EditProfilePage form) {
        shadowOf(form).clickMenuItem(R.id.action_accept);
        waitFor("the form to close", form::isFinishing);
        return server.profile(server.memberIdOf("amy@example.com"));
    }

    @Test
    public void savesNamesStatusPhoneGenderBirthDateAndPickedPhoto() {
        EditProfilePage form = openForm();
        // The padded first name must be saved trimmed, as Amelia.
        type(form, R.id.editprofile_first_name, " Amelia ");
        type(form, R.id.editprofile_last_name, "Lam");
        type(form, R.id.editprofile_status, "At the beach");
        type(form, R.id.editprofile_tel_number, "0912345678");
        ((Spinner) form.findViewById(R.id.editprofile_gender)).setSelection(1);

        // Tomorrow's date 21 years ago: 20 whole years lived.
        Calendar birth = Calendar.getInstance();
        // For a day D of year Y the birth date becomes D plus one day in year Y minus 21. The 21st
        // birthday is still a day away, so the age shown must be 20.
        birth.add(Calendar.YEAR, -21);
        birth.add(Calendar.DAY_OF_MONTH, 1);
        String date = DATE.format(birth.getTime());
        click(form, R.id.editprofile_birth_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate followed by the positive button sets the date the way a user's pick would.
        // The field is polled until it shows the formatted date.
        picker.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the picked date", () -> text(form, R.id.editprofile_birth_date).equals(date));

        ShadowActivity.IntentForResult pick = choosePhoto(form, 0);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PHOTO));
        // The picked uri is answered with the registered bytes. The second pick is cancelled, so
        // the first photo must be the one saved.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(form).receiveResult(choosePhoto(form, 0).intent, Activity.RESULT_CANCELED, null);

        JsonObject saved = saved(form);
        assertEquals("Amelia", saved.get("first_name").getAsString());
        assertEquals("Lam", saved.get("last_name").getAsString());
        assertEquals("At the beach", saved.get("status").getAsString());
        assertEquals("0912345678", saved.get("tel_no").getAsString());
        assertEquals("male", saved.get("gender").getAsString());
        // The server keeps the birth date in milliseconds, and formatting it back must give the
        // picked day.
        assertEquals(date, DATE.format(saved.get("birth_date").getAsLong()));
        assertNotEquals(DEFAULT_IMAGE, saved.get("image_id").getAsString());

        waitFor("MePage to show the new name", () -> text(me, R.id.me_name).equals("Amelia Lam"));
        assertEquals("At the beach", text(me, R.id.me_status));
        assertEquals("20", text(me, R.id.m_age));
    }

    @Test
    public void savesCameraPhotoAndClearedBirthDate() throws IOException {
        EditProfilePage form = openForm();
        assertFalse(text(form, R.id.editprofile_birth_date).isEmpty());
        // The clear button empties the birth date. It must be saved as -1 and remove the age from
        // MePage.
        click(form, R.id.editprofile_clear_birth_date);

        // The provider must be registered before the camera row is picked, because the app's call
        // to the media store is what records the file path.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowActivity.IntentForResult capture = choosePhoto(form, 1);
        // No camera runs here, so the test writes the photo into the file the app named. It then
        // sends RESULT_OK with no data.
        try (FileOutputStream out = new FileOutputStream(MediaProvider.scanned)) {
            out.write(PHOTO);
        }
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, null);

        JsonObject saved = saved(form);
        assertEquals(-1, saved.get("birth_date").getAsLong());
        assertNotEquals(DEFAULT_IMAGE, saved.get("image_id").getAsString());
        waitFor("MePage to drop the age", () -> !shown(me, R.id.m_age));
    }

    @Test
    public void opensAProfileWhoseGenderTheListHasNoRowFor() {
        signIn("amy@example.com", "secret1");
        Profile.ProfileUpdate update = new Profile.ProfileUpdate();
        update.first_name = "Amy";
        update.gender = "les";
        // The update is posted straight through ApiClient and waited on. It gives gender the value
        // "les", for which the spinner has no row.
        ApiClient.createMultipartService(Profile.RestAPI.class).postUpdateProfile(update).toBlocking().single();
        EditProfilePage form = Robolectric.buildActivity(EditProfilePage.class).setup().get();
        waitFor("the profile to load", () -> text(form, R.id.editprofile_first_name).equals("Amy"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the form out
        Spinner gender = (Spinner) form.findViewById(R.id.editprofile_gender);
        // The spinner must fall back to the gender_na row.
        assertEquals(form.getString(R.string.gender_na), ((TextView) gender.getSelectedView()).getText().toString());
    }

    @Test
    public void photoSourceListOutlivesARotationAndServesTheNewPage() {
        signIn("amy@example.com", "secret1");
        ActivityController<EditProfilePage> form = Robolectric.buildActivity(EditProfilePage.class).setup();
        click(form.get(), R.id.editprofile_thumbnail);
        // After recreation the list must still be up, and its row 0 must start the request from
        // the new page, which pickFromList returns.
        assertEquals(101, pickFromList(recreated(form), 0));
    }

    @Test
    public void refusesAnEmptyOrBlankFirstName() {
        EditProfilePage form = openForm();
        // An empty name and a whitespace-only name must each be refused with a toast, and the form
        // must stay open.
        for (String name : new String[]{"", "   "}) {
            type(form, R.id.editprofile_first_name, name);
            // Clearing toasts first makes sure the toast checked comes from this attempt.
            ShadowToast.reset();
            shadowOf(form).clickMenuItem(R.id.action_accept);
            assertEquals(form.getString(R.string.please_enter_profile_info), ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
        }
        // Neither refused attempt changed the name stored on the server.
        assertEquals("Amy", server.profile(server.memberIdOf("amy@example.com")).get("first_name").getAsString());
    }
}
