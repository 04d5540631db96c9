package com.brinedor.adcommon;

import android.content.Context;

import com.brinedor.adcommon.entity.config.PlatformBean;
import com.brinedor.autowakeup.http.HttpHandle;
import com.brinedor.autowakeup.http.HttpJsonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the ad configuration: for each ad position its layout number and its platforms, tried in
 * order. The configuration is JSON of the form
 * {"position": {"layout": 73, "platforms": [{"from": "facebook", "id": "...", "cacheSize": 1}]}}.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    private static AdManager instance;

    private Context context;
    private String urlAddress;
    private Map<String, Integer> positionLayouts = new HashMap<>();
    private Map<String, List<PlatformBean>> positionPlatforms = new HashMap<>();
    private Map<Integer, Integer> layouts = new HashMap<>();

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdManager instance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    /**
     * Replaces the configuration only when the whole text parses.
     */
    public void initConfig(String json) throws JSONException {
        readConfig(new JSONObject(json));
    }

    public void setUrlAddress(String urlAddress) {
        this.urlAddress = urlAddress;
    }

    /**
     * Maps layout numbers of the configuration to layout resources.
     */
    public void addLayout(Map<Integer, Integer> map) {
        layouts.putAll(map);
    }

    /**
     * GETs the configuration from the url address. What arrives and parses replaces the current
     * one; on failure the current one stays.
     */
    public void fetchAdConfigInfo() {
        new HttpHandle(context, urlAddress, HttpHandle.HttpType.GET, new HttpJsonResponse() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    readConfig(response);
                } catch (JSONException e) {
                    LogUtils.e(TAG, "bad remote config: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                LogUtils.e(TAG, "remote config failed: " + statusCode + " " + message);
            }
        }).asyncExecute();
    }

    public List<PlatformBean> getPlatforms(String position) {
        List<PlatformBean> platforms = positionPlatforms.get(position);
        return platforms != null ? platforms : Collections.<PlatformBean>emptyList();
    }

    /**
     * The layout resource of a position, or 0 when its layout number is not mapped.
     */
    public int getLayout(String position) {
        Integer layout = layouts.get(positionLayouts.get(position));
        return layout != null ? layout : 0;
    }

    private void readConfig(JSONObject config) throws JSONException {
        Map<String, Integer> newLayouts = new HashMap<>();
        Map<String, List<PlatformBean>> newPlatforms = new HashMap<>();
        Iterator<String> positions = config.keys();
        while (positions.hasNext()) {
            String position = positions.next();
            JSONObject item = config.getJSONObject(position);
            newLayouts.put(position, item.getInt("layout"));
            JSONArray array = item.getJSONArray("platforms");
            List<PlatformBean> platforms = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject platform = array.getJSONObject(i);
                Integer cacheSize = platform.has("cacheSize") ? platform.getInt("cacheSize") : null;
                platforms.add(new PlatformBean(platform.getString("from"), platform.getString("id"), cacheSize));
            }
            newPlatforms.put(position, platforms);
        }
        positionLayouts = newLayouts;
        positionPlatforms = newPlatforms;
    }
}
