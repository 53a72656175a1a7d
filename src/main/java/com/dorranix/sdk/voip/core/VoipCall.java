/*
 * One engine call: its lifecycle states, a copy of its current parameters, and a camera switch.
 */
package com.dorranix.sdk.voip.core;

/** One call of the engine. */
public interface VoipCall {
	enum State {
		IncomingReceived, OutgoingInit, OutgoingRinging, OutgoingEarlyMedia, Connected, StreamsRunning,
		Error, CallEnd, CallReleased
	}

	VoipCallParams getCurrentParamsCopy();

	void enableCamera(boolean enable);
}
