// Stand-in for the Google AdMob Ads SDK: see the class comment.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Google AdMob Ads SDK (ad service, not served by any registry): a full-screen ad. The ad service never has an ad here: loadAd answers "no fill" on the
 * main looper, so there is never anything to show.
 */
public class InterstitialAd implements Ad {

	private AdListener adListener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	@Override
	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null) {
					adListener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}

	@Override
	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/** Nothing is loaded, so nothing is shown. */
	public void show() {
		Log.d("Ads", "show(): no ad loaded");
	}
}
