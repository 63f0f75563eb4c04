/*
 * Stand-in for io.fabric.sdk.android.Fabric, which no registry serves. Starting kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
