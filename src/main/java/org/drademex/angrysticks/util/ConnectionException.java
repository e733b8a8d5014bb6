package org.drademex.angrysticks.util;

/**
 * Excepcion producida cuando hay un error en la conexion
 *
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		// Always returns this fixed text; no message or cause is carried.
		return "AngrySticks Exception";
	}

}
