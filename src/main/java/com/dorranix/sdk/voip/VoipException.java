/*
 * Checked SDK base exception; its one constructor takes a message and a cause.
 */
package com.dorranix.sdk.voip;

public class VoipException extends Exception {
	public VoipException(String message, Throwable cause) {
		super(message, cause);
	}
}
