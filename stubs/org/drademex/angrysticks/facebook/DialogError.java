package org.drademex.angrysticks.facebook;

/**
 * Stand-in for Facebook's Android SDK class DialogError (sign-in service; the app kept the SDK's
 * classes in its own package): a failure of the sign-in dialog.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
