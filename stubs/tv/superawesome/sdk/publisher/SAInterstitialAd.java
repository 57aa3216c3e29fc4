// Stand-in for the SuperAwesome SDK (not the real SDK): static interstitial ads. A placement id
// above 0 fills, any other answers adEmpty; play answers adShown then adClosed.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends no request and shows nothing, unlike the real SDK; enableTestMode does nothing, and the
 * context arguments of load and play go unused.
 */
public class SAInterstitialAd {
    private static final Set<Integer> loaded = Collections.synchronizedSet(new HashSet<>());
    private static volatile SAInterface listener;

    public static void setListener(SAInterface value) { listener = value; }

    public static void enableTestMode() {}

    public static boolean hasAdAvailable(int placementId) { return loaded.contains(placementId); }

    public static void load(int placementId, Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId > 0) loaded.add(placementId);
            send(placementId, placementId > 0 ? SAEvent.adLoaded : SAEvent.adEmpty);
        });
    }

    public static void play(int placementId, Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!loaded.remove(placementId)) {
                send(placementId, SAEvent.adFailedToShow);
                return;
            }
            send(placementId, SAEvent.adShown);
            send(placementId, SAEvent.adClosed);
        });
    }

    private static void send(int placementId, SAEvent event) {
        SAInterface target = listener;
        if (target != null) target.onEvent(placementId, event);
    }
}
