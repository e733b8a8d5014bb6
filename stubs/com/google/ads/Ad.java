package com.google.ads;

/**
 * Stand-in for the Google AdMob Ads SDK (ad service, not served by any registry): an ad that can be loaded and reports to an AdListener.
 */
public interface Ad {

	void loadAd(AdRequest adRequest);

	void setAdListener(AdListener adListener);
}
