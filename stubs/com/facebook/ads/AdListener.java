// Stand-in for Facebook Audience Network 4.x, whose API no served version has: the load, error
// and click callbacks of an ad.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
