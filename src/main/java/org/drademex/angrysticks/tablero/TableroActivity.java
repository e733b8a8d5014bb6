/*
 * Full-screen Android activity that hosts the board view and reacts to the result codes that child
 * screens return, by calling enviaJugada or recibeJugada on the view or by finishing. It may
 * request a banner ad on creation and an interstitial after a move is sent, each gated by a
 * probability parameter from the server map. While resumed it publishes itself in
 * GCMIntentService.tablero_activity, and setBadgeText shows a badge over the board.
 */
package org.drademex.angrysticks.tablero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.util.HashMap;

import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.StringUtil;
import org.drademex.angrysticks.util.listview.BadgeView;
import org.drademex.angrysticks.util.manager.AdManager;

public class TableroActivity extends Activity implements AdListener {
	/**
	 * Result codes returned by child activities; onActivityResult acts on SENDEXIT, EXIT and
	 * REFRESCAEXIT, besides RESULT_OK and 10.
	 */
	public static final int EXIT = 1;
	public static final int NOEXIT = 2;
	public static final int REFRESCAEXIT = 3;
	public static final int SENDEXIT = 4;
	public static final int REFRESCAPARTIDA = 5;
	
	public static final String ID_PARTIDA =
			"org.drademex.angrysticks.tablero.id_partida";
	public static final String VERTICAL =
			"org.drademex.angrysticks.tablero.vertical";
	public static final String HORIZONTAL =
			"org.drademex.angrysticks.tablero.horizontal";
	public static final String TURNO =
			"org.drademex.angrysticks.tablero.turno";
	public static final String JUGADA =
			"org.drademex.angrysticks.tablero.jugada";
	public static final String PUNTOS_USU =
			"org.drademex.angrysticks.tablero.puntos_usu";
	public static final String PUNTOS_OPO =
			"org.drademex.angrysticks.tablero.puntos_opo";
	public static final String NOREADMSJ =
			"org.drademex.angrysticks.tablero.noreadmsj";
	
	public BadgeView badge;
    private AdManager anuncio;
    
    protected InterstitialAd interstitial;

    private TableroView tableroview;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tablero);
        LinearLayout gameLayout = (LinearLayout) findViewById(R.id.gamePanel);
        tableroview = new TableroView(this);
        HashMap<String, String> paramServer = GlobalBean.getParamServer();
        // If the server map is null, the lookup throws NullPointerException, which is swallowed
        // and leaves probPubli at 1; the banner is requested only when
        // StringUtil.getAlea(probPubli) returns 1.
        int probPubli = 1;
        try {
        	probPubli = StringUtil.parseInt(paramServer.get("PROB_PUBLI_TABLERO"));
        } catch (NullPointerException e) {
        }
        if(StringUtil.getAlea(probPubli) == 1) {
            AdManager ad = new AdManager(this, "ADMOB");
            ad.showAdsIfPossible();
        }
        gameLayout.addView(tableroview);
        // The badge is anchored to the board view after that view is in the layout.
        badge = new BadgeView(this, tableroview);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	GlobalBean.d("onActivityResult and resultCode = "+resultCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	// After the move is sent an interstitial may be loaded; it is not shown here but from
    	// onReceiveAd once it arrives, since this activity is its listener.
    	if(resultCode == TableroActivity.SENDEXIT) {
    		tableroview.enviaJugada();

    		//Probabilidad mostrar anuncio
    		int probPubli = StringUtil.parseInt(GlobalBean.getParamServer().get("PROB_PUBLI_MOV"));
    		if(StringUtil.getAlea(probPubli) == 1) {
    		   // Create an ad.
    	      interstitial = new InterstitialAd(this, GlobalBean.getAdMobID());
    	      AdRequest adRequest = new AdRequest();
    	      interstitial.setAdListener(this);
    	      interstitial.loadAd(adRequest);
    		}
    	}
    	else if(resultCode == TableroActivity.EXIT) {
    		finish();
    	}
    	else if(resultCode == TableroActivity.REFRESCAEXIT) {
    		tableroview.recibeJugada();
    	}
    	else if(resultCode == RESULT_OK) {
    		tableroview.recibeJugada();
    	}

      else if(resultCode == 10) {
        finish();
      }
    }

  @Override
  public void onDismissScreen(Ad ad) {
    Log.d("MY_TEST_LOG", "onDismissScreen");
  }

  @Override
  public void onLeaveApplication(Ad ad) {
    Log.d("MY_TEST_LOG", "onLeaveApplication");
  }

  @Override
  public void onPresentScreen(Ad ad) {
    Log.d("MY_TEST_LOG", "onPresentScreen");
  }

  @Override
  public void onReceiveAd(Ad ad) {
    Log.d("MY_TEST_LOG", "Did Receive Ad");
    // Shows the loaded interstitial as soon as it arrives.
    interstitial.show();
  }

  @Override
  public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
    Log.d("MY_TEST_LOG", "failed to receive ad (" + errorCode + ")");
  }
    
    @Override
    protected void onDestroy() {
    	GlobalBean.d("Tablero Destroying...");
    	// Cleared only here, so the static reference stays set while the board is paused or
    	// stopped; and only if still this board, as another may have resumed and registered already.
    	if (GCMIntentService.tablero_activity == this)
    		GCMIntentService.tablero_activity = null;
    	// The board goes away: its countdown stops.
    	tableroview.surfaceDestroyed(null);
    	super.onDestroy();
    }
    
    @Override
    protected void onStop() {
    	GlobalBean.d("Tablero Stopping...");
    	super.onStop();
    }
    
    @Override
    protected void onPause() {
    	GlobalBean.d("Tablero Pausing...");
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	GlobalBean.d("Tablero Resuming...");
    	super.onResume();
    	// Set on every resume, so the most recently resumed board replaces any earlier reference.
    	GCMIntentService.tablero_activity = this;
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    }

	public TableroView getTableroview() {
		return tableroview;
	}

	/**
	 * The text is always a plus sign and the number, e.g. 3 gives "+3"; for 0 or less the badge is
	 * hidden, otherwise it appears with a one-second bouncing slide in from 70 pixels to the left.
	 * Margins pass through tableroview.dim.escala.
	 */
	public void setBadgeText(int num) {
        badge.setText("+" + Integer.toString(num));
        badge.setBadgePosition(4);
    	badge.setBadgeMargin(tableroview.dim.escala(5), tableroview.dim.escala(50));
        TranslateAnimation anim = new TranslateAnimation(-70,0, 0 , 0);
        anim.setInterpolator(new BounceInterpolator());
        anim.setDuration(1000);
        if (num <= 0){
        badge.hide();
        }else{
                      badge.show(anim);
        }
	}
}
