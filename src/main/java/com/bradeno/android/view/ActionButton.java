package com.bradeno.android.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bradeno.android.R;
import com.valravio.library.text.TextWatcherAdapter;

/**
 * The chat action button; shows an image or a text depending on the value of the bound input box.
 */
public class ActionButton extends LinearLayout {
    protected static String TAG = "ActionButton";
    protected View actionImage;
    protected View actionText;
    /**
     * 1 while the bound input is blank (image shown), 2 once it holds non-whitespace text (text
     * shown). Starts at 1 to match an empty box.
     */
    protected int action = 1;

    /**
     * Only the XML constructor inflates the layout; with this one actionImage and actionText stay
     * null.
     */
    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_action_button, this, true);

        actionImage = findViewById(R.id.action_btn_img);
        actionText = findViewById(R.id.action_btn_txt);
    }

    public int getAction() {
        return action;
    }

    /**
     * Switches between the image and the text whenever the input box becomes empty or non-empty.
     * @param editText the input box
     */
    public void setEditTextBinding(final EditText editText) {
        editText.addTextChangedListener(
                new TextWatcherAdapter() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Trimmed, so whitespace-only input counts as empty. INVISIBLE keeps the
                        // hidden view's space, so the button does not change size.
                        if (editText.getText().toString().trim().isEmpty()) {
                            actionImage.setVisibility(View.VISIBLE);
                            actionText.setVisibility(View.INVISIBLE);
                            action = 1;
                        } else {
                            actionImage.setVisibility(View.INVISIBLE);
                            actionText.setVisibility(View.VISIBLE);
                            action = 2;
                        }
                    }
                });
    }
}
