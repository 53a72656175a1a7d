// Stand-in for the native VoIP engine (VoipCore): SIP through SipService in this JVM; media, codecs, DTMF and camera are state only.
package standin;

import com.dorranix.sdk.voip.core.PayloadType;
import com.dorranix.sdk.voip.core.VideoSize;
import com.dorranix.sdk.voip.core.VoipAddress;
import com.dorranix.sdk.voip.core.VoipAuthInfo;
import com.dorranix.sdk.voip.core.VoipCall;
import com.dorranix.sdk.voip.core.VoipCallParams;
import com.dorranix.sdk.voip.core.VoipCore;
import com.dorranix.sdk.voip.core.VoipCoreException;
import com.dorranix.sdk.voip.core.VoipCoreListener;
import com.dorranix.sdk.voip.core.VoipProxyConfig;

import java.util.ArrayList;
import java.util.List;

public class VoipEngine implements VoipCore {
	final VoipCoreListener listener;
	private final List<Runnable> events = new ArrayList<>();
	private final List<Proxy> proxies = new ArrayList<>();
	private final List<Auth> auths = new ArrayList<>();
	private final List<Call> calls = new ArrayList<>();
	private final List<Payload> payloads = new ArrayList<>();
	private Proxy defaultProxy;
	private int tick;
	private boolean reachable = true;
	// media, video and device settings: kept, not used
	private String stun;
	private STUNC firewall = STUNC.DEFAULT;
	private boolean videoCapture, videoDisplay, speaker, micMuted, p2p;
	private int audioPort, videoPort, netType, stb, speakerMuted, videoDevice, rotation;
	private int[] parameters = new int[4], amplitude = new int[2];
	private VideoSize videoSize = VideoSize.createStandard(4, false);
	private Object videoWindow, previewWindow;
	private char dtmf;

	VoipEngine(VoipCoreListener listener, String stun, int audioPort, int videoPort) {
		this.listener = listener;
		this.stun = stun;
		this.audioPort = audioPort;
		this.videoPort = videoPort;
		for (String c : new String[] { "opus/16000", "opus/8000", "AMR/8000", "speex/16000", "G729/8000", "PCMU/8000",
				"PCMA/8000", "H264/90000" })
			payloads.add(new Payload(c));
		post(new Runnable() {
			public void run() {
				VoipEngine.this.listener.globalState(VoipEngine.this, GlobalState.GlobalOn, "Ready");
			}
		});
	}

	void post(Runnable r) {
		synchronized (events) {
			events.add(r);
		}
	}

	/** The event that moves the call to the state, as the listener sees it. */
	Runnable state(final Call c, final VoipCall.State s, final String message) {
		return new Runnable() {
			public void run() {
				synchronized (VoipEngine.this) {
					c.state = s;
					if (s == VoipCall.State.CallReleased)
						calls.remove(c);
					else if (!calls.contains(c))
						calls.add(c);
				}
				listener.callState(VoipEngine.this, c, s, message);
			}
		};
	}

	public void iterate() {
		List<Runnable> run;
		synchronized (this) {
			tick++;
			for (final Proxy p : proxies)
				if (p.dueTick != 0 && tick > p.dueTick && reachable) {
					p.dueTick = 0;
					post(new Runnable() {
						public void run() {
							register(p);
						}
					});
				}
		}
		synchronized (events) {
			run = new ArrayList<>(events);
			events.clear();
		}
		for (Runnable r : run)
			r.run();
	}

	private void register(Proxy p) {
		String password = null;
		synchronized (this) {
			if (!proxies.contains(p))
				return;
			for (Auth a : auths)
				if (a.username.equals(p.user()) && (a.domain == null || a.domain.equals(p.getDomain())))
					password = a.password;
		}
		if (password == null)
			listener.authInfoRequested(this, p.getDomain(), p.user());
		boolean ok = password != null && SipService.register(this, p.user(), p.host(), password);
		p.state = ok ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed;
		listener.registrationState(this, p, (RegistrationState) p.state, ok ? "Registration successful" : "Registration failed");
		listener.displayStatus(this, "Registration on " + p.proxy + (ok ? " successful." : " failed: Forbidden"));
	}

	public synchronized void destroy() {
		for (Call c : new ArrayList<>(calls))
			terminateCall(c);
		clearProxyConfigs();
		listener.globalState(this, GlobalState.GlobalOff, "Off");
	}

	public synchronized void clearAuthInfos() {
		auths.clear();
	}

	public synchronized void addAuthInfo(VoipAuthInfo info) {
		auths.add((Auth) info);
	}

	public synchronized void clearProxyConfigs() {
		for (final Proxy p : proxies) {
			p.engine = null;
			if (p.state == RegistrationState.RegistrationOk) {
				SipService.unregister(this, p.user());
				p.state = RegistrationState.RegistrationCleared;
				post(new Runnable() {
					public void run() {
						listener.registrationState(VoipEngine.this, p, RegistrationState.RegistrationCleared,
								"Unregistration done");
					}
				});
			}
		}
		proxies.clear();
		defaultProxy = null;
	}

	public synchronized void addProxyConfig(VoipProxyConfig cfg) throws VoipCoreException {
		Proxy p = (Proxy) cfg;
		if (p.engine != null)
			throw new VoipCoreException("Proxy config already added");
		p.engine = this;
		proxies.add(p);
		schedule(p);
	}

	/** Registers the proxy one iteration from now, as the answer to a REGISTER would come. */
	synchronized void schedule(Proxy p) {
		if (p.state == RegistrationState.RegistrationOk)
			SipService.unregister(this, p.registeredUser);
		p.registeredUser = p.user();
		p.dueTick = p.register ? tick + 1 : 0;
	}

	public synchronized void setDefaultProxyConfig(VoipProxyConfig cfg) {
		defaultProxy = (Proxy) cfg;
	}

	public synchronized VoipProxyConfig getDefaultProxyConfig() {
		return defaultProxy;
	}

	public synchronized void setNetworkReachable(boolean reachable) {
		this.reachable = reachable;
	}

	public synchronized VoipAddress interpretUrl(String url) throws VoipCoreException {
		String s = url == null ? "" : url.startsWith("sip:") ? url.substring(4) : url;
		int at = s.indexOf('@');
		String domain = at >= 0 ? s.substring(at + 1) : defaultProxy != null ? defaultProxy.getDomain() : null;
		if (at == 0 || s.length() == 0 || domain == null)
			throw new VoipCoreException("Bad address: " + url);
		return new Address(at >= 0 ? s.substring(0, at) : s, domain);
	}

	public VoipCall invite(VoipAddress to, boolean video) throws VoipCoreException {
		Call c;
		Address from;
		synchronized (this) {
			if (defaultProxy == null)
				throw new VoipCoreException("No default proxy");
			from = new Address(defaultProxy.user(), defaultProxy.getDomain());
			c = new Call(this, false, (Address) to, video && videoCapture);
			calls.add(c);
		}
		post(state(c, VoipCall.State.OutgoingInit, "Starting outgoing call"));
		SipService.invite(c, from);
		return c;
	}

	public void acceptCall(VoipCall call) throws VoipCoreException {
		Call c = (Call) call;
		if (c == null || !c.incoming || c.answered || c.ended || c.state != VoipCall.State.IncomingReceived)
			throw new VoipCoreException("No incoming call to accept");
		SipService.answer(c);
	}

	public void terminateCall(VoipCall call) {
		Call c = (Call) call;
		if (c == null || c.ended)
			return;
		c.ended = true;
		post(state(c, VoipCall.State.CallEnd, "Call terminated."));
		post(state(c, VoipCall.State.CallReleased, "Call released."));
		SipService.bye(c);
	}

	public void updateCall(VoipCall call, VoipCallParams params) {
		if (call != null && params != null)
			((Call) call).video = params.getVideoEnabled();
	}

	public synchronized VoipCall getCurrentCall() {
		return calls.isEmpty() ? null : calls.get(0);
	}

	public synchronized boolean isIncall() {
		return !calls.isEmpty() && !calls.get(0).ended;
	}

	public synchronized boolean isInComingInvitePending() {
		Call c = (Call) getCurrentCall();
		return c != null && c.incoming && !c.answered && !c.ended && c.state == VoipCall.State.IncomingReceived;
	}

	public synchronized VoipAddress getRemoteAddress() {
		return calls.isEmpty() ? null : calls.get(0).remote;
	}

	public synchronized boolean getVideoEnabled() {
		return !calls.isEmpty() && calls.get(0).video;
	}

	public synchronized PayloadType findPayloadType(String mime, int rate) {
		for (Payload p : payloads)
			if (p.name.equals(mime + "/" + rate))
				return p;
		return null;
	}

	public synchronized void enablePayloadType(PayloadType pt, boolean enable) throws VoipCoreException {
		if (!payloads.contains(pt))
			throw new VoipCoreException("Unknown payload type");
		((Payload) pt).enabled = enable;
	}

	public synchronized void beginP2P() { p2p = true; }
	public synchronized void endP2P() { p2p = false; }
	public synchronized void setStunServer(String server) { stun = server; }
	public synchronized void setFirewallPolicy(STUNC policy) { firewall = policy; }
	public synchronized void setLocalPortByUPnP(int a, int v) { audioPort = a; videoPort = v; }
	public synchronized void setNetType(int type, int reserved) { netType = type; }
	public synchronized void setSTB(int isSetTopBox) { stb = isSetTopBox; }
	public synchronized void setVoipParameter(int p0, int p1, int p2, int p3) { parameters = new int[] { p0, p1, p2, p3 }; }
	public synchronized void setAudioAmplitude(int a0, int a1) { amplitude = new int[] { a0, a1 }; }
	public synchronized void enableSpeaker(boolean enable) { speaker = enable; }
	public synchronized void muteMic(boolean mute) { micMuted = mute; }
	public synchronized void setMuteSpeaker(int mute) { speakerMuted = mute; }
	public synchronized void sendDtmf(char key) { dtmf = key; }
	public synchronized void stopDtmf() { dtmf = 0; }
	public synchronized int[] getPorts() { return new int[23]; }
	public synchronized boolean checkVideoAvailable() { return true; }
	public synchronized void enableVideo(boolean capture, boolean display) { videoCapture = capture; videoDisplay = display; }
	public synchronized void setPreferredVideoSize(VideoSize size) { videoSize = size; }
	public synchronized VideoSize getVideoSize(VoipCall call) { return videoSize; }
	public synchronized void setVideoDevice(int id) { videoDevice = id; }
	public synchronized int getVideoDevice() { return videoDevice; }
	public synchronized void setDeviceRotation(int r) { rotation = r; }
	public synchronized void setVideoWindow(Object window) { videoWindow = window; }
	public synchronized void setPreviewWindow(Object surface) { previewWindow = surface; }

	static class Address implements VoipAddress {
		final String user, domain;

		Address(String user, String domain) {
			this.user = user;
			this.domain = domain;
		}

		public String getUserName() {
			return user;
		}

		public String toString() {
			return "sip:" + user + "@" + domain;
		}
	}

	static class Auth implements VoipAuthInfo {
		final String username, password, domain;

		Auth(String username, String password, String domain) {
			this.username = username;
			this.password = password;
			this.domain = domain;
		}
	}

	static class Payload implements PayloadType {
		final String name;
		boolean enabled = true;

		Payload(String name) {
			this.name = name;
		}
	}

	static class Call implements VoipCall {
		final VoipEngine engine;
		final boolean incoming;
		final Address remote;
		volatile boolean video, answered, ended, camera = true;
		volatile State state;
		Call peer;

		Call(VoipEngine engine, boolean incoming, Address remote, boolean video) {
			this.engine = engine;
			this.incoming = incoming;
			this.remote = remote;
			this.video = video;
		}

		public VoipCallParams getCurrentParamsCopy() {
			final boolean v = video;
			return new VoipCallParams() {
				public boolean getVideoEnabled() {
					return v;
				}
			};
		}

		public void enableCamera(boolean enable) {
			camera = enable;
		}
	}

	static class Proxy implements VoipProxyConfig {
		volatile VoipEngine engine;
		String identity, proxy, route, registeredUser;
		boolean register, escapePlus;
		volatile Object state;
		int dueTick;

		Proxy(String identity, String proxy, String route, boolean register) {
			this.identity = identity;
			this.proxy = proxy;
			this.route = route;
			this.register = register;
		}

		String user() {
			int at = identity == null ? -1 : identity.indexOf('@');
			return at < 4 ? "" : identity.substring(4, at);
		}

		/** The registrar: the proxy's host. */
		String host() {
			return proxy.startsWith("sip:") ? proxy.substring(4) : proxy;
		}

		public void edit() {}
		public void done() {
			VoipEngine e = engine;
			if (e != null)
				e.schedule(this);
		}
		public void setIdentity(String identity) { this.identity = identity; }
		public String getIdentity() { return identity; }
		public void setProxy(String proxy) { this.proxy = proxy; }
		public String getProxy() { return proxy; }
		public void setRoute(String route) { this.route = route; }
		public String getRoute() { return route; }
		public String getDomain() { return identity == null ? null : identity.substring(identity.indexOf('@') + 1); }
		public void enableRegister(boolean register) { this.register = register; }
		public void setDialEscapePlus(boolean escape) { escapePlus = escape; }
		public boolean isRegistered() { return state == RegistrationState.RegistrationOk; }
		public Object getState() { return state; }
	}
}
