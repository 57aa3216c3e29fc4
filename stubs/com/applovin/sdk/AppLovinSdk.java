// Stand-in for the AppLovin SDK (not the real SDK): the SDK instance: version, start, settings and ad service; init answers on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {
    public static final String VERSION = "1.0.0-stand-in";

    private final AppLovinSdkSettings settings;
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdk(settings);
    }

    public void initializeSdk(SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }
}
