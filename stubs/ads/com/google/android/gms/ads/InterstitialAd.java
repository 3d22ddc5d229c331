// Stand-in for the ad SDK's InterstitialAd: an ad service is not rebuilt here. It shows no ad.
package com.google.android.gms.ads;

public class InterstitialAd {
}
