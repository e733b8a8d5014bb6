/*
 * Orders row maps by the String stored under the key campo, which defaults to "nombre", using
 * String.compareTo; the three-argument constructor can set flag, which swaps the operands for
 * descending order. Both maps must hold a non-null String under campo.
 */
package org.drademex.angrysticks.util;

import java.util.Comparator;
import java.util.HashMap;

public class UsuariosComparator implements Comparator {

	boolean flag = false;
	String campo = "nombre";

	public UsuariosComparator() {
	}

	public UsuariosComparator(String campo) {
		this.campo = campo;
	}

	public UsuariosComparator(String campo, boolean desc) {
		this.campo = campo;
		this.flag = desc;
	}

	public int compare(Object object1, Object object2) {

		String obj1Value, obj2Value = "";

		if (!flag) {

			obj1Value = (String) ((HashMap) object1).get(campo);
			obj2Value = (String) ((HashMap) object2).get(campo);

			return obj1Value.compareTo(obj2Value);

		} else {

			obj1Value = (String) ((HashMap) object1).get(campo);
			obj2Value = (String) ((HashMap) object2).get(campo);

			return obj2Value.compareTo(obj1Value);

		}

	}

}
