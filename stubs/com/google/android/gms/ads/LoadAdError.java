// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK): why an ad failed to load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final String DOMAIN = "com.google.android.gms.ads";

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
