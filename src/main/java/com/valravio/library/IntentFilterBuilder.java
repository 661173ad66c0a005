/*
 * Builds an Android IntentFilter step by step: the constructor creates an empty filter, each
 * addAction call adds to it and returns the builder, and the public field holds the result.
 */
package com.valravio.library;

import android.content.IntentFilter;

public final class IntentFilterBuilder {
    public IntentFilter filter;

    public IntentFilterBuilder() {
        filter = new IntentFilter();
    }

    public final IntentFilterBuilder addAction(String action) {
        filter.addAction(action);
        return this;
    }
}
