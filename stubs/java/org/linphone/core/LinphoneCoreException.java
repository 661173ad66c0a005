// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    /**
     * Takes only a message; the SDK's also accepts a cause.
     */
    public LinphoneCoreException(String message) {
        super(message);
    }
}
