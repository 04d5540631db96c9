package com.brinedor.adcommon;

import com.brinedor.adcommon.entity.AbsNativeAd;

/**
 * Events of one native ad. message in onError is the platform's own error object.
 */
public interface AdListener {

    void onError(AbsNativeAd ad, Object message);

    void onAdLoaded(AbsNativeAd ad);

    void onClickAd(AbsNativeAd ad);
}
