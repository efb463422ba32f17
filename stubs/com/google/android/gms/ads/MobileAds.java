// Stand-in for the mobile ads service's MobileAds: initialization does nothing, as no ads are served.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
