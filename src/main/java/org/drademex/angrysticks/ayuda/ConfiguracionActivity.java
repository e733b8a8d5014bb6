package org.drademex.angrysticks.ayuda;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.drademex.angrysticks.R;

/**
 * Pantalla de ajustes. Las casillas de R.xml.preferences guardan en las preferencias por defecto
 * las claves que lee ConfiguracionManager: music, notif_sound, notif_vibrator, notif_lights y ayuda.
 */
public class ConfiguracionActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
