/*
 * Stand-in for the Unity ads SDK, which cannot be had here: ready once initialised, and show()
 * plays no video but tells the listener that the video started and was watched to its end.
 */
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

    public enum FinishState { SKIPPED, COMPLETED }

    public enum UnityAdsError { }

    private static boolean initialized;
    private static IUnityAdsListener listener;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener,
            boolean testMode) {
        UnityAds.listener = listener;
        initialized = true;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static boolean isReady(String placementId) {
        // Ignores placementId; the SDK tracks readiness per placement.
        return initialized;
    }

    public static void show(Activity activity, String placementId) {
        if (!initialized || listener == null) {
            return;
        }
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
