/*
 * Keeps one encrypted TCP session with a chat server open and routes traffic over it. Login
 * connects, sends a 100 command and, on a 110 reply whose second field is "ok", stores the
 * server-given id, starts SocketCommThread and broadcasts a connection update. From then on that
 * thread does all reads into the shared buffer: it acknowledges incoming 210 messages with 220 and
 * wakes callers blocked on lock_200 (send) or lock_450 (queryFriendsOnlineStatus). Senders,
 * selfCheck and queryUserAddressByIdx share outToServer. Any I/O failure ends in disconnect or
 * disconnectAndReconnect, which tear the session down, clear logged and ask the service to
 * reconnect.
 */
package com.dorranix.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dorranix.sdk.DQPreference;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.Log;
import com.dorranix.sdk.LogFile;
import com.dorranix.sdk.network.NetInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class MySocket {
	/**
	 * Applied as the read timeout once login succeeds; with java.net.Socket a value of 0 means
	 * reads wait indefinitely.
	 */
	static int CLIENT_CONNECTION_TIMEOUT = 0;
	/**
	 * Milliseconds. Used as the connect timeout, and doubled (30000 ms) as the login read timeout
	 * and as the wait for each 450 reply.
	 */
	static int TRANSIT_TIMEOUT = 15000;

	/**
	 * Static, so it is shared by every instance and read afresh on each connect attempt.
	 */
	public static String ServerIP = DQCService.myFafaServer_default;

	/**
	 * Static and overwritten by Login(int), so a later Login() reuses the last version passed in.
	 */
	static int VersionCode = 32;

	private Socket clientSocket = null;

	/**
	 * Allocated once in the constructor. Login reads the single login reply into it, and after
	 * that only SocketCommThread reads into it. Each message is taken from one read call of at
	 * most 2560 bytes.
	 */
	private byte[] buffer;
	private DataInputStream inFromServer;
	private DataOutputStream outToServer;

	/**
	 * logged is 1 after a successful login and 0 after teardown. Logging is 1 while Login runs,
	 * and send, disconnect and disconnectAndReconnect refuse to act during that time.
	 */
	public int logged = 0;
	public int Logging = 0;

	/**
	 * A hex string that is put into every outgoing command. The constructor loads it from
	 * preferences and a successful login replaces it.
	 */
	private String myId = "xxxxx";
	public String myPhoneNumber;
	public String myPasswd;
	private Context mContext;
	public String mySipServer;
	private DQPreference mPrf;

	private DQUserDB mADB;
	private SmsDB mSmsDB;

	private SocketCommThread thrClient = null;

	/**
	 * status460 holds the last accepted 460 line and needUpdateStatus records whether a new one
	 * differed from it. Teardown empties status460, so the first 460 after a reconnect counts as a
	 * change.
	 */
	private boolean needUpdateStatus = false;
	private String status460;

	/**
	 * Throttled through a persisted timestamp: if the last run was at 100000 ms and now is 150000
	 * ms, the 50000 ms gap is under 60000, so nothing is sent. If reading preferences throws, the
	 * throttle is skipped and the 190 command is still written. A failed write triggers
	 * disconnectAndReconnect.
	 */
	public Runnable selfCheck = new Runnable() {
		public void run() {
			try {
				long now = (new Date()).getTime();
				long lastTime = mPrf.readLong("last_self_check_time", 0);
				if (now - lastTime < 60 * 1000) {
					return;
				}
				mPrf.writeLong("last_self_check_time", now);
			} catch (Exception e1) {

			}

			try {
				outToServer.write(MyUtil.encryptTCPCmd("190/" + myId));
			} catch (Exception e) {
				Log.e("Failed to write 190");
				disconnectAndReconnect();
				return;
			}
			Log.d("(190) Keeping Alive");
		}
	};

	/**
	 * lock_450 pairs queryFriendsOnlineStatus with the reader's 460 handling. lock_200 pairs send
	 * with 230/240 replies, and lock_200_row_id carries the row id parsed from the latest such
	 * reply.
	 */
	private final Object lock_450 = new Object();
	private final Object lock_200 = new Object();
	private long lock_200_row_id = -1;
	private String SendeeAddress;

	/**
	 * Only sets up state and does not connect; Login must be called before send or any query.
	 */
	public MySocket(String phoneNumber, String passwd, Context context,
			DQUserDB ampDB, SmsDB smsDB) {
		myPhoneNumber = phoneNumber;
		myPasswd = passwd;
		mContext = context;
		mADB = ampDB;
		mSmsDB = smsDB;

		mPrf = new DQPreference(context);
		myId = mPrf.read("myID");

		buffer = new byte[2560];

		ridList = new ArrayList<String>();
	}

	/**
	 * Runs selfCheck on a new thread for each call, so the caller never blocks on the socket
	 * write.
	 */
	public void keepAlive() {
		Thread thrSelfCheck = new Thread(selfCheck);
		thrSelfCheck.start();
	}

	/**
	 * Both Login overloads and queryFriendsOnlineStatus synchronize on this instance, so a login
	 * and a status query never overlap.
	 */
	public synchronized boolean Login() {
		return Login(VersionCode);
	}

	public synchronized boolean Login(int versioncode) {
		VersionCode = versioncode;
		Log.d("Login..");
		// Returning early keeps a second call from replacing clientSocket while the reader thread
		// still uses the old streams.
		if (logged == 1) {
			return true;
		}
		if (myPhoneNumber == null || myPhoneNumber.length() < 3) {
			return false;
		}

		int idx = 0;
		logged = 0;
		Logging = 1;
		boolean connectOK = false;
		// Makes at most two attempts to port 80 at ServerIP, with a new Socket for each attempt. A
		// failed attempt resets Logging, but the loop still retries.
		while (idx++ < 2 && !connectOK) {
			int port = 80;
			Log.d("TCP Socket ServerIP=" + ServerIP + ":" + port);
			InetSocketAddress server = new InetSocketAddress(ServerIP, port);
			clientSocket = new Socket();

			try {
				Log.d("Connecting...");
				clientSocket.setTcpNoDelay(true);
				clientSocket.setReuseAddress(true);
				clientSocket.connect(server, TRANSIT_TIMEOUT);
				outToServer = new DataOutputStream(clientSocket
						.getOutputStream());
				inFromServer = new DataInputStream(clientSocket
						.getInputStream());

				LogFile.d("Connected=" + ServerIP + ":" + port);
				connectOK = true;
			} catch (Exception e) {
				Log.e("Socket Create Failed :" + e.getMessage());
				LogFile.d("Socket Create Failed");
				Logging = 0;
			}

		}

		String fromServer = null;
		try {
			// A 30 s read timeout keeps Login from hanging on a server that never answers.
			clientSocket.setSoTimeout(TRANSIT_TIMEOUT + TRANSIT_TIMEOUT);

			myId = mPrf.read("myID", "");
			String xcmd = "";
			NetInfo nt = new NetInfo(mContext);
			// always log in with the phone number
			myId = "";
			if (myId.length() > 0) {
				xcmd = "101/" + myId + "/" + myPasswd + "/" + nt.netType
						+ "/a/" + versioncode;
			} else {
				// Fields are separated by "/": command, phone number, password, network type, "a",
				// version.
				xcmd = "100/" + myPhoneNumber + "/" + myPasswd + "/"
						+ nt.netType + "/a/" + versioncode;
			}
			// Logs the first four characters of the command followed by the id, with "*" in place
			// of the password.
			Log.d(xcmd.substring(0, 4)
					+ (myId.length() > 0 ? myId : myPhoneNumber) + "/*/"
					+ nt.netType + "/a/" + versioncode);
			byte[] encryptStr = MyUtil.encryptTCPCmd(xcmd);
			outToServer.write(encryptStr);

			// Only one read is made, so the whole reply has to arrive in it.
			inFromServer.read(buffer);
			fromServer = MyUtil.decryptTCPCmd(buffer);

			Log.d("Login: " + fromServer);
		} catch (Exception e) {
			Log.e("Login Failed :" + e.getMessage());
			disconnect();
			Logging = 0;
			return false;
		}

		if (fromServer == null) {
			Log.e("Login, Failed :NULL");
			disconnect();
			Logging = 0;
			return false;
		}

		// A 999 reply returns at once only when myPhoneNumber fails isPhoneNumber. Otherwise the
		// code falls through to the 110 check, and anything that does not start with 110 ends at
		// the final return false.
		if (fromServer.startsWith("999")) {
			if (!MyTelephony.isPhoneNumber(myPhoneNumber)) {
				Log.e("Login, Failed : 999/" + fromServer.substring(3));
				Logging = 0;
				return false;
			}
		}

		if (fromServer.startsWith("110")) {
			logged = 1;

			Log.d("Login successfully." + fromServer);
			LogFile.d("Login Successfully");
			// Drops the four-character "110/" prefix and splits on commas: field 0 is the new id,
			// field 1 must be "ok" and field 2 is the SIP server. For "110/1a2b,ok,host", myId
			// becomes "1a2b", which is broadcast as Idx 0x1a2b = 6699.
			String[] loginReply = fromServer.substring(4).split(",");
			if (loginReply[1].contentEquals("ok")) {
				myId = loginReply[0];
				mPrf.write("myID", myId);
				mySipServer = loginReply[2];

				if (DQCService.getInstance() != null) {
					DQCService.getInstance().getOfflineMessages();
				}

				try {
					// After login, reads block with no timeout while the reader thread waits for
					// messages; broken connections surface through failed writes, such as the
					// selfCheck write.
					clientSocket.setSoTimeout(CLIENT_CONNECTION_TIMEOUT);
					clientSocket.setKeepAlive(true);
					clientSocket.setTrafficClass(0x04);
				} catch (Exception e) {

				}

				// Started only after the streams and socket options are set; from here on this
				// thread owns reads on inFromServer.
				thrClient = new SocketCommThread();
				thrClient.start();

				Intent dintent = new Intent("com.dorranix.sdk.chat.connection.update");
				int myIdx = 0;
				try {
					// myId is parsed as hex, and an id that is not hex is broadcast as 0.
					myIdx = Integer.parseInt(myId, 16);
				} catch (Exception e) {
					myIdx = 0;
				}
				dintent.putExtra("Status", 1);
				dintent.putExtra("Idx", myIdx);
				mContext.sendBroadcast(dintent);

				Logging = 0;
				return true;
			} else {
				Log.e("there happens error login");
				disconnect();
				Logging = 0;
				return false;
			}

		}
		Logging = 0;
		return false;
	}

	public boolean isLogged() {
		return logged == 1;
	}

	/**
	 * Uses groupID 0 and does not wait for confirmation.
	 */
	public boolean send(int toidx, String MsgText, int Attached,
			String remoteAttachPath, long rowId, String phpIP) {
		return send(toidx, MsgText, Attached, remoteAttachPath, rowId, phpIP,
				0, false);
	}

	public boolean send(int toidx, String MsgText, int Attached,
			String remoteAttachPath, long rowId, String phpIP,
			boolean bWaitUntilTimeout) {
		return send(toidx, MsgText, Attached, remoteAttachPath, rowId, phpIP,
				0, bWaitUntilTimeout);
	}

	public boolean send(int toidx, String MsgText, int Attached,
			String remoteAttachPath, long rowId, String phpIP, int groupID,
			boolean bWaitUntilTimeout) {
		// Refuses to send while the database is closed, during a login, or when not logged in.
		if (!mADB.isOpen() || Logging == 1 || logged == 0) {
			return false;
		}

		if (toidx <= 0) {
			return false;
		}
		Log.d("Socket: sending...");
		String uid = Integer.toHexString(toidx);

		String buffer;
		// For group messages, a backtick, the bracketed group id and a newline go before the text.
		// With groupID 7 and toidx 255 the command is "200/<myId>/ff/`[7]\nhello".
		if (groupID != 0) {
			buffer = "200/" + myId + "/" + uid + "/`[" + groupID + "]\n"
					+ MsgText;
		} else {
			buffer = "200/" + myId + "/" + uid + "/" + MsgText;
		}
		// Attachment fields are joined with "<Z>"; phpIP is converted by ipToLong and written as
		// hex.
		if (Attached != 0) {
			String myip = Long.toHexString((new NetInfo(mContext))
					.ipToLong(phpIP));
			buffer += "<Z>" + Attached + "<Z>" + remoteAttachPath + "<Z>"
					+ myip + "<Z>";
		}
		try {
			// The row id is cast to int and sent in hex after "/`", so rowId 300 goes out as
			// "/`12c". Replies of type 230/240 return it so it can be matched.
			buffer += "/`" + Integer.toHexString((int) rowId);
			Log.d(buffer);
			byte[] encryptStr = MyUtil.encryptTCPCmd(buffer);
			outToServer.write(encryptStr);
		} catch (Exception e) {
			Log.e("FailtoSendtoServer.200");
			disconnect();
			return false;
		}

		// Waits up to 5 s after a reset to -1. Any 230/240 reply wakes the wait, but the call
		// returns true only if the row id in that reply equals rowId.
		if (bWaitUntilTimeout) {
			Log.d("bWaitUntilTimeout 5000");
			lock_200_row_id = -1;
			synchronized (lock_200) {
				try {
					lock_200.wait(5000);
				} catch (InterruptedException e) {

				}
			}
			Log.d("lock_200_row_id=" + lock_200_row_id + " rowId=" + rowId);
			if (lock_200_row_id != rowId) {
				return false;
			}
		}

		return true;
	}

	/**
	 * An interruption ends the sleep early without any error.
	 */
	static void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			// donothing
		}
	}

	/**
	 * The order matters: the reader is flagged to stop before the goodbye, the 300 goodbye goes
	 * out while the stream is still open, and both directions are then shut down so a reader
	 * blocked in read returns. The references are nulled so that later writes throw, and the
	 * callers' handlers catch that.
	 */
	public boolean disconnect() {
		if (Logging == 1) {
			return false;
		}
		status460 = "";

		if (thrClient != null) {
			thrClient.terminate();
		}

		try {
			if (outToServer != null) {
				outToServer.write(MyUtil.encryptTCPCmd("300/" + myId));
			}
		} catch (Exception e) {
			Log.w("fail to say goodbye");
		}

		try {
			if (clientSocket != null) {
				clientSocket.shutdownInput();
				clientSocket.shutdownOutput();
			}
		} catch (Exception e) {
			// do nothing
		}

		try {
			if (inFromServer != null) {
				inFromServer.close();
				inFromServer = null;
			}
		} catch (Exception e) {
			// do nothing
		}

		try {
			if (outToServer != null) {
				outToServer.close();
			}
			outToServer = null;
		} catch (Exception e) {
			// do nothing
		}

		try {
			if (clientSocket != null) {
				clientSocket.close();
			}
			clientSocket = null;
		} catch (Exception e) {
			// do nothing
		}
		logged = 0;
		Log.e("Disconnected...");
		LogFile.d("Disconnected");

		// Asks the service to reconnect and broadcasts Status 0. It also sets last_dlf_status to 0
		// so the next queryFriendsOnlineStatus is not throttled.
		if (DQCService.getInstance() != null) {
			DQCService.getInstance().notifyReconnectTCP();
		}

		Intent dintent = new Intent("com.dorranix.sdk.chat.connection.update");
		dintent.putExtra("Status", 0);
		mContext.sendBroadcast(dintent);

		mPrf.writeLong("last_dlf_status", 0);
		return true;
	}

	/**
	 * Does the same teardown as disconnect but sends no Status 0 broadcast.
	 */
	public boolean disconnectAndReconnect() {
		if (Logging == 1) {
			return false;
		}
		status460 = "";

		if (thrClient != null) {
			thrClient.terminate();
		}

		try {
			if (outToServer != null) {
				outToServer.write(MyUtil.encryptTCPCmd("300/" + myId));
			}
		} catch (Exception e) {
			Log.w("fail to say goodbye");
		}

		try {
			if (clientSocket != null) {
				clientSocket.shutdownInput();
				clientSocket.shutdownOutput();
			}
		} catch (Exception e) {
			// do nothing
		}

		try {
			if (inFromServer != null) {
				inFromServer.close();
				inFromServer = null;
			}
		} catch (Exception e) {
			// do nothing
		}

		try {
			if (outToServer != null) {
				outToServer.close();
			}
			outToServer = null;
		} catch (Exception e) {
			// do nothing
		}

		try {
			if (clientSocket != null) {
				clientSocket.close();
			}
			clientSocket = null;
		} catch (Exception e) {
			// do nothing
		}
		logged = 0;
		Log.e("Disconnected...And Reconnect");
		LogFile.d("Disconnected...And Reconnect");

		if (DQCService.getInstance() != null) {
			DQCService.getInstance().notifyReconnectTCP();
		}

		mPrf.writeLong("last_dlf_status", 0);
		return true;
	}

	/**
	 * Only the 460 handling sets ready450, and reset450 clears it before each 450 request. Running
	 * is cleared by terminate; after a deliberate terminate, a read error does not call disconnect
	 * a second time.
	 */
	public class SocketCommThread extends Thread {
		boolean Running = true;
		boolean ready;
		boolean ready450;
		boolean ready310;
		boolean ready470;

		public SocketCommThread() {

		}

		public void reset() {
			ready = false;
		}

		public boolean isReady() {
			return ready;
		}

		public void reset450() {
			ready450 = false;
		}

		public boolean isReady450() {
			return ready450;
		}

		public void reset470() {
			ready470 = false;
		}

		public void reset310() {
			ready310 = false;
		}

		public boolean isReady310() {
			return ready310;
		}

		public void terminate() {
			Running = false;
		}

		public void run() {
			Running = true;
			String fromServer;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
			do {
				// Teardown nulls inFromServer; this check ends the thread instead of letting the
				// read throw.
				if (inFromServer == null || buffer == null) {
					Running = false;
					Log.e("inFromServer==null || buffer==null");
					disconnect();
					return;
				}
				try {
					buffer[0] = 0;
					inFromServer.read(buffer);
					fromServer = MyUtil.decryptTCPCmd(buffer);
				} catch (Exception e1) {
					if (Running) {
						Log.i("fromServer timeout...");
						Running = false;
						disconnect();
					}
					return;
				}
				// When the line does not decode, the loop skips it and reads again.
				if (fromServer != null) {
					Log.d(fromServer);
				} else {
					continue;
				}
				// The line is split on "/" and items[1] is the sender's hex id. The ack is
				// "220/<sender>/<myId>/<rowid>", where rowid comes from a last field starting with
				// "`" and is "0" otherwise. For "210/ff/x/`1c" the ack is "220/ff/<myId>/1c".
				// Lines containing "[<NEW" or "(iPh)<Z>4" get no ack.
				if (fromServer.startsWith("210")) {
					String[] items;
					try {
						items = fromServer.split("/");
						// these messages are not acknowledged with 220
						boolean sent = false;
						if (fromServer.contains("[<NEW")) {
							sent = true;
						} else if (fromServer.contains("(iPh)<Z>4")) {
							sent = true;
						}
						if (!sent) {
							try {
								String rowid = "0";
								if (items.length > 0) {
									String tmp = "" + items[items.length - 1];
									if (tmp.startsWith("`")) {
										rowid = tmp.substring(1);
									}
								}
								outToServer.write(MyUtil.encryptTCPCmd("220/"
										+ items[1] + "/" + myId + "/" + rowid));
								Log.d("220/" + items[1] + "/" + myId + "/"
										+ rowid);
							} catch (Exception e) {
								Log.e("Failed to send 220 ack back...");
								disconnect();
								// The break leaves the loop, so the thread ends after the
								// disconnect.
								break;
							}
						}
					} catch (Exception e) {
						Log.e("data paring error...");
						continue;
					}

					// A sender id that is not hex makes the loop skip the line. Blocked senders
					// are dropped and non-friends go through responseStranger. Friends, id 0, a
					// closed database or a line without a sender field all go to
					// responseMessageGot.
					if (items.length > 1) {
						int idx = 0;
						try {
							idx = Integer.parseInt(items[1], 16);
						} catch (Exception e) {
							idx = 0;
							continue;
						}
						if (mADB.isOpen() && idx > 0) {
							if (mADB.isUserBlocked(idx) == 1) {
								continue;
							}
							if (!mADB.isFriend(idx)) {
								responseStranger(idx, fromServer);
							} else {
								responseMessageGot(fromServer);
							}
						} else {
							responseMessageGot(fromServer);
						}
					} else {
						responseMessageGot(fromServer);
					}
				} else if (fromServer.startsWith("460") && friends != null && friends.length() > 0) {
					try {
						if (friends != null) {
							needUpdateStatus = !fromServer.equals(status460);
							status460 = fromServer;
							Pattern ptn = Pattern.compile("\\&");
							int limit = 100;
							String[] nums = ptn.split(friends, limit);
							if (nums.length > 0) {
								String status = fromServer.substring(4);
								for (int i = 0; i < status.length(); i++) {
									if (i < nums.length) {
										char c = status.charAt(i);
										if (c >= '0' && c <= '4') {
											@SuppressWarnings("unused")
											int k = c - '0';
										}
									}
								}
							}
						}
					} catch (Exception e) {

					}
					friends = null;
					ready450 = true;
					synchronized (lock_450) {
						lock_450.notifyAll();
					}
				} else if (fromServer.startsWith("230")
						|| fromServer.startsWith("240")) { // sent item ok
					try {
						// 230/140/2
						String[] splits = fromServer.split("/");
						if (splits.length >= 2) {
							try {
								int row_id = Integer.valueOf(
										splits[splits.length - 2], 16);
								long sentTime = Long.parseLong(
										splits[splits.length - 1], 16) * 1000;
								Log.d("row_id=" + row_id);
								if (row_id >= 0 && mSmsDB.isOpen()) {
									mSmsDB.setMessageSentById(row_id, -2,
											sentTime);
								}
								lock_200_row_id = row_id;
							} catch (Exception e1) {

							}
						}
					} catch (Exception e) {

					}
					synchronized (lock_200) {
						lock_200.notifyAll();
					}

					Intent sntintent = new Intent(
							"com.dorranix.sdk.chat.JustSentMessage");
					sntintent.putExtra("SendeeAddress", SendeeAddress);
					mContext.sendBroadcast(sntintent);

				}
			} while (Running);
		}

	}

	/**
	 * Passes the raw line on to other components as Command 30.
	 */
	private void responseMessageGot(String originalSignal) {
		Intent dintent = new Intent("com.dorranix.sdk.chat.InternalCommand");
		dintent.putExtra("Command", 30);
		dintent.putExtra("originalSignal", originalSignal);
		mContext.sendBroadcast(dintent);
	}

	/**
	 * Passes the raw line on as Command 56, together with the sender idx.
	 */
	private void responseStranger(int idx, String msgToParse) {
		Intent dintent = new Intent("com.dorranix.sdk.chat.InternalCommand");
		dintent.putExtra("Command", 56);
		dintent.putExtra("Idx", idx);
		dintent.putExtra("msgToParse", msgToParse);
		mContext.sendBroadcast(dintent);
	}

	int mQueryIdx;
	ArrayList<String> ridList;

	/**
	 * Stores idx in mQueryIdx and sends "380/" with idx in hex. If the write fails, the session is
	 * disconnected.
	 */
	public void queryUserAddressByIdx(int idx) {
		String fh = "";
		try {
			mQueryIdx = idx;
			fh = Integer.toHexString(idx);
			outToServer.write(MyUtil.encryptTCPCmd("380/" + fh));
		} catch (IOException e) {
			Log.e("write 380 fail");
			disconnect();
		}
	}

	/**
	 * Holds the '&'-joined column-1 values of the current 450 batch. Being non-empty is what lets
	 * the reader accept a 460 line.
	 */
	private String friends = "";

	/**
	 * Throttled to once every 10 s through last_dlf_status, and a throttled call returns true.
	 * Friends whose column 1 starts with "g" are skipped, and the others go out as hex column-3
	 * values in batches of 80. Each batch waits up to 30 s for ready450, and a timeout returns
	 * false. After three full batches the loop stops. With 200 friends, batches of 80 and 80 go
	 * out and the last 40 are sent after the loop. With 250, 240 are sent and the loop breaks.
	 */
	public synchronized boolean queryFriendsOnlineStatus() {

		if (logged == 1 && Logging != 1 && mADB.isOpen()) {
			String sendToMe = "";
			long now = (new Date()).getTime();
			long value = mPrf.readLong("last_dlf_status", 0);
			if (now - value < 1000 * 10) {
				return true;
			}
			friends = "";

			int idx = 0;
			int r = 0;
			Log.d("Check online friends...");
			Cursor dbCursor = mADB.getFriends();
			if (dbCursor.moveToFirst()) {
				do {
					String gid = dbCursor.getString(1);
					if (gid.startsWith("g")) {
						continue;
					}
					if (friends.length() > 0) {
						friends += "&";
						sendToMe += "&";
					}
					friends += dbCursor.getString(1);
					sendToMe += Integer.toHexString(dbCursor.getInt(3));
					idx++;
					if (idx >= 80) {

						// Cleared before the write so that a true left over from an earlier reply
						// cannot count as this batch's answer.
						thrClient.reset450();
						Log.d("450/" + myId + "/" + sendToMe);
						try {
							outToServer.write(MyUtil.encryptTCPCmd("450/"
									+ myId + "/" + sendToMe));
						} catch (Exception e) {
							Log.e("fail to getFriendsOnlineStatus");
							disconnect();
							if (dbCursor != null && !dbCursor.isClosed()) {
								dbCursor.close();
							}
							return false;
						}
						synchronized (lock_450) {
							try {
								lock_450.wait(TRANSIT_TIMEOUT
										+ TRANSIT_TIMEOUT);
							} catch (InterruptedException e) {

							}
						}
						if (!thrClient.isReady450()) {
							Log.e("getFriendsOnlineStatus Timeout");
							friends = "";
							if (dbCursor != null && !dbCursor.isClosed()) {
								dbCursor.close();
							}
							return false;
						}
						friends = "";
						sendToMe = "";
						idx = 0;
						r++;
						if (r > 2) {
							break;
						}

					}
				} while (dbCursor.moveToNext());
			}
			if (dbCursor != null && !dbCursor.isClosed()) {
				dbCursor.close();
			}

			if (friends.length() > 0) {
				Log.d("450/" + myId + "/" + sendToMe);
				thrClient.reset450();
				try {
					outToServer.write(MyUtil.encryptTCPCmd("450/" + myId + "/"
							+ sendToMe));
				} catch (Exception e) {
					Log.e("fail to getFriendsOnlineStatus");
					disconnect();
					return false;
				}
				synchronized (lock_450) {
					try {
						lock_450.wait(TRANSIT_TIMEOUT + TRANSIT_TIMEOUT);
					} catch (InterruptedException e) {

					}
				}
				if (!thrClient.isReady450()) {
					Log.e("getFriendsOnlineStatus Timeout");
					friends = "";
					disconnect();
					return false;
				}
			}

			// Written only after every batch was answered, which starts the 10 s throttle.
			mPrf.writeLong("last_dlf_status", now);

			return true;
		}

		return false;
	}
}
