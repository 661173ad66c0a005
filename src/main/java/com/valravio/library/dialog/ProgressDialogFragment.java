/*
 * Creates a spinner-style ProgressDialog from its arguments, with no title or message when there
 * are none, and passes the user's cancel on to an optional listener kept in a field.
 */
package com.valravio.library.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog. Arguments: "title" and "message" (strings). onCancelListener,
 * when set, is called when the user cancels the dialog.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Set by the host after creating the fragment; as a plain field it is not saved with the
     * arguments, so a fragment recreated by the system starts with it null.
     */
    public DialogInterface.OnCancelListener onCancelListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            dialog.setTitle(args.getString("title"));
            dialog.setMessage(args.getString("message"));
        }
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }
}
