package com.google.ads;

/**
 * Stand-in for the Google AdMob Ads SDK (ad service, not served by any registry): the callbacks of an ad.
 */
public interface AdListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
