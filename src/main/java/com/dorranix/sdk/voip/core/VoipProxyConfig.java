/*
 * A proxy config is changed by bracketing the setters between edit() and done(). Its registration
 * outcome is then read back through isRegistered and getState.
 */
package com.dorranix.sdk.voip.core;

/** A SIP account on a proxy: identity "sip:user@domain", proxy "sip:host", optional route. */
public interface VoipProxyConfig {
	/** Starts an edit; done() applies it and registers again. */
	void edit();

	void done();

	void setIdentity(String identity);

	String getIdentity();

	void setProxy(String proxy);

	String getProxy();

	void setRoute(String route);

	String getRoute();

	/** The identity's domain. */
	String getDomain();

	/**
	 * Setting this inside an edit/done pair makes the change take effect with a new registration.
	 */
	void enableRegister(boolean register);

	void setDialEscapePlus(boolean escape);

	boolean isRegistered();

	/** The last VoipCore.RegistrationState, or null before the first registration. */
	Object getState();
}
