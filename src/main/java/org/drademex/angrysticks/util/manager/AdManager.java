/*
 * Decides whether and how to show a banner ad in the hosting activity, plus a link to a paid
 * version. The constructor creates an AdMob banner only for the type "ADMOB"; any other type sets
 * muestraModFox, and showAdsIfPossible then does nothing. showAdsIfPossible loads the banner into
 * the internLayout2 container and shows the publipago text only when uriMarketPago is neither
 * empty nor "NO"; a tap on that text opens the stored URI through onClick. uriMarketPago is static
 * and shared, so setUriMarketPago must run before the show methods for the link to appear.
 */
package org.drademex.angrysticks.util.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.AngrySticksAdMobListener;
import org.drademex.angrysticks.util.GlobalBean;

public class AdManager implements View.OnClickListener {
	/**
	 * Not changed anywhere in this class, so both show methods always pass their first check.
	 */
	private static boolean showAds = true;
	/**
	 * Read once when the class is initialized, so later changes in GlobalBean are not seen here.
	 */
	private static String adId = GlobalBean.getAdMobID();
	private static String testDevice = "C3D7B872E1A9272B218AA1C01A43C6C5";
	private static String uriMarketPago = "";
	
	private Activity activity;
	private boolean muestraModFox = true;
	
	private AdView adViewAdmob;
	
	
	public AdManager(Activity activity, String txtTipo) {
		
		this.activity = activity;
		
		if("ADMOB".equals(txtTipo)){
			muestraModFox = false;
			// Only this branch creates the banner; for other types adViewAdmob stays null, and
			// only the !muestraModFox path uses it.
			adViewAdmob = new AdView(activity, AdSize.BANNER, adId);
		} else {
			muestraModFox = true;
		}

	}
	
	public static String getAdId() {
		return adId;
	}

	public static String getTestDevice() {
		return testDevice;
	}
	
	public static boolean isShowingAds(){
		return showAds;
	}

	public static String getUriMarketPago() {
		return uriMarketPago;
	}

	public static void setUriMarketPago(String uriMarketPago) {
		AdManager.uriMarketPago = uriMarketPago;
	}

	public void showAdsIfPossible() {
		if (showAds) {	
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.internLayout2);
			
			if(!muestraModFox){
				
				AdRequest adRequest = new AdRequest();
				adViewAdmob.loadAd(adRequest);
				
				TextView vista = (TextView) activity.findViewById(R.id.publipago);
				// Hidden first, so the link shows only when the check below finds a paid URI.
				vista.setVisibility(TextView.GONE);
				
				GlobalBean.d(uriMarketPago);
				
				if(!uriMarketPago.equals("NO") && !uriMarketPago.equals("")){
					GlobalBean.d("Entro por que es distinto");
					vista.setVisibility(TextView.VISIBLE);
					vista.setOnClickListener(this);

					adViewAdmob.setAdListener(new AngrySticksAdMobListener(layout, vista));
				}
				
				layout.addView(adViewAdmob);
				layout.setVisibility(View.VISIBLE);
				layout.setFocusable(true);
			 
			}
		}
	}
	/**
	 * Shows only the paid link, with the same empty and "NO" rule; it never touches adViewAdmob,
	 * so it works for either type.
	 */
	public void showAdsIfPossibleTransparent() {
		if (showAds) {	
			
			
			if(!uriMarketPago.equals("NO") && !uriMarketPago.equals("")){
				TextView vista = (TextView) activity.findViewById(R.id.publipago);
				vista.setVisibility(TextView.VISIBLE);
				vista.setOnClickListener(this);
			}
		}
	}
	
	public void destroy(){
	}
	@Override
	public void onClick(View v) {
		// Only publipago is handled; clicks from any other view registered with this listener do
		// nothing.
		switch (v.getId()) {
        case R.id.publipago:
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriMarketPago));
            activity.startActivity(browserIntent); 
            break;
        }
	}
	
	public void adClicked(){
		System.out.println("Ad: cli");
	}
}
