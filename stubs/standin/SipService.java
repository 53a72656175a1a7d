// Stand-in for the SIP servers (the P2P domain voip-core.example and the 070 outbound servers): registrar and call relay between the engines of this JVM.
package standin;

import com.dorranix.sdk.voip.core.VoipCall.State;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class SipService {
	static final String P2P_DOMAIN = "voip-core.example";

	/** The outbound ("070") accounts: user, password, the server they belong to (a name only, never dialled). */
	private static final String[][] OUTBOUND = {
			{ "07010912345", "12345", "203.0.113.10" },
			{ "07010112345", "12345", "203.0.113.13" },
			{ "07012345678", "45678", "203.0.113.11" } };

	/** Registered user -> its engine. */
	private static final Map<String, VoipEngine> bindings = new HashMap<>();

	static boolean isP2P(String host) {
		try {
			return host.equals(P2P_DOMAIN) || host.equals(InetAddress.getByName(P2P_DOMAIN).getHostAddress());
		} catch (Exception e) {
			return false;
		}
	}

	/** Checks the password of the user's account on that server; binds the user to the engine when right. */
	static synchronized boolean register(VoipEngine engine, String user, String host, String password) {
		boolean ok = false;
		if (isP2P(host))
			ok = Accounts.check(user, password) != null;
		else
			for (String[] a : OUTBOUND)
				ok |= a[0].equals(user) && a[1].equals(password) && a[2].equals(host);
		if (ok)
			bindings.put(user, engine);
		else
			bindings.remove(user, engine);
		return ok;
	}

	static synchronized void unregister(VoipEngine engine, String user) {
		bindings.remove(user, engine);
	}

	/** Rings the callee's engine; the caller must be registered as the call's from-user. */
	static synchronized void invite(VoipEngine.Call c, VoipEngine.Address from) {
		// A binding lasts until unregister or a failed register, with no expiry as a SIP
		// registration has.
		VoipEngine callee = bindings.get(c.remote.user);
		if (bindings.get(from.user) != c.engine) {
			fail(c, "Unauthorized");
		} else if (callee == null) {
			fail(c, "Not found");
		} else {
			VoipEngine.Call in = new VoipEngine.Call(callee, true, from, c.video);
			in.peer = c;
			c.peer = in;
			callee.post(callee.state(in, State.IncomingReceived, "Incoming call from " + from));
			// The caller hears ringing as soon as the invite is relayed, not after the callee
			// sends a 180 as in SIP.
			c.engine.post(c.engine.state(c, State.OutgoingRinging, "Remote ringing."));
		}
	}

	static synchronized void answer(VoipEngine.Call in) {
		for (VoipEngine.Call c : new VoipEngine.Call[] { in, in.peer }) {
			c.answered = true;
			c.engine.post(c.engine.state(c, State.Connected, "Connected."));
			c.engine.post(c.engine.state(c, State.StreamsRunning, "Streams running."));
		}
	}

	/** Relays a hang-up to the other party: a decline before the answer, else a BYE. */
	static synchronized void bye(final VoipEngine.Call c) {
		final VoipEngine.Call p = c.peer;
		if (p == null || p.ended)
			return;
		if (c.incoming && !c.answered) {
			fail(p, "Call declined.");
			return;
		}
		p.ended = true;
		p.engine.post(new Runnable() {
			public void run() {
				p.engine.listener.byeReceived(p.engine, p.remote.toString());
			}
		});
		p.engine.post(p.engine.state(p, State.CallEnd, "Call ended."));
		p.engine.post(p.engine.state(p, State.CallReleased, "Call released."));
	}

	static synchronized void fail(VoipEngine.Call c, String reason) {
		c.ended = true;
		c.engine.post(c.engine.state(c, State.Error, reason));
		c.engine.post(c.engine.state(c, State.CallReleased, "Call released."));
	}
}
