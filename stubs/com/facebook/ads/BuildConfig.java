// Stand-in for the Meta Audience Network SDK (not the real SDK): its version, read by reflection.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "5.9.1";

    private BuildConfig() {
    }
}
