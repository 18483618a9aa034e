package com.mivorio.dev659582.app668617;

import android.app.Activity;
import android.widget.LinearLayout;

import ads.BannerView;

/**
 * Loads a screen's banner ad into its ad layout and refreshes it when the screen comes back.
 */
public final class AdManager {

    private static BannerView banner;

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        banner = new BannerView(activity);
        adLayout.addView(banner);
        banner.load();
    }

    /** Reloads the banner of the screen that loaded one last. */
    public static void refresh() {
        if (banner != null) {
            banner.load();
        }
    }
}
