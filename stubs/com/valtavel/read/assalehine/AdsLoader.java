package com.valtavel.read.assalehine;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader: no ad service is part of this build, so the ad
 * space is left empty.
 */
final class AdsLoader {

    private AdsLoader() {
    }

    static void loadBanner(final Activity activity, final LinearLayout adLayout) {
    }

    static void reset() {
    }
}
