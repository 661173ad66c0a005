/*
 * Shows a two-image push-to-talk button whose touch handling drives an optional talk listener. The
 * two-argument constructor inflates the layout and binds the wrapper and both images. Outside the
 * layout editor, it then shows the idle image and installs a touch handler on the wrapper. The
 * handler swaps the images and calls onTalkStart or onTalkEnd.
 */
package com.bradeno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bradeno.android.R;
import com.valravio.library.listener.OnTalkListener;

import java.util.List;

/**
 * Push-to-talk button. Pressing shows the pressed mic and calls onTalkStart. Lifting with one
 * pointer, or a parent taking the gesture (cancel), shows the idle mic and calls onTalkEnd.
 */
public class PttButton extends FrameLayout {
    protected static String TAG = PttButton.class.getSimpleName();

    /**
     * Index 0 is the idle image and index 1 the pressed image, following the id order given here.
     */
    @Bind({R.id.ptt_normal_img, R.id.ptt_press_img})
    protected List<ImageView> mics;
    @Bind(R.id.ptt_btn_wrapper)
    protected FrameLayout wrapper;

    /**
     * May stay null; each touch branch checks it before calling.
     */
    protected OnTalkListener talkListener;

    public PttButton(Context context) {
        super(context);
    }

    public PttButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ptt_button, this, true);
        ButterKnife.bind(this);

        // In the layout editor, only the inflated views are shown, with no initial image state and
        // no touch handler.
        if (!isInEditMode()) {
            showIdleMic();
            wrapper.setOnTouchListener(
                    new OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // The masked action drops the pointer index, so extra fingers arrive
                            // as POINTER_DOWN or POINTER_UP and match neither branch, leaving the
                            // talk state as it was.
                            int action = motionEvent.getActionMasked();
                            if (action == MotionEvent.ACTION_DOWN) {
                                mics.get(0).setVisibility(View.GONE);
                                mics.get(1).setVisibility(View.VISIBLE);

                                if (talkListener != null) talkListener.onTalkStart();
                            } else if ((MotionEvent.ACTION_UP == action && motionEvent.getPointerCount() == 1)
                                    || MotionEvent.ACTION_CANCEL == action) {
                                showIdleMic();
                                if (talkListener != null) talkListener.onTalkEnd();
                            }
                            // Consuming the down event is what makes the later ACTION_UP or
                            // ACTION_CANCEL arrive here.
                            return true;
                        }
                    });
        }
    }

    public void setOnTalkListener(OnTalkListener listener) {
        talkListener = listener;
    }

    /**
     * Used both for the initial state and on each release or cancel, so the idle image is the
     * default whenever talking is not active.
     */
    private void showIdleMic() {
        mics.get(0).setVisibility(View.VISIBLE);
        mics.get(1).setVisibility(View.GONE);
    }
}
