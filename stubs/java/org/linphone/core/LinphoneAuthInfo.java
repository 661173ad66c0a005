// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

/** Digest credentials for one account. */
public class LinphoneAuthInfo {

    /**
     * Never read here: registration succeeds without any credential check.
     */
    final String username;
    final String password;
    final String realm;
    final String domain;

    LinphoneAuthInfo(String username, String password, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.domain = domain;
    }
}
