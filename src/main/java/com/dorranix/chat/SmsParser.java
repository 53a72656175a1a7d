/*
 * Turns raw chat payloads from the server into SMS objects and carries out the side effects they
 * call for. Parse handles a batch of "<U>"-separated records whose fields are "<Z>"-separated.
 * Parse2 handles one message whose header fields are "/"-separated. Both detect group headers,
 * register group invitations, resolve the attachment server's IP and download attachments into the
 * inbox directory through inboxPath. Both also dispatch "[<...>]" control messages as broadcasts
 * or database updates. Only ordinary messages are written to SmsDB and returned; control, dropped
 * and failed records yield nothing.
 */
package com.dorranix.chat;

import android.content.Context;
import android.content.Intent;

import com.dorranix.sdk.DQPreference;
import com.dorranix.sdk.DQUserDB;
import com.dorranix.sdk.Log;
import com.dorranix.sdk.network.MyNet;
import com.dorranix.sdk.network.NetInfo;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class SmsParser {
	public static ArrayList<SMS> unknownList = new ArrayList<SMS>();

	/**
	 * Builds the inbox path for a server-supplied file name and throws IOException when the
	 * canonical result lies outside the inbox directory. The base is the parent of
	 * Global.SdcardPath_inbox plus "x", so a prefix ending in a separator yields that directory
	 * itself. With an inbox of "/sdcard/app/inbox/", "a.jpg" passes, while "../a.jpg" resolves to
	 * "/sdcard/app/a.jpg" and is rejected. Appending the separator keeps a sibling such as
	 * "/sdcard/app/inbox2" from matching by prefix.
	 */
	private static String inboxPath(String name) throws IOException {
		String path = Global.SdcardPath_inbox + name;
		File dir = new File(Global.SdcardPath_inbox + "x").getAbsoluteFile().getParentFile();
		String base = (dir != null ? dir : new File(".").getAbsoluteFile()).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
			throw new IOException("Invalid file name: " + name);
		return path;
	}

	
	/**
	 * Record fields after the "<Z>" split are: [0] address, [1] hex idx, [2] hex seconds, [3]
	 * content with '*' in place of '%', [4] attachment flags, [5] file name, and [6] and [7]
	 * holding a file name or a hex server IP. Each record runs in its own try, so a malformed one
	 * is logged and skipped without stopping the batch.
	 */
	public static ArrayList<SMS> Parse(Context context, String data, DQUserDB userDB, DQPreference mPrf) {
		ArrayList<SMS> smslist = new ArrayList<SMS>();
		int i;
		String[] msgs, items;
		int idx;

		String phpIP;
		String remotePath, localPath;
		Intent it;

		Log.w("data:" + data);

		Pattern p = Pattern.compile("<U>");
		// At most 100 pieces are produced. The loop below skips the final piece, which is empty
		// when the batch ends with "<U>".
		msgs = p.split(data, 100);

		Pattern pp = Pattern.compile("<Z>");
		
		SmsDB mDB = new SmsDB(context);
		mDB.open();
		
		
		for (i = 0; i < msgs.length -1; i++) {
			try {
				if (msgs[i].length() > 0) {
					items = pp.split(msgs[i], 15);

					if (items[0].length() == 0)		// invalid packet
						continue;

					// Records from blocked senders are dropped before any lookup, broadcast or
					// download.
					if (userDB.isUserBlocked(items[0]) == 1) {
						continue;
					}
					
					// The idx is hex, so "1f" gives 31. A bad value throws into the outer catch,
					// and the record is skipped.
					idx = Integer.valueOf(items[1], 16);
					// An unknown sender triggers an InternalCommand broadcast carrying its idx;
					// the message itself is still processed.
					if (!userDB.isFriend(idx)) {
						it = new Intent("com.dorranix.sdk.chat.InternalCommand");
						it.putExtra("Command", 56);
						it.putExtra("Idx", idx);
						context.sendBroadcast(it);
					}

					phpIP = DQCService.myPhpServer_default;

					SMS msg = new SMS();
					
					// Turning '*' back into '%' lets URLDecoder read the content, so "hi*20there"
					// becomes "hi there".
					items[3] = URLDecoder.decode(items[3].replace('*', '%'), "UTF-8");

					msg.idx  = idx;
					msg.address = items[0];
					msg.content = items[3];
					// Hex seconds become milliseconds: "3c" is 60, which becomes 60000.
					msg.time = Long.parseLong(items[2], 16) * 1000L;
					msg.displayname = userDB.getNicknameByAddress(msg.address);
					if (msg.displayname == null)
						msg.displayname = "Unknown Contact";

					// Group : `[301]\n
					if (msg.content.startsWith("`[")) {
						// For the header "`[301]\n", end is 5, so groupid is 301 and content
						// resumes at index 7. The test end > 3 needs at least two characters
						// between the brackets, so "`[5]\n" stays plain text.
						int end = msg.content.indexOf("]\n");
						if (end > 3) {
							// If parsing fails here, the fields changed so far are kept and the
							// record continues as an ordinary message.
							try {
								int groupid = Integer.parseInt(msg.content.substring(2, end));
								msg.address = "g" + groupid;
								msg.content = msg.content.substring(end+2);
								msg.group_member = idx;
								// Group conversations are keyed by groupid plus 100000000, so
								// group 301 becomes 100000301. The real sender is kept in
								// group_member.
								msg.idx = 100000000 + groupid;
								
								msg.displayname = userDB.getNicknameByIdx(msg.idx);
								// When the group has no nickname, the sender's nickname is used
								// instead.
								if (msg.displayname.length() == 0)
									msg.displayname = userDB.getNicknameByIdx(idx);

								// The payload "[<GROUP>]<U>name<U>1,2,3" gives the group name in
								// [1] and decimal member idx values in [2]. Each member is stored
								// in GroupDB, and non-friends get an InternalCommand broadcast.
								// The group is then registered as user "g301" and an invitation is
								// broadcast. The continue means the invitation is never stored,
								// even when fewer than three parts exist.
								if (msg.content.startsWith("[<GROUP>]")) {
									String[] groupInfo = msg.content.split("<U>");
									if (groupInfo.length > 2) {
										GroupDB gdb = new GroupDB(context);
										gdb.open();
										for (String s : groupInfo[2].split(",")) {
											int mdx = Integer.parseInt(s);
											Log.d("groupid=" + groupid + " member:" + mdx);
											gdb.insertGroup(groupid, groupInfo[1], mdx);

											if (!userDB.isFriend(mdx)) {
												it = new Intent("com.dorranix.sdk.chat.InternalCommand");
												it.putExtra("Command", 56);
												it.putExtra("Idx", mdx);
												context.sendBroadcast(it);
											}
										}
										gdb.close();

										userDB.insertUser(msg.address, 100000000 + groupid, groupInfo[1]);
										
										it = new Intent("com.dorranix.sdk.chat.group.invitation");
										it.putExtra("Displayname", groupInfo[1]);
										it.putExtra("GroupId", groupid);
										it.putExtra("Idx",	100000000 + groupid);
										it.putExtra("Address", "g" + groupid);
										context.sendBroadcast(it);
									}
									continue;
								}
							} catch (Exception e) {}
						}
					}
					
					msg.status = -1;				// "-1" : received
					msg.type = 1;

					// A record without field 4 has no attachment.
					if (items.length > 4) {
						msg.attached = Integer.parseInt(items[4]);
					} else {
						msg.attached = 0;
					}

					//////////////////////////////////////////////////////////////////////
					//	Assign IP
					if (msg.attached == 3) {		// 2:img 1:audio
						// With both audio and image (3), the IP sits in field 7 because field 6
						// holds the image name. Single attachments carry it in field 6. A missing
						// or bad IP keeps the default server.
						try {
							phpIP = new NetInfo(context).longToIP(Long.valueOf(items[7], 16));
						} catch (Exception e) {
							phpIP = DQCService.myPhpServer_default;
						}
					} else if (msg.attached == 1 || msg.attached == 2 || msg.attached == 4 || msg.attached == 8) {
						try {
							phpIP = new NetInfo(context).longToIP(Long.valueOf(items[6], 16));
						} catch (Exception e) {
							phpIP = DQCService.myPhpServer_default;
						}
					}
					//////////////////////////////////////////////////////////////////////

					if ((msg.attached&1) == 1) {	// audio file
						// Audio is downloaded from vmemo/ with 500 ms pauses between tries. If
						// every try fails, continue drops the record, so no audio message is
						// stored without its file.
						msg.att_path_aud = inboxPath(items[5]);
						
						if (MyUtil.checkSDCard(context)) {
							int success = 0, count = 0;
							do {
								MyNet net = new MyNet(context);
								remotePath = "vmemo/" + items[5];
								localPath = msg.att_path_aud;
								success = net.Download(remotePath,localPath, phpIP) ;
								if (success <= 0) {
									MyUtil.Sleep(500);
									count ++;
								}
							} while (success <= 0 && count++ < 3);

							if (success > 0) 
								msg.content = "(aUD)";
							else
								continue;
						} else {
							// Without an SD card, the text is kept and a marker is appended; the
							// path is still set.
							msg.content += "(File Missing)";
						}
					}
					// Images retry the same way, but the message is stored even when every try
					// fails, and its content always becomes "(iMG)" first.
					if ((msg.attached&2) == 2) {	// image file
						String imagePath;
						if (msg.attached == 3)
							imagePath = items[6];
						else
							imagePath = items[5]; 
						
						msg.content = "(iMG)";
						msg.att_path_img = inboxPath(imagePath);
						if (MyUtil.checkSDCard(context)) {
							int success = 0, count = 0;;
							
							try {
							do {
								MyNet net = new MyNet(context);
								remotePath = "mms/" + imagePath;
								localPath = msg.att_path_img;
								success = net.Download(remotePath,localPath, phpIP) ;
								if (success <= 0) {
									MyUtil.Sleep(500);
									count ++;
								}
							} while (success <= 0 && count++ < 3);
							} catch (Exception e) {}
						} else {
							msg.content = "(File Missing)";
						}
					}

					if (msg.attached == 8) {
						// The file name is encoded like the content. The local name drops the last
						// '_' suffix, so "notes.pdf_1234" saves as "notes.pdf", while the remote
						// path keeps the full name.
						String file = URLDecoder.decode(items[5].replace('*', '%'), "UTF-8");
						remotePath = "ulfiles/" + file;
						Log.d("remote:" + remotePath);

						String local = file;
						if (local.contains("_"))
							local = local.substring(0, local.lastIndexOf("_"));

						// A "(vdo)" marker in the text turns the message into a video; otherwise
						// it shows "(fL)" plus the local name.
						if (msg.content.contains("(vdo)"))
							msg.content = "(vdo)";
						else 
							msg.content = "(fL)" + local;
						msg.att_path_img = inboxPath(local);
						
						if (MyUtil.checkSDCard(context)) {
							int success = 0, count = 0;
							do {
								MyNet net = new MyNet(context);
								localPath = msg.att_path_img;
								success = net.Download(remotePath, localPath, phpIP);
								Log.d("Download " + success);
								
								if (success <= 0) {
									MyUtil.Sleep(500);
									count ++;
								}
							} while (success <= 0 && count <= 3);
						} else {
							msg.content = "(File Missing)";
						}
					}

					// The profile update fetches the sender's full and thumbnail photos into the
					// inbox, ignoring failures. The broadcast is sent even without an SD card.
					if (msg.content.startsWith("[<PROFILEUPDATED>]")) {
						if (MyUtil.checkSDCard(context)) {
							remotePath = "profiles/photo_" + idx + ".png";
							localPath = Global.SdcardPath_inbox + "photo_" + idx + ".jpg";
							try {
								MyNet net = new MyNet(context);
								net.Download(remotePath,localPath, phpIP);
							} catch (Exception e) {}
							
							remotePath = "profiles/thumb_photo_" + idx + ".png";
							localPath = Global.SdcardPath_inbox + "thumb_photo_" + idx + ".jpg";
							try {
								MyNet net = new MyNet(context);
								net.Download(remotePath,localPath, phpIP);
							} catch (Exception e) {}
						}

						it = new Intent("com.dorranix.sdk.chat.profile.updated");
						it.putExtra("Address", msg.address);
						it.putExtra("Idx", msg.idx);
						context.sendBroadcast(it);
					} else if (msg.content.startsWith("[<NEWNICKNAME>]")) {
						// 15 is the length of "[<NEWNICKNAME>]", so the rest is the new nickname.
						String nickname = msg.content.substring(15);
						userDB.updateNicknameByIdx(msg.idx, nickname);
						it = new Intent("com.dorranix.sdk.chat.profile.updated");
						it.putExtra("Address", msg.address);
						it.putExtra("Idx", msg.idx);
						context.sendBroadcast(it);						
					} else if (msg.content.startsWith("[<QUITGROUP>]")) {
						//
						// [<QUITGROUP>]301
						//
						String sGroupId = msg.content.substring(13);
						// An unparsable group id leaves 0 for the delete below.
						int groupId = 0;
						try {
							groupId = Integer.parseInt(sGroupId);
						} catch (Exception e) {}
						
						GroupDB gdb = new GroupDB(context);
						gdb.open();
						gdb.deleteGroupMember(groupId, msg.idx);
						gdb.close();
						
						it = new Intent("com.dorranix.sdk.chat.profile.updated");
						it.putExtra("Address", msg.address);
						it.putExtra("Idx", msg.idx);
						context.sendBroadcast(it);
					} else if (msg.content.startsWith("[<REMOVE070>]")) {
						// REMOVE070 and BIND070 both just reload the friend list.
						DQCService.reloadFriends();
					} else if (msg.content.startsWith("[<BIND070>]")) {
						DQCService.reloadFriends();
					} else if (msg.content.startsWith("[<") && msg.content.contains(">]")) {
						// other command
					} else {					
						// Only plain messages reach SmsDB. They are stored as unread with the
						// resolved server IP, then returned.
						msg.read = 0;		// "0" : unread message
						mDB.insertMessage(msg.idx, msg.address, msg.time ,msg.read, -1, 1, "", 
								msg.content, msg.attached, msg.att_path_aud, 
								msg.att_path_img, 0
								, msg.longitudeE6, msg.latitudeE6, 0
								, msg.displayname, phpIP, msg.group_member);
						smslist.add(msg);
					}
				}
			} catch (Exception e) {
				// Any failure in one record, including a rejected inbox path or bad hex, skips
				// only that record.
				Log.e("Exception in Parse1");
			}
		}

		// The message database is closed once, after all records are processed.
		mDB.close();
		
		return smslist;
	}
	//////////////////////////////////////////////////////////////////////
	//
	//		Main processing routine for receiving msg
	//
	//////////////////////////////////////////////////////////////////////	
	static public ArrayList<SMS> Parse2(Context context, String data) {
		// Parse2 reads one message. The "/" fields give [1] hex idx and [2] hex seconds. The "<Z>"
		// fields give [1] content, [2] flags, [3] file name and [4] hex server IP. It opens its
		// own user and message databases and closes them on every return path.
		ArrayList<SMS> smslist = new ArrayList<SMS>();

		DQUserDB mUserDB = new DQUserDB(context);
		mUserDB.open();
		SmsDB mDB = new SmsDB(context);
		mDB.open();
		
		String[] items, cont;				// content
		int idx; 
		String phpIP;
		String remotePath, localPath;
		Intent it;
		String address;

		try {
			Pattern p1 = Pattern.compile("/");
			// Both splits run over the whole data string, so each index refers to its own split.
			items = p1.split(data, 20);

			Pattern p2 = Pattern.compile("<Z>");
			cont = p2.split(data, 15);

			phpIP = DQCService.myPhpServer_default;
			// The server IP is read only when a fifth "<Z>" field exists.
			if (cont.length > 4) {
				try {
					phpIP = new NetInfo(context).longToIP(Long.valueOf(cont[4], 16));
				} catch (Exception e) {
					phpIP = DQCService.myPhpServer_default;
				}
			}

			/////////////////////////////////////////////////////////////////////////////////////
			//
			// Process for message received...
			//
			idx = Integer.parseInt(items[1], 16);

			SMS msg = new SMS();
			// Unlike Parse, the address and nickname are looked up by idx instead of read from the
			// payload.
			address = mUserDB.getAddressByIdx(idx);
			msg.idx  = idx;
			msg.address = address;
			msg.displayname = mUserDB.getNicknameByIdx(idx);
			try {
				// Content ends before the last "/`". Without that marker, lastIndexOf returns -1,
				// substring throws, and the whole field is used.
				msg.content = cont[1].substring(0, cont[1].lastIndexOf("/`"));
			} catch (Exception e) {
				msg.content = cont[1];
			}

			// Group : `[301]\n
			if (msg.content.startsWith("`[")) {
				try {
					// The same header rules apply as in Parse, so "`[301]\n" maps to address
					// "g301" and idx 100000301.
					int p = msg.content.indexOf("]\n");
					if (p > 3) {
						int groupid = Integer.parseInt(msg.content.substring(2, p));
						msg.address = "g" + groupid;
						msg.content = msg.content.substring(p+2);
						msg.group_member = idx;
						msg.idx = 100000000 + groupid;
						
						msg.displayname = mUserDB.getNicknameByIdx(msg.idx);
						if (msg.displayname.length() == 0)
							msg.displayname = mUserDB.getNicknameByIdx(idx);

						// Unlike Parse, every "[<GROUP>]" message returns an empty list right
						// here, after closing both databases.
						if (msg.content.startsWith("[<GROUP>]")) {
							String[] groupInfo = msg.content.split("<U>");
							if (groupInfo.length > 2) {
								GroupDB gdb = new GroupDB(context);
								gdb.open();
								for (String s : groupInfo[2].split(",")) {
									int mdx = Integer.parseInt(s);
									Log.d("groupid=" + groupid + " member:" + mdx);
									gdb.insertGroup(groupid, groupInfo[1], mdx);

									if (!mUserDB.isFriend(mdx)) {
										it = new Intent("com.dorranix.sdk.chat.InternalCommand");
										it.putExtra("Command", 56);
										it.putExtra("Idx", mdx);
										context.sendBroadcast(it);
									}
								}
								gdb.close();
								mUserDB.insertUser(msg.address, 100000000 + groupid, groupInfo[1]);
								
								it = new Intent("com.dorranix.sdk.chat.group.invitation");
								it.putExtra("Displayname", groupInfo[1]);
								it.putExtra("GroupId", groupid);
								it.putExtra("Idx",	100000000 + groupid);
								it.putExtra("Address", "g" + groupid);
								context.sendBroadcast(it);
							}
							mUserDB.close();
							mDB.close();
							return smslist;
						}
					}
				} catch (Exception e) {}
			}
			
			// Without a time field, msg.time keeps whatever the SMS object starts with.
			if (items.length >2)
				msg.time = Long.parseLong(items[2], 16) * 1000L;

			msg.status = -1;				// "-1" : received
			msg.type = 1;

			//////////////////////////////////////////////////////////////////////
			//		Processing attached files downloading
			//////////////////////////////////////////////////////////////////////
			if (cont.length > 3) {
				try {
					msg.attached = Integer.parseInt(cont[2]);
				} catch (Exception e) {
					msg.attached = 0;
				}
				// audio file attached
				if ((msg.attached&1) == 1 || (msg.attached&4) == 4) {
					// Bit 4 sets the audio path, but only bit 1 downloads. A failed audio download
					// drops the whole message and returns an empty list.
					msg.att_path_aud = inboxPath(cont[3]);

					if (!MyUtil.checkSDCard(context)) {
						msg.content = "(File Missing)";
					} else if ((msg.attached&1) == 1) {
						int success = 0, count = 0;
						do {
							MyNet net = new MyNet(context);
							remotePath = "vmemo/" + cont[3];
							localPath = msg.att_path_aud;
							success = net.Download(remotePath,localPath, phpIP) ;
							if (success <= 0) {
								MyUtil.Sleep(500);
								count ++;
							}
						} while (success <= 0 && count <= 3);
						
						if (success <= 0) {
							Log.e("*** Download failed ****");
							mUserDB.close();
							mDB.close();
							return smslist;
						}
					}
				}

				if ((msg.attached&2) == 2) {	
					// Image names are cut right after the last ".jpg", so "a.jpg_77" becomes
					// "a.jpg" for both the remote and local path. The message is stored even if
					// every download fails.
					if (!cont[3].startsWith(".jpg")) {
						cont[3] = cont[3].substring(0, cont[3].lastIndexOf(".jpg") + 4);
					}
					msg.att_path_img = inboxPath(cont[3]);
					
					if (MyUtil.checkSDCard(context)) {
						int success = 0, count = 0;;
						do {
							MyNet net = new MyNet(context);
							remotePath = "mms/" + cont[3];
							localPath = msg.att_path_img;
							success = net.Download(remotePath,localPath, phpIP) ;
							if (success <= 0) {
								MyUtil.Sleep(500);
								count ++;
							}
						} while (success <= 0 && count <= 3);
					} else {
						msg.content = "(File Missing)";
					}
				} else if (msg.attached == 8) {
					// File type 8 is handled only when the image bit is clear. Video is detected
					// from ".mp4_" or ".3gp_" before the suffix is stripped. The remote path keeps
					// the full name, and content is replaced only after a successful download.
					String local = cont[3];

					boolean videoFile = false;
					if (local.contains(".mp4_") || local.contains(".3gp_"))
						videoFile = true;
					
					if (local.contains("_"))
						local = local.substring(0, local.lastIndexOf("_"));
					msg.att_path_img = inboxPath(local);
					
					if (MyUtil.checkSDCard(context)) {
						int success = 0, count = 0;
						do {
							MyNet net = new MyNet(context);
							remotePath = "ulfiles/" + cont[3];
							localPath = msg.att_path_img;
							success = net.Download(remotePath,localPath, phpIP) ;
							if (success <= 0) {
								MyUtil.Sleep(500);
								count ++;
							}
						} while (success <= 0 && count <= 3);
						
						if (success > 0) {
							if (videoFile)
								msg.content = "(vdo)";
							else 
								msg.content = "(fL)" + local;
						}
					} else {
						msg.content = "(File Missing)";						
					}
				}
			}
			
			//////////////////////////////////////////////////////////////////////
			//
			// Processing Command (etc. Notify, profile image downloading...)
			//
			if (msg.content.startsWith("[<PROFILEUPDATED>]")) {

				// Control handling matches Parse, with MAKEFRIEND added below.
				if (MyUtil.checkSDCard(context)) {
					remotePath = "profiles/photo_" + idx + ".png";
					localPath = Global.SdcardPath_inbox + "photo_" + idx + ".jpg";
					try {
						MyNet net = new MyNet(context);
						net.Download(remotePath,localPath, phpIP);
					} catch (Exception e) {}
					
					remotePath = "profiles/thumb_photo_" + idx + ".png";
					localPath = Global.SdcardPath_inbox + "thumb_photo_" + idx + ".jpg";
					try {
						MyNet net = new MyNet(context);
						net.Download(remotePath,localPath, phpIP);
					} catch (Exception e) {}
				}
				it = new Intent("com.dorranix.sdk.chat.profile.updated");
				it.putExtra("Address", msg.address);
				it.putExtra("Idx", msg.idx);
				context.sendBroadcast(it);
				
			} else if (msg.content.startsWith("[<NEWNICKNAME>]")) {
				String nickname = msg.content.substring(15);
				mUserDB.updateNicknameByIdx(msg.idx, nickname);
				it = new Intent("com.dorranix.sdk.chat.profile.updated");
				it.putExtra("Address", msg.address);
				it.putExtra("Idx", msg.idx);
				context.sendBroadcast(it);
			} else if (msg.content.startsWith("[<QUITGROUP>]")) {
				//
				// [<QUITGROUP>]301
				//
				String sGroupId = msg.content.substring(13);
				int groupId = 0;
				try {
					groupId = Integer.parseInt(sGroupId);
				} catch (Exception e) {}
				
				GroupDB gdb = new GroupDB(context);
				gdb.open();
				gdb.deleteGroupMember(groupId, msg.idx);
				gdb.close();
				
				it = new Intent("com.dorranix.sdk.chat.profile.updated");
				it.putExtra("Address", msg.address);
				it.putExtra("Idx", msg.idx);
				context.sendBroadcast(it);
			} else if (msg.content.startsWith("[<REMOVE070>]")) {
				DQCService.reloadFriends();
			} else if (msg.content.startsWith("[<BIND070>]")) {
				DQCService.reloadFriends();
			} else if (msg.content.startsWith("[<MAKEFRIEND>]")) {
				Log.d("parse2 [<MAKEFRIEND>]");
				// Friend requests go to DQCService with the sender's address, idx and nickname,
				// and are never stored.
				DQCService.handleMakeFreindRequest(msg.address, msg.idx, msg.displayname);
			} else if (msg.content.startsWith("[<") && msg.content.contains(">]")) {
				// other command
			} else {
				// The resolved server IP is kept in obligate1 and stored in the same column Parse
				// fills with phpIP.
				msg.obligate1 = phpIP;
				mDB.insertMessage(msg.idx, msg.address, msg.time ,msg.read, -1, 1, "", 
					msg.content, msg.attached, msg.att_path_aud, 
					msg.att_path_img, 0
					, msg.longitudeE6, msg.latitudeE6, 0
					, msg.displayname, msg.obligate1, msg.group_member);
				smslist.add(msg);
			}
		} catch (Exception e) {
		}

		// This is reached after any exception as well, because the catch above is empty.
		mUserDB.close();
		mDB.close();

		return smslist;
	}
}
