// Stand-in for Facebook Audience Network 4.x, whose API no served version has: the impression
// callback of an ad.
package com.facebook.ads;

public interface ImpressionListener {
    void onLoggingImpression(Ad ad);
}
