// Stand-in for the SuperAwesome SDK (not the real SDK): its version, also read by reflection.
package tv.superawesome.sdk.publisher;

public class SAVersion {
    public static String getSDKVersion() {
        // A fixed value here; the real call returns the SDK's version.
        return "0.0.0-stand-in";
    }
}
