// Stand-in for the Vungle SDK (not the real SDK): banner load by placement and the loaded banner view.
package com.vungle.warren;

import android.text.TextUtils;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Banners {
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    private Banners() {
    }

    public static void loadBanner(final String id, AdConfig.AdSize size, final LoadAdCallback callback) {
        Vungle.post(() -> {
            if (TextUtils.isEmpty(id)) {
                callback.onError(id, new VungleException(VungleException.NO_FILL));
            } else {
                loaded.add(id);
                callback.onAdLoad(id);
            }
        });
    }

    /** The banner of a loaded placement (taking the load), or null when none is loaded or init gave no context. */
    public static VungleBanner getBanner(String id, AdConfig.AdSize size, PlayAdCallback callback) {
        if (Vungle.context == null || !loaded.remove(id)) return null;
        return new VungleBanner(Vungle.context, id, callback);
    }
}
