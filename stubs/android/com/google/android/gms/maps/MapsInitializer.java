// Stand-in for the Google Maps Android SDK (play-services-maps): nothing needs initialising here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Returns 0, success. */
    public static int initialize(Context context) {
        return 0;
    }
}
