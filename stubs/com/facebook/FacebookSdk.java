// Stand-in for com.facebook.FacebookSdk (Facebook SDK, used for ad attribution): remembers that it was
// initialised and logs it.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    @Deprecated
    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
        Log.i("FacebookSdk", "initialized for " + applicationContext.getPackageName());
    }
}
