/*
 * Drives the registration dialog that an anonymous member meets, both from the create-group button
 * and when it is built directly. fill types the three fields and presses the positive button,
 * error reads the text the form check set on a field, and refused asserts the two together.
 * Registration state is read from MyProfile, and the stub server records which e-mail owns which
 * member id.
 */
package com.bradeno.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.page.FirstPage;
import com.bradeno.android.page.GroupFormPage;
import com.bradeno.android.page.MainPage;
import com.valravio.library.util.ListAdapterHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserRegisterDialogTest extends AppTestBase {

    /** Signs in anonymously ("Login now"): an unregistered member. */
    private static MainPage signInAnonymously() {
        // The login-now button on the launched FirstPage signs in without an account, and the
        // MainPage it starts is returned.
        FirstPage first = launch();
        click(first, R.id.login_now_button);
        return next(first, MainPage.class);
    }

    /**
     * The dialog is returned so a caller can keep it for later checks. The click does not wait for
     * any server answer.
     */
    private static AlertDialog fill(AlertDialog dialog, String email, String password, String confirm) {
        ((EditText) dialog.findViewById(R.id.mr_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.mr_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.mr_confirm_password)).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Null means no error is set on the field. Otherwise the text is converted so it can be
     * compared with a resource string.
     */
    private static String error(AlertDialog dialog, int field) {
        CharSequence error = ((EditText) dialog.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    private static void refused(AlertDialog dialog, String email, String password, String confirm, int field, int message) {
        fill(dialog, email, password, confirm);
        assertEquals(ListAdapterHelper.getString(message), error(dialog, field));
    }

    @Test
    public void createGroupOffersRegistrationThenOpensGroupForm() {
        MainPage main = signInAnonymously();
        // For an anonymous member the create-group tap first opens a MaterialDialog. Its positive
        // button leads to the registration dialog, taken as the latest AlertDialog.
        click(main, R.id.fab_action_create_new_group);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AlertDialog register = fill(ShadowAlertDialog.getLatestAlertDialog(), "eve@example.com", "secret1", "secret1");
        waitFor("registered", MyProfile::isRegistered);
        waitFor("dialog closed", () -> !register.isShowing());
        assertEquals(ListAdapterHelper.getString(R.string.register_successful), ShadowToast.getTextOfLatestToast());
        // The member id the app now holds must be the one the server gave the new e-mail.
        assertEquals(MyProfile.getMemberId(), server.memberIdOf("eve@example.com"));
        // Once the member is registered, the same button goes straight to GroupFormPage.
        click(main, R.id.fab_action_create_new_group);
        started(main, GroupFormPage.class);
    }

    /** Saripaar's checks stop a bad form before anything is sent; the server's two refusals take their branches. */
    @Test
    public void fieldChecksAndTheServersRefusals() {
        MainPage main = signInAnonymously();
        // Building the dialog is enough to show it, so the instance is not kept.
        new UserRegisterDialog(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each refusal keeps the dialog open with the error on one field. The cases in order are
        // an empty e-mail, a malformed e-mail, a five-character password and a confirmation that
        // differs.
        refused(dialog, "", "secret1", "secret1", R.id.mr_email, R.string.this_field_is_required);
        refused(dialog, "eve@", "secret1", "secret1", R.id.mr_email, R.string.wrong_email_format);
        refused(dialog, "eve@example.com", "short", "short", R.id.mr_password, R.string.password_must_longer_equal_6);
        refused(dialog, "eve@example.com", "secret1", "secret2", R.id.mr_confirm_password, R.string.password_dont_match);
        // None of these forms reached the server, since no member exists for the e-mail.
        assertNull(server.memberIdOf("eve@example.com"));

        // This address already belongs to another member, so the server's refusal shows on the
        // e-mail field and the dialog stays open.
        fill(dialog, "amy@example.com", "secret1", "secret1");
        waitFor("e-mail refused", () -> ListAdapterHelper.getString(R.string.email_already_registered).equals(error(dialog, R.id.mr_email)));
        assertFalse(MyProfile.isRegistered());
        assertTrue(dialog.isShowing());

        // registered meanwhile (as from another device): the server's "User already registered" counts as done
        fill(dialog, "eve@example.com", "secret1", "secret1");
        waitFor("registered", MyProfile::isRegistered);
        MyProfile.setRegistered(false);
        new UserRegisterDialog(main);
        AlertDialog again = fill(ShadowAlertDialog.getLatestAlertDialog(), "fay@example.com", "secret1", "secret1");
        waitFor("registered again", MyProfile::isRegistered);
        waitFor("dialog closed", () -> !again.isShowing());
        assertNull(server.memberIdOf("fay@example.com"));
    }
}
