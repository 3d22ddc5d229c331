// Stand-in for the ad SDK's MobileAds: an ad service is not rebuilt here. It initialises nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
