// Stand-in for Google Mobile Ads (not served here): interstitial ad; loads answer no fill unless filling is on.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {}

    /**
     * Ignores the ad unit id and request, unlike the real load.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        answer(callback, InterstitialAd::new);
    }

    public void show(Activity activity) { present(null); }
}
