/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric): a plain stand-in with no reporting service
 * behind it. with() only returns an instance.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
