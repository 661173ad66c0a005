/*
 * Groups the raw resource ids used by the calling code in one nested class, so callers refer to
 * them by name.
 */
package com.valrario.calling;

/**
 * Raw resources CallingService copies into the files directory for the SIP core: the root CA
 * (PEM) of the SIP TLS server, the ringtone and the ringback tone (WAV).
 */
public final class RawFiles {

    public static final class RawFileIds {
        /**
         * R here resolves to the generated resource class of the calling package.
         */
        public static final int rootca = R.raw.rootca;
        public static final int ringtone = R.raw.ringtone;
        public static final int ringback = R.raw.ringback;
    }
}
