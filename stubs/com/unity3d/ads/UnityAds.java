// Stand-in for the Unity Ads SDK (outside ad service): ready once initialised; a shown ad starts
// at once and finishes on the main looper's next turn.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private static IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
    }

    public static boolean isReady(String placementId) {
        // Any placementId counts as ready once initialize has run.
        return listener != null;
    }

    public static void show(Activity activity, final String placementId) {
        final IUnityAdsListener shown = listener;
        if (shown == null) return;
        shown.onUnityAdsStart(placementId);
        new Handler(Looper.getMainLooper()).post(() -> shown.onUnityAdsFinish(placementId, FinishState.COMPLETED));
    }
}
