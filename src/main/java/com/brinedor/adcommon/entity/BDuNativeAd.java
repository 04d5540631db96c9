/*
 * Wraps a com.duapps.ad DuNativeAdsManager as an AbsNativeAd. The constructor sizes the manager's
 * cache from the "baidu" platform entry, and loadAd attaches listenerAd and starts a load.
 * listenerAd keeps only ads with a non-empty cover image URL in lists, picks one as mNativeAD and
 * reports it to the inherited listener. The content getters and the view register and unregister
 * calls all read mNativeAD, so they return null or 0, or do nothing, until a batch has been
 * accepted. isAdLoaded looks at lists rather than mNativeAD, so a non-empty batch stops further
 * loadAd calls.
 */
package com.brinedor.adcommon.entity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.DuNativeAdsManager;
import com.brinedor.adcommon.AnalysisUtils;
import com.brinedor.adcommon.LogUtils;
import com.brinedor.adcommon.Utils;
import com.brinedor.adcommon.entity.config.PlatformBean;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

class BDuNativeAd extends AbsNativeAd {
    private static final int DEFAULT_CACHE_SIZE = 10;
    /**
     * Receives each batch from adsManager; every call replaces the contents of lists with the new
     * batch.
     */
    AdListArrivalListener listenerAd = new AdListArrivalListener() {
        NativeAd nativeAD;

        @Override
        public void onAdLoaded(List list) {
            LogUtils.e("BDuNativeAdFill", "load success...............");
            // Clearing first means isAdLoaded reflects only the latest batch, never a mix with
            // older ads.
            if (!lists.isEmpty()) {
                lists.clear();
            }
            for (int i = 0; i < list.size(); i++) {
                nativeAD = (NativeAd) list.get(i);
                // Ads without a cover image URL are dropped; for example, a batch of 5 where 2
                // lack one leaves 3 entries in lists.
                if (!nativeAD.equals(null) && nativeAD.getAdCoverImageUrl() != null && nativeAD.getAdCoverImageUrl().length() > 0) {
                    lists.add(nativeAD);
                }
            }
            // If every ad was filtered out, or no listener is set, mNativeAD stays unchanged and
            // the listener hears neither a load nor an error; only the analytics event below is
            // logged.
            if (lists.size()>0&&listener != null) {
                if (Utils.isNumeric(adSlot)) {
                    // nextInt(size) yields an index from 0 to size - 1, so with 3 kept ads the
                    // pick is 0, 1 or 2.
                    int index = new Random().nextInt(lists.size());
                    mNativeAD = lists.get(index);
                    // Only this branch attaches callback, so clicks reach the listener only when
                    // adSlot is numeric.
                    mNativeAD.setMobulaAdListener(callback);
                    LogUtils.e("BDuNativeAd","取余结果"+index+" id:"+mNativeAD.getId()+" title:"+mNativeAD.getAdTitle());
                }else{
                    mNativeAD = lists.get(0);
                    LogUtils.e("BDuNativeAd","不是数字字符串"+adSlot);
                }
                // Told once mNativeAD is chosen, so getters read inside its onAdLoaded see this ad.
                listener.onAdLoaded(BDuNativeAd.this);
            }
            AnalysisUtils.logEvent(position+"百度广告onAdLoaded");

        }

        @Override
        public void onAdError(AdError e) {
            // An error leaves lists and mNativeAD as they were, so an earlier accepted ad is still
            // served by the getters.
            if (listener != null) {
                listener.onError(BDuNativeAd.this, e);
            }
            LogUtils.e("BDuNativeAd", adSlot + e.getErrorCode() + " " + e.getErrorMessage());
        }
    };
    /**
     * Only onAdClick acts; loads and errors are reported through listenerAd instead.
     */
    DuAdDataCallBack callback = new DuAdDataCallBack() {
        @Override
        public void onAdLoaded(NativeAd nativeAdInfo) {
        }

        @Override
        public void onAdError(AdError error) {
        }

        @Override
        public void onAdClick() {
            if (listener != null) {
                listener.onClickAd(BDuNativeAd.this);
                AnalysisUtils.logEvent(position+"百度广告onAdClick");
            }
        }
    };
    private Context mContext;
    private DuNativeAdsManager adsManager;
    private NativeAd mNativeAD;
    private String position;
    private int cacheSize = 0;
    private LinkedList<NativeAd> lists = new LinkedList<>();
    /**
     * A message with what equal to 1 runs adsManager.load() again; every other what value is
     * ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (adsManager != null) {
                        adsManager.load();
                    }
                    break;
            }

        }
    };

    BDuNativeAd(Context context, String adSlot, String positionId, List<PlatformBean> platforms) {
        super(context, adSlot);
        this.mContext = context;
        this.position=positionId;
        platformBean = platforms;
        // adSlot must parse as an int, otherwise the constructor throws NumberFormatException.
        int slotId = Integer.parseInt(adSlot);
        // Later matching entries overwrite earlier ones, so the last "baidu" entry with a non-null
        // cache size wins.
        for (int i = 0; i < platforms.size(); i++) {
            if (platforms.get(i).getFrom().equalsIgnoreCase("baidu") && platforms.get(i).getCacheSize() != null) {
                cacheSize = platforms.get(i).getCacheSize();
            }
        }
        // A configured 0, or no matching entry, falls back to DEFAULT_CACHE_SIZE, which is 10.
        if (cacheSize != 0) {
            adsManager = new DuNativeAdsManager(context, slotId, cacheSize);
        } else {
            adsManager = new DuNativeAdsManager(context, slotId, DEFAULT_CACHE_SIZE);
        }
    }

    @Override
    public void loadAd() {
        // Skipped while lists is non-empty, so a held batch blocks reloading until lists is
        // emptied.
        if (adsManager != null && !isAdLoaded()) {
            try{
                // When the check is true and position is "splash_activity", the method returns
                // before the listener is set and before any load; if the check throws, the stack
                // trace is printed and the load goes ahead.
                if (Utils.isFaceBookInstalled(mContext)) {
                    if (position.equalsIgnoreCase("splash_activity")) {
                        return;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // The listener is set before load so the result of this request reaches listenerAd.
            adsManager.setListener(listenerAd);
            adsManager.load();
            AnalysisUtils.logEvent(position+"百度广告loadAd");
        }
    }

    @Override
    public void registerViewForInteraction(View rootview, ViewGroup clickView, String type) {
        // This does nothing before an ad is chosen, and the clickView and type arguments are not
        // used.
        if (mNativeAD != null) {
            mNativeAD.registerViewForInteraction(rootview);
            AnalysisUtils.logEvent(position+"百度广告registerView");
        }
    }

    @Override
    public void unregisterView() {
        if (mNativeAD != null) {
            mNativeAD.unregisterView();
            AnalysisUtils.logEvent(position+"百度广告unregisterView");
        }
    }

    @Override
    public String getAdCoverImageUrl() {
        return mNativeAD != null ? mNativeAD.getAdCoverImageUrl() : null;
    }

    @Override
    public String getAdIconUrl() {
        return mNativeAD != null ? mNativeAD.getAdIconUrl() : null;
    }

    @Override
    public com.facebook.ads.NativeAd.Image getFacebookNativeAdImageAdCover() {
        return null;
    }

    @Override
    public com.facebook.ads.NativeAd.Image getFacebookNativeAdImageAdIcon() {
        return null;
    }

    @Override
    public String getAdSocialContext() {
        return null;
    }

    @Override
    public String getAdCallToAction() {
        return mNativeAD != null ? mNativeAD.getAdCallToAction() : null;
    }

    @Override
    public String getAdBody() {
        return mNativeAD != null ? mNativeAD.getAdBody() : null;
    }

    @Override
    public String getAdTitle() {
        return mNativeAD != null ? mNativeAD.getAdTitle() : null;
    }

    @Override
    public float getAdStarRating() {
        return mNativeAD != null ? mNativeAD.getAdStarRating() : 0;
    }

    @Override
    public String getSourceType() {
        return null;
    }

    @Override
    public String getAdSource() {
        return mNativeAD != null ? mNativeAD.getAdSource() : null;
    }

    @Override
    public int getAdChannelType() {
        // Channel type 1 marks this source; FbNativeAd returns 2.
        return 1;
    }

    @Override
    public Object getOrgAdData() {
        return null;
    }

    @Override
    public void destroy() {
        super.destroy();
        // lists and mNativeAD are not cleared here, so isAdLoaded and the getters still answer
        // from the last batch after destroy.
        adsManager.destroy();
    }

    @Override
    public boolean isAdLoaded() {
        return lists!=null&&lists.size()>0;
    }

    @Override
    public int priority() {
        // Returns priority 1, while FbNativeAd returns 0.
        return 1;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
