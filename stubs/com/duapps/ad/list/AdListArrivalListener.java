// Stand-in for the DU ad SDK, which no registry here serves: the callbacks of a batch load.
package com.duapps.ad.list;

import com.duapps.ad.AdError;

import java.util.List;

public interface AdListArrivalListener {
    /**
     * list holds com.duapps.ad.entity.strategy.NativeAd items.
     */
    void onAdLoaded(List list);

    void onAdError(AdError error);
}
