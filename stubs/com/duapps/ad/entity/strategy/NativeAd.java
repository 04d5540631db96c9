// Stand-in for the DU ad SDK, which no registry here serves: one served ad. With no ad server
// here, only a test makes one, with its own texts, and hands it to DuNativeAdsManager.fillForTest.
package com.duapps.ad.entity.strategy;

import android.view.View;

import com.duapps.ad.DuAdDataCallBack;

public class NativeAd {
    private final int id;
    private final String adTitle;
    private final String adBody;
    private final String adCallToAction;
    private final String adCoverImageUrl;
    private DuAdDataCallBack callBack;
    private View registeredView;

    public NativeAd(int id, String adTitle, String adBody, String adCallToAction, String adCoverImageUrl) {
        this.id = id;
        this.adTitle = adTitle;
        this.adBody = adBody;
        this.adCallToAction = adCallToAction;
        this.adCoverImageUrl = adCoverImageUrl;
    }

    public int getId() {
        return id;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdBody() {
        return adBody;
    }

    public String getAdCallToAction() {
        return adCallToAction;
    }

    public String getAdCoverImageUrl() {
        return adCoverImageUrl;
    }

    /**
     * No server gives icons here, so this is null.
     */
    public String getAdIconUrl() {
        return null;
    }

    /**
     * No server names a source here, so this is null.
     */
    public String getAdSource() {
        return null;
    }

    /**
     * No server gives ratings here, so this is 0.
     */
    public float getAdStarRating() {
        return 0;
    }

    public void setMobulaAdListener(DuAdDataCallBack callBack) {
        this.callBack = callBack;
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onAdClick();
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
}
