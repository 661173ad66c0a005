// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

/**
 * One account on a core: its identity, proxy and route, and whether it registers. While it
 * registers and belongs to a live core, the shared registry routes invites for its identity to
 * that core. Changes made after edit() take effect at done().
 */
public class LinphoneProxyConfig {

    final LinphoneAddress identity;
    final String proxy;
    final String route;
    boolean registerEnabled;
    LinphoneCore core;

    LinphoneProxyConfig(LinphoneAddress identity, String proxy, String route, boolean registerEnabled) {
        this.identity = identity;
        this.proxy = proxy;
        this.route = route;
        this.registerEnabled = registerEnabled;
    }

    public LinphoneProxyConfig edit() {
        return this;
    }

    public LinphoneProxyConfig enableRegister(boolean enable) {
        registerEnabled = enable;
        return this;
    }

    public void done() {
        if (core != null) {
            core.applyRegistration(this);
        }
    }
}
