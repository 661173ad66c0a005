/*
 * Shared broadcast intent whose action tells VorService to clear user data.
 */
package com.bradeno.android;

import android.content.Intent;

public final class PassKeyIntents {
    public static final Intent passKeyDiscardedIntent = new Intent("wt.PASS_KEY_DISCARDED");
}
