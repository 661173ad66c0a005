/*
 * Holds the index constants and the matching attribute id array for an autofit text view's
 * styleable attributes; each index points into that array.
 */
package com.valravio.library;

public final class Attrs {

    public static final class AutofitTextViewStyleable {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int[] AutofitTextView = { 2130772151, 2130772152, 2130772153 };
    }
}
