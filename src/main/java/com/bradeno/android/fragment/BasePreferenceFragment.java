/*
 * Shows a preference screen inside a support fragment by driving a PreferenceManager through
 * reflection. onCreate builds the manager for the host activity. onCreateView supplies a bare
 * ListView. onActivityCreated binds the screen to that list if hasPreferences is already set, then
 * marks initDone. Stop, destroy and activity-result callbacks are passed to the manager's dispatch
 * methods, looked up by name. Any reflective failure is only printed, which leaves
 * preferenceManager null or skips that one call.
 */
package com.bradeno.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Support fragment that shows a PreferenceScreen in a ListView. The framework keeps the
 * PreferenceManager calls it needs out of the public API, so they are made by reflection.
 * Subclasses attach the screen to preferenceManager in onCreate, after super.onCreate; setting
 * hasPreferences then binds it once the list exists (message 1 of handler binds it).
 */
public class BasePreferenceFragment extends Fragment {

    /**
     * Passed as the second argument of the reflected PreferenceManager constructor.
     */
    private static final int FIRST_REQUEST_CODE = 100;
    /**
     * Subclasses post this to handler to bind later. onDestroyView drops any pending ones along
     * with the list.
     */
    protected static final int MSG_BIND_PREFERENCES = 1;

    protected PreferenceManager preferenceManager;
    protected boolean hasPreferences;
    /**
     * Becomes true at the end of onActivityCreated and is never reset here.
     */
    protected boolean initDone;
    private ListView listView;

    /**
     * Uses the looper of the thread that constructs the fragment, so a posted bind runs there.
     */
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            // getActivity() is non-null in onCreate once the fragment is attached. If this fails,
            // preferenceManager stays null: findPreference then returns null, and the forwarding
            // calls fail and print.
            preferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Covers a subclass that attached its screen in onCreate, before the list existed.
        if (hasPreferences) {
            bindPreferences();
        }
        initDone = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke("dispatchActivityStop");
    }

    @Override
    public void onDestroyView() {
        listView = null;
        // Cleared before the superclass tears down, so a later bindPreferences sees null and
        // skips.
        handler.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            // Every result is forwarded whatever its request code. A null preferenceManager makes
            // Method.invoke throw, which is caught and printed.
            m.invoke(preferenceManager, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the screen currently set on the manager, or null when none is set or reflection
     * fails.
     */
    public PreferenceScreen getPreferenceScreen() {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            m.setAccessible(true);
            return (PreferenceScreen) m.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    /**
     * Does nothing before onCreateView, after onDestroyView, or while no screen is set.
     */
    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && listView != null) {
            screen.bind(listView);
        }
    }

    /**
     * Calls a no-argument PreferenceManager method by name, looking it up again on every call.
     */
    private void invoke(String methodName) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(methodName);
            m.setAccessible(true);
            m.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
