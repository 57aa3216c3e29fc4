// Stand-in for the StartApp SDK (not the real SDK): the banner listener.
package com.startapp.sdk.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View banner);

    void onFailedToReceiveAd(View banner);

    void onClick(View banner);

    void onImpression(View banner);
}
