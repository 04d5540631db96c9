// Stand-in for the Fabric SDK, which no registry here serves: the base of the kits handed to
// Fabric.with (Crashlytics, Answers).
package io.fabric.sdk.android;

public abstract class Kit {
}
