// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

/**
 * A SIP address: [display] <scheme:[user@]domain[:port][;params]>. Parsed by
 * LinphoneCoreFactory.createLinphoneAddress.
 */
public class LinphoneAddress {

    /**
     * Only TLS is listed; the SDK's TransportType also has UDP, TCP and DTLS.
     */
    public enum TransportType {
        LinphoneTransportTls
    }

    String displayName;
    String scheme;
    String userName;
    String domain;
    int port;
    TransportType transport;

    LinphoneAddress() {
    }

    static LinphoneAddress parse(String text) throws LinphoneCoreException {
        if (text == null) {
            throw new LinphoneCoreException("cannot parse a null address");
        }
        String s = text.trim();
        LinphoneAddress address = new LinphoneAddress();
        int open = s.indexOf('<');
        if (open >= 0) {
            int close = s.indexOf('>', open);
            if (close < 0) {
                throw new LinphoneCoreException("cannot parse address [" + text + "]");
            }
            String display = s.substring(0, open).trim();
            if (display.startsWith("\"") && display.endsWith("\"") && display.length() >= 2) {
                display = display.substring(1, display.length() - 1);
            }
            address.displayName = display.isEmpty() ? null : display;
            s = s.substring(open + 1, close).trim();
        }
        int colon = s.indexOf(':');
        if (colon <= 0) {
            throw new LinphoneCoreException("cannot parse address [" + text + "]");
        }
        address.scheme = s.substring(0, colon).toLowerCase();
        if (!address.scheme.equals("sip") && !address.scheme.equals("sips")) {
            throw new LinphoneCoreException("cannot parse address [" + text + "]");
        }
        String rest = s.substring(colon + 1);
        String params = null;
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            params = rest.substring(semicolon + 1);
            rest = rest.substring(0, semicolon);
        }
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            address.userName = rest.substring(0, at);
            rest = rest.substring(at + 1);
        }
        int portColon = rest.lastIndexOf(':');
        if (portColon >= 0) {
            try {
                address.port = Integer.parseInt(rest.substring(portColon + 1));
            } catch (NumberFormatException e) {
                throw new LinphoneCoreException("cannot parse address [" + text + "]");
            }
            rest = rest.substring(0, portColon);
        }
        if (rest.isEmpty() || (address.userName != null && address.userName.isEmpty())) {
            throw new LinphoneCoreException("cannot parse address [" + text + "]");
        }
        address.domain = rest;
        if (params != null) {
            // Every parameter but transport=tls is dropped, so asStringUriOnly never gives the
            // others back, unlike the SDK, which keeps URI parameters.
            for (String param : params.split(";")) {
                if (param.trim().equalsIgnoreCase("transport=tls")) {
                    address.transport = TransportType.LinphoneTransportTls;
                }
            }
        }
        return address;
    }

    /** The key under which the shared registry knows this address: user@domain. */
    String registryKey() {
        return (userName == null ? "" : userName + "@") + domain.toLowerCase();
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String asStringUriOnly() {
        StringBuilder uri = new StringBuilder(scheme).append(':');
        if (userName != null) {
            uri.append(userName).append('@');
        }
        uri.append(domain);
        if (port != 0) {
            uri.append(':').append(port);
        }
        if (transport == TransportType.LinphoneTransportTls) {
            uri.append(";transport=tls");
        }
        return uri.toString();
    }

    public String asString() {
        if (displayName == null) {
            return asStringUriOnly();
        }
        return "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
