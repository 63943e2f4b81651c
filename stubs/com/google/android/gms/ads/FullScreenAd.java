// Stand-in for Google Mobile Ads (not served here): shared load answer and show sequence of the full-screen ad kinds.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.function.Supplier;

public abstract class FullScreenAd {
    private static final String DOMAIN = "com.google.android.gms.ads";
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected FullScreenAd() {}

    static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    static LoadAdError noFill() { return new LoadAdError(3, "No fill.", DOMAIN); }

    protected static <T> void answer(AdLoadCallback<T> callback, Supplier<T> ad) {
        post(() -> {
            if (AdFill.isFilling()) callback.onAdLoaded(ad.get());
            else callback.onAdFailedToLoad(noFill());
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    /**
     * Dismissal comes right after showing with no user action, and the reward is always 1 of type
     * coins; in the real SDK the user closes the ad and the reward comes from the ad unit.
     */
    protected final void present(OnUserEarnedRewardListener rewardListener) {
        if (shown) {
            post(() -> {
                FullScreenContentCallback cb = fullScreenContentCallback;
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", DOMAIN));
            });
            return;
        }
        shown = true;
        post(() -> {
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (cb != null) cb.onAdShowedFullScreenContent();
        });
        if (rewardListener != null) {
            post(() -> rewardListener.onUserEarnedReward(new RewardItem() {
                @Override public int getAmount() { return 1; }

                @Override public String getType() { return "coins"; }
            }));
        }
        post(() -> {
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
