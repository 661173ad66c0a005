package com.bradeno.android.page;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.Html;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.AppTestBase;
import com.bradeno.android.R;
import com.valrario.calling.Calling;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesPageTest extends AppTestBase {

    private PreferencesPage openPreferences() {
        MainPage main = signIn("amy@example.com", "secret1");
        shadowOf(main).clickMenuItem(R.id.menu_profile);
        MePage me = next(main, MePage.class);
        click(me, R.id.me_setting);
        PreferencesPage page = next(me, PreferencesPage.class);
        waitFor("the preferences", () -> list(page) != null && list(page).getAdapter() != null);
        return page;
    }

    private static ListView list(PreferencesPage page) {
        return (ListView) page.findViewById(android.R.id.list);
    }

    private static Preference preference(PreferencesPage page, String key) {
        ListAdapter rows = list(page).getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) return (Preference) rows.getItem(i);
        throw new AssertionError("no preference " + key);
    }

    /** Taps the preference's row as a user would. */
    private static void tap(PreferencesPage page, String key) {
        ListView list = list(page);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference(page, key)) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    @Test
    public void helpShowsTheAboutText() {
        PreferencesPage page = openPreferences();
        tap(page, "help");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        String about = Html.fromHtml(page.getString(R.string.about_msg)).toString();
        assertEquals(about, ((MaterialDialog) dialog).getContentView().getText().toString());
    }

    @Test
    public void receiveFreeCallsIsStoredSentAndRefusesCallsWhileOff() throws Exception {
        PreferencesPage page = openPreferences();
        String amy = server.memberIdOf("amy@example.com");
        assertTrue(((CheckBoxPreference) preference(page, "receive_freecall")).isChecked());
        tap(page, "receive_freecall");
        waitFor("the server to know", () -> !server.profile(amy).get("receive_freecall").getAsBoolean());
        assertFalse(AppPreferences.getBoolean("receive_freecall", true));

        // What the calling service asks before it takes an incoming call.
        Field idRes = Calling.class.getDeclaredField("idRes");
        idRes.setAccessible(true);
        assertFalse(((Calling.IdResources) idRes.get(null)).isAvailable());
    }

    @Test
    public void versionRowShowsTheAppsVersion() throws Exception {
        PreferencesPage page = openPreferences();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(version, String.valueOf(preference(page, "version").getSummary()));
    }

    @Test
    public void notificationSoundPickIsStored() {
        PreferencesPage page = openPreferences();
        tap(page, "noti_sound");
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/12");
        shadowOf(page).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), AppPreferences.getString("noti_sound"));
    }
}
