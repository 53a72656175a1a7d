/*
 * Sends one chat message to a single peer or to every member of a group, optionally with a voice
 * memo, image or file attachment. onSend or onMultipleSend checks and truncates the text, stores
 * it in fields, and starts a background thread running UploadMessageToServer. That method uploads
 * attachments to a PHP server, then broadcasts one InternalCommand intent per recipient with the
 * text, attachment flags and remote path, or broadcasts a smsFail intent. Files flagged exactly 8
 * are split into 256000-byte chunks, posted by parallel threads and joined on the server by a
 * token. The shared Running flag lets abort stop that chunked path, and setRowId wakes the sender
 * so row_id reaches the broadcast.
 */
package com.dorranix.chat;

import android.content.Context;
import android.content.Intent;

import com.dorranix.sdk.Log;
import com.dorranix.sdk.network.MyNet;
import com.dorranix.sdk.network.NetInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.entity.mime.content.StringBody;

public class SendAgent {
	private Context mContext;

	private int myidx, toidx;
	private long row_id = 0;
	private int mAttached, mGroupID = 0;
	private String mMsgText, mSrcAudioPath, mSrcImagePath;
	/**
	 * Member indices of the group; null until setAsGroup runs.
	 */
	private ArrayList<Integer> sendeeAddressList;

	/**
	 * Recipient indices above 100000000 denote a group, so 100000042 gives group 42, and the
	 * member list is loaded at once so onSend routes to onMultipleSend.
	 */
	public SendAgent(Context context, int my_idx, int to_idx) {
		this.mContext = context;
		this.myidx = my_idx;
		this.toidx = to_idx;
		// if group-chat
		if (to_idx > 100000000) {
			mGroupID = to_idx - 100000000;
			setAsGroup(mGroupID);
		}
	}

	/**
	 * Monitor that hands over row_id: the non-chunked send waits on it for up to one second before
	 * broadcasting.
	 */
	private Object lock_200 = new Object();

	/**
	 * May be called after onSend has started the thread; notifyAll ends the sender's wait early so
	 * the broadcast carries this id.
	 */
	public void setRowId(long id) {
		this.row_id = id;
		synchronized (lock_200) {
			lock_200.notifyAll();
		}
	}

	/**
	 * onMultipleSend requires this list to be non-empty, and group broadcasts go to each listed
	 * member except myidx.
	 */
	public void setAsGroup(int groupID) {
		mGroupID = groupID;
		GroupDB gdb = new GroupDB(mContext);
		gdb.open();
		sendeeAddressList = gdb.getGroupMembersByGroupIdx(mGroupID);
		gdb.close();
		Log.d("sendeeAddressList=" + sendeeAddressList);
	}

	public long getRowId() {
		return row_id;
	}

	private SMS msgsent;
	/**
	 * Runs the single-recipient upload, the same as mSendingThread, which is the task onSend
	 * starts.
	 */
	Runnable mSendingTask = new Runnable() {
		public void run() {
			UploadMessageToServer(false);
		}
	};

	/**
	 * Polled by the chunk dispatcher and by the chunk, progress and join threads; cleared by
	 * abort, a lost connection or a chunk that fails every post.
	 */
	private boolean Running;

	/**
	 * Only the chunked path polls Running, so abort has no effect on voice or image uploads.
	 */
	public void abort() {
		Running = false;
	}

	/**
	 * multiple selects either one broadcast to toidx or one per group member. Attachment bits are
	 * 1 for a voice memo, 2 for an image and 4 for a voice memo when an audio path is set.
	 */
	private void UploadMessageToServer(boolean multiple) {
		String remoteAttachPath = "";

		String Return = "";
		int upload_done = 0, uploadSuccess = 0;

		String phpIP = DQCService.myLocalPhpServer;

		// Because && binds tighter than ||, bit 4 needs a non-null audio path while bit 1 alone
		// suffices. Up to four posts are tried 1.5 s apart, and an exception ends the retries with
		// the last Return.
		if ((mAttached & 1) == 1 || (mAttached & 4) == 4 && mSrcAudioPath != null) // (VmeMo)
		{

			int count = 0;
			try {
				do {
					MyNet net = new MyNet(mContext);
					Return = net.doPostAttach("uploadvmemo_aire.php", myidx, toidx, mSrcAudioPath, phpIP);
					if (Return.startsWith("Done"))
						break;

					count++;
					MyUtil.Sleep(1500);
				} while (count < 4);
			} catch (Exception e) {
			}

			// The reply is "Done", one separator character, then the remote path, hence
			// substring(5). On failure, the audio bit and the (Vm) marker are removed from the
			// stored message.
			if (Return.startsWith("Done")) {
				uploadSuccess = 1;
				remoteAttachPath = Return.substring(5);
				upload_done |= 1; // audio_done
			} else {
				uploadSuccess = -1;
				mAttached &= 0xfe; // remove bit Audio
				mMsgText = mMsgText.replace("(Vm)", ""); // remove
			}
			Log.d("uploadvmemo_aire.php Return=" + Return);
		}

		if ((mAttached & 2) == 2) // (Image)
		{
			// upload to our server
			int count = 0;

			try {
				do {
					MyNet net = new MyNet(mContext);
					Return = net.doPostAttach("uploadimage_aire.php", myidx, toidx, mSrcImagePath, phpIP);
					if (Return.startsWith("Done"))
						break;

					count++;
					MyUtil.Sleep(1500);
				} while (count < 4);
			} catch (Exception e) {
			}

			// If both uploads succeed, the image path overwrites the audio path in
			// remoteAttachPath, and uploadSuccess keeps the outcome of this later attempt.
			if (Return.startsWith("Done")) {
				uploadSuccess = 1;
				remoteAttachPath = Return.substring(5);
				upload_done |= 2; // img_done
			} else {
				uploadSuccess = -1;
				mAttached &= 0xfd; // remove bit Image
				mMsgText = mMsgText.replace("(iMG)", ""); // remove
			}
		}

		// Only the exact value 8, with no other bit set, selects the chunked upload of
		// mSrcAudioPath.
		if (mAttached == 8) {
			try {
				// The chunk count is a ceiling division: a 600000-byte file gives (600000 +
				// 255999) / 256000 = 3 chunks, the last one holding 88000 bytes.
				int byteCount = 256 * 1000; // 256000 byte portions
				String filename = mSrcAudioPath.substring(mSrcAudioPath.lastIndexOf("/") + 1).replace(" ", "");

				long fileSize = new File(mSrcAudioPath).length();
				final int nSize = (int) ((fileSize + byteCount - 1) / byteCount);

				// A five-digit token in 10000..99998, sent with every chunk and with the join
				// request.
				final String token = "" + (10000 + (new Random().nextInt(89999)));
				StringBody tokenBody = new StringBody(token);

				completeCount = 0;
				threadCount = 0;
				Running = true;
				// Progress thread: once a second it broadcasts the completed fraction (2 of 3
				// chunks gives about 0.667) until all chunks are counted or Running is cleared.
				new Thread(new Runnable() {

					@Override
					public void run() {

						while (true) {
							MyUtil.Sleep(1 * 1000);
							if (completeCount >= nSize)
								break;

							int perc = (int) (((float) completeCount / nSize) * 100);
							Log.d("percent: " + perc + "%");

							Intent it = new Intent("com.dorranix.sdk.chat.uploading.progress");
							it.putExtra("Idx", toidx);
							it.putExtra("Filename", mSrcAudioPath);
							it.putExtra("Progress", (float) completeCount / nSize);
							mContext.sendBroadcast(it);

							if (!Running)
								break;
						}
					}
				}).start();

				for (int n = 0; n < nSize; n++) {
					if (!Running)
						break;
					// Each chunk is copied to its own file, named after the source with a .n
					// suffix; the thread that posts it deletes it.
					final String sepFilename = Global.SdcardPath_sent + filename + "." + n;
					final int ds = n;
					{
						final int byteOffset = byteCount * n;
						try {
							FileInputStream fi = new FileInputStream(mSrcAudioPath);
							FileOutputStream fo = new FileOutputStream(sepFilename);

							byte[] buffer = new byte[byteCount];
							fi.skip(byteOffset);
							int len = fi.read(buffer, 0, byteCount);
							fo.write(buffer, 0, len); // write
							fo.flush();
							fo.close();
							fi.close();
						} catch (Exception e) {
							Log.e("" + e.getMessage());
						}

						// Throttles dispatch while more than seven chunk threads are counted as
						// running.
						while (threadCount > 7 && Running) {
							MyUtil.Sleep(1 * 1000);
						}

						// A lost connection stops dispatch, and threads already started then see
						// Running as false and delete their chunk.
						if (!new NetInfo(mContext).isConnected()) {
							Running = false;
						}
						if (Running) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									threadCount++;
									// Staggers start times by 500 ms per chunk index, so chunk 4
									// waits 2 s.
									MyUtil.Sleep(ds * 500);
									if (!Running)
										return;

									String Return = "";
									MyNet net = new MyNet(mContext);

									String filename = sepFilename.substring(sepFilename.lastIndexOf("/") + 1);
									int count = 0;
									// Posts up to five times, 500 ms apart: count is tested after
									// each failure and the loop exits when the test sees 4.
									while (true) {
										try {
											Return = net.doPostAttachProgress("uploadfiles_aire.php", myidx, toidx,
													URLEncoder.encode(filename, "UTF-8"), sepFilename, tokenBody, mContext,
													DQCService.myLocalPhpServer);
										} catch (Exception e) {
											e.printStackTrace();
										}

										if (Return.startsWith("Done")) {
											break;
										} else if (!Running) {
											break;
										}
										MyUtil.Sleep(500);
										if (count++ > 3)
											break;
									}

									if(!Running)
									{
										try{new File(sepFilename).delete();}catch(Exception e){}
										return; // fail Exit send thread quickly
									}
									
									// The lock guards completeCount and the threadCount decrement.
									// Only the first failing chunk to reach here broadcasts
									// smsFail, because it clears Running.
									synchronized (SendAgent.this) {
										if (Return.startsWith("Done")) {
											completeCount++;
										} else if (Running) {
											// A chunk that failed every post fails the upload.
											Log.w("Return=" + Return + " " + sepFilename);
											Running = false;
											mContext.sendBroadcast(new Intent("com.dorranix.sdk.chat.smsFail"));
										}

										threadCount--;
									}
									try {
										new File(sepFilename).delete();
									} catch (Exception e) {
									}
								}
							}).start();
						}
					}
				}

				// If dispatch stopped early, the method returns without starting the join thread.
				if (!Running)
					return;

				// Join thread: once every chunk is counted, it asks uploadfiles_old.php to combine
				// the chunks by file name and token. A "Done=" reply carries the remote path after
				// five characters.
				new Thread(new Runnable() {

					@Override
					public void run() {
						while (true) {
							MyUtil.Sleep(1 * 1000);
							if (completeCount >= nSize)
								break;
							if (!Running)
								break;
						}

						if (!Running)
							return;

						String Return = "";
						MyNet net = new MyNet(mContext);
						try {
							Return = net.doPostHttp("uploadfiles_old.php", "filn=" + URLEncoder.encode(filename, "UTF-8") + "&t="
									+ token, DQCService.myLocalPhpServer);
						} catch (Exception e) {
							e.printStackTrace();
						}

						Log.d("Return=" + Return);

						if (Return.startsWith("Done=")) {
							if (multiple == false) {
								Intent it = new Intent("com.dorranix.sdk.chat.InternalCommand");
								it.putExtra("Command", 2);
								it.putExtra("my_idx", myidx);
								it.putExtra("to_idx", toidx);
								it.putExtra("row_id", row_id);
								it.putExtra("MsgText", mMsgText);
								int reportedAttached = mAttached;
								// A flag value of 9 is reported to receivers as 8.
								if (reportedAttached == 9)
									reportedAttached = 8;
								it.putExtra("Attached", reportedAttached);
								it.putExtra("remoteAttachPath", Return.substring(5));
								it.putExtra("phpIP", DQCService.myLocalPhpServer);
								mContext.sendBroadcast(it);
							} else {
								// One broadcast per group member other than the sender, 1.5 s
								// apart, each carrying GroupID instead of my_idx.
								for (Integer toidx2 : sendeeAddressList) {
									int idx = toidx2;
									if (idx != myidx) {
										try {
											Intent it = new Intent("com.dorranix.sdk.chat.InternalCommand");
											it.putExtra("Command", 2);
											it.putExtra("to_idx", idx);
											it.putExtra("GroupID", mGroupID);
											it.putExtra("row_id", row_id);
											it.putExtra("MsgText", mMsgText);
											int reportedAttached = mAttached;
											if (reportedAttached == 9)
												reportedAttached = 8;
											it.putExtra("Attached", reportedAttached);
											it.putExtra("remoteAttachPath", Return.substring(5));
											it.putExtra("phpIP", DQCService.myLocalPhpServer);
											mContext.sendBroadcast(it);
											Log.i("onMultipleSend: " + toidx);

											MyUtil.Sleep(1500);
										} catch (Exception e) {
										}
									}
								}
							}
						} else {
							Intent it = new Intent("com.dorranix.sdk.chat.smsFail");
							mContext.sendBroadcast(it);
						}
					}
				}).start();
			} catch (Exception e) {
			}
		} else {
			// Gives setRowId up to one second to supply row_id. If setRowId ran before the wait
			// began, that notify is lost and the full second elapses.
			synchronized (lock_200) {
				try {
					lock_200.wait(1000);
				} catch (Exception e) {
				}
			}

			// A -1 left by the last attachment upload reports smsFail, and no command is sent.
			if (uploadSuccess == -1) {
				Intent it = new Intent("com.dorranix.sdk.chat.smsFail");
				mContext.sendBroadcast(it);
			} else {
				if (multiple == false) {
					Intent it = new Intent("com.dorranix.sdk.chat.InternalCommand");
					it.putExtra("Command", 2);
					it.putExtra("my_idx", myidx);
					it.putExtra("to_idx", toidx);
					it.putExtra("row_id", row_id);
					it.putExtra("MsgText", mMsgText);
					int reportedAttached = mAttached;
					if (reportedAttached == 9)
						reportedAttached = 8;
					it.putExtra("Attached", reportedAttached);
					it.putExtra("remoteAttachPath", remoteAttachPath);
					it.putExtra("phpIP", DQCService.myLocalPhpServer);
					mContext.sendBroadcast(it);
				} else {
					// Group members are notified 0.5 s apart, skipping the sender.
					for (Integer toidx2 : sendeeAddressList) {
						int idx = toidx2;
						if (idx != myidx) {
							try {
								Intent it = new Intent("com.dorranix.sdk.chat.InternalCommand");
								it.putExtra("Command", 2);
								it.putExtra("to_idx", idx);
								it.putExtra("GroupID", mGroupID);
								it.putExtra("row_id", row_id);
								it.putExtra("MsgText", mMsgText);
								int reportedAttached = mAttached;
								if (reportedAttached == 9)
									reportedAttached = 8;
								it.putExtra("Attached", reportedAttached);
								it.putExtra("remoteAttachPath", remoteAttachPath);
								it.putExtra("phpIP", DQCService.myLocalPhpServer);
								mContext.sendBroadcast(it);
								Log.i("onMultipleSend: " + idx);

								MyUtil.Sleep(500);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shared by the dispatcher and the chunk, progress and join threads; both are reset at the
	 * start of each chunked upload.
	 */
	volatile int completeCount = 0, threadCount = 0;

	/**
	 * Static, so it is shared by all agents; getSentMsg stamps it onto the returned message.
	 */
	public static long sentTime;

	final Runnable mSendingThread = new Runnable() {
		@Override
		public void run() {
			UploadMessageToServer(false);
		}
	};

	/**
	 * Returns false for empty text with no attachment; otherwise returns true once the send thread
	 * starts, before any upload result is known.
	 */
	public boolean onSend(String msgtext, int attached, String srcAudioPath, String srcImagePath) {
		boolean rslt = false;

		// do not send empty message at any kind
		if (msgtext.length() != 0 || attached != 0) {
			if (mGroupID != 0)
				return onMultipleSend(msgtext, attached, srcAudioPath, srcImagePath);

			// truncate to at most 1277 UTF-8 bytes (non-ASCII counted as 3)
			try {
				// Characters are walked one at a time, counting 1 for ASCII and 3 for any other
				// character; once the count reaches 1277, the text is cut there and "..." is
				// appended. For example, 1276 ASCII characters followed by a non-ASCII one count
				// 1279, so that character is dropped and 1276 remain.
				if (msgtext.getBytes("UTF-8").length >= 1277) {
					int currutf8len = 0;
					for (int i = 0, charcount = 0; i < msgtext.length(); i++) {
						String msg = msgtext.substring(i, i + 1);
						int t = msg.getBytes("UTF-8").length;
						if (t == msg.length()) {
							charcount++;
							currutf8len++;
						} else {
							charcount++;
							currutf8len += 3;
						}

						if (currutf8len >= 1277) {
							if (currutf8len != 1277)
								charcount--;
							msgtext = msgtext.substring(0, charcount) + "...";
							break;
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
			}

			mMsgText = msgtext;
			mAttached = attached;

			mSrcAudioPath = srcAudioPath;
			mSrcImagePath = srcImagePath;

			Thread thr = new Thread(null, mSendingThread, "mSendingThread...");
			thr.start();

			rslt = true;
		}

		return rslt;
	}

	/**
	 * Needs sendeeAddressList from setAsGroup, and returns false if the group has no members or
	 * the message is empty. Truncation matches onSend.
	 */
	public boolean onMultipleSend(String msgtext, int attached, String srcAudioPath, String srcImagePath) {
		boolean rslt = false;

		// do not send empty message at any kind
		if (sendeeAddressList.size() != 0) {
			if (msgtext.length() != 0 || attached != 0) {
				// truncate to at most 1277 UTF-8 bytes (non-ASCII counted as 3)
				try {
					if (msgtext.getBytes("UTF-8").length >= 1277) {
						int currutf8len = 0;
						for (int i = 0, charcount = 0; i < msgtext.length(); i++) {
							String msg = msgtext.substring(i, i + 1);
							int t = msg.getBytes("UTF-8").length;
							if (t == msg.length()) {
								charcount++;
								currutf8len++;
							} else {
								charcount++;
								currutf8len += 3;
							}

							if (currutf8len >= 1277) {
								if (currutf8len != 1277)
									charcount--;
								msgtext = msgtext.substring(0, charcount) + "...";
								break;
							}
						}
					}
				} catch (UnsupportedEncodingException e1) {
				}

				mMsgText = msgtext;
				mAttached = attached;

				mSrcAudioPath = srcAudioPath;
				mSrcImagePath = srcImagePath;

				Thread thr = new Thread(new Runnable() {
					@Override
					public void run() {
						UploadMessageToServer(true);
					}
				}, "mMultipleSendingThread...");
				thr.start();

				rslt = true;
			}
		}

		return rslt;
	}

	/**
	 * Returns the stored message, or null, after setting its time to the static sentTime.
	 */
	public SMS getSentMsg() {
		if (msgsent != null)
			msgsent.time = sentTime;

		return msgsent;
	}

}
