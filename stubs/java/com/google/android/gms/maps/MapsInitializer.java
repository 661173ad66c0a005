// Stand-in for Google Maps' MapsInitializer (com.google.android.gms.maps), which no registry
// serves; the plain map stand-in needs no set-up, so initialize does nothing.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
