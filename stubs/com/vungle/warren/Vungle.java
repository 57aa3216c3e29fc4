// Stand-in for the Vungle SDK (not the real SDK): init, consent, and fullscreen load and play by placement.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    /** The context given to init; banners are built on it. */
    static Context context;
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    private Vungle() {
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * appId is ignored and success always reported; the real SDK can answer onError.
     */
    public static void init(String appId, Context context, final InitCallback callback) {
        Vungle.context = context;
        post(callback::onSuccess);
    }

    private static volatile Consent consentStatus;
    private static volatile Consent ccpaStatus;

    /**
     * The message version is dropped here; the real SDK keeps it.
     */
    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consentStatus = status;
    }

    /** The last GDPR status given, or null */
    public static Consent getConsentStatus() {
        return consentStatus;
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    /** The last CCPA status given, or null */
    public static Consent getCCPAStatus() {
        return ccpaStatus;
    }

    public static boolean canPlayAd(String id) {
        return loaded.contains(id);
    }

    public static void loadAd(final String id, final LoadAdCallback callback) {
        post(() -> {
            if (TextUtils.isEmpty(id)) {
                callback.onError(id, new VungleException(VungleException.NO_FILL));
            } else {
                loaded.add(id);
                callback.onAdLoad(id);
            }
        });
    }

    /**
     * Answers start, the reward (for a rewarded placement), then end. The stand-in has no placement
     * settings, so a placement whose id contains "reward" (any case) counts as rewarded.
     */
    public static void playAd(final String id, AdConfig settings, final PlayAdCallback callback) {
        loaded.remove(id);
        final boolean rewarded = id != null && id.toLowerCase(Locale.ROOT).contains("reward");
        post(() -> callback.onAdStart(id));
        if (rewarded) post(() -> callback.onAdRewarded(id));
        post(() -> {
            callback.onAdEnd(id, rewarded, false);
            callback.onAdEnd(id);
        });
    }
}
