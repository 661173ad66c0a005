/*
 * Builds the dialog each time from the argument Bundle alone, so a recreated fragment shows the
 * same items; the listener gets the AlertDialog and the index of the picked row.
 */
package com.valravio.library.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valravio.library.listener.SerializableClickListener;

/**
 * A dialog listing items to pick one from. Arguments: "title" (string), "items" (string array),
 * "listener" (a SerializableClickListener told the index of the picked item).
 */
public class ListDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setItems(args.getStringArray("items"), (SerializableClickListener) args.getSerializable("listener"))
                .create();
    }
}
