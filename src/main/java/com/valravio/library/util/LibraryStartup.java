/*
 * Provides an empty start hook: calling start has no effect, so when the caller runs it makes no
 * difference.
 */
package com.valravio.library.util;

/**
 * Start hook that CoreApplication.startWorker calls once the worker runs. The helpers of this
 * library are initialised by their own init calls in CoreApplication.onCreate, so nothing else
 * needs starting here.
 */
public final class LibraryStartup {

    private LibraryStartup() {
    }

    public static void start() {
    }
}
