/*
 * Builds a change-password AlertDialog from a layout, binds its three fields, and checks them with
 * annotated validation rules when OK is pressed. Validation success sends the current and new
 * passwords through the profile REST service. A server reply either confirms the change and closes
 * the dialog, or marks the current-password field or shows a toast. The constructor shows the
 * dialog itself, then replaces the OK button's click handling so that the rules run first.
 */
package com.bradeno.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.bradeno.android.R;
import com.bradeno.android.api.ApiCallback;
import com.bradeno.android.api.ApiClient;
import com.bradeno.android.item.Profile;
import com.valravio.library.util.ListAdapterHelper;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Dialog for changing the password. onValidationSucceeded() sends the request and
 * onValidationFailed(View, ...) shows an error on a field. The dialog stays open until the change succeeds or the user cancels.
 */
public class ChangePasswordDialog implements Validator.ValidationListener {
    /**
     * Used to build the dialogs, toasts and confirmation shown from the callbacks.
     */
    Activity activity;
    /**
     * The dialog dismissed on a successful change; failures leave it open.
     */
    AlertDialog dialog;
    Validator validator;

    /**
     * Rule order 1: an empty current password is reported before any rule on the other fields.
     */
    @Bind(R.id.changepassword_current)
    @Required(order = 1, messageResId = R.string.this_field_is_required)
    protected EditText currentPasswordField;

    @Bind(R.id.changepassword_new)
    @Password(order = 2, messageResId = R.string.this_field_is_required)
    @TextRule(order = 3, minLength = 6, maxLength = 64, messageResId = R.string.password_must_longer_equal_6)
    protected EditText newPasswordField;

    @Bind(R.id.changepassword_confirm)
    @ConfirmPassword(order = 4, messageResId = R.string.password_dont_match)
    protected EditText confirmPasswordField;

    public ChangePasswordDialog(Activity activity) {
        this.activity = activity;
        View view =
                LayoutInflater.from(activity).inflate(R.layout.dialog_change_password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle(R.string.change_password);
        builder.setCancelable(true);
        // Both buttons start with null listeners; the positive one gets its real handler after
        // show().
        builder.setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();

        // Binding must happen before any validate() call, because the rules read these fields.
        ButterKnife.bind(this, view);
        validator = new Validator(this);
        validator.setValidationListener(this);
        // sets the listener here, so that the dialog can't be closed when user
        // input is invalid
        dialog.show();
        // AlertDialog creates its buttons only when shown, so getButton is called after show().
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Runs the rules in their order numbers and reports through
                        // onValidationSucceeded or onValidationFailed.
                        validator.validate();
                    }
                });
    }

    @Override
    public final void onValidationSucceeded() {
        // The confirm field is not sent; validation has already matched it to the new password.
        String currentPassword = currentPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        ApiClient.createService(Profile.RestAPI.class)
                .changePassword(
                        currentPassword,
                        newPassword,
                        new ApiCallback() {
                            @Override
                            public void success(Object noUse, Response response) {
                                // Shows the confirmation in a separate dialog and then closes this
                                // one.
                                new MaterialDialog.Builder(activity)
                                        .content(R.string.password_changed).show();
                                dialog.dismiss();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // errorMessage is checked only after super.failure has run: null
                                // gives a network toast, text containing "Invalid current
                                // password" puts an error on that field, and any other text gives
                                // the same toast.
                                super.failure(retrofitError);
                                if (errorMessage == null) {
                                    Toast.makeText(
                                            activity,
                                            R.string.internet_problem_try_again,
                                            Toast.LENGTH_LONG)
                                            .show();
                                } else if (errorMessage.contains("Invalid current password")) {
                                    currentPasswordField.requestFocus();
                                    String message = ListAdapterHelper
                                                    .getString(
                                                            R.string.incorrect_current_password_try_again);
                                    currentPasswordField.setError(message);
                                } else {
                                    Toast.makeText(
                                            activity,
                                            R.string.internet_problem_try_again,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        });
    }

    @Override
    public final void onValidationFailed(View field, Rule<?> error) {
        // An EditText gets focus and an inline error; any other failing view gets a short toast
        // with the same message.
        String message = error.getFailureMessage();
        if (field instanceof EditText) {
            field.requestFocus();
            ((EditText) field).setError(message);
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
