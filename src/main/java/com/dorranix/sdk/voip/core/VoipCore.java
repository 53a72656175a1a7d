/*
 * Covers registration, network and firewall settings, call control, audio controls, and video
 * capture and display. Listener callbacks are delivered from inside iterate(). Nothing is reported
 * unless the app keeps calling it, and callbacks run on whichever thread makes that call.
 */
package com.dorranix.sdk.voip.core;

/**
 * The VoIP engine: SIP registration and calls plus their audio/video media. Created by
 * VoipCoreFactory; its callbacks reach the VoipCoreListener from inside iterate().
 */
public interface VoipCore {
	/**
	 * The policy given to setFirewallPolicy; UseStun goes with the server set through
	 * setStunServer.
	 */
	enum STUNC {
		DEFAULT, UseStun
	}

	/**
	 * Reported through VoipCoreListener.globalState.
	 */
	enum GlobalState {
		GlobalOn, GlobalOff
	}

	/**
	 * Reported per proxy through VoipCoreListener.registrationState.
	 */
	enum RegistrationState {
		RegistrationOk, RegistrationCleared, RegistrationFailed
	}

	/** Runs the engine's pending work and callbacks; to be called every few tens of ms. */
	void iterate();

	void destroy();

	// Registration and network
	void clearAuthInfos();

	void addAuthInfo(VoipAuthInfo info);

	void clearProxyConfigs();

	/** Adds the proxy; it registers when its register flag is on. */
	void addProxyConfig(VoipProxyConfig cfg) throws VoipCoreException;

	/**
	 * interpretUrl takes its missing domain from the default proxy, and invite calls from its
	 * identity. Set it before dialling bare user names.
	 */
	void setDefaultProxyConfig(VoipProxyConfig cfg);

	VoipProxyConfig getDefaultProxyConfig();

	void setNetworkReachable(boolean reachable);

	void setStunServer(String server);

	void setFirewallPolicy(STUNC policy);

	void setLocalPortByUPnP(int audioPort, int videoPort);

	void setNetType(int netType, int reserved);

	void setSTB(int isSetTopBox);

	// Calls
	/** "user", "user@domain" or "sip:user@domain"; without a domain, the default proxy's. */
	VoipAddress interpretUrl(String url) throws VoipCoreException;

	/** Places a call from the default proxy's identity. */
	VoipCall invite(VoipAddress to, boolean video) throws VoipCoreException;

	void acceptCall(VoipCall call) throws VoipCoreException;

	/** Hangs up (or declines) the call; null is ignored. */
	void terminateCall(VoipCall call);

	/**
	 * DQCallCenter passes null params here when it renegotiates after a camera change.
	 */
	void updateCall(VoipCall call, VoipCallParams params);

	VoipCall getCurrentCall();

	boolean isIncall();

	boolean isInComingInvitePending();

	/** The other party of the current call. */
	VoipAddress getRemoteAddress();

	/** Whether the current call carries video. */
	boolean getVideoEnabled();

	void beginP2P();

	void endP2P();

	// Media
	PayloadType findPayloadType(String mime, int rate);

	/**
	 * Codecs are switched one at a time: look up the PayloadType with findPayloadType by mime type
	 * and clock rate, then pass it here.
	 */
	void enablePayloadType(PayloadType pt, boolean enable) throws VoipCoreException;

	void setVoipParameter(int p0, int p1, int p2, int p3);

	void setAudioAmplitude(int a0, int a1);

	void enableSpeaker(boolean enable);

	void muteMic(boolean mute);

	void setMuteSpeaker(int mute);

	void sendDtmf(char key);

	void stopDtmf();

	/** Media statistics, 23 counters (codec, bytes and packets sent/received, drops, frames...). */
	int[] getPorts();

	// Video
	boolean checkVideoAvailable();

	/**
	 * Capture and display are separate flags, so a call can send video without showing the remote
	 * image, or the other way round.
	 */
	void enableVideo(boolean capture, boolean display);

	void setPreferredVideoSize(VideoSize size);

	VideoSize getVideoSize(VoipCall call);

	void setVideoDevice(int id);

	int getVideoDevice();

	void setDeviceRotation(int rotation);

	void setVideoWindow(Object window);

	void setPreviewWindow(Object surface);
}
