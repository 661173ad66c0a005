// Stand-in for Linphone's Android SDK (org.linphone.core), written from this project's callers:
// a plain in-process SIP model with no network and no media.
package org.linphone.core;

/** Why a call is declined. */
public enum Reason {
    Declined,
    Busy,
    DoNotDisturb
}
