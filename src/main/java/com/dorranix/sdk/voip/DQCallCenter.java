/*
 * A process-wide singleton that holds no state and forwards call placement and renegotiation to
 * whichever VoipCore is passed in.
 */
package com.dorranix.sdk.voip;

import com.dorranix.sdk.voip.core.VoipAddress;
import com.dorranix.sdk.voip.core.VoipCall;
import com.dorranix.sdk.voip.core.VoipCore;
import com.dorranix.sdk.voip.core.VoipCoreException;

/** Places and renegotiates calls on the engine. */
public class DQCallCenter {
	private static final DQCallCenter instance = new DQCallCenter();

	public static DQCallCenter getInstance() {
		return instance;
	}

	public void inviteAddress(VoipCore lc, VoipAddress to, boolean video) throws VoipCoreException {
		// Engine errors reach the caller unchanged as VoipCoreException.
		lc.invite(to, video);
	}

	/** Renegotiates the current call, e.g. after the camera changed. */
	public void updateCall(VoipCore lc) {
		VoipCall call = lc.getCurrentCall();
		// With no current call nothing is sent, so calling this while idle does nothing.
		if (call != null)
			lc.updateCall(call, null);
	}
}
