// Stand-in for the DU ad SDK, which no registry here serves. There is no ad server here: load()
// answers "no fill" through onAdError, unless a test called fillForTest first, in which case that
// load delivers the test's ads. Callbacks arrive on the main looper.
package com.duapps.ad.list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DuNativeAdsManager {
    private static final int NO_FILL = 1001;

    /**
     * Ads for the next load() of any manager, set only by a test.
     */
    private static NativeAd[] pendingFill;

    private final int cacheSize;
    private AdListArrivalListener listener;

    public DuNativeAdsManager(Context context, int pid, int cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Makes the next load() of any manager deliver these ads (at most its cache size). For tests
     * only.
     */
    public static void fillForTest(NativeAd... ads) {
        pendingFill = ads;
    }

    public void setListener(AdListArrivalListener listener) {
        this.listener = listener;
    }

    public void load() {
        final NativeAd[] fill = pendingFill;
        pendingFill = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read here, so nothing arrives after destroy().
                if (listener == null) {
                    return;
                }
                if (fill == null) {
                    listener.onAdError(new AdError(NO_FILL, "No fill"));
                    return;
                }
                List<NativeAd> ads = new ArrayList<NativeAd>(
                        Arrays.asList(fill).subList(0, Math.min(cacheSize, fill.length)));
                listener.onAdLoaded(ads);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
