// Stand-in for the Vungle SDK (not the real SDK): the banner view; render answers start, destroy answers end.
package com.vungle.warren;

import android.content.Context;
import android.widget.RelativeLayout;

public class VungleBanner extends RelativeLayout {
    private final String id;
    private final PlayAdCallback callback;

    VungleBanner(Context context, String id, PlayAdCallback callback) {
        super(context);
        this.id = id;
        this.callback = callback;
    }

    public void disableLifeCycleManagement(boolean disable) {
    }

    public void renderAd() {
        Vungle.post(() -> callback.onAdStart(id));
    }

    public void setAdVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void destroyAd() {
        Vungle.post(() -> {
            callback.onAdEnd(id, false, false);
            callback.onAdEnd(id);
        });
    }
}
