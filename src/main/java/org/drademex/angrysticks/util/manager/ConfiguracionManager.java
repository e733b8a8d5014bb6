/*
 * Wraps two preference stores: the private "HMPrefs" file holds login data, language, counters and
 * flags, and the app's default preferences hold the toggles for notifications, music and help.
 * Instance methods use the Context given at construction and open the store on each call; the
 * static getters take a Context directly, so they work without an instance. Every setter writes
 * one key and commits before returning. Each getter supplies a default when its key is absent, so
 * a fresh install reads true for the toggles, false for flags, 0 for counters, null or "" for most
 * strings and the device language for the language.
 */
package org.drademex.angrysticks.util.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class ConfiguracionManager {
	
	private final String SHARED_PREFS_FILE 	= "HMPrefs";
	private final String KEY_NICK 			= "nick";
	private final String KEY_PASSWORD 		= "password";
	private static final String KEY_AYUDA 	= "ayuda";
	private static final String KEY_IDIOMA 	= "idioma";
	private static final String KEY_DATOSLOGIN 	= "datoslogin";
	private static final String KEY_EVALUA 	= "evalua106";
	private static final String KEY_HELP 	= "help";
	private static final String KEY_LOGADO 	= "logado";
	private static final String KEY_INVITACION 	= "invitacion";
	private static final String KEY_AVISOACTUALIZA 	= "avisoactualiza";
	private static final String KEY_RECORDAR 	= "recordar";
	
	private static final String KEY_NOTIF_SOUND 	= "notif_sound";
	private static final String KEY_NOTIF_VIBRA 	= "notif_vibrator";
	private static final String KEY_NOTIF_LIGHTS 	= "notif_lights";
	private static final String KEY_MUSIC 	= "music";
	
	/**
	 * Defaults returned when the key has never been written in the default preferences.
	 */
	private static final boolean OPT_NOTIF_SOUND = true;
	private static final boolean OPT_NOTIF_VIBRA = true;
	private static final boolean OPT_NOTIF_LIGHTS = true;
	private static final boolean OPT_MUSIC = true;
	private static final boolean OPT_AYUDA_DEF = true;
	
	private Context mContext;
	
	
	public ConfiguracionManager(Context context){
		this.mContext = context;
	}
	
	private SharedPreferences getSettings(){
		return mContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
	}
	/**
	 * The same store the static getters read, so getAyuda shares it with the notification and
	 * music toggles.
	 */
	private SharedPreferences getSystemSettings(){
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public static boolean getNotifSound(Context ctx ){		
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_NOTIF_SOUND, OPT_NOTIF_SOUND);	
	}
	
	public static boolean getNotifVibra(Context ctx ){		
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_NOTIF_VIBRA, OPT_NOTIF_VIBRA);	
	}
	
	public static boolean getNotifLights(Context ctx ){		
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_NOTIF_LIGHTS, OPT_NOTIF_LIGHTS);	
	}
	
	public String getRecordar(){		
		return getSettings().getString(KEY_RECORDAR, null);
	}
	
	public void setRecordar(String recordar){
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(KEY_RECORDAR, recordar);
        // commit writes the change synchronously on the calling thread, so the value is stored
        // when the method returns.
        editor.commit();
	}
	
	public void invitar(){
		SharedPreferences.Editor editor = getSettings().edit();
        // Stored as the string "y", not a boolean; haInvitado compares against "y", so any other
        // value, including the absent default "n", reads false.
        editor.putString(KEY_INVITACION, "y");
        editor.commit();
	}
	public boolean haInvitado(){		
		return "y".equals(getSettings().getString(KEY_INVITACION, "n"));
	}
	
	public boolean getAvisadoActualiza(){		
		return getSettings().getBoolean(KEY_AVISOACTUALIZA, false);
	}
	
	public void setAvisadoActualiza(boolean aviso){
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putBoolean(KEY_AVISOACTUALIZA, aviso);
        editor.commit();
	}
	
	/**
	 * Read, then write one more: a stored 2 becomes 3, and with no key the read gives 0, so the
	 * first call stores 1.
	 */
	public void setEvaluado(){		
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt(KEY_EVALUA, getEvaluado()+1);
        editor.commit();
	}
	
	/**
	 * Same read-and-add as setEvaluado, on the help counter; getHelp starts from 0.
	 */
	public void plusHelp(){		
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt(KEY_HELP, getHelp()+1);
        editor.commit();
	}
	
	public int getHelp(){
		return getSettings().getInt(KEY_HELP, 0);
	}
	
	public void setLogado(boolean logado){		
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putBoolean(KEY_LOGADO, logado);
        editor.commit();
	}
	
	public boolean getLogado(){
		return getSettings().getBoolean(KEY_LOGADO, false);
	}
	
	public void setIdioma(String idioma){		
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(KEY_IDIOMA, idioma);
        editor.commit();
	}
	
	public String getIdioma(){
    	// With no saved language this returns the current locale's language code, e.g. "es" on a
    	// device set to Spanish, and it follows device changes until setIdioma stores a value.
    	return getSettings().getString(KEY_IDIOMA, mContext.getResources().getConfiguration().locale.getLanguage() );
	}
	
	public void setDatosLogin(String datoslogin){		
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(KEY_DATOSLOGIN, datoslogin);
        editor.commit();
	}
	
	public String getDatosLogin(){
    	return getSettings().getString(KEY_DATOSLOGIN, "");
	}
	
	/**
	 * This overload overwrites the counter that the no-argument setEvaluado increments, e.g.
	 * setEvaluado(0) restarts it.
	 */
	public void setEvaluado(int value){		
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt(KEY_EVALUA, value);
        editor.commit();
	}
	
	public int getEvaluado(){
    	return getSettings().getInt(KEY_EVALUA, 0);
	}
	
	public static boolean getMusic(Context ctx ){		
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_MUSIC, OPT_MUSIC);	
	}
	
	public boolean getAyuda(){		
		// Unlike the other instance getters, this reads the default preferences, not "HMPrefs".
		return getSystemSettings().getBoolean(KEY_AYUDA, OPT_AYUDA_DEF);	
	}
	
	public void setNick(String nick){
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(KEY_NICK, nick);
        editor.commit();
	}
	
	public String getNick(){
    	return getSettings().getString(KEY_NICK, null);
	}
	
	public String getPassword(){
    	return getSettings().getString(KEY_PASSWORD, null);
	}
	
	public void setPassword(String password){
		SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(KEY_PASSWORD, password);
        editor.commit();
	}
	public static String getAndroidID(ContentResolver con){
		String ret;
		// Returns the platform's per-device ID from secure settings; static because it needs only
		// a ContentResolver.
		ret = Settings.Secure.getString(con, Settings.Secure.ANDROID_ID);
		return ret;
		
	}
	
}
