// Stand-in for the Unity Ads SDK (not the real SDK): the static ads API. A non-empty placement
// fills (onUnityAdsReady), an empty one answers NO_FILL; show answers start, then finish COMPLETED.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class UnityAds {
    public enum FinishState { ERROR, COMPLETED }

    // WAITING is the state before a load answers, passed as the old state of NO_FILL.
    public enum PlacementState { WAITING, NO_FILL, DISABLED }

    public enum UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INIT_SANITY_CHECK_FAIL, AD_BLOCKER_DETECTED, INVALID_ARGUMENT
    }

    private static final Set<IUnityAdsExtendedListener> listeners = new CopyOnWriteArraySet<>();
    private static final Set<String> ready = Collections.synchronizedSet(new HashSet<>());
    private static volatile boolean initialized;

    public static String getVersion() { return "0.0.0-stand-in"; }

    public static boolean isSupported() { return true; }

    public static boolean isInitialized() { return initialized; }

    public static void setDebugMode(boolean debugMode) {}

    public static void addListener(IUnityAdsExtendedListener listener) { listeners.add(listener); }

    /**
     * Marks the SDK initialized on the main looper whatever the game id, with no error callback,
     * unlike Unity Ads.
     */
    public static void initialize(Activity activity, String gameId, boolean testMode, boolean enablePerPlacementLoad) {
        new Handler(Looper.getMainLooper()).post(() -> initialized = true);
    }

    public static boolean isReady(String placementId) { return ready.contains(placementId); }

    public static void load(String placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean filled = !placementId.isEmpty();
            if (filled) ready.add(placementId);
            for (IUnityAdsExtendedListener listener : listeners) {
                if (filled) listener.onUnityAdsReady(placementId);
                else listener.onUnityAdsPlacementStateChanged(placementId, PlacementState.WAITING, PlacementState.NO_FILL);
            }
        });
    }

    /**
     * Start and finish come back to back with nothing displayed, unlike Unity Ads, which finishes
     * when the ad ends.
     */
    public static void show(Activity activity, String placementId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean shown = ready.remove(placementId);
            for (IUnityAdsExtendedListener listener : listeners) {
                if (shown) listener.onUnityAdsStart(placementId);
                listener.onUnityAdsFinish(placementId, shown ? FinishState.COMPLETED : FinishState.ERROR);
            }
        });
    }
}
