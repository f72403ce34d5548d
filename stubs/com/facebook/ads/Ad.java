// Stand-in for the Audience Network SDK (com.facebook.ads), whose ad code runs from a dex that a
// JVM cannot load: the members the adapters call; every load reports no fill outside test mode.
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();

    boolean isAdInvalidated();
}
