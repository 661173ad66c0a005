/*
 * Shows the app settings in a preference fragment that fills the page, and reacts to a few
 * entries. SettingsFragment inflates R.xml.prefs through hidden PreferenceManager methods, then
 * links the help entry to an about dialog, sends receive_freecall changes to the server and fills
 * in the app version. The page installs that fragment as its whole content and saves a ringtone
 * URI picked in another activity under noti_sound.
 */
package com.bradeno.android.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.EmptyCallback;
import com.bradeno.android.fragment.BasePreferenceFragment;
import com.bradeno.android.item.UserConfigs;

import java.lang.reflect.Method;

public class PreferencesPage extends BasePage {
    public static String TAG = "PreferencesPage";

    public static final class SettingsFragment extends BasePreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
        PreferencesPage owner;
        VorApp app = (VorApp) VorApp.getInstance();
        
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // preferenceManager is set by the superclass onCreate; the guard enforces that order.
            if (preferenceManager == null) {
                throw new RuntimeException("This should be called after super.onCreate.");
            }
            try {
                // Calls non-public PreferenceManager methods to inflate R.xml.prefs and attach the
                // result as the screen. MSG_BIND_PREFERENCES is posted at most once, and only after
                // init has finished.
                Method method = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
                method.setAccessible(true);
                Object obj = method.invoke(preferenceManager, getActivity(), R.xml.prefs, getPreferenceScreen());

                Method m = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
                m.setAccessible(true);
                Boolean res = (Boolean)m.invoke(preferenceManager, obj);
                // A false result means the screen was not replaced, so nothing is marked as
                // present or bound.
                if (res && obj != null) {
                    hasPreferences = true;
                    if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES)) {
                        handler.sendEmptyMessage(MSG_BIND_PREFERENCES);
                    }
                }
            } catch (Exception ex) {
                // the screen stays unbound if the hidden PreferenceManager calls fail
            }

            owner = (PreferencesPage)getActivity();

            // These keys must exist in the inflated screen, because findPreference returns null
            // for a key it does not find.
            findPreference("help").setOnPreferenceClickListener(this);
            findPreference("receive_freecall").setOnPreferenceChangeListener(this);

            try {
                // The summary shows the installed versionName; if the lookup fails, the summary
                // stays as the XML sets it.
                findPreference("version").setSummary(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
            } catch(PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
            }
        }

        @Override
        public final boolean onPreferenceClick(Preference preference) {
            if(preference.getKey().equals("help")) {
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext())
                        .title(R.string.about_msg_title)
                        .content(Html.fromHtml(getResources().getString(R.string.about_msg)))
                        .positiveText("ok");
                dialog.show();

            }
            // Returning false lets the default click handling run after the dialog opens.
            return false;
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // The new value is sent as a string, so toggling a switch sends "true" or "false";
            // EmptyCallback ignores the server's answer.
            if(key.equals("receive_freecall")) {
                ApiClient.createService(UserConfigs.RestAPI.class)
                        .setConfig(key, newValue.toString(), new EmptyCallback());
            }
            // Returning true saves the new value locally whether or not the server call succeeds.
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void setupContent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replacing into android.R.id.content makes the fragment fill the window without a layout
        // file; after the activity is recreated, a new fragment replaces the restored one.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted, but only results that carry extras are handled; a missing
        // picked URI, which the picker returns for silent, is stored as an empty string.
        if (data != null && data.getExtras() != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String ringtoneUri = "";
            if (ringtone != null) {
                ringtoneUri = ringtone.toString();
            }
            AppPreferences.putString("noti_sound", ringtoneUri);
        }
    }
}
