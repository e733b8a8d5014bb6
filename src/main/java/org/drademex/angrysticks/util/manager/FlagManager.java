package org.drademex.angrysticks.util.manager;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;

import org.drademex.angrysticks.R;

/**
 * Bandera (R.drawable.flag_*) de un país dado por su código ISO 3166 alfa-2 o por su nombre
 * (en español o inglés). Los dibujos se llaman como el país (flag_argentina, flag_espagna...): el
 * código se pasa al nombre del país y el nombre se busca en R.drawable.
 */
public class FlagManager {

	/** Bandera para un país desconocido o vacío. */
	public static final int DEFAULT_FLAG = R.drawable.globegreen;

	private static final Locale ES = new Locale("es");

	/** Códigos cuyo dibujo no se llama como el país en inglés ni en español. */
	private static final HashMap<String, String> ALIAS = new HashMap<String, String>();
	static {
		String[] tabla = { "AE", "unitedarabiasaudi", "AG", "antigua", "CF", "centralafrica",
				"CI", "ivorycoast", "CZ", "czechrepublic", "ES", "espagna", "EU", "europa",
				"FK", "falklands", "GS", "southgeorgia", "HK", "hongkong", "KN", "saintkittsnevisanguilla",
				"KY", "caymanisland", "LC", "saintlucia", "MK", "macedonia", "MO", "macau",
				"MP", "marianaislands", "PG", "png", "SH", "sainthelena", "SK", "slovakrepublic",
				"ST", "saotome", "SZ", "swaziland", "TL", "easttimor", "UA", "ukranie", "UK", "unitedkingdom",
				"VA", "vatican", "VC", "saintvincent", "VG", "virginisland", "VI", "virginisland",
				"YU", "yugoslavia", "ZW", "zimbawe" };
		for (int i = 0; i < tabla.length; i += 2) {
			ALIAS.put(tabla[i], tabla[i + 1]);
		}
	}

	/** Bandera ya hallada para cada texto: las filas de las listas piden la misma una y otra vez. */
	private static final HashMap<String, Integer> HALLADAS = new HashMap<String, Integer>();

	public static synchronized int getFlag(String pais) {
		if (pais == null || pais.trim().length() == 0) {
			return DEFAULT_FLAG;
		}
		Integer hallada = HALLADAS.get(pais);
		if (hallada == null) {
			hallada = busca(pais);
			HALLADAS.put(pais, hallada);
		}
		return hallada;
	}

	private static int busca(String pais) {
		String texto = pais.trim();
		String codigo = null;
		if (texto.length() == 2) {
			codigo = texto.toUpperCase(Locale.ROOT);
		} else {
			// Nombre: primero como nombre de dibujo (England, Tenerife...), luego como país de Locale.
			String nombre = normaliza(texto);
			int id = drawable(nombre);
			if (id != 0) {
				return id;
			}
			for (String iso : Locale.getISOCountries()) {
				Locale l = new Locale("", iso);
				if (nombre.equals(normaliza(l.getDisplayCountry(Locale.ENGLISH)))
						|| nombre.equals(normaliza(l.getDisplayCountry(ES)))) {
					codigo = iso;
					break;
				}
			}
		}
		if (codigo != null) {
			int id = ALIAS.containsKey(codigo) ? drawable(ALIAS.get(codigo)) : 0;
			Locale l = new Locale("", codigo);
			if (id == 0) id = drawable(normaliza(l.getDisplayCountry(Locale.ENGLISH)));
			if (id == 0) id = drawable(normaliza(l.getDisplayCountry(ES)));
			if (id != 0) {
				return id;
			}
		}
		return DEFAULT_FLAG;
	}

	/** En minúsculas, sin acentos y sólo con letras: "Costa Rica" -> "costarica". */
	private static String normaliza(String s) {
		return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("[^a-z]", "");
	}

	private static int drawable(String nombre) {
		if (nombre.length() == 0) {
			return 0;
		}
		try {
			return R.drawable.class.getField("flag_" + nombre).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
