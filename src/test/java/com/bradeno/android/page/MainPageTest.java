/*
 * Tests for MainPage. The first test resets the stored package_version to 0 so the what's-new
 * dialog appears, then checks that building the page a second time shows no new dialog. The second
 * test stacks two fragments on the back stack and checks the closing order: back and the
 * wt.PAGE_HIDE_FRAGMENT local broadcast each pop fragments, and the page finishes only on a back
 * press with nothing left to pop.
 */
package com.bradeno.android.page;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.valravio.library.util.ListAdapterHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MainPageTest extends AppTestBase {

    @Test
    public void whatsNewShowsOnceAfterTheVersionChanges() {
        signIn("amy@example.com", "secret1");
        AppPreferences.putBackendInt("package_version", 0); // as left by an older version
        Robolectric.buildActivity(MainPage.class).setup();
        Dialog news = ShadowDialog.getLatestDialog();
        assertTrue(news.isShowing());
        // The dialog is identified by its title matching the what_new string.
        assertEquals(ListAdapterHelper.getString(R.string.what_new), ((MaterialDialog) news).getTitleView().getText().toString());
        news.dismiss();
        Robolectric.buildActivity(MainPage.class).setup();
        // The latest dialog is still the one dismissed above, so the second launch opened no
        // dialog at all.
        assertSame(news, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAndTheHideBroadcastCloseAnOpenFragmentBeforeThePage() {
        MainPage main = signIn("amy@example.com", "secret1");
        // Fragment commits run asynchronously, so the test waits until the back stack count
        // reaches 2.
        for (int i = 0; i < 2; i++)
            main.getSupportFragmentManager().beginTransaction().add(R.id.mainpage_pager, new Fragment()).addToBackStack(null).commit();
        waitFor("two fragments open", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 2);
        // One back press pops only the top fragment; the page itself must not finish.
        main.onBackPressed();
        waitFor("one closed", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertFalse(main.isFinishing());
        // The broadcast clears every remaining fragment, taking the back stack to 0, and the page
        // still stays open.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("wt.PAGE_HIDE_FRAGMENT"));
        waitFor("both closed", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertFalse(main.isFinishing());
        // With the back stack empty, back finishes the page.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
