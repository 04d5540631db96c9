// Stand-in for Facebook Audience Network 4.x, whose API no served version has. There is no ad
// server here: loadAd() answers "no fill" through onError, unless a test called fillForTest
// first, in which case that load serves the test's texts. Callbacks arrive on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {
    private static final int NO_FILL = 1001;

    /**
     * Texts for the next loadAd() of any NativeAd, set only by a test.
     */
    private static String[] pendingFill;

    private AdListener adListener;
    private boolean loaded;
    private boolean destroyed;
    private String title;
    private String body;
    private String callToAction;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
    }

    /**
     * Makes the next loadAd() of any NativeAd load an ad with these texts. For tests only.
     */
    public static void fillForTest(String title, String body, String callToAction) {
        pendingFill = new String[]{title, body, callToAction};
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        final String[] fill = pendingFill;
        pendingFill = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (fill == null) {
                    if (adListener != null) {
                        adListener.onError(NativeAd.this, new AdError(NO_FILL, "No fill"));
                    }
                    return;
                }
                title = fill[0];
                body = fill[1];
                callToAction = fill[2];
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public void destroy() {
        unregisterView();
        destroyed = true;
        loaded = false;
        title = null;
        body = null;
        callToAction = null;
    }

    /**
     * No server gives images here, so this is null.
     */
    public Image getAdCoverImage() {
        return null;
    }

    /**
     * No server gives images here, so this is null.
     */
    public Image getAdIcon() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public String getAdBody() {
        return body;
    }

    public String getAdTitle() {
        return title;
    }

    /**
     * No server gives ratings here, so this is null.
     */
    public Rating getAdStarRating() {
        return null;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
