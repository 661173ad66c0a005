/*
 * Lays its children out in a single horizontal row. It has only the code constructor, so it cannot
 * be inflated from XML.
 */
package com.bradeno.android.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Horizontal row that TalkPageIndicator lays its tabs in.
 */
public class TabContainer extends LinearLayout {

    public TabContainer(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
}
