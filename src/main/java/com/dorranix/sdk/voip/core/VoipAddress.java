/*
 * A parsed SIP address; only its user part is exposed here.
 */
package com.dorranix.sdk.voip.core;

/** A SIP address. */
public interface VoipAddress {
	String getUserName();
}
