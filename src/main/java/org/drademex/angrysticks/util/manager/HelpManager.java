/*
 * Shows rotating help tips as image toasts for whichever game screen owns this manager. show()
 * picks a tip string from the activity's type and a help counter kept by ConfiguracionManager.
 * showImageText then decides, from a server-supplied probability and the user's help setting,
 * whether to display it. The toast appears after a three-second delay on its own Looper thread and
 * is skipped when GCMIntentService reports a pending activity or a login-type screen.
 */
package org.drademex.angrysticks.util.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import java.util.HashMap;

import org.drademex.angrysticks.AngrySticksActivity;
import org.drademex.angrysticks.GCMIntentService;
import org.drademex.angrysticks.MaintenanceActivity;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.login.CrearPartidaActivity;
import org.drademex.angrysticks.login.LoginActivity;
import org.drademex.angrysticks.login.MenuLoginActivity;
import org.drademex.angrysticks.login.PartidasAbiertasActivity;
import org.drademex.angrysticks.tablero.TableroActivity;
import org.drademex.angrysticks.util.GlobalBean;
import org.drademex.angrysticks.util.StringUtil;

public class HelpManager {
	
	MensajesManager mm;
	Activity activity;
	ConfiguracionManager cm;
	
	public HelpManager(Context cont) {	
		mm = new MensajesManager(cont);
		// The context is cast, so a HelpManager must be built from an Activity; show() relies on
		// that Activity's type to choose the tip set.
		activity = (Activity)cont;
		cm = new ConfiguracionManager(cont);
	}
	
	public void showImageText(final String texto, final int time) {
		HashMap<String, String> hsh = GlobalBean.getParamServer();
		// Used only when the server parameter map is absent; otherwise PROB_PUBLI_AYUDA from that
		// map replaces it.
		int probPubli = 1; // x si vale null
		if (hsh != null)
			probPubli = StringUtil.parseInt(hsh.get("PROB_PUBLI_AYUDA"));
		 	
		if ((StringUtil.getAlea(probPubli) == 1) && (cm.getAyuda())) {
 
			new Thread() {
			    public void run() {
			    	// A Toast needs a Looper on the thread that shows it, so this thread prepares
			    	// one and then runs loop() so the toast can be handled.
			    	Looper.prepare();
			    	try {
			    		Thread.sleep(3000L);
			    	} catch (Exception e){
			    		GlobalBean.d(e.toString());
			    	}
			    	// Nothing is shown when post_activity is set, or when other_activity is a
			    	// login, login-menu or maintenance screen; with no other_activity at all the
			    	// toast is shown.
			    	if (GCMIntentService.post_activity == null) 
			    		if (GCMIntentService.other_activity != null) {
			       			if (!((GCMIntentService.other_activity instanceof LoginActivity)
			       					|| (GCMIntentService.other_activity instanceof MenuLoginActivity)
			       					|| (GCMIntentService.other_activity instanceof MaintenanceActivity)))	
			       				mm.showImageText(R.drawable.ic_launcher, texto, time);
			    		} else
		    				mm.showImageText(R.drawable.ic_launcher, texto, time);
			    	Looper.loop();
			    }
			  }.start();
			
			// Runs on the calling thread straight away, so the counter advances even when the
			// delayed toast is later skipped.
			cm.plusHelp();
		}
	}
	
	public void show() {
		Resources res = GlobalBean.getDim().getRes();
		
		if (activity instanceof AngrySticksActivity) {			
			// Each screen type cycles through its own tips by counter modulo tip count; e.g. a
			// counter of 7 on TableroActivity gives 7 % 6 = 1 and hm_ta_1. A negative counter
			// matches no case, and an unlisted activity type gets no tip.
			switch (cm.getHelp() % 3) {
				case 0: 
					showImageText(res.getString(R.string.hm_asa_0),1);
					break;
				case 1:
					showImageText(res.getString(R.string.hm_asa_1),1);
					break;
				case 2:
					showImageText(res.getString(R.string.hm_asa_2),1);
					break;
			}
		} else if (activity instanceof CrearPartidaActivity) {
			switch (cm.getHelp() % 5) {
			case 0:
				showImageText(res.getString(R.string.hm_cpa_0),1);
				break;
			case 1:
				showImageText(res.getString(R.string.hm_cpa_1),1);
				break;
			case 2:
				showImageText(res.getString(R.string.hm_cpa_2),1);
				break;
			case 3:
				showImageText(res.getString(R.string.hm_cpa_3),1);
				break;
			case 4:
				showImageText(res.getString(R.string.hm_cpa_4),1);
				break;
			}	
		} else if (activity instanceof PartidasAbiertasActivity) {
			switch (cm.getHelp() % 2) {
			case 0: 
				showImageText(res.getString(R.string.hm_paa_0),1);
				break;
			case 1:
				showImageText(res.getString(R.string.hm_paa_1),1);
				break;
			}
		} else if (activity instanceof TableroActivity)
			switch (cm.getHelp() % 6) {
			case 0: 
				showImageText(res.getString(R.string.hm_ta_0),1);
				break;
			case 1:
				showImageText(res.getString(R.string.hm_ta_1),1);
				break;
			case 2:
				showImageText(res.getString(R.string.hm_ta_2),1);
				break;
			case 3:
				showImageText(res.getString(R.string.hm_ta_3),1);
				break;
			case 4: 
				showImageText(res.getString(R.string.hm_ta_4),1);
				break;
			case 5:
				showImageText(res.getString(R.string.hm_ta_5),1);
				break;
		}	
	}
}
