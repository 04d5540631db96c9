/*
 * Adapts a com.facebook.ads NativeAd to AbsNativeAd. The constructor builds the SDK ad from the
 * application context and installs an AdListener that forwards errors, loads and clicks to the
 * inherited listener. loadAd requests an ad only while the SDK reports none loaded. The getters
 * read straight from the SDK object, and getOrgAdData hands that object out as it is.
 */
package com.brinedor.adcommon.entity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.NativeAd;
import com.brinedor.adcommon.AnalysisUtils;
import com.brinedor.adcommon.LogUtils;
import com.brinedor.adcommon.R;
import com.brinedor.adcommon.entity.config.PlatformBean;

import java.util.List;

/**
 * onLoggingImpression has an empty body, so impressions trigger nothing here.
 */
class FbNativeAd extends AbsNativeAd implements ImpressionListener {
    private final NativeAd nativeAd;
    private String slotId;
    private String position;

    FbNativeAd(Context context, String adSlot, String positionId, List<PlatformBean> platforms) {
        super(context, adSlot);
        this.slotId = adSlot;
        this.position = positionId;
        platformBean = platforms;
        // Passing the application context means the SDK object is built from that context rather
        // than from the caller's, for example an Activity.
        nativeAd = new NativeAd(context.getApplicationContext(), adSlot);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // With no listener set, the error is neither forwarded nor logged.
                if (listener != null) {
                    listener.onError(FbNativeAd.this,adError);
                    LogUtils.e("FbNativeAd",adError.getErrorMessage()+"...........");
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (listener != null) {
                    // The analytics event is logged only when a listener is present to be told.
                    listener.onAdLoaded(FbNativeAd.this);
                    AnalysisUtils.logEvent(position+"广告onAdLoaded");
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    listener.onClickAd(FbNativeAd.this);
                    AnalysisUtils.logEvent(position+"脸书广告onClickAd");
                }
            }
        });
    }

    @Override
    public void loadAd() {
        // Once the SDK reports a loaded ad, further calls neither request again nor log.
        if (!nativeAd.isAdLoaded()) {
            nativeAd.loadAd();
            AnalysisUtils.logEvent(position+"脸书广告loadAd");
        }
    }

    @Override
    public void registerViewForInteraction(View rootview, ViewGroup clickView, String type) {
        // Only a position equal, ignoring case, to "splash_activityaaaaa" registers just the
        // R.id.ad_btn view; every other position, including null, registers the whole rootview.
        if (position!=null&&position.equalsIgnoreCase("splash_activityaaaaa")){
            nativeAd.registerViewForInteraction(rootview.findViewById(R.id.ad_btn));
        }else{
            nativeAd.registerViewForInteraction(rootview);
        }
        AnalysisUtils.logEvent(position+"脸书广告registerView");
    }

    @Override
    public void unregisterView() {
        nativeAd.unregisterView();
        AnalysisUtils.logEvent(position+"脸书广告unregisterView");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void destroy() {
        super.destroy();
        // super.destroy runs first, then the SDK ad is destroyed.
        nativeAd.destroy();
    }

    @Override
    public String getAdCoverImageUrl() {
        // With no cover image this returns null rather than throwing; getAdIconUrl follows the
        // same rule.
        return nativeAd.getAdCoverImage() != null ? nativeAd.getAdCoverImage().getUrl() : null;
    }

    @Override
    public String getAdIconUrl() {
        return nativeAd.getAdIcon() != null ? nativeAd.getAdIcon().getUrl() : null;
    }

    @Override
    public NativeAd.Image getFacebookNativeAdImageAdCover() {
        return nativeAd.getAdCoverImage();
    }

    @Override
    public NativeAd.Image getFacebookNativeAdImageAdIcon() {
        return nativeAd.getAdIcon();
    }

    @Override
    public String getAdSocialContext() {
        return nativeAd.getAdSocialContext();
    }

    @Override
    public String getAdCallToAction() {
        return nativeAd.getAdCallToAction();
    }

    @Override
    public String getAdBody() {
        return nativeAd.getAdBody();
    }

    @Override
    public String getAdTitle() {
        LogUtils.e("FacebookGetAdTitle", "facebook..." + nativeAd.getAdTitle() + "..." + nativeAd);
        return nativeAd.getAdTitle();
    }

    @Override
    public float getAdStarRating() {
        // The SDK rating value is cast to float, and a missing rating gives 0.
        return nativeAd.getAdStarRating() != null ? (float) nativeAd.getAdStarRating().getValue() : 0;
    }

    @Override
    public String getSourceType() {
        return null;
    }

    @Override
    public String getAdSource() {
        return null;
    }

    @Override
    public int getAdChannelType() {
        return 2;
    }

    @Override
    public Object getOrgAdData() {
        // This returns the live SDK object, so callers act on the same ad this wrapper uses.
        return nativeAd;
    }

    @Override
    public boolean isAdLoaded() {
        return nativeAd.isAdLoaded();
    }

    @Override
    public int priority() {
        // Returns priority 0, while BDuNativeAd returns 1.
        return 0;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
