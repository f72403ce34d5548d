// Stand-in for the Audience Network SDK's banner view (see Ad.java): a plain view whose loads
// report no fill outside test mode, and whose clicks are reported.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private AdListener listener;
    private boolean destroyed;

    /**
     * placementId and adSize are ignored here; the SDK's AdView requests ads for that placement at
     * that size.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(this);
        });
    }

    public void setAdListener(AdListener listener) {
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

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }
}
