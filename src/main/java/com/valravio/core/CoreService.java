/*
 * Base for the app's background service, which is only started and never bound, since onBind
 * returns null.
 */
package com.valravio.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valravio.library.util.ListAdapterHelper;

public abstract class CoreService extends Service implements ListAdapterHelper.KeyProvider {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
