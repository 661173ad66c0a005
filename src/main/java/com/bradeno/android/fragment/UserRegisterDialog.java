/*
 * Collects an e-mail address and password for member registration in an AlertDialog that appears
 * as soon as it is constructed. The OK button runs the Saripaar validator over the annotated
 * fields. Success sends the credentials to the REST service while a progress dialog shows, and
 * failure marks the first failing field. When the server accepts the registration, or reports the
 * user as already registered, the profile is flagged as registered, two broadcasts go out and the
 * dialog closes.
 */
package com.bradeno.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.bradeno.android.MyProfile;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiCallback;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.item.User;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Dialog for registering the member with an e-mail address and a password.
 */
public class UserRegisterDialog implements Validator.ValidationListener, ListAdapterHelper.KeyProvider {
    Activity activity;
    AlertDialog dialog;
    /**
     * Reads the rule annotations on this object's fields and reports back through the listener
     * methods below.
     */
    Validator validator;

    /**
     * Rules run in their order numbers: required e-mail, e-mail format, password, a password
     * length of 6 to 64 characters, then the confirmation match.
     */
    @Email(order = 2, messageResId = R.string.wrong_email_format)
    @Required(order = 1, messageResId = R.string.this_field_is_required)
    @Bind(R.id.mr_email)
    protected EditText emailField;

    @Password(order = 3, messageResId = R.string.this_field_is_required)
    @TextRule(order = 4, minLength = 6, maxLength = 64, messageResId = R.string.password_must_longer_equal_6)
    @Bind(R.id.mr_password)
    protected EditText passwordField;

    @ConfirmPassword(order = 5, messageResId = R.string.password_dont_match)
    @Bind(R.id.mr_confirm_password)
    protected EditText confirmPasswordField;

    public UserRegisterDialog(Activity activity) {
        this.activity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_user_register, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle(R.string.mr_member_register);
        builder.setCancelable(true);
        // The cancel button just closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);

        dialog = builder.create();
        ButterKnife.bind(this, view);

        validator = new Validator(this);
        validator.setValidationListener(this);

        // show must come first, because getButton returns null until the dialog has been shown.
        dialog.show();
        // replaces the default listener so the dialog stays open until validation passes
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validator.validate();
            }
        });

    }

    @Override
    public void onValidationSucceeded() {
        // Created for each attempt and dismissed in both finishRegistration and failure.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(ListAdapterHelper.getString(R.string.sending));
        progressDialog.show();
        ApiClient.createService(User.RestAPI.class)
                .bindingWithEmail(emailField.getText().toString(), passwordField.getText().toString(), new ApiCallback() {
                    @Override
                    public void success(Object o, Response response) {
                        finishRegistration();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The checks below read errorMessage, inherited from ApiCallback, after
                        // the superclass has handled the error.
                        super.failure(error);

                        progressDialog.dismiss();
                        // With no message a generic retry hint is shown and the dialog stays open
                        // for another try.
                        if (errorMessage == null) {
                            Toast.makeText(activity, R.string.internet_problem_try_again, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A taken e-mail is reported on the field itself, leaving the dialog open
                        // for a different address.
                        if (errorMessage.contains("Email already registered")) {
                            emailField.requestFocus();
                            emailField.setError(ListAdapterHelper.getString(R.string.email_already_registered));
                        }
                        else if (errorMessage.contains("User already registered")) {
                            finishRegistration();
                        }
                        else {
                            Toast.makeText(activity, R.string.internet_problem_try_again, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Shared by both outcomes that count as registered.
                    private void finishRegistration() {
                        progressDialog.dismiss();
                        Toast.makeText(activity, R.string.register_successful, Toast.LENGTH_LONG).show();

                        MyProfile.setRegistered(true);

                        // Two broadcasts follow the profile flag, each sent with this dialog as
                        // sender.
                        BroadcastSender.send(UserRegisterDialog.this, new Intent("vor.ME_DATA_UPDATED"));
                        BroadcastSender.send(UserRegisterDialog.this, new Intent("wt.PAGE_HIDE_FRAGMENT"));
                        UserRegisterDialog.this.dialog.dismiss();
                    }
                });
    }

    @Override
    public void onValidationFailed(View v, Rule<?> failedRule) {
        String message = failedRule.getFailureMessage();
        if (v instanceof EditText) {
            v.requestFocus();
            ((EditText) v).setError(message);
        }
        else Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getKey() {
        return "GroupProfileDialog";
    }
}
