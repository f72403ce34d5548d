// Stand-in for the Audience Network SDK's settings (see Ad.java). As with the SDK, test mode makes
// loads fill with a test ad; only a test turns it on.
package com.facebook.ads;

public class AdSettings {
    static boolean testMode;

    public static void setTestMode(boolean testMode) {
        AdSettings.testMode = testMode;
    }
}
