/*
 * Covers the signed-out first page and the ways a session ends. The tests check the login-now and
 * email forms, the header toggle between them, local field checks that send nothing, a wrong
 * password, a version below the server's minimum, and the server dropping the pass key. dialogOf
 * waits for the MaterialDialog with given text on a given page, and assertWarningThenFirstPage
 * checks both ways of losing the pass key: the wipe, then the OK that returns to FirstPage.
 */
package com.bradeno.android.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.valravio.library.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void signedOutStartShowsFirstPageForms() {
        FirstPage first = launch();
        assertTrue(shown(first, R.id.login_now_button));
        // The header click switches from the login-now view to the email form, which shows the
        // fields and the login button.
        click(first, R.id.header);
        assertTrue(shown(first, R.id.field_email));
        assertTrue(shown(first, R.id.field_password));
        assertTrue(shown(first, R.id.login_button));
    }

    @Test
    public void loginNowSignsInAnonymouslyAndOpensMainPage() {
        FirstPage first = launch();
        click(first, R.id.login_now_button);
        next(first, MainPage.class);
        // Anonymous login is expected to store a pass key in backend prefs.
        assertNotNull(Prefs.getBackendString("pass_key"));
    }

    @Test
    public void emailSignInOpensMainPage() {
        signIn("amy@example.com", "secret1");
        assertNotNull(app.getSessionId());
    }

    @Test
    public void headerFlipsBetweenFormsAndForgotPasswordOpensBrowser() {
        FirstPage first = launch();
        TextView header = (TextView) first.findViewById(R.id.header);
        assertEquals(first.getString(R.string.login_by_email), header.getText().toString());
        click(first, R.id.header);
        // The header text names the form the click would switch to, and the login-now button is
        // hidden while the email form is shown.
        assertEquals(first.getString(R.string.not_register), header.getText().toString());
        assertFalse(shown(first, R.id.login_now_button));
        click(first, R.id.header);
        assertEquals(first.getString(R.string.login_by_email), header.getText().toString());
        assertTrue(shown(first, R.id.login_now_button));

        click(first, R.id.header);
        // forgot_password must open a VIEW intent with the site's fixed reset address and must not
        // handle the reset inside the app.
        click(first, R.id.forgot_password);
        Intent browser = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.chatservice.example/user/forgot_password.php", browser.getDataString());
    }

    @Test
    public void emailFormShowsFieldErrorsAndSendsNothing() {
        FirstPage first = launch();
        click(first, R.id.header);
        EditText email = (EditText) first.findViewById(R.id.field_email), password = (EditText) first.findViewById(R.id.field_password);
        // Each row holds the email, the password, the field that should get the error, and the
        // expected message.
        String[][] cases = {
                {"", "secret1", "email", first.getString(R.string.this_field_is_required)},
                {"amy@", "secret1", "email", first.getString(R.string.wrong_email_format)},
                {"amy@example.com", "abc", "password", first.getString(R.string.password_must_longer_equal_6)}};
        for (String[] c : cases) {
            email.setText(c[0]);
            password.setText(c[1]);
            // Errors from the previous case are cleared so each assertion sees only this click's
            // result.
            email.setError(null);
            password.setError(null);
            click(first, R.id.login_button);
            EditText failed = c[2].equals("email") ? email : password;
            assertEquals(c[0] + "/" + c[1], c[3], String.valueOf(failed.getError()));
            // Only one field is flagged per click; in the second case a bad email leaves even a
            // valid password without an error.
            assertNull((failed == email ? password : email).getError());
        }
        // loginSubscription staying null shows that no sign-in request was ever started.
        assertNull("no sign-in request", first.loginSubscription);
    }

    @Test
    public void wrongPasswordShowsTheToast() {
        FirstPage first = launch();
        click(first, R.id.header);
        ((EditText) first.findViewById(R.id.field_email)).setText("amy@example.com");
        ((EditText) first.findViewById(R.id.field_password)).setText("secret2");
        click(first, R.id.login_button);
        String wrong = first.getString(R.string.wrong_email_password_tryagain);
        // The wrong password reaches the server, so the toast is waited for; after it no session
        // exists and no page was started.
        waitFor("the 401 toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(app.getSessionId());
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void versionBelowTheMinimumShowsUpdateDialogAndNotNowClosesThePage() {
        // The property sets the stub server's minimum version; clearing it in finally keeps it
        // from leaking into other tests even when an assertion fails.
        System.setProperty("stubs.minVersion", "1.0.1");
        try {
            FirstPage first = launch();
            MaterialDialog dialog = dialogOf(first, first.getString(R.string.use_old_version_please_update));
            // The negative button is "not now", and it must close the page rather than let the old
            // version go on.
            dialog.getActionButton(DialogAction.NEGATIVE).performClick();
            assertTrue(first.isFinishing());
        } finally {
            System.clearProperty("stubs.minVersion");
        }
    }

    @Test
    public void passKeyDiscardedShowsWarningWhoseOkOpensFirstPage() {
        MainPage main = signIn("amy@example.com", "secret1");
        String amy = server.memberIdOf("amy@example.com");
        // Both sides must see the socket as signed in, or the server action below would have no
        // connection to act on.
        waitFor("the socket signed in", () -> server.isOnline(amy) && app.isConnected());
        server.signInElsewhere(amy);
        assertWarningThenFirstPage(main);
    }

    /** The server no longer knows the pass key (it restarted): the authen ack says ERROR. */
    @Test
    public void authenErrorWipesAndShowsWarning() {
        MainPage main = signIn("amy@example.com", "secret1");
        String amy = server.memberIdOf("amy@example.com");
        waitFor("the socket signed in", () -> server.isOnline(amy) && app.isConnected());
        // The reset makes the server forget the pass key, so the next authen ack reports ERROR,
        // and the same warning is expected as for a sign-in elsewhere.
        server.reset();
        assertWarningThenFirstPage(main);
        assertFalse(app.isConnected());
        assertFalse(server.isOnline(amy));
    }

    private void assertWarningThenFirstPage(MainPage main) {
        // Both cases show the same warning text, and the wipe has already happened while it is on
        // screen.
        MaterialDialog warning = dialogOf(main, "Logged in from other device");
        assertNull(app.getSessionId());
        assertNull(Prefs.getBackendString("pass_key"));
        // The warning's only action is the neutral OK, which finishes main and starts FirstPage.
        warning.getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(main.isFinishing());
        next(main, FirstPage.class);
    }

    /** The dialog with that text the page shows (waits for it). */
    private static MaterialDialog dialogOf(Activity page, String content) {
        Dialog[] found = new Dialog[1];
        waitFor("\"" + content + "\" on " + page.getClass().getSimpleName(), () -> {
            // All shown dialogs are scanned on every poll, and the last one matching is kept.
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof MaterialDialog && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == page
                        && content.equals(((MaterialDialog) d).getContentView().getText().toString())) found[0] = d;
            return found[0] != null;
        });
        return (MaterialDialog) found[0];
    }
}
