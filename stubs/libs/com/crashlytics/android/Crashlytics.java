// Stand-in for Crashlytics (com.crashlytics.android, not served; a crash-report service): a Fabric
// kit that does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
