package org.drademex.angrysticks.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Avisos de inicio de sesion en Facebook: lista estatica de AuthListener que FacebookConnector
 * dispara al terminar el login. Cada listener oye solo el login siguiente: la lista se vacia al avisar.
 */
public class SessionEvents {

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	/** Recibe el resultado del login. */
	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : suelta())
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : suelta())
			listener.onAuthFail(error);
	}

	/** Los listeners que esperan, que dejan de estar en la lista. */
	private static List<AuthListener> suelta() {
		List<AuthListener> listeners = new ArrayList<AuthListener>(authListeners);
		authListeners.clear();
		return listeners;
	}
}
