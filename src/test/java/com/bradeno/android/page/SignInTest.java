package com.bradeno.android.page;

import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.valravio.library.Prefs;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    @Test
    public void signedOutStartShowsFirstPageForms() {
        FirstPage first = launch();
        assertTrue(shown(first, R.id.login_now_button));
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
        assertNotNull(Prefs.getBackendString("pass_key"));
    }

    @Test
    public void emailSignInOpensMainPage() {
        signIn("amy@example.com", "secret1");
        assertNotNull(app.getSessionId());
    }
}
