package org.drademex.angrysticks.util;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

/**
 * AdListener del banner de AdManager: con anuncio muestra el banner y el texto para quitar la
 * publicidad pagando; si no llega anuncio, los oculta.
 */
public class AngrySticksAdMobListener implements AdListener {

	private LinearLayout layout;
	private TextView vista;

	public AngrySticksAdMobListener(LinearLayout layout, TextView vista) {
		this.layout = layout;
		this.vista = vista;
	}

	public void onReceiveAd(Ad ad) {
		GlobalBean.d("AdMob: anuncio recibido");
		layout.setVisibility(View.VISIBLE);
		vista.setVisibility(View.VISIBLE);
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		GlobalBean.d("AdMob: sin anuncio (" + error + ")");
		layout.setVisibility(View.GONE);
		vista.setVisibility(View.GONE);
	}

	public void onPresentScreen(Ad ad) {
		GlobalBean.d("AdMob: onPresentScreen");
	}

	public void onDismissScreen(Ad ad) {
		GlobalBean.d("AdMob: onDismissScreen");
	}

	public void onLeaveApplication(Ad ad) {
		GlobalBean.d("AdMob: onLeaveApplication");
	}
}
