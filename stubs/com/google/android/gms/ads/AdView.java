/*
 * Stand-in for the Google mobile ads SDK's banner view: a plain view that keeps the request it
 * was given and shows no ad, since no ad server can be reached here.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Only stores the request; the SDK's view fetches an ad.
        this.request = request;
    }
}
