// Stand-in for Google Play services' Api token (com.google.android.gms.common.api), which no
// registry serves: stands for an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * Holds no name or client builder, unlike Play services.
 */
public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
