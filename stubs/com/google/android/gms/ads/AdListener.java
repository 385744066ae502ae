/*
 * Stand-in for the Google mobile ads SDK's AdListener: the callback AdHelper overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
