/*
 * Login screen offering email/password login and an anonymous login built from device identifiers.
 * Email login first goes through the Saripaar validator, whose success callback builds the
 * request; both paths meet in login. login shows a non-cancelable progress dialog, subscribes to
 * the auth call and saves the session data. It then merges the profile, config and recent-channel
 * requests into one sync handled by SyncAction, LoginErrorAction and LoginDoneAction.
 * loginSubscription is shared with those helpers and replaced at each stage, and success
 * broadcasts a connect request and opens MainPage.
 */
package com.bradeno.android.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.bradeno.android.AppPreferences;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.api.ApiErrorHandler;
import com.bradeno.android.item.AuthResult;
import com.bradeno.android.item.ChannelItem;
import com.bradeno.android.item.Profile;
import com.bradeno.android.item.UserConfigs;
import com.valravio.library.Prefs;
import com.valravio.library.dialog.ProgressDialogFragment;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

import java.util.Locale;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class FirstPage extends BasePage implements Validator.ValidationListener, ListAdapterHelper.KeyProvider {
    /**
     * Serves as the page name, as the value of currentPage set in onResume, and as the key from
     * getKey; the error handlers compare currentPage against it before showing any UI.
     */
    protected static String TAG = "FirstPage";

    @Bind(R.id.topViewFlipper)
    protected ViewFlipper topViewFlipper;
    @Bind(R.id.header)
    protected TextView headerView;
    /**
     * The validator applies these rules by order number: email required, then email format, then
     * password present, then a length of 6 to 64 characters.
     */
    @Required(order = 1, messageResId = R.string.this_field_is_required)
    @Email(order = 2, messageResId = R.string.wrong_email_format)
    @Bind(R.id.field_email)
    protected EditText emailField;
    @Password(order = 3, messageResId = R.string.this_field_is_required)
    @TextRule(order = 4, minLength = 6, maxLength = 64, messageResId = R.string.password_must_longer_equal_6)
    @Bind(R.id.field_password)
    protected EditText passwordField;

    /**
     * A single dialog instance serves every login attempt; login resets its arguments before each
     * show.
     */
    protected ProgressDialogFragment progressDialog = new ProgressDialogFragment();
    Validator validator;
    /**
     * Holds whichever stage is running: first the auth call, then, after the auth call succeeds,
     * the merged sync call.
     */
    Subscription loginSubscription;


    @Override
    protected final void setupContent() {
        // These fades play when headerButtonClick advances the flipper between the two login
        // forms.
        topViewFlipper.setInAnimation(this, R.anim.abc_fade_in);
        topViewFlipper.setOutAnimation(this, R.anim.abc_fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		pageName = TAG;
		
		getSupportActionBar().hide();

        setContentView(R.layout.page_first);
        // Binding has to come before setupContent, because topViewFlipper stays null until
        // ButterKnife fills it.
        ButterKnife.bind(this);
        validator = new Validator(this);
        validator.setValidationListener(this);
        setupContent();
    }

    // Called by the validator when all fields are valid
    @Override
    public final void onValidationSucceeded() {
        // Sends the trimmed email and password with the platform string "Android", and hands the
        // resulting Observable to login.
        login(ApiClient.createService(AuthResult.RestAPI.class)
                .postLoginByEmail("Android", getTrimmedText(emailField), getTrimmedText(passwordField)));
    }

    // Called by the validator for the first field that failed
    @Override
    public final void onValidationFailed(View view, Rule<?> error) {
        String message = error.getFailureMessage();
        // A failing EditText takes focus and shows the message inline; any other kind of view
        // falls back to a short toast.
        if (view instanceof EditText) {
            view.requestFocus();
            ((EditText) view).setError(message);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
		currentPage = TAG;
        super.onResume();
        // An unsubscribed subscription means the current stage has finished or been cancelled, so
        // any progress dialog still open from before the pause is dismissed.
        if (loginSubscription != null && loginSubscription.isUnsubscribed()) {
            progressDialog.dismiss();
        }
    }

    @OnClick(R.id.login_now_button)
    protected void onLoginNowClick() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        String deviceId = telephonyManager.getDeviceId();
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Joins the platform, Android ID and telephony device ID, e.g.
        // Android_<androidId>_<deviceId>; String.format writes a null ID as the text null.
        String loginName = String.format(Locale.getDefault(), "%s_%s_%s", "Android", androidId, deviceId);

        login(ApiClient.createService(AuthResult.RestAPI.class)
                .postAnonymousLogin("Android", loginName));
    }

    private void login(Observable<AuthResult> loginCall) {
        // Passes an empty title and a logging-in message as dialog arguments; setCancelable(false)
        // keeps the user from closing the dialog while requests run.
        Bundle bundle = new Bundle();
        bundle.putString("title", "");
        bundle.putString("message", ListAdapterHelper.getString(R.string.logging_in));
        progressDialog.setArguments(bundle);
        progressDialog.setCancelable(false);
        progressDialog.show(getSupportFragmentManager(), "progress_dialog");
        // The auth call is bound to this activity, and the subscription is saved so that onDestroy
        // and the error handler can cancel it.
        loginSubscription = AppObservable.bindActivity(this, loginCall)
                .subscribe(new Action1<AuthResult>() {
                    @Override
                    public final void call(AuthResult authResult) {
                        Prefs.putBackendString("pass_key", authResult.passKey);

                        MyProfile.setMemberId(authResult.memberId);
                        MyProfile.setRegistered(authResult.isRegistered);

                        FirstPage page = FirstPage.this;
                        UserConfigs.RestAPI configsApi = ApiClient.createService(UserConfigs.RestAPI.class);
                        Profile.RestAPI profileApi = ApiClient.createService(Profile.RestAPI.class);
                        ChannelItem.RestAPI sidebarsChannelApi = ApiClient.createService(ChannelItem.RestAPI.class);
                        // merge emits each response as it arrives, in no fixed order, which is why
                        // SyncAction dispatches by type. LoginDoneAction runs only once all three
                        // complete, and the first error goes to LoginErrorAction.
                        Observable syncCall =
                                AppObservable.bindActivity(page,
                                        Observable.merge(
                                                profileApi.getMyProfile(),
                                                configsApi.getConfigs(),
                                                sidebarsChannelApi.getRecentChannels()));
                        // Replaces the auth subscription reference with the sync one, so later
                        // unsubscribe calls act on the sync stage.
                        page.loginSubscription = syncCall
                                .subscribe(new SyncAction(page),
                                        new LoginErrorAction(page),
                                        new LoginDoneAction(page));
                    }
                }, new ApiErrorHandler() {
                    @Override
                    public final void call(Throwable t) {
                        // User data is cleared before anything else, so a failed login leaves no
                        // partial session behind.
                        app.clearUserData();
                        loginSubscription.unsubscribe();

                        // Error feedback is shown only while this page is the current one.
                        if (currentPage.equals(TAG)) {
                            progressDialog.dismiss();
                            int statusCode = statusCodeOf(t);
                            // The key-1 message is the default. A 401 becomes a wrong-credentials
                            // message and a 500 uses its mapped message, while e.g. a 404 still
                            // shows the key-1 message.
                            int msg = errorMessageIds.get(1);
                            switch (statusCode) {
                                case 401:
                                    msg = R.string.wrong_email_password_tryagain;
                                    break;
                                case 500:
                                    msg = errorMessageIds.get(statusCode);
                                    break;
                            }
                            Toast.makeText(FirstPage.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    protected final void onLoginSuccess() {
        // Clears the goto-login flag and broadcasts a connect request with an origin extra; finish
        // then removes this page once MainPage starts.
        AppPreferences.putBoolean("goto_loginpage", false);
        Intent autoConnect = new Intent("wt.TRY_TO_CONNECT");
        autoConnect.putExtra("origin", "authen success");
        BroadcastSender.send(this, autoConnect);

        startPage(MainPage.class);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels whichever stage is still pending, so no callback reaches a destroyed page.
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
    }

    @OnClick(R.id.login_button)
    public void loginButtonClick() {
        // The result arrives later, in onValidationSucceeded or onValidationFailed.
        validator.validate();
    }

    @OnClick(R.id.forgot_password)
    public void forgotPasswordButtonClick() {
        Uri uri = Uri.parse("https://www.chatservice.example/user/forgot_password.php");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @OnClick(R.id.header)
    public void headerButtonClick() {
        topViewFlipper.showNext();
        // Swaps the label between the two strings each time the flipper advances, so the text
        // follows the visible form.
        if (headerView.getText().equals(ListAdapterHelper.getString(R.string.not_register))) {
            headerView.setText(R.string.login_by_email);
        } else {
            headerView.setText(R.string.not_register);
        }
    }

    @Override
    public final String getKey() {
        return TAG;
    }
	
}
