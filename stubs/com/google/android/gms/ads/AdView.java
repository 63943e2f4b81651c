// Stand-in for Google Mobile Ads (not served here): banner view; shows a grey "Ad" placeholder when filling, else reports no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) { super(context); }

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener listener) { adListener = listener; }

    /**
     * Ignores the request, and unlike the real AdView does not throw IllegalStateException when no
     * ad size or ad unit id was set first.
     */
    public void loadAd(AdRequest request) {
        FullScreenAd.post(() -> {
            AdListener listener = adListener;
            if (AdFill.isFilling()) {
                TextView label = new TextView(getContext());
                label.setText("Ad");
                label.setTextColor(Color.BLACK);
                label.setGravity(Gravity.CENTER);
                label.setBackgroundColor(Color.LTGRAY);
                removeAllViews();
                addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (listener != null) listener.onAdLoaded();
            } else if (listener != null) {
                listener.onAdFailedToLoad(FullScreenAd.noFill());
            }
        });
    }
}
