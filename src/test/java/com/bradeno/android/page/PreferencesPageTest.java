/*
 * Tests the settings screen reached from MePage's settings row, with openPreferences waiting until
 * the list is filled. row finds a preference by its key in the list's adapter and, if asked, taps
 * it the way a user would, then runs any work queued on the main looper. The tests check the About
 * dialog, the free-call switch against the server, stored settings and the calling service, the
 * version summary, and that a ringtone picked through the system picker is stored.
 */
package com.bradeno.android.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Html;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.valrario.calling.Calling;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesPageTest extends AppTestBase {

    private PreferencesPage openPreferences() {
        MePage me = MePageTest.openMePage(signIn("amy@example.com", "secret1"));
        click(me, R.id.me_setting);
        PreferencesPage page = next(me, PreferencesPage.class);
        // The list view and its adapter appear only after the preferences load, so the wait
        // requires both, and later code can rely on a non-null adapter.
        waitFor("the preferences", () -> page.findViewById(android.R.id.list) != null && ((ListView) page.findViewById(android.R.id.list)).getAdapter() != null);
        return page;
    }

    /** The preference's row; with tap, taps it as a user would. */
    private static Preference row(PreferencesPage page, String key, boolean tap) {
        ListView list = (ListView) page.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Adapter items that are not Preferences, or whose key differs, are skipped; the first
            // matching row is used.
            if (!(rows.getItem(i) instanceof Preference) || !key.equals(((Preference) rows.getItem(i)).getKey())) continue;
            // Clicking a real row view from the adapter goes through the list's item-click path,
            // so the preference's own click handling runs.
            if (tap) list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            // The looper runs even when tap is false, so any queued work is done before the caller
            // inspects the preference.
            shadowOf(Looper.getMainLooper()).idle();
            return (Preference) rows.getItem(i);
        }
        // Reaching this point means no row has the key; throwing AssertionError makes a wrong key
        // fail the test rather than return null.
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void helpShowsTheAboutText() {
        PreferencesPage page = openPreferences();
        row(page, "help", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        // Html.fromHtml followed by toString strips the markup, giving the plain text the dialog
        // shows.
        String about = Html.fromHtml(page.getString(R.string.about_msg)).toString();
        assertEquals(about, ((MaterialDialog) dialog).getContentView().getText().toString());
    }

    @Test
    public void receiveFreeCallsIsStoredSentAndRefusesCallsWhileOff() throws Exception {
        PreferencesPage page = openPreferences();
        String amy = server.memberIdOf("amy@example.com");
        // The tap toggles the checkbox and the test expects it unchecked, so it has to start
        // checked.
        assertFalse(((CheckBoxPreference) row(page, "receive_freecall", true)).isChecked());
        waitFor("the server to know", () -> !server.profile(amy).get("receive_freecall").getAsBoolean());
        // The default of true means this passes only if false was actually stored.
        assertFalse(AppPreferences.getBoolean("receive_freecall", true));

        // What the calling service asks before it takes an incoming call.
        Field callGate = Calling.class.getDeclaredField("callGate");
        // callGate is a private static field, so it is made accessible and read with get(null),
        // without any instance.
        callGate.setAccessible(true);
        // isAvailable returning false is what makes incoming calls get refused while the switch is
        // off.
        assertFalse(((Calling.CallGate) callGate.get(null)).isAvailable());
    }

    @Test
    public void versionRowShowsTheAppsVersion() throws Exception {
        PreferencesPage page = openPreferences();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The summary is a CharSequence that may be null, so String.valueOf turns it into text
        // before the comparison.
        assertEquals(version, String.valueOf(row(page, "version", false).getSummary()));
    }

    @Test
    public void notificationSoundPickIsStored() {
        PreferencesPage page = openPreferences();
        row(page, "noti_sound", true);
        // Tapping noti_sound starts an activity for a result; its intent must carry the ringtone
        // picker action.
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/12");
        // Sending the picked URI back as a RESULT_OK result copies what the picker returns, and
        // the page must store its string form under noti_sound.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), AppPreferences.getString("noti_sound"));
    }
}
