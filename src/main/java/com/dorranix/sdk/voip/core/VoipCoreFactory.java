/*
 * A lazily created singleton whose concrete subclass is found by reflection, so this class never
 * refers to the engine type directly. Callers then create auth infos, proxy configs and the core
 * through that instance.
 */
package com.dorranix.sdk.voip.core;

/**
 * Makes the engine and its objects. The engine's implementation is loaded by its class name,
 * ENGINE (the native engine's place; here the stand-in in stubs/).
 */
public abstract class VoipCoreFactory {
	static final String ENGINE = "standin.VoipEngineFactory";
	private static VoipCoreFactory theInstance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized VoipCoreFactory instance() {
		if (theInstance == null) {
			try {
				// Class.newInstance needs an accessible no-argument constructor. A missing class
				// or constructor becomes IllegalStateException, and since theInstance stays null,
				// every later call retries and throws again.
				theInstance = (VoipCoreFactory) Class.forName(ENGINE).newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No VoIP engine: " + ENGINE, e);
			}
		}
		return theInstance;
	}

	public abstract VoipAuthInfo createAuthInfo(String username, String password, String domain);

	/** identity "sip:user@domain", proxy and route "sip:host" (route may be null). */
	public abstract VoipProxyConfig createProxyConfig(String identity, String proxy, String route,
			boolean register) throws VoipCoreException;

	/** Local ports 0 let the engine choose; the last two arguments are passed 0. */
	public abstract VoipCore createVoipCore(VoipCoreListener listener, String stunServer, int audioPort,
			int videoPort, int reserved1, int reserved2);
}
