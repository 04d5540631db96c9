// Stand-in for the DU ad SDK, which no registry here serves: the callbacks of a single ad.
package com.duapps.ad;

import com.duapps.ad.entity.strategy.NativeAd;

public interface DuAdDataCallBack {
    void onAdLoaded(NativeAd nativeAd);

    void onAdError(AdError error);

    void onAdClick();
}
