// Stand-in for the ad network behind the screens' ad slots: it loads and shows no ad, and leaves
// each slot empty.
package com.mivorio.dev842139.app1061805;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, Ad.Placement placement) {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, Ad.Placement.CONTENT);
    }

    public static void refresh() {
    }
}
