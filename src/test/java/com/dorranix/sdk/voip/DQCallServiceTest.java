/*
 * Runs DQCallService against the VoIP domain. setUp adds my account and the peer's, with passwords
 * taken from characters 4 to 7 of each number, and clears the static registration slots. start
 * gives the service the app's extras and waits for isready. waitFor polls a condition while
 * stepping every engine the test created and draining the main looper. Peer engines register on
 * the P2P domain to call the service or be called by it. The tests read slot 0 as the P2P server,
 * 1 as the outbound 070 account and 3 as the Sop server.
 */
package com.dorranix.sdk.voip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.dorranix.sdk.R;
import com.dorranix.sdk.voip.core.VoipCall;
import com.dorranix.sdk.voip.core.VoipCall.State;
import com.dorranix.sdk.voip.core.VoipCore;
import com.dorranix.sdk.voip.core.VoipCoreFactory;
import com.dorranix.sdk.voip.core.VoipCoreListener;
import com.dorranix.sdk.voip.core.VoipProxyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class DQCallServiceTest {
	static final String ME = "+886912345678", PEER = "+886922334455", OUT = "07010912345", OUT_PW = "12345";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<VoipCore> engines = new ArrayList<>();
	private ServiceController<DQCallService> svc;

	@Before
	public void setUp() {
		Accounts.add(ME, ME.substring(4, 8), "Me");
		Accounts.add(PEER, PEER.substring(4, 8), "Peer");
		// serverRegistered is static, so flags left by an earlier test or service instance would
		// satisfy the waits; they are reset before each start.
		Arrays.fill(DQCallService.serverRegistered, false);
	}

	@After
	public void tearDown() {
		for (VoipCore e : engines)
			e.destroy();
		if (svc != null)
			svc.destroy();
	}

	/** Starts DQCallService with the extras MainActivity gives it, and waits until it is ready. */
	private DQCallService start(String password, String outUser, String outPassword) {
		// The static call type outlives the previous service, so it is set again before each
		// start.
		DQCallService.setCallType(0);
		Intent i = new Intent(app, DQCallService.class).putExtra("VoipDomain", "voip-core.example")
				.putExtra("CheckInterval", 180000).putExtra("Username", ME).putExtra("Password", password)
				.putExtra("ShowLog", true).putExtra("UsernameOutBound", outUser).putExtra("PasswordOutBound", outPassword)
				.putExtra("RingbackResourceId", R.raw.ringback).putExtra("DialerActivity", Activity.class.getName());
		svc = Robolectric.buildService(DQCallService.class, i).create().startCommand(0, 1);
		waitFor(DQCallService::isready);
		return svc.get();
	}

	/** Polls, running the other engines and the main looper, for at most 5 s. */
	private void waitFor(BooleanSupplier ok) {
		// Each pass steps the test's engines with iterate(), idles the main looper and sleeps 20
		// ms; the assert fails once 5 s have passed.
		for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			for (VoipCore e : engines)
				e.iterate();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Another user's engine, registered on the P2P domain. */
	private Peer peer(String user) throws Exception {
		Peer p = new Peer();
		VoipCoreFactory f = VoipCoreFactory.instance();
		String domain = DQCallService._Domain_DQ;
		p.core = f.createVoipCore(p, null, 0, 0, 0, 0);
		// The same password rule as Accounts.add in setUp, so the peer's registration is accepted.
		p.core.addAuthInfo(f.createAuthInfo(user, user.substring(4, 8), domain));
		VoipProxyConfig cfg = f.createProxyConfig("sip:" + user + "@" + domain, "sip:" + domain, null, true);
		p.core.addProxyConfig(cfg);
		p.core.setDefaultProxyConfig(cfg);
		engines.add(p.core);
		// A peer is returned only once its proxy config reports registered.
		waitFor(() -> cfg.isRegistered());
		return p;
	}

	@Test
	public void p2pAnd070AccountsRegisterAndAWrongPasswordDoesNot() {
		start(ME.substring(4, 8), OUT, OUT_PW);
		waitFor(() -> DQCallService.isServerRegistered(0) && DQCallService.isServerRegistered(1));
		// With the right outbound password both slots register and the service reports registered;
		// the second start with 54321 must leave slot 1 and registered false.
		assertTrue(svc.get().registered);
		svc.destroy();
		Arrays.fill(DQCallService.serverRegistered, false);

		start(ME.substring(4, 8), OUT, "54321");
		waitFor(() -> DQCallService.isServerRegistered(0));
		assertFalse(DQCallService.isServerRegistered(1));
		assertFalse(svc.get().registered);
	}

	@Test
	public void aCallFromAnotherEngineOpensTheDialerBroadcastsAndRings() throws Exception {
		start(ME.substring(4, 8), "", "");
		waitFor(() -> DQCallService.isServerRegistered(0));
		Peer peer = peer(PEER);
		// The peer calls me on the P2P domain; the wait holds until the peer hears ringing and the
		// vibrator runs.
		DQCallCenter.getInstance().inviteAddress(peer.core, peer.core.interpretUrl(ME + "@" + DQCallService._Domain_DQ), false);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		waitFor(() -> peer.states.contains(State.OutgoingRinging) && shadowOf(vibrator).isVibrating());

		// The service must open the class named in the DialerActivity extra, here a plain
		// Activity, marked as an incoming call from the peer.
		Intent dialer = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity.class.getName(), dialer.getComponent().getClassName());
		assertTrue(dialer.getBooleanExtra("IncomingCall", false));
		assertEquals(PEER, dialer.getStringExtra("Username"));
		// The first broadcast the app sent must be the incoming-call one, carrying the caller's
		// address.
		Intent b = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.dorranix.sdk.incoming.call", b.getAction());
		assertEquals(PEER, b.getStringExtra("IncomingAddress"));
	}

	@Test
	public void anOutgoingCallRingsTheCalleeConnectsOnAnswerAndEndsOnEitherHangUp() throws Exception {
		DQCallService s = start(ME.substring(4, 8), "", "");
		waitFor(() -> DQCallService.isServerRegistered(0));
		Peer peer = peer(PEER);
		VoipCore lc = DQCallService.getLc();
		for (boolean calleeHangsUp : new boolean[] { true, false }) {
			peer.states.clear();
			DQCallCenter.getInstance().inviteAddress(lc, lc.interpretUrl(PEER + "@" + DQCallService._Domain_DQ), false);
			waitFor(() -> peer.states.contains(State.IncomingReceived));
			assertEquals(ME, peer.core.getRemoteAddress().getUserName());
			// Ringing alone must not set inCall; only the callee's accept does.
			assertFalse(s.inCall);

			peer.core.acceptCall(peer.call);
			waitFor(() -> s.inCall);
			if (calleeHangsUp)
				peer.core.terminateCall(peer.call);
			else
				DQCallService.endCall();
			// Both sides must be out of the call before the next round dials.
			waitFor(() -> !s.inCall && !lc.isIncall() && peer.states.contains(State.CallEnd));
		}
	}

	@Test
	public void theRepeatingAlarmRegistersAgain() throws Exception {
		start(ME.substring(4, 8), OUT, OUT_PW);
		waitFor(() -> DQCallService.isServerRegistered(0) && DQCallService.isServerRegistered(1));
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The repeat interval is the CheckInterval extra, 180000 ms.
		assertEquals(180000, alarm.getIntervalMs());
		Arrays.fill(DQCallService.serverRegistered, false);

		// Firing the alarm starts ServiceNeverDie, which Robolectric only records, so the test
		// builds and starts it itself. It must register both slots again and release
		// ServiceZ.lockStatic.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals(ServiceNeverDie.class.getName(), check.getComponent().getClassName());
		Robolectric.buildService(ServiceNeverDie.class, check).create().startCommand(0, 1);
		waitFor(() -> DQCallService.isServerRegistered(0) && DQCallService.isServerRegistered(1)
				&& !ServiceZ.lockStatic.isHeld());
	}

	// The rules these jobs rest on

	@Test
	public void outboundUsernameIsRoutedToItsServerByPrefix() {
		DQCallService s = start(ME.substring(4, 8), OUT, OUT_PW);
		String dq = DQCallService._Domain_DQ;
		String[][] cases = { // username, server, domain
				{ "07010112345", "203.0.113.13", "partner-c.example" }, { "07010912345", "203.0.113.10", "203.0.113.10" },
				{ "0912345678", "203.0.113.11", "203.0.113.11" }, { "5123", "203.0.113.12", "203.0.113.12" },
				{ "1234", "203.0.113.14", "203.0.113.14" }, { "0212345678", dq, dq },
				{ "123456", dq, dq } }; // not routable: the account is dropped, the servers stay
		for (String[] c : cases) {
			// Called on the running service, so each case only swaps the outbound account; the
			// first argument of each assert names the failing case.
			s.onStartCommand(new Intent().putExtra("UsernameOutBound", c[0]).putExtra("PasswordOutBound", "x"), 1, 2);
			assertEquals(c[0], c[1], DQCallService._Server_OutBound);
			assertEquals(c[0], c[2], DQCallService._Domain_OutBound);
		}
	}

	@Test
	public void aStickyRestartRegistersTheSecondOutboundAccountAgain() {
		// Gives a second outbound account, then destroys the service and overwrites the Sop server
		// with another address.
		start(ME.substring(4, 8), OUT, OUT_PW).onStartCommand(new Intent().putExtra("UsernameOutBound2", "07010112345")
				.putExtra("PasswordOutBound2", "12345").putExtra("DomainOutBound2", "203.0.113.13"), 1, 2);
		svc.destroy();
		Arrays.fill(DQCallService.serverRegistered, false);
		DQCallService._Domain_Sop = DQCallService._Server_Sop = "203.0.113.16";

		svc = Robolectric.buildService(DQCallService.class).create();
		// A null intent, as after a sticky restart. The service must bring back the second account
		// from the earlier start, registering slot 3 with _Server_Sop back at 203.0.113.13.
		svc.get().onStartCommand(null, 0, 1);
		waitFor(() -> DQCallService.isServerRegistered(3));
		assertEquals("203.0.113.13", DQCallService._Server_Sop);
	}

	@Test
	public void loudSamplesAmplifiedPastTheTopStayAtTheTop() {
		short[] pcm = { 20000, -20000, 1000 };
		// Volume 2 doubles each sample and clamps it to the short range: 20000 becomes 40000 and
		// is cut to 32767, -20000 becomes -32768, and 1000 simply becomes 2000.
		com.dorranix.sdk.codec.Volume.setVolume(2);
		com.dorranix.sdk.codec.Volume.amplify(pcm, 0, 3);
		// Restores the static volume before asserting, so a failure cannot leave it doubled for
		// later tests.
		com.dorranix.sdk.codec.Volume.setVolume(1);
		assertArrayEquals(new short[] { 32767, -32768, 2000 }, pcm);
	}

	@Test
	public void registrationStatusIsReadIntoTheSlotOfItsServer() {
		DQCallService s = Robolectric.buildService(DQCallService.class).create().get();
		String sop = "Registration on sip:" + DQCallService._Server_Sop;
		// The slot is picked from the server address in the status text. "Registration ...
		// successful" sets slot 3, a failed refresh leaves it set, and a registration failure
		// clears it. An out-of-range slot reads false.
		s.displayStatus(null, sop + " successful.");
		assertTrue(DQCallService.isServerRegistered(3));
		s.displayStatus(null, "Refreshing on sip:" + DQCallService._Server_Sop + " failed");
		assertTrue(DQCallService.isServerRegistered(3));
		s.displayStatus(null, sop + " failed: Forbidden");
		assertFalse(DQCallService.isServerRegistered(3));
		assertFalse(DQCallService.isServerRegistered(-1));
	}

	@Test
	public void callEndRightAfterConnectedEndsTheCall() {
		DQCallService s = start(ME.substring(4, 8), OUT, OUT_PW);
		// A CallEnd just after Connected must still clear inCall.
		s.callState(DQCallService.getLc(), null, State.Connected, "Connected.");
		s.callState(DQCallService.getLc(), null, State.CallEnd, "Call ended.");
		assertFalse(s.inCall);
	}

	@Test
	public void theAlarmWithoutTheCallServiceLeavesNoWakeLockHeld() {
		// The alarm arrives while no call service runs; ServiceNeverDie must still let go of the
		// wake lock.
		new DQAlarmReceiver().onReceive(app, new Intent());
		Intent check = shadowOf(app).getNextStartedService();
		Robolectric.buildService(ServiceNeverDie.class, check).create().startCommand(0, 1);
		waitFor(() -> !ServiceZ.lockStatic.isHeld());
	}

	/** Another user's engine (the phone screens' tests use it too). */
	public static class Peer implements VoipCoreListener {
		/**
		 * Copy-on-write, so the states can be read while callbacks keep adding to them.
		 */
		public final List<State> states = new CopyOnWriteArrayList<>();
		public VoipCore core;
		public VoipCall call;

		/**
		 * Keeps the latest call so the test can accept or end it, and records every state in
		 * order.
		 */
		public void callState(VoipCore lc, VoipCall call, State state, String message) {
			this.call = call;
			states.add(state);
		}

		public void authInfoRequested(VoipCore lc, String realm, String username) {}
		public void byeReceived(VoipCore lc, String from) {}
		public void displayMessage(VoipCore lc, String message) {}
		public void displayStatus(VoipCore lc, String message) {}
		public void displayStatus(VoipCore lc, int resourceId) {}
		public void globalState(VoipCore lc, VoipCore.GlobalState state, String message) {}
		public void registrationState(VoipCore lc, VoipProxyConfig cfg, VoipCore.RegistrationState state, String message) {}
		public void show(VoipCore lc) {}
	}
}
