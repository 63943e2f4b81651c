// Stand-in for Google Mobile Ads (not served here): switch that decides whether ad loads fill; off unless a test turns it on.
package com.google.android.gms.ads;

public final class AdFill {
    private static volatile boolean filling;

    private AdFill() {}

    public static void setFilling(boolean on) { filling = on; }

    public static boolean isFilling() { return filling; }
}
