// Stand-in for the Crashlytics NDK kit (native crash reports): nothing to do without a native crash.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit
{
}
