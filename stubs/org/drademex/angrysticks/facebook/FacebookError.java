package org.drademex.angrysticks.facebook;

/**
 * Stand-in for Facebook's Android SDK class FacebookError (sign-in service; the app kept the SDK's
 * classes in its own package): an error answered by the service.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
