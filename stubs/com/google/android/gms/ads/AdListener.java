/*
 * Stand-in for the Google mobile ads SDK's AdListener: the two callbacks AdHelper overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void onAdClosed() {
    }
}
