// Stand-in for the Audience Network SDK's interstitial (see Ad.java): loads report no fill outside
// test mode; show reports the display, then the dismissal (as if the user closed the ad at once).
// A shown ad is spent.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean destroyed;
    private boolean shown;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (AdSettings.testMode) listener.onAdLoaded(this);
            else listener.onError(this, AdError.NO_FILL);
        });
    }

    public boolean show() {
        if (listener == null || destroyed || shown) return false;
        shown = true;
        listener.onInterstitialDisplayed(this);
        // The dismissal is posted right after the display here, while the SDK calls
        // onInterstitialDismissed only when the user closes the ad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInterstitialDismissed(this);
        });
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed || shown;
    }
}
