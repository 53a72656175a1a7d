/*
 * Checked exception for a failed engine call; it carries a message only, no cause.
 */
package com.dorranix.sdk.voip.core;

public class VoipCoreException extends Exception {
	public VoipCoreException(String message) {
		super(message);
	}
}
