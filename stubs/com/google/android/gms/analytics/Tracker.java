// Stand-in for Google Analytics' Tracker: an analytics service, not rebuilt; hits are only logged locally.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
        fields.put("&exr", String.valueOf(enable));
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /**
     * Only logs the merged fields; the SDK queues the hit for upload.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        Log.d("Tracker", "hit " + all);
    }
}
