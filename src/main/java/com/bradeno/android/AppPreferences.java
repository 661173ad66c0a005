/*
 * Notifications of a type count as enabled only when both the master switch and that type's flag
 * are true.
 */
package com.bradeno.android;

import com.valravio.library.Prefs;

public final class AppPreferences extends Prefs {
    public static boolean isNotiEnabled(String type) {
        return getBoolean("noti_enable", false) && getBoolean(type, false);
    }
}
