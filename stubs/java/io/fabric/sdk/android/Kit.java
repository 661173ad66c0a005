// Stand-in for the crash-report kit's Kit base class (io.fabric.sdk.android), which no registry
// serves; kits here do nothing.
package io.fabric.sdk.android;

/**
 * Declares none of Fabric's abstract kit methods.
 */
public abstract class Kit<Result> {
}
