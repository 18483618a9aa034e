package com.mivorio.dev659582.app668617;

/**
 * Told by InterstitialHelperBase when an interstitial has run its course. The ad stand-in serves
 * no interstitials, so nothing waits on it and there is no one to tell.
 */
public final class InterstitialNotifier {

    private InterstitialNotifier() {
    }

    public static void notifyDone() {
    }
}
