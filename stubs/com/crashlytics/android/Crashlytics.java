// Stand-in for the Crashlytics kit of the Fabric SDK, which no registry here serves: no crash
// reports are collected.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
