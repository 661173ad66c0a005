// Stand-in for the crash-report kit's entry point (io.fabric.sdk.android.Fabric), which no
// registry serves; with() starts nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * Ignores context and kits; Fabric initialises each kit.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
        return singleton;
    }
}
