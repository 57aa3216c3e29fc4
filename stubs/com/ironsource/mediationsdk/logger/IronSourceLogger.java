// Stand-in for the IronSource SDK (not the real SDK): holds the log tag type that LogListener receives.
package com.ironsource.mediationsdk.logger;

public final class IronSourceLogger {
    public enum IronSourceTag { }

    private IronSourceLogger() {}
}
