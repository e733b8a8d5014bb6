package com.google.ads;

/**
 * Stand-in for the Google AdMob Ads SDK (ad service, not served by any registry): a request for an ad, and the reasons a request fails.
 */
public class AdRequest {

	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
