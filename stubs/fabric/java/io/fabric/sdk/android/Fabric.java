// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: see README, "Stand-ins".
// It keeps the kits it is started with; no crash report leaves the device.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(kits);
    }
}
