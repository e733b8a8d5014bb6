package com.google.ads;

/**
 * Stand-in for the Google AdMob Ads SDK (ad service, not served by any registry): the size of a banner, in dp.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
