/*
 * Requests the ad for a position and walks that position's platform list through loadPlatform,
 * keeping its state in ads, shownAd and shownView. loadAds first tears everything down through
 * destory, so each request starts from an empty view. show swaps in the loaded ad, and pause and
 * resume unregister and re-register it without reloading. The caller's AdListener hears every load
 * and click, but hears an error only when no platform is left to try.
 */
package com.brinedor.adcommon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinedor.adcommon.AdListener;
import com.brinedor.adcommon.AdManager;
import com.brinedor.adcommon.R;
import com.brinedor.adcommon.entity.AbsNativeAd;
import com.brinedor.adcommon.entity.config.PlatformBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the native ad of one position. The position's platforms are tried in order, each after the
 * previous one failed; the first ad that loads is inflated into this view with the position's
 * layout.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;
    private String position;
    /**
     * Holds every ad created since the last destory, including ads that failed, so destory can
     * drop all of their listeners.
     */
    private List<AbsNativeAd> ads = new ArrayList<>();
    private AbsNativeAd shownAd;
    private View shownView;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The two flags and the container are what the caller passes; this version of the library
     * gives them no behaviour.
     */
    public void requestAd(boolean firstFlag, String position, boolean secondFlag, FrameLayout container) {
        this.position = position;
        loadAds();
    }

    private void loadAds() {
        // Destroying first sets the listeners of the previous request's ads to null, so their late
        // callbacks cannot show an old ad.
        destory();
        loadPlatform(AdManager.instance(getContext()).getPlatforms(position), 0);
    }

    private void loadPlatform(final List<PlatformBean> platforms, final int index) {
        // An empty list, such as the one returned for an unknown position, ends here at once:
        // nothing loads and adListener gets no callback.
        if (index >= platforms.size()) {
            return;
        }
        AbsNativeAd ad = AbsNativeAd.create(getContext(), position, platforms.get(index), platforms);
        if (ad == null) {
            // An entry whose platform create does not know is skipped with no callback at all; if
            // only such entries remain, the chain ends silently.
            loadPlatform(platforms, index + 1);
            return;
        }
        ads.add(ad);
        ad.setListener(new AdListener() {
            @Override
            public void onError(AbsNativeAd ad, Object message) {
                // Only the last entry's failure reaches adListener. For example, with two
                // platforms a failure at index 0 loads index 1, and only a failure at index 1 is
                // passed on.
                if (index + 1 < platforms.size()) {
                    loadPlatform(platforms, index + 1);
                } else if (adListener != null) {
                    adListener.onError(ad, message);
                }
            }

            @Override
            public void onAdLoaded(AbsNativeAd ad) {
                // show runs before the caller is told, so the view is already in place when
                // onAdLoaded arrives.
                show(ad);
                if (adListener != null) {
                    adListener.onAdLoaded(ad);
                }
            }

            @Override
            public void onClickAd(AbsNativeAd ad) {
                if (adListener != null) {
                    adListener.onClickAd(ad);
                }
            }
        });
        ad.loadAd();
    }

    private void show(AbsNativeAd ad) {
        if (shownAd != null) {
            // The previous ad is unregistered before its views are removed and the new ad takes
            // its place.
            shownAd.unregisterView();
        }
        removeAllViews();
        // The layout is inflated with this view as the parent for its layout params, then added
        // explicitly. It must contain TextViews with the ids ad_title, ad_body and ad_btn, or
        // setText throws a NullPointerException.
        View view = LayoutInflater.from(getContext()).inflate(AdManager.instance(getContext()).getLayout(position), this, false);
        setText(view, R.id.ad_title, ad.getAdTitle());
        setText(view, R.id.ad_body, ad.getAdBody());
        setText(view, R.id.ad_btn, ad.getAdCallToAction());
        addView(view);
        // The position is passed as the type argument.
        ad.registerViewForInteraction(view, this, position);
        shownAd = ad;
        shownView = view;
    }

    private static void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    public void pause() {
        if (shownAd != null) {
            // shownAd and shownView are kept, so resume can register the same view again.
            shownAd.unregisterView();
        }
    }

    /**
     * Registers the shown ad again, or requests again when no ad is shown.
     */
    public void resume() {
        if (shownAd != null) {
            shownAd.registerViewForInteraction(shownView, this, position);
        } else {
            // When no ad is shown, for example because every platform failed, resume retries the
            // whole request.
            loadAds();
        }
    }

    public void destory() {
        for (AbsNativeAd ad : ads) {
            ad.destroy();
        }
        ads.clear();
        shownAd = null;
        shownView = null;
        removeAllViews();
    }
}
