// Stand-in for Google Mobile Ads' AdSize (pre-20 API): the ad service can't be had here.
package com.google.android.gms.ads;

public final class AdSize {
    /** Full width, 50dp high: the height the placeholder banner takes. */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Gives 50 for SMART_BANNER, where the library's gives -2 (auto height).
     */
    public int getHeight() {
        return height;
    }
}
