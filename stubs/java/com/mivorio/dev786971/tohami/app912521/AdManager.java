/*
 * Ad calls from a screen; every method body here is empty.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no banner and loads nothing.
 * The screen's calls go through it unchanged.
 */
final class AdManager {
    private AdManager() {
    }

    /**
     * The real network puts a banner into the holder; the stand-in leaves the holder empty.
     */
    static void attachBanner(Activity activity, LinearLayout holder) {
    }

    /**
     * The real network resumes its banners when a screen comes back.
     */
    static void resume() {
    }
}
