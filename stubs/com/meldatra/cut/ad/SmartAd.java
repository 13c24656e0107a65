package com.meldatra.cut.ad;

import android.app.Activity;

/**
 * Stand-in for the ad service: it shows no ad, so showPopup() answers false and Back closes the
 * screen.
 */
public class SmartAd {

    private static final SmartAd sInstance = new SmartAd();

    public static SmartAd getInstance() {
        return sInstance;
    }

    public void onCreate(Activity activity) {
    }

    public void onDestroy() {
    }

    public boolean showPopup() {
        return false;
    }
}
