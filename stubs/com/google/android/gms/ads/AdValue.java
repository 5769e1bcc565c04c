// Stand-in for com.google.android.gms.ads.AdValue (Google Mobile Ads SDK): the revenue of one paid event.
// The stand-in never makes one up: a test builds it and hands it to the ad's OnPaidEventListener.
package com.google.android.gms.ads;

public class AdValue {
    public static final int PRECISE = 3;

    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
