/*
 * The engine calls this interface during iterate(), passing itself as core. Status text,
 * authentication requests, registration changes and call state changes all arrive through it.
 */
package com.dorranix.sdk.voip.core;

/** The engine's callbacks, run inside VoipCore.iterate(). */
public interface VoipCoreListener {
	void authInfoRequested(VoipCore core, String realm, String username);

	void byeReceived(VoipCore core, String from);

	void displayMessage(VoipCore core, String message);

	/** Status text, e.g. "Registration on sip:host successful." */
	void displayStatus(VoipCore core, String message);

	/** Status given as a string resource id. */
	void displayStatus(VoipCore core, int resourceId);

	void globalState(VoipCore core, VoipCore.GlobalState state, String message);

	void registrationState(VoipCore core, VoipProxyConfig cfg, VoipCore.RegistrationState state, String message);

	void callState(VoipCore core, VoipCall call, VoipCall.State state, String message);

	void show(VoipCore core);
}
