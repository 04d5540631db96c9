package com.brinedor.adcommon.entity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.adcommon.AdListener;
import com.brinedor.adcommon.entity.config.PlatformBean;

import java.util.List;

/**
 * One native ad of one platform. Subclasses report to listener; create picks the subclass for a
 * platform's "from".
 */
public abstract class AbsNativeAd {

    protected Context context;
    /**
     * The ad slot (the platform's ad id).
     */
    protected String adSlot;
    protected AdListener listener;
    protected List<PlatformBean> platformBean;

    public AbsNativeAd(Context context, String adSlot) {
        this.context = context;
        this.adSlot = adSlot;
    }

    /**
     * Returns null for a platform this library does not know.
     */
    public static AbsNativeAd create(Context context, String position, PlatformBean platform, List<PlatformBean> platforms) {
        if ("facebook".equalsIgnoreCase(platform.getFrom())) {
            return new FbNativeAd(context, platform.getId(), position, platforms);
        } else if ("baidu".equalsIgnoreCase(platform.getFrom())) {
            return new BDuNativeAd(context, platform.getId(), position, platforms);
        }
        return null;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public abstract void loadAd();

    public abstract void registerViewForInteraction(View rootview, ViewGroup clickView, String type);

    public abstract void unregisterView();

    public abstract String getAdCoverImageUrl();

    public abstract String getAdIconUrl();

    public abstract com.facebook.ads.NativeAd.Image getFacebookNativeAdImageAdCover();

    public abstract com.facebook.ads.NativeAd.Image getFacebookNativeAdImageAdIcon();

    public abstract String getAdSocialContext();

    public abstract String getAdCallToAction();

    public abstract String getAdBody();

    public abstract String getAdTitle();

    public abstract float getAdStarRating();

    public abstract String getSourceType();

    public abstract String getAdSource();

    public abstract int getAdChannelType();

    public abstract Object getOrgAdData();

    public abstract boolean isAdLoaded();

    public abstract int priority();

    /**
     * Drops the listener, so a destroyed ad reports nothing more.
     */
    public void destroy() {
        listener = null;
    }
}
