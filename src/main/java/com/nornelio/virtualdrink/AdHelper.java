/*
 * Loads an interstitial ad and the bottom banner as soon as it is constructed, and adds every ID
 * in the devices_id array as a test device on both requests. The context must be an Activity whose
 * current layout contains adv_bottom, because the constructor casts it and looks that banner up.
 * The close listener reloads the interstitial with the same request, so showInterstitial has a
 * fresh ad to show each time one is dismissed.
 */
package com.nornelio.virtualdrink;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {

    private static String adTag = "GAdv";

    private Context context;
    Activity activity;
    public InterstitialAd interstitialAd;

    public AdHelper(Context context) {
        this.context = context;
        // The cast throws ClassCastException for a non-Activity context, and it must happen after
        // setContentView, because the banner lookup below goes through this activity.
        activity = (Activity) context;

        interstitialAd = new InterstitialAd(this.context);
        interstitialAd.setAdUnitId(this.context.getString(R.string.adv_inter));

		final AdRequest.Builder adBuilder = new AdRequest.Builder();
		final String[] devices = this.context.getResources().getStringArray(R.array.devices_id);
		for (int i = 0; i < devices.length; i++) {
			adBuilder.addTestDevice(devices[i]);
		}

		final AdRequest adRequest = adBuilder.build();

        // Each close reloads with the request built above, so one ad is always being fetched for
        // the next showInterstitial call.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(adRequest);
            }
        });
        interstitialAd.loadAd(adRequest);

		AdView bottomAdView = activity.findViewById(R.id.adv_bottom);
		final AdRequest.Builder bottomAdBuilder = new AdRequest.Builder();
		for (int i = 0; i < devices.length; i++) {
			bottomAdBuilder.addTestDevice(devices[i]);
		}
		bottomAdView.loadAd(bottomAdBuilder.build());
    }

    public void showInterstitial() {
        // Until loading finishes, the call does nothing rather than waiting, so an early call just
        // skips this show.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
