/*
 * A checked VoipException that wraps the engine's underlying cause.
 */
package com.dorranix.sdk.voip;

/** The engine refused the accounts or proxies being configured. */
public class VoipConfigException extends VoipException {
	public VoipConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
