/*
 * A read-only view of call parameters, here only whether video is on.
 */
package com.dorranix.sdk.voip.core;

/** The parameters a call runs with. */
public interface VoipCallParams {
	boolean getVideoEnabled();
}
