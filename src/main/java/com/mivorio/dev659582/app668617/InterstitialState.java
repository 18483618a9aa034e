package com.mivorio.dev659582.app668617;

/**
 * When an InterstitialHelperBase runs the action it was shown with.
 */
public final class InterstitialState {

    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_FINISH = 2;
    public static final int RUN_ON_CLOSE = 3;

    private InterstitialState() {
    }
}
