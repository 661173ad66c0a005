/*
 * Provides the shared base for the app's activity pages: each page checks on creation whether its
 * app version is still supported, and tracks its own foreground state. onCreate stores a
 * "supported" flag and posts a version check; a "UN_SUPPORT" answer clears the flag and shows a
 * blocking update dialog. onResume records the page in the static currentPage and listens for the
 * pass-key-discarded broadcast. It also finishes the page when the session id is gone or the
 * version flag is false. onPause undoes the registration and clears currentPage, so only the
 * resumed page reacts to the logout broadcast.
 */
package com.bradeno.android.page;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.valravio.library.util.ListAdapterHelper;

public abstract class BasePage extends ActionBarActivity {
    /**
     * Used only for logoutReceiver: registered with it in onResume and dropped in onPause, so the
     * action is heard only while a page is in the foreground.
     */
    protected static final IntentFilter passKeyDiscardedFilter =
            new IntentFilter("wt.PASS_KEY_DISCARDED");
    /**
     * Static, so it is shared by all pages: onResume sets it to the resumed page's pageName and
     * onPause sets it back to "", leaving it empty between pages.
     */
    public static String currentPage = "";
    /**
     * Written to currentPage on resume; the session check there is skipped only when it equals
     * "FirstPage".
     */
    protected String pageName = "BasePage";
    public LocalBroadcastManager localBroadcastManager;
    protected VorApp app;

    /**
     * Starts a new plain Thread on every call, so the runnable runs off the UI thread and must
     * post any view changes back.
     */
    protected static void runInBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Strips leading and trailing whitespace, so "  ab " gives "ab" and a field of only spaces
     * gives "".
     */
    protected static String getTrimmedText(EditText editText) {
        return editText.getEditableText().toString().trim();
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is taken from the given view, and flag 0 requests no special hide
        // behaviour.
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public final void hideKeyboardOnContent() {
        // The content root is used only for its window token, so the keyboard is hidden whichever
        // field in this window has focus.
        View decorView = getWindow().getDecorView();
        View view = decorView.findViewById(android.R.id.content);
        hideKeyboard(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset to true before each check, so a false from an earlier run does not hold once a
        // page is created again; only the server reply below can clear it.
        AppPreferences.putBackendBoolean("is_support_version", true);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Kept in a field because the version callback, onResume and the logout paths all read the
        // session and user data through it.
        app = (VorApp) VorApp.getInstance();
        // asks the server whether this app version is still supported
        Ion
                .with(this)
                .load("https://api.app.example/service/check_version")
                .setBodyParameter("pass_key", app.getSessionId())
                .setBodyParameter("version", ListAdapterHelper.getVersionName())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        JsonObject json = result;
                        // A failed request gives a null result, and the page then carries on as
                        // supported; only a status of exactly "UN_SUPPORT" starts the update flow.
                        if (json != null && json.get("status").getAsString().equals("UN_SUPPORT")) {
                            // Stored so that onResume of this page or any other page finishes it
                            // while the flag stays false.
                            AppPreferences.putBackendBoolean("is_support_version", false);
                            app.handleUnsupportedVersion();
                            final String appPackageName = BasePage.this.getPackageName();
                            // Not cancelable, so the dialog can only be left through one of its
                            // two buttons.
                            new MaterialDialog.Builder(BasePage.this)
                                    .cancelable(false)
                                    .content(R.string.use_old_version_please_update)
                                    .positiveText(android.R.string.ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // Tries the market: scheme first; when no installed
                                            // app handles it, ActivityNotFoundException leads to
                                            // the web page for the same package id.
                                            try {
                                                Uri uri =
                                                        Uri.parse("market://details?id=" + appPackageName);
                                                Intent marketIntent =
                                                        new Intent(Intent.ACTION_VIEW, uri);
                                                BasePage.this.startActivity(marketIntent);
                                            } catch (ActivityNotFoundException e) {
                                                Uri uri =
                                                        Uri.parse(
                                                                "http://play.google.com/store/apps/details?id="
                                                                        + appPackageName);
                                                Intent marketIntent =
                                                        new Intent(Intent.ACTION_VIEW, uri);
                                                BasePage.this.startActivity(marketIntent);
                                            }
                                        }
                                    })
                                    .negativeText(R.string.not_now)
                                    .negativeText(R.string.not_now)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // Declining the update ends only this page.
                                            BasePage.this.finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
    }

    /**
     * Declared for subclasses to build their views; nothing in this class calls it.
     */
    protected abstract void setupContent();

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Setting goto_loginpage before finishing makes each page below that resumes without a session
     * finish quietly instead of showing the warning dialog.
     */
    public final void goToLoginPage() {
        app.clearUserData();
        AppPreferences.putBoolean("goto_loginpage", true);
        finish();
    }

    protected final void showLoggedInElsewhereWarning() {
        // User data and the flag are set before the dialog appears, so pages resumed later take
        // the quiet finish path in onResume.
        app.clearUserData();
        AppPreferences.putBoolean("goto_loginpage", true);
        MaterialDialog.Builder dialog =
                new MaterialDialog.Builder(this).title("Warning").cancelable(false).content("Logged in from other device").neutralText("ok");
        dialog.onNeutral(
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        Intent i = new Intent();
                        // finish() only schedules the close, so the method goes on to set
                        // RESULT_OK for the caller and start FirstPage.
                        BasePage.this.setResult(RESULT_OK, i);
                        BasePage.this.finish();
                        BasePage.this.startPage(FirstPage.class);
                    }
                })
                .show();
    }

    /**
     * Reacts to the pass-key-discarded action by showing the logged-in-elsewhere dialog on
     * whichever page is currently resumed.
     */
    protected BroadcastReceiver logoutReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showLoggedInElsewhereWarning();
                }
            };

    @Override
    protected void onPause() {
        super.onPause();
        Intent groupLeaveIntent = new Intent("vor.GROUP_LISTEN_ALL_FOLLOW");
        // sendBroadcastSync delivers to all local receivers before returning, so they finish
        // before this page completes its pause.
        localBroadcastManager.sendBroadcastSync(groupLeaveIntent);
        currentPage = "";
        // Pairs with the register call in onResume; each pause removes the receiver that the
        // matching resume added.
        localBroadcastManager.unregisterReceiver(logoutReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be set before the session check below, which compares it to "FirstPage".
        currentPage = pageName;
        localBroadcastManager.registerReceiver(logoutReceiver, passKeyDiscardedFilter);
        // With no session on any page other than FirstPage: if goto_loginpage is still false, the
        // warning dialog is shown (and it sets the flag); otherwise the page just finishes, so a
        // stack of pages closes one after another without repeated dialogs.
        if (app.getSessionId() == null && !currentPage.equals("FirstPage")) {
            if (!AppPreferences.getBoolean("goto_loginpage", false)) {
                showLoggedInElsewhereWarning();
            } else {
                finish();
            }
        }
        // Defaults to true when never stored; a false written by the version callback closes every
        // page that resumes afterwards.
        if (!AppPreferences.getBackendBoolean("is_support_version", true)) {
            finish();
        }
        Intent requestLocationChangeIntent =
                new Intent("wt.REQUEST_LOCATION_CHANGE");
        // Unlike the sync send in onPause, this queues the broadcast and returns at once.
        localBroadcastManager.sendBroadcast(requestLocationChangeIntent);
    }

    protected final void startPage(Class<?> clazz) {
        // Builds an explicit intent with no extras or flags for the given activity class.
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }
}
