/*
 * Bottom input bar of the talk page, holding a text field, an action button given that field, and
 * addon and sticker buttons that open full-screen panels. It must be hosted by a TalkPage, since
 * onCreate casts the activity and the handlers call back into it. The action button's value
 * decides between closing overlays and sending the typed text as a wt.SEND_TEXT broadcast.
 */
package com.bradeno.android.fragment.talkpage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bradeno.android.R;
import com.bradeno.android.page.TalkPage;
import com.bradeno.android.view.ActionButton;
import com.valravio.library.util.BroadcastSender;
import com.valravio.library.util.ListAdapterHelper;

public class InputBarFragment extends Fragment implements ListAdapterHelper.KeyProvider {
    /**
     * Every call returns a new fragment, so each page gets a bar of its own.
     */
    public static InputBarFragment getInstance() {
        return new InputBarFragment();
    }

    @Bind(R.id.inputbar_textfield)
    protected EditText textField;
    @Bind(R.id.inputbar_action_btn)
    protected ActionButton actionButton;

    private TalkPage talkPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other host activity fails here with a ClassCastException.
        talkPage = (TalkPage) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_talk_panel_inputbar, container, false);
        ButterKnife.bind(this, view);

        actionButton.setEditTextBinding(textField);
        textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(final View view, boolean hasFocus) {
                // The keyboard request is posted to run after the focus change; the null check
                // covers a fragment that is detached by the time it runs.
                textField.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (getActivity() != null) {
                            InputMethodManager imm =
                                    (InputMethodManager) getActivity().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });

            }
        });
        // Requesting focus fires the listener above, so the keyboard is asked for as soon as the
        // bar is built.
        textField.requestFocus();

        return view;
    }

    @OnClick({ R.id.inputbar_addon_btn })
    public void onAddonButtonClick(ImageButton addonButton) {
        talkPage.hideKeyboardOnContent();

        // The addon panel replaces the full-fragment container and goes on the back stack, so Back
        // removes it; above_bottom_fragment makes it pad itself by this bar's height.
        Fragment fullFragment = new MessageAddonFragment();
        Bundle args = new Bundle();
        args.putBoolean("above_bottom_fragment", true);
        fullFragment.setArguments(args);
        talkPage.getSupportFragmentManager().beginTransaction()
                .replace(R.id.talkpage_full_fragment, fullFragment)
                .addToBackStack("full_fragment").commit();
    }

    @OnClick({ R.id.inputbar_sticker_btn })
    public void onStickerButtonClick(ImageButton stickerButton) {
        talkPage.hideKeyboardOnContent();
        // Same path as the addon button, with the sticker panel instead.
        Fragment fullFragment = new StickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("above_bottom_fragment", true);
        fullFragment.setArguments(args);
        talkPage.getSupportFragmentManager().beginTransaction()
                .replace(R.id.talkpage_full_fragment, fullFragment)
                .addToBackStack("full_fragment").commit();
    }

    @OnClick({ R.id.inputbar_action_btn })
    public void onActionButtonClick(ActionButton actionButton) {
        // Action 1 closes the keyboard and overlays, action 2 sends the text, and any other value
        // does nothing.
        final int action = actionButton.getAction();
        if (action == 1) {
            talkPage.hideKeyboardOnContent();
            talkPage.popOverlays();
        } else if (action == 2) {
            // Trimmed text is sent even when empty, so a field holding only spaces sends an empty
            // string; the field is cleared before the broadcast.
            String text = textField.getText().toString().trim();
            textField.setText("");
            Intent intent = new Intent("wt.SEND_TEXT");
            intent.putExtra("text", text);
            BroadcastSender.send(this, intent);
        }
    }

    @Override
    public final String getKey() {
        return "InputBarFragment";
    }

}
