// Stand-in for the Google Mobile Ads SDK's InterstitialAd (play-services-ads before 20.0). No ad network here:
// a load reports loaded on the main thread, and show() reports opened and closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports loaded even with no ad unit id, where the library throws IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        main.post(() -> {
            loaded = true;
            if (listener != null)
                listener.onAdLoaded();
        });
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
