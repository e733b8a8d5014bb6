package org.drademex.angrysticks.facebook;

import org.drademex.angrysticks.util.GlobalBean;

/**
 * Url de la imagen de perfil de Facebook de un usuario.
 */
public class FacebookUtil {

	/** getUriFacebookImage() con el id (XXXXXX) y el tamano (TTTTTT, p. ej. "square"). */
	public static String getUrlById(String id, String size) {
		return GlobalBean.getUriFacebookImage().replace("XXXXXX", id).replace("TTTTTT", size);
	}
}
