/*
 * Drives the profile page that opens from MainPage's menu, with every check tied to the stub
 * server or to stored settings. The tests cover the name and status shown after a server refresh,
 * switches that survive a rebuilt page, registering an account made by the anonymous first-page
 * login, changing the password, and logging out. Dialog tests share two helpers: fillAndConfirm
 * fills the newest AlertDialog and presses OK, and error reads a field's error back. A test uses
 * the same dialog again only while it is still open, because fillAndConfirm always takes the
 * latest one.
 */
package com.bradeno.android.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bradeno.android.AppPreferences;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.db.ChannelDbManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MePageTest extends AppTestBase {

    /** The Recent tab's menu opens MePage. */
    static MePage openMePage(MainPage main) {
        // The menu click only starts MePage from main, so the page is obtained afterwards through
        // next, using main as the page that started it.
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        return next(main, MePage.class);
    }

    static String text(Activity page, int id) {
        // The cast means id must name a TextView or a subclass on page; any other view type throws
        // ClassCastException.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Fills the latest dialog's fields by id, then taps its OK button. */
    private static AlertDialog fillAndConfirm(int[] ids, String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ids and values are paired by index, so values needs at least ids.length entries; extra
        // values are ignored.
        for (int i = 0; i < ids.length; i++) ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        // Pressing the positive button runs the dialog's own checks; the dialog is returned so a
        // caller can see whether it stayed open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String error(AlertDialog dialog, int id) {
        // String.valueOf turns a missing error into the text "null", so comparing it with an
        // expected message fails as an assertion rather than throwing.
        return String.valueOf(((EditText) dialog.findViewById(id)).getError());
    }

    @Test
    public void showsProfileRefreshedFromServer() {
        MainPage main = signIn("amy@example.com", "secret1");
        // The status is set on the server after sign-in but before the page opens, so text that
        // matches it can only come from a refresh.
        server.setStatus(server.memberIdOf("amy@example.com"), "Back home");
        MePage me = openMePage(main);
        assertEquals("Amy Lin", text(me, R.id.me_name));
        // The name is asserted at once, while the status has to be waited for because it only
        // appears once the server has answered.
        waitFor("the status from the server", () -> text(me, R.id.me_status).equals("Back home"));
        assertTrue(shown(me, R.id.me_gender_age));
        assertEquals(String.valueOf(MyProfile.getAge()), text(me, R.id.m_age));
        assertFalse(shown(me, R.id.mefragment_register_wrapper));
        ImageView photo = (ImageView) me.findViewById(R.id.me_thumbnail);
        // The condition calls passes() on each poll and then checks the drawable's simple class
        // name, so it holds only after the loaded image has replaced the placeholder.
        waitFor("the photo in place of the placeholder", () -> passes() && photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void switchesKeepTheirStateAndShowLocationOffHidesIt() {
        MePage me = openMePage(signIn("amy@example.com", "secret1"));
        int[] switches = {R.id.me_play_audio_outside_app, R.id.me_auto_play_audio, R.id.me_attach_location, R.id.me_show_location};
        // Each switch's state is recorded before its click, so the test holds whatever the
        // defaults are and expects every switch to flip.
        boolean[] before = new boolean[switches.length];
        for (int i = 0; i < switches.length; i++) {
            before[i] = ((CheckedTextView) me.findViewById(switches[i])).isChecked();
            click(me, switches[i]);
        }
        String amy = server.memberIdOf("amy@example.com");
        // Clicking me_show_location is expected to set hide_location on the server profile, and
        // the page sends that change in the background.
        waitFor("the location to be hidden", () -> server.profile(amy).get("hide_location").getAsBoolean());

        // What the next start reads, and the page shown again.
        assertFalse(AppPreferences.getBoolean("play_audio_outside_app", true));
        // Because true is passed as the default, these pass only if both keys were actually stored
        // as false, meaning both switches began checked.
        assertFalse(AppPreferences.getBoolean("auto_play_audio", true));
        // A separate MePage is built, so its switches must be read back from storage and not from
        // the first page's views; each should be the opposite of before.
        MePage again = Robolectric.buildActivity(MePage.class).setup().get();
        for (int i = 0; i < switches.length; i++) assertEquals(!before[i], ((CheckedTextView) again.findViewById(switches[i])).isChecked());
    }

    @Test
    public void registersFromMePage() {
        // Launching without a session shows FirstPage, and login_now_button signs in without an
        // email, which is why MePage offers the register row.
        FirstPage first = launch();
        click(first, R.id.login_now_button);
        MePage me = openMePage(next(first, MainPage.class));
        click(me, R.id.mefragment_register);
        // Both passwords are equal and six characters long, so the form's local checks pass and
        // the request goes to the server.
        fillAndConfirm(new int[]{R.id.mr_email, R.id.mr_password, R.id.mr_confirm_password}, "eve@example.com", "secret2", "secret2");
        // The register row hiding is the sign that the server accepted the request; the
        // change-password row is expected to replace it.
        waitFor("the register row to hide", () -> !shown(me, R.id.mefragment_register_wrapper));
        assertTrue(shown(me, R.id.me_change_password));
        // The app's signed-in member id must equal the id the server holds for the new email.
        assertEquals(MyProfile.getMemberId(), server.memberIdOf("eve@example.com"));
    }

    /**
     * fillAndConfirm pairs these ids with values by position, so callers pass the current, new and
     * confirm passwords in that order.
     */
    private static final int[] PASSWORD_FIELDS = {R.id.changepassword_current, R.id.changepassword_new, R.id.changepassword_confirm};

    @Test
    public void changesPasswordAndTheNewOneSignsIn() {
        MePage me = openMePage(signIn("amy@example.com", "secret1"));
        click(me, R.id.me_change_password);
        AlertDialog dialog = fillAndConfirm(PASSWORD_FIELDS, "wrong1", "newpass1", "newpass1");
        // A wrong current password can only be found out by the server, so the error is waited
        // for, and the dialog must stay open so the user can retry.
        waitFor("the wrong password marked", () -> error(dialog, R.id.changepassword_current).equals(me.getString(R.string.incorrect_current_password_try_again)));
        assertTrue(dialog.isShowing());

        // The dialog never closed, so the latest AlertDialog is still this one and the same fields
        // are refilled.
        fillAndConfirm(PASSWORD_FIELDS, "secret1", "newpass1", "newpass1");
        waitFor("the dialog to close", () -> !dialog.isShowing());
        app.clearUserData(); // the wipe logout does
        // Nothing follows this call, so the test's last check is that signIn succeeds with
        // newpass1.
        signIn("amy@example.com", "newpass1");
    }

    @Test
    public void changePasswordRefusesAShortOrUnconfirmedNewPassword() {
        MePage me = openMePage(signIn("amy@example.com", "secret1"));
        click(me, R.id.me_change_password);
        // "short" has five characters; each error here is asserted with no wait, so these checks
        // run in the dialog before any request is sent.
        AlertDialog dialog = fillAndConfirm(PASSWORD_FIELDS, "secret1", "short", "short");
        assertEquals(me.getString(R.string.password_must_longer_equal_6), error(dialog, R.id.changepassword_new));
        fillAndConfirm(PASSWORD_FIELDS, "secret1", "newpass1", "newpass2");
        assertEquals(me.getString(R.string.password_dont_match), error(dialog, R.id.changepassword_confirm));
        // An empty current password is tried last, when the new and confirm fields are valid, so
        // the only error raised is the required-field one.
        fillAndConfirm(PASSWORD_FIELDS, "", "newpass1", "newpass1");
        assertEquals(me.getString(R.string.this_field_is_required), error(dialog, R.id.changepassword_current));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void logoutWipesAndClosesBackToFirstPage() {
        MainPage main = signIn("amy@example.com", "secret1");
        MePage me = openMePage(main);
        click(me, R.id.me_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is confirmed through the latest dialog's OK button, and the page finishes only
        // after that confirmation.
        waitFor("MePage to close", me::isFinishing);
        assertNull(app.getSessionId());
        // Logout must also clear the local channel table, not only the session.
        assertTrue(new ChannelDbManager(app).getChannels().isEmpty());

        // MainPage, back in front, closes and hands over to FirstPage.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and then resuming main replays its return to the front; with no session left,
        // its resume is expected to finish it and start FirstPage.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        assertTrue(main.isFinishing());
        next(main, FirstPage.class);
    }
}
