// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK): start-up and app volume.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static final String TAG = "MobileAds";
    private static boolean initialized;
    private static float appVolume = 1f;

    /**
     * Only sets a flag and logs, whereas the SDK starts its initialization here.
     */
    public static void initialize(Context context) {
        initialized = true;
        Log.i(TAG, "initialized for " + context.getPackageName());
    }

    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("The app volume must be a value between 0 and 1 inclusive.");
        }
        appVolume = volume;
        Log.i(TAG, "app volume " + volume + (initialized ? "" : " (before initialize)"));
    }
}
