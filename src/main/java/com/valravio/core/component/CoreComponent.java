/*
 * Gives each service-hosted component two handles fixed at construction: the service as its
 * Context, and the service's Application cast to CoreApplication, which throws ClassCastException
 * for any other application class.
 */
package com.valravio.core.component;

import android.content.Context;

import com.valravio.core.CoreApplication;
import com.valravio.core.CoreService;

/**
 * Base of the parts that run inside the service (the packet handlers). app is the application,
 * for the connection and sendPacket; context is the service.
 */
public abstract class CoreComponent {

    public final CoreApplication app;
    public final Context context;

    public CoreComponent(CoreService service) {
        this.context = service;
        this.app = (CoreApplication) service.getApplication();
    }
}
