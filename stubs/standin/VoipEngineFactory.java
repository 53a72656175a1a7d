// Stand-in for the native VoIP engine's factory: makes the stand-in engine (VoipEngine) and its objects.
package standin;

import com.dorranix.sdk.voip.core.VoipAuthInfo;
import com.dorranix.sdk.voip.core.VoipCore;
import com.dorranix.sdk.voip.core.VoipCoreException;
import com.dorranix.sdk.voip.core.VoipCoreFactory;
import com.dorranix.sdk.voip.core.VoipCoreListener;
import com.dorranix.sdk.voip.core.VoipProxyConfig;

public class VoipEngineFactory extends VoipCoreFactory {
	public VoipAuthInfo createAuthInfo(String username, String password, String domain) {
		return new VoipEngine.Auth(username, password, domain);
	}

	public VoipProxyConfig createProxyConfig(String identity, String proxy, String route, boolean register)
			throws VoipCoreException {
		if (identity == null || !identity.startsWith("sip:") || identity.indexOf('@') < 5 || proxy == null)
			throw new VoipCoreException("Bad proxy config: " + identity + " " + proxy);
		return new VoipEngine.Proxy(identity, proxy, route, register);
	}

	public VoipCore createVoipCore(VoipCoreListener listener, String stunServer, int audioPort, int videoPort,
			int reserved1, int reserved2) {
		return new VoipEngine(listener, stunServer, audioPort, videoPort);
	}
}
