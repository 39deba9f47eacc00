// Stand-in for Google Mobile Ads' banner AdView (pre-20 API): the ad service can't be had here.
// A real ViewGroup; loadAd shows a plain placeholder banner and reports it loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize = AdSize.SMART_BANNER;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads even with no ad unit id set, where the library throws IllegalStateException, and calls
     * onAdLoaded at once on the calling thread rather than after a network load.
     */
    public void loadAd(AdRequest request) {
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        int height = (int) (adSize.getHeight() * getResources().getDisplayMetrics().density);
        if (adSize.getWidth() < 0) {
            // a smart banner spans the screen's width
            setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
        }
        addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }
}
