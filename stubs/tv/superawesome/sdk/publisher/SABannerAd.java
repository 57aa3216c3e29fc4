// Stand-in for the SuperAwesome SDK (not the real SDK): the banner, a plain FrameLayout. A
// placement id above 0 fills, any other answers adEmpty; play answers adShown.
package tv.superawesome.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Draws nothing and sends no request, unlike the real SDK; the test-mode and transparency setters
 * do nothing.
 */
public class SABannerAd extends FrameLayout {
    private volatile SAInterface listener;
    private volatile boolean loaded;
    private volatile int placementId;

    public SABannerAd(Context context) { super(context); }

    public void setListener(SAInterface value) { listener = value; }

    public void setTestMode(boolean value) {}

    public void setColorTransparent() {}

    public boolean hasAdAvailable() { return loaded; }

    public void load(int placementId) {
        this.placementId = placementId;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = placementId > 0;
            send(loaded ? SAEvent.adLoaded : SAEvent.adEmpty);
        });
    }

    public void play(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            send(loaded ? SAEvent.adShown : SAEvent.adFailedToShow);
        });
    }

    public void close() {
        loaded = false;
        listener = null;
    }

    private void send(SAEvent event) {
        SAInterface target = listener;
        if (target != null) target.onEvent(placementId, event);
    }
}
