// Stand-in for the Vungle SDK (not the real SDK): the version field the provider reads by reflection.
package com.vungle.warren;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.7.0";

    private BuildConfig() {
    }
}
