// Stand-in for Fabric (io.fabric.sdk.android, not served; a crash-report service): starting the
// kits does nothing here, no reports are sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
