package com.mivorio.dev659582.app668617;

import android.content.Context;

/**
 * The app's own name, shared as "listening to" text when no track can be described.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource that names the app; the screens keep it and pass it to getFallbackText. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getFallbackText(Context context, int textRes) {
        return context.getString(textRes);
    }
}
