// Stand-in for the Unity Ads SDK (not the real SDK): metadata such as consent, accepted and dropped.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {}

    public void set(String key, Object value) {}

    /**
     * Does nothing here, where Unity Ads stores the set values for the SDK.
     */
    public void commit() {}
}
