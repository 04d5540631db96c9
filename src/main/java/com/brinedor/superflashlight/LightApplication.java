/*
 * Installs MultiDex when the base context is attached. Then onCreate stores the application as a
 * static singleton and starts crash reporting, analytics, the ad manager and the Facebook SDK, in
 * that order. All four init calls share one try block, so an exception in an earlier step skips
 * the later ones. initAds also catches its own exceptions, so a failure there does not stop
 * initFacebook.
 */
package com.brinedor.superflashlight;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.brinedor.adcommon.AdManager;
import com.brinedor.superflashlight.util.AssetReader;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class LightApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes from secondary dex files can
        // load during SDK initialization.
        MultiDex.install(base);
    }


    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any SDK starts, so getInstance returns this object from here on, and null
        // before onCreate.
        instance = this;

        try {
            initFabric();
            initFlurry();
            initAds();
            initFacebook();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }


    private static LightApplication instance;

    public static LightApplication getInstance() {
        return instance;
    }


    private void initAds() {
        try {
            // The bundled asset config is applied first. Then the remote address is set, and the
            // layout map is registered before fetchAdConfigInfo runs.
            AdManager.instance(this).initConfig(AssetReader.readAsset(this, "adconfig.json"));
            AdManager.instance(this).setUrlAddress("https://cdn.adconfig.example/advertising.json");

            Map<Integer, Integer> map = new HashMap<Integer, Integer>();
            // Maps one integer key to a banner layout resource for the ad manager.
            map.put(73, R.layout.adcommon_main_banner_two);
            AdManager.instance(this).addLayout(map);

            AdManager.instance(this).fetchAdConfigInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initFabric() {
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics(), new Answers()).debuggable(true).build());
    }

    private void initFlurry() {
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, LightApplication.FLURRY_API_KEY);
    }


}
