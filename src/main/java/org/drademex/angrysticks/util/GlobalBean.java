/*
 * Keeps app-wide state in static fields: the current user and opponent, the server parameter map,
 * the screen Dimension, the sound manager, the Facebook connector, the shared dialog parameters
 * and the version. It also provides server paths and helpers for debug logging, vibration and time
 * formatting. formateaHora reads its strings through dim, so setDim must run before any time is
 * formatted. openMaintenanceActivity and setOpenMaintenanceActivity share one flag, so only one
 * maintenance screen is opened until that screen clears the flag.
 */
package org.drademex.angrysticks.util;

import java.util.HashMap;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import org.drademex.angrysticks.BuildConfig;
import org.drademex.angrysticks.Dimension;
import org.drademex.angrysticks.MaintenanceActivity;
import org.drademex.angrysticks.R;
import org.drademex.angrysticks.facebook.FacebookConnector;
import org.drademex.angrysticks.login.UsuarioBean;
import org.drademex.angrysticks.util.manager.SoundManager;

/**
 * Estado global de la aplicación (usuario, oponente, parámetros del servidor, dimensiones, sonidos,
 * Facebook), las rutas del servidor y utilidades comunes (log, vibración, formato de tiempos).
 */
public class GlobalBean {

	/**
	 * Tag shared by every debug line written through d.
	 */
	private static final String TAG = "AngrySticks";

	/**
	 * Starts as an empty instance, so getUsuario returns this object until setUsuario replaces it.
	 */
	private static UsuarioBean usuario = new UsuarioBean();
	private static UsuarioBean oponente = new UsuarioBean();
	/**
	 * Replaced as a whole by setParamServer; the getter hands out this same map, so changes made
	 * through it are seen by every caller.
	 */
	private static HashMap<String, String> paramServer = new HashMap<String, String>();
	/**
	 * Stays null until setDim is called, and formateaHora dereferences it without a check.
	 */
	private static Dimension dim;
	private static SoundManager soundManager;
	private static FacebookConnector facebookConnector;
	/**
	 * Final with no setter, so the whole process shares one instance; callers reset it with limpia
	 * instead of replacing it.
	 */
	private static final ParametrosActivityBean parametrosActivity = new ParametrosActivityBean();
	private static String version = "";
	private static int versionCode;
	private static boolean muestraPassword;
	/**
	 * True from the moment openMaintenanceActivity launches the screen until
	 * setOpenMaintenanceActivity(false) runs.
	 */
	private static boolean openMaintenanceActivity;

	/**
	 * Logs only in debug builds; String.valueOf turns a null msg into "null" before it reaches
	 * Log.d.
	 */
	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/**
	 * Abre la pantalla de mantenimiento para resultado, sólo si no hay ya una abierta (la propia
	 * MaintenanceActivity quita la marca con setOpenMaintenanceActivity(false)).
	 */
	public static void openMaintenanceActivity(Activity act, int requestCode, int modo, int returnCode) {
		if (openMaintenanceActivity) {
			d("MaintenanceActivity ya abierta, modo " + modo);
			return;
		}
		// The flag is set before startActivityForResult, so a second call made before the screen
		// clears it returns at the guard above.
		openMaintenanceActivity = true;
		Intent intent = new Intent(act, MaintenanceActivity.class);
		intent.putExtra(MaintenanceActivity.MODO, modo);
		intent.putExtra(MaintenanceActivity.RETURNCODE, returnCode);
		act.startActivityForResult(intent, requestCode);
	}

	public static void setOpenMaintenanceActivity(boolean open) {
		openMaintenanceActivity = open;
	}

	public static void vibra(View v) {
		// The null check skips vibration when the context returns no vibrator service; otherwise
		// it buzzes for 50 ms.
		Vibrator vib = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (vib != null) {
			vib.vibrate(50);
		}
	}

	/**
	 * h:m:s (las horas pueden pasar de 24) como texto con la mayor unidad no nula: "2 dias",
	 * "3 horas", "5 minutos", "10 segundos".
	 */
	public static String formateaHora(String[] h_m_s) {
		// Missing fields count as 0 and negative values are clamped to 0, so {"5"} means 5 hours
		// and {"-3","10"} means 10 minutes.
		int h = h_m_s.length > 0 ? Math.max(0, StringUtil.parseInt(h_m_s[0].trim())) : 0;
		int m = h_m_s.length > 1 ? Math.max(0, StringUtil.parseInt(h_m_s[1].trim())) : 0;
		int s = h_m_s.length > 2 ? Math.max(0, StringUtil.parseInt(h_m_s[2].trim())) : 0;
		Resources res = dim.getRes();
		// Whole days are used from 24 hours up: h=50 gives dias=2, so "2 " plus the plural string;
		// h from 24 to 47 gives the singular. Only days and hours pick a singular form, while
		// minutes and seconds always use the plural string.
		if (h >= 24) {
			int dias = h / 24;
			return dias + " " + res.getString(dias == 1 ? R.string.dia : R.string.dias);
		} else if (h > 0) {
			return h + " " + res.getString(h == 1 ? R.string.hora : R.string.horas);
		} else if (m > 0) {
			return m + " " + res.getString(R.string.minutos);
		}
		// Also reached when every field is 0, which gives "0 " plus the seconds string.
		return s + " " + res.getString(R.string.segundos);
	}

	public static String formateaHoras(int segundos) {
		// Splits the total into h, m and s strings for formateaHora: 3725 gives "1", "2", "5",
		// which becomes "1 " plus the singular hour string.
		segundos = Math.max(0, segundos);
		return formateaHora(new String[] { Integer.toString(segundos / 3600),
				Integer.toString(segundos / 60 % 60), Integer.toString(segundos % 60) });
	}

	/** segundos como "hh:mm:ss". */
	public static String formateaHorasCortas(int segundos) {
		segundos = Math.max(0, segundos);
		// Locale.US keeps ASCII digits on any device locale, and hours do not wrap at 24: 90061
		// gives "25:01:01".
		return String.format(Locale.US, "%02d:%02d:%02d", segundos / 3600, segundos / 60 % 60, segundos % 60);
	}

	public static String getLocale() {
		// Only the language code, without a country, so it is suitable for the page names built by
		// getUriInstrucciones and the related methods.
		return Locale.getDefault().getLanguage();
	}

	public static String getAplicacion() {
		return "ANGRYSTICKS";
	}

	public static String getFacebookAppID() {
		return "100000000000001";
	}

	public static String getFacebookPermissions() {
		return "publish_stream";
	}

	public static String getAdMobID() {
		return "a150000000000001";
	}

	/** Servidor del juego, siempre terminado en "/". */
	public static String getServidor() {
		String s = System.getProperty("angrysticks.servidor", "http://localhost:8080/");
		return s.endsWith("/") ? s : s + "/";
	}

	/**
	 * These servlet names have no leading slash and no server base; they are relative to
	 * getServidor.
	 */
	public static String getUriParamServlet() { return "ParamServlet"; }
	public static String getUriLogin() { return "LoginServlet"; }
	public static String getUriCreateUser() { return "CreateUserServlet"; }
	public static String getUriRememberPass() { return "RememberPassServlet"; }
	public static String getUriUpdateUser() { return "UpdateUserServlet"; }
	public static String getUriVincularUsuario() { return "VincularUsuarioServlet"; }
	public static String getUriDesVincularUsuario() { return "DesVincularUsuarioServlet"; }
	public static String getUriGameServlet() { return "GameServlet"; }
	public static String getUriGCM() { return "GCMServlet"; }
	public static String getUriBuscarUsuByNickOrEmail() { return "BuscarUsuarioServlet"; }
	public static String getUriBuscarUsuReciente() { return "BuscarUsuarioRecienteServlet"; }
	public static String getUriRanking() { return "RankingServlet"; }
	public static String getUriMyPos() { return "MyPosServlet"; }
	public static String getUriFiltrarAmigosFacebook() { return "FiltrarAmigosFacebookServlet"; }
	public static String getUriInvitarAmigos() { return "InvitarAmigosServlet"; }

	/** URL completa de la imagen: XXXXXX = id de Facebook, TTTTTT = tamaño. */
	public static String getUriFacebookImage() {
		// Unlike the servlet names, this result already includes the server base.
		return getServidor() + "graph/XXXXXX/picture?type=TTTTTT";
	}

	/**
	 * The language code goes into the file name: "es" gives "instrucciones_es.html".
	 */
	public static String getUriInstrucciones(String locale) { return "instrucciones_" + locale + ".html"; }
	public static String getUriTerminosdeuso(String locale) { return "terminos_" + locale + ".html"; }
	public static String getUriPoliticaprivacidad(String locale) { return "privacidad_" + locale + ".html"; }
	public static String getUriOtrosjuegos(String locale) { return "otrosjuegos_" + locale + ".html"; }

	public static UsuarioBean getUsuario() { return usuario; }
	public static void setUsuario(UsuarioBean usuario) { GlobalBean.usuario = usuario; }

	public static UsuarioBean getOponente() { return oponente; }
	public static void setOponente(UsuarioBean oponente) { GlobalBean.oponente = oponente; }

	public static HashMap<String, String> getParamServer() { return paramServer; }
	public static void setParamServer(HashMap<String, String> paramServer) { GlobalBean.paramServer = paramServer; }

	public static Dimension getDim() { return dim; }
	public static void setDim(Dimension dim) { GlobalBean.dim = dim; }

	public static SoundManager getSoundManager() { return soundManager; }
	public static void setSoundManager(SoundManager soundManager) { GlobalBean.soundManager = soundManager; }

	public static FacebookConnector getFacebookConnector() { return facebookConnector; }
	public static void setFacebookConnector(FacebookConnector fc) { GlobalBean.facebookConnector = fc; }

	public static ParametrosActivityBean getParametrosActivity() { return parametrosActivity; }

	public static String getVersion() { return version; }
	public static void setVersion(String version) { GlobalBean.version = version; }

	public static int getVersionCode() { return versionCode; }
	public static void setVersionCode(int versionCode) { GlobalBean.versionCode = versionCode; }

	public static void muestraPassword(boolean muestra) { muestraPassword = muestra; }
	public static boolean isMuestraPassword() { return muestraPassword; }
}
