// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no
// registry serves: the outcome of a GoogleApiClient connection attempt.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    /**
     * No getErrorCode or isSuccess here, unlike Play services.
     */
    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
