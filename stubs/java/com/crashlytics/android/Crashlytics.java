// Stand-in for the crash-report kit (com.crashlytics.android.Crashlytics), which no registry
// serves; it reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
