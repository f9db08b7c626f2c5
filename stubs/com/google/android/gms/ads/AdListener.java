// Stand-in for the AdMob SDK (outside ad service, not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
