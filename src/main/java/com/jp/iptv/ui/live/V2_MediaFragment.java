/*
 * Plays a channel's stream through a bound MediaService onto a SurfaceView and reports playback
 * state back to the hosting LiveIPTV activity. onCreate binds the service on a worker thread, and
 * myBinder stays null until onServiceConnected stores it and registers myMediaEventListener. From
 * then on the listener callbacks drive playback: onPrepared starts play and decides whether the
 * stream has a seekable duration, and onError asks the activity to reload the channel up to a
 * limit. The static flags userPlay, playerPlay and systemPlay record who last asked to pause or
 * play, and Pause/Start pass all three to the binder. Runnables posted on the activity's myHandler
 * poll the position, retry the duration check and restart a stalled player.
 */
package com.jp.iptv.ui.live;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.bean.Channel;
import com.jp.iptv.service.MediaService;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;
import com.jp.iptv.tools.Util;

import java.util.ArrayList;

public class V2_MediaFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback {
	private static final String LOGTAG = V2_MediaFragment.class.getSimpleName();
	/**
	 * Set in onCreate, so instance() returns the most recently created fragment, or null before
	 * any has been created.
	 */
	public static V2_MediaFragment instance = null;
	public static V2_MediaFragment instance() {
		return instance;
	}
	/**
	 * Cast to LiveIPTV or Activity throughout, so it must be the hosting LiveIPTV; it is set by
	 * newInstance and onCreate, and by onStart and onResume when still null.
	 */
	private static Context myContext;
	public final static int PLAY_START 	 = 	1;
	/**
	 * Counts error reloads since the last successful prepare; onPrepared resets it, and so does
	 * the error path once it gives up.
	 */
	int errorCount = 0;
	private static SurfaceHolder mHolder;
	public static SurfaceView mSurface;
	public static MediaService.MyBinder myBinder;
	/**
	 * Group id copied from LiveIPTV.gid in onCreate; it selects the list that
	 * GlobalApplication.ChannelIndex indexes into.
	 */
	int gid = 0;
	/**
	 * Each flag is changed only by its own pause/play pair (User*, Player*, System*), and the
	 * binder's Check* methods receive all three together.
	 */
	public static boolean userPlay = true, playerPlay = false, systemPlay = false;
	public static boolean octoshapeReady = false;
	/**
	 * Position in milliseconds recorded on the previous playerCheck tick.
	 */
	private int playingCheckTime;
	
	View rootView;
	/**
	 * The channel index travels in the arguments under "index" and is copied into
	 * GlobalApplication.ChannelIndex by onCreate.
	 */
	public static V2_MediaFragment newInstance(Context context, int cid) {
		V2_MediaFragment fragmentFirst = new V2_MediaFragment();
		myContext = context;
		Bundle args = new Bundle();
		args.putInt("index", cid);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	public V2_MediaFragment() {
		LogUtil.v(LOGTAG, "~~~ myMediaFragment ~~~");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.v(LOGTAG, "~~~ onCreate ~~~");
		// Each new fragment takes its own activity, so a recreated screen is not left on the old one.
		myContext = getActivity();
		
		// Falls back to 0 when the arguments have no "index".
		GlobalApplication.ChannelIndex = getArguments().getInt("index",0);
		instance = this;
		////////////////// thread for MediaService ! //////////////////////////////////
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Binding happens on a worker thread, so code that runs right after onCreate may
				// still see myBinder as null.
				Intent bindIntent = new Intent(getActivity(),MediaService.class);
				getActivity().bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
			}
		}).start();
		LiveIPTV activity = (LiveIPTV) getActivity();
		gid = LiveIPTV.gid;
		// The first stall check runs 10 seconds from now.
		StartPlayerCheck();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.v(LOGTAG, "~~~ onCreateView ~~~");
		rootView = inflater.inflate(GlobalApplication.getResourcesLayout("live_surface"), null);
		mSurface = (SurfaceView) rootView.findViewById(GlobalApplication.getResourcesId("surfaceView1"));
		mHolder = mSurface.getHolder();
		mHolder.addCallback(this);
		// Below API level 11 a surface that MediaPlayer renders into needs the push-buffers type;
		// from API 11 the type is set automatically.
		if(!(Build.VERSION.SDK_INT >=11)) // api level < 11 HERE !
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		return rootView;
	}
	@Override
	public void onStart() {
		LogUtil.v(LOGTAG, "~~~ onStart ~~~");
		if(myContext == null)
			myContext = getActivity();
		// Before the service connects only systemPlay changes, because SystemPlay skips Start
		// while myBinder is null.
		SystemPlay();
		super.onStart();
	}
	@Override
	public void onResume() {
		LogUtil.v(LOGTAG, "~~~ onResume ~~~");
		if(myContext == null)
			myContext = getActivity();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		LogUtil.v(LOGTAG, "~~~ onPause ~~~");
		SystemPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtil.v(LOGTAG, "~~~ onStop ~~~");
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		LogUtil.v(LOGTAG, "~~~ onDestroyView ~~~");
		// The player is stopped and cleared before unbinding, while myBinder is still usable; it
		// is null while the service has not connected yet.
		if (myBinder != null) {
			myBinder.StopPlayer();
			myBinder.clearPlayer();
		}
		// Unbinding and then stopping the service ends it even though it was created by binding.
		getActivity().unbindService(connection);
		Intent stopIntent = new Intent(getActivity(), MediaService.class);
		getActivity().stopService(stopIntent);
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		// The runnables are removed so they do not post again to the activity's handler after the
		// fragment is gone.
		LogUtil.v(LOGTAG, "~~~ onDestroy ~~~");
		((LiveIPTV) myContext).myHandler.removeCallbacks(updateVideoTime);
		((LiveIPTV) myContext).myHandler.removeCallbacks(playerCheck);
		((LiveIPTV) myContext).myHandler.removeCallbacks(isVideochecking);
		
		super.onDestroy();
	}
	/**
	 * Cancels a pending duration check so one started for the old channel does not report on the
	 * new one, then stops the player; if the stop throws IllegalStateException the player is
	 * cleared instead.
	 */
	public void changeChannel() {
		((LiveIPTV) myContext).myHandler.removeCallbacks(isVideochecking);
		try {
			myBinder.CheckStopPlayer(userPlay,playerPlay,systemPlay);
		} catch (IllegalStateException e) {
			myBinder.clearPlayer();
		}
		changeChannelNext();
	}
	/**
	 * A disconnect leaves myBinder holding the last binder.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myBinder = (MediaService.MyBinder) service;
			// From here the service reports player events through myMediaEventListener.
			myBinder.addListener(myMediaEventListener);
		}
	};
	public MediaService.MediaEventListener myMediaEventListener = new MediaService.MediaEventListener() {

		@Override
		public void onVideoSizeChanged(int width, int height) {
			// The surface is resized to the new video size using LiveIPTV.calculateInSampleSize.
			mSurface.setLayoutParams(LiveIPTV.calculateInSampleSize(width, height, mSurface.getLayoutParams()));
		}
		
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// onStopTrackingTouch set playerPlay to false before seeking, so this sets it back and
			// resumes.
			PlayerPlay();
		}
		@Override
		public void onCompletion(int playerType,MediaPlayer mp) {
			switch (playerType) {
			case MediaService.TYPE_HLS:		try {
														LogUtil.d(LOGTAG, "HLS ~~~ onCompletion");
														PlayerPause();
														// A duration of 0 means a live stream has ended, so
														// the same channel URL is loaded again; a stream
														// with a duration only stays paused.
														if(mp.getDuration() == 0) {
															ArrayList<Channel> myGroupChannelList = GlobalApplication.getMyGroupChannelList(gid);
															String url = myGroupChannelList.get(GlobalApplication.ChannelIndex).getQuilityUrl();
															Uri uri = Uri.parse(url);
															playStreamHLS(uri);
														}
													}catch (Exception e) {
														LogUtil.e(LOGTAG, "HLS ~~~ onCompletion ~~~ " + e.getMessage());
													}
													break;
			default:
				break;
			}		
		}
		@Override
		public void onError(int playerType,MediaPlayer mp, int what,int extra) {

			
			switch (playerType) {///////// stream type select
			case MediaService.TYPE_HLS:
				// The failed player is stopped if playing, then reset and released before the
				// channel is reloaded.
				playerPlay = false;
				try {
					if(mp.isPlaying()){
						mp.stop();
					}
				}catch (IllegalStateException e) {
					LogUtil.e(LOGTAG, "HLS ~~~~~ stop"+e.getMessage());
				}
				mp.reset();
				if (mp != null) {
				mp.release();
				}
				
				System.gc();
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Values 0 to 5 each reload the current channel, so six reloads are tried; on the
				// seventh error in a row a toast is shown, PROGRESS_STOP is sent and the count
				// starts over.
				if(errorCount < 6){
			    	((LiveIPTV) myContext).changeChannel(GlobalApplication.ChannelIndex);
					errorCount++;
				}else{
					((Activity) myContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myContext, GlobalApplication.getResourcesString("signal_instability"), Toast.LENGTH_LONG).show();
							((LiveIPTV) myContext).myHandler.sendEmptyMessage(LiveIPTV.PROGRESS_STOP);
						}
					});
					errorCount = 0;
				}
				break;
			// Same teardown and retry as the HLS branch, except that playerPlay is left unchanged.
			case MediaService.TYPE_OCTOSHAPE:
				LogUtil.e(LOGTAG, "Octoshape~~~ ErrorCode : "+what+"  extra  : "+extra);

				try {
					if(mp.isPlaying()){
						mp.stop();
					}
				}catch (IllegalStateException e) {
					LogUtil.e(LOGTAG, "Octoshape ~~~ stop"+e.getMessage());
				}
				mp.reset();
				if (mp != null) {
				mp.release();
				}
				Runtime.getRuntime().gc();
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if(errorCount < 6){
			    	((LiveIPTV) myContext).changeChannel(GlobalApplication.ChannelIndex);
					errorCount++;
				}else{
					((Activity) myContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(myContext, GlobalApplication.getResourcesString("signal_instability"), Toast.LENGTH_LONG).show();
							((LiveIPTV) myContext).myHandler.sendEmptyMessage(LiveIPTV.PROGRESS_STOP);
						}
					});
					errorCount = 0;
				}
				break;
			default:
				break;
			}
		}
		@Override
		public void onInfo(int playerType, MediaPlayer mp, int what, int extra) {
			// Info events are only logged, per stream type.
			switch (playerType) {///////// stream type select
			case MediaService.TYPE_HLS:
				switch (what) {
				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: LogUtil.d("MediaPlayer", "HLS ~~~ DROPING FRAMES");
									break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_START: LogUtil.d("MediaPlayer", "HLS ~~~ START BUFFERING");
								 							 break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END: LogUtil.d("MediaPlayer", "HLS ~~~ STOP BUFFERING");
														   break;
				default:
					LogUtil.d("MediaPlayer", "HLS ~~~ UNHANDLED: " + what + ":" + extra);
					break;
				}
				break;
			case MediaService.TYPE_OCTOSHAPE:
				switch (what) {
				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: LogUtil.d(LOGTAG, "Octoshape ~~~ DROPING FRAMES");
									break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_START: LogUtil.d(LOGTAG, "Octoshape ~~~ START BUFFERING");
								 							 break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END: LogUtil.d(LOGTAG, "Octoshape ~~~ STOP BUFFERING");
														   break;
				default:
					LogUtil.d(LOGTAG, "Octoshape ~~~ UNHANDLED: " + what + ":" + extra);
					break;
				}
				break;
			default:
				break;
			}
		}
		
		@Override
		public void onPrepared(int playerType, MediaPlayer mp) {
			switch (playerType) {///////// stream type select
			case MediaService.TYPE_HLS:
				LogUtil.d(LOGTAG, "HLS ~~~ PLAYER READY  Time : "+mp.getDuration());
				break;
			case MediaService.TYPE_OCTOSHAPE:
				LogUtil.d(LOGTAG, "Octoshape ~~~ PLAYER READY  Time : "+mp.getDuration());
				break;
			default:
				break;
			}
			// A duration greater than 0 and at most 14,400,000 ms (four hours) counts as a video
			// with a seek range, e.g. 5,400,000 ms gives time 5400 seconds; 0, -1 or anything
			// longer is handled as live and rechecked each second by isVideochecking.
			if(mp.getDuration() != 0 && mp.getDuration() <= 14400000 && mp.getDuration() != -1) {
				int time = mp.getDuration() / 1000;
				((LiveIPTV) myContext).isVideo(true, time, V2_MediaFragment.this);
				((LiveIPTV) myContext).myHandler.post(updateVideoTime);
			}
			else {
				((LiveIPTV) myContext).isVideo(false, 0, null);
				((LiveIPTV) myContext).myHandler.postDelayed(isVideochecking, 1000);
			}

			((LiveIPTV) myContext).videoControl();
			// Sets playerPlay and starts playback if the binder's flag check allows it.
			PlayerPlay();

			try {
				// Waits half a second on the calling thread before telling the activity to stop
				// its progress indicator.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A successful prepare ends the error streak.
			errorCount = 0; 
			Message message = new Message();
			message.what = LiveIPTV.PROGRESS_STOP;
			((LiveIPTV) myContext).myHandler.sendMessage(message);
		}
		@Override
		public void onBufferingUpdate(int playerType, MediaPlayer mp, int percent) {
			switch (playerType) {///////// stream type select
			case MediaService.TYPE_HLS:
				LogUtil.d("MediaPlayer", "HLS ~~~ PLAYER BUFFERING "+percent+"%");
				break;
			case MediaService.TYPE_OCTOSHAPE:
				LogUtil.d("MediaPlayer", "Octoshape~~~ PLAYER BUFFERING "+percent+"%");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only ever cleared in this class; while true, Pause and Start forward to the binder only in
	 * the cases their conditions allow, and playerCheck skips its stall check.
	 */
	public boolean isRtmp = false;

	/**
	 * Number of consecutive playerCheck ticks on which the position has not moved.
	 */
	private int playingCheckTimeErr = 0;
	/**
	 * Shows the position in seconds and reposts itself each second only while neither DLNA nor TV
	 * mode is on; turning either on, or an exception, ends the loop.
	 */
	private Runnable updateVideoTime = new Runnable() {
		public void run() {
			try {
				int p = myBinder.getCurrentPosition()/1000;
				if(!LiveIPTV.isDlnaMode && !LiveIPTV.isTVMode) {
					((LiveIPTV) myContext).setVideoTime(p, Util.secToTime(p));
					((LiveIPTV) myContext).myHandler.postDelayed(updateVideoTime, 1000);
				}
			} catch (NullPointerException ne) {
				LogUtil.e(LOGTAG, "updateVideoTime ~~~~~ null"+ne.getMessage());
			} catch (IllegalStateException e) {
				LogUtil.e(LOGTAG, "~~~ updateVideoTime ~~~"+e.getMessage());
			}
		}
	};
	

	int checkcount = 0;
	/**
	 * Retries the duration test from onPrepared once a second; checkcount is reset on success or
	 * on an exception, and after thirty failed checks the next run resets it and stops reposting.
	 */
	private Runnable isVideochecking = new Runnable() {
		@Override
		public void run() {
			if(checkcount < 30) {
				try {
					if(myBinder.getDuration() != 0 && myBinder.getDuration() <= 14400000 && myBinder.getDuration() != -1) {
						int time = myBinder.getDuration() / 1000;
						((LiveIPTV) myContext).isVideo(true, time, V2_MediaFragment.this);
						((LiveIPTV) myContext).myHandler.post(updateVideoTime);
						checkcount = 0;
					}
					else {
						checkcount++;
						((LiveIPTV) myContext).myHandler.postDelayed(this, 1000);
					}
				} catch (NullPointerException ne) {
					LogUtil.e(LOGTAG, "checkVideoRunnable ~~~~~ null"+ne.getMessage());
					checkcount = 0;
				} catch (IllegalStateException e) {
					LogUtil.e(LOGTAG, "~~~ checkVideoRunnable ~~~"+e.getMessage());
					checkcount = 0;
				}
			}
			else {
				checkcount = 0;
			}
		}
	};
	///////////////// Change Channel Start  /////////////////////////////////////////////////////////
	private synchronized void changeChannelNext() {
		// PROGRESS_START is sent to the activity's handler before the old player is cleared.
		Message message = new Message();
		// PROGRESS_START is sent before the old player is cleared.
		message.what = LiveIPTV.PROGRESS_START;
		((LiveIPTV) myContext).myHandler.sendMessage(message);
		
		myBinder.clearPlayer();
		if(isRtmp){
			isRtmp = false;
		}
		

		// An index past the end wraps to the first channel, e.g. with five channels an index of 5
		// becomes 0.
		if(GlobalApplication.getMyGroupChannelList(gid).size() <= GlobalApplication.ChannelIndex){
			GlobalApplication.ChannelIndex = 0;
		}
		Channel ch = GlobalApplication.getMyGroupChannelList(gid).get(GlobalApplication.ChannelIndex);
		final String url = ch.getQuilityUrl();
		// Without a network only a toast and PROGRESS_STOP are shown, and the title is still
		// updated below.
		if(NetUtil.isNetAvailable(myContext)) {
			if(!ch.isActive) {
				((LiveIPTV) myContext).myHandler.sendEmptyMessage(LiveIPTV.CHANNEL_NOT_ACTIVE);
			}
			else {
				// GlobalApplication.checkUrl runs on a worker thread; if it passes the stream
				// starts and NETWORK_CHECK is sent, otherwise the surface is reset and a
				// connection error is shown.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if(GlobalApplication.checkUrl(url)) {
							Uri uri = Uri.parse(url);
							playStreamHLS(uri);
							((LiveIPTV) myContext).myHandler.sendEmptyMessage(GlobalApplication.NETWORK_CHECK);
						} else {
							initSurfaceView();
							((Activity) myContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(myContext, GlobalApplication.getResourcesString("connection_error"), Toast.LENGTH_LONG).show();
									((LiveIPTV) myContext).myHandler.sendEmptyMessage(LiveIPTV.PROGRESS_STOP);
								}
							});
						}
					}
				}).start();
			}
		}
		else {
			((Activity) myContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(myContext, GlobalApplication.getResourcesString("signal_instability"), Toast.LENGTH_LONG).show();
					((LiveIPTV) myContext).myHandler.sendEmptyMessage(LiveIPTV.PROGRESS_STOP);
				}
			});
		}
		((LiveIPTV) myContext).setChannelTitle(GlobalApplication.ChannelIndex);
	}
	/**
	 * Resizes the surface to the binder's current video size; a missing binder or a player without
	 * a size is only logged.
	 */
	public void LayoutReset() {
		try {
			mSurface.setLayoutParams(LiveIPTV.calculateInSampleSize(myBinder.getWidth(), myBinder.getHeight(), mSurface.getLayoutParams()));
		} catch (IllegalStateException e) {
			LogUtil.e(LOGTAG, "~~~~~~ LayoutReset() " + e.getMessage());
		} catch (NullPointerException e) {
			LogUtil.e(LOGTAG, "~~~~~~ LayoutReset() " + e.getMessage());
		}
	}
	/**
	 * The player is cleared first, and the display is attached before playStreamHLS so the new
	 * player renders into this surface; failures after clearing are only logged.
	 */
	protected void playStreamHLS(Uri mediaUrl) {
		myBinder.clearPlayer();

		try {
			initSurfaceView();
			myBinder.setDisplay(mHolder);
			myBinder.playStreamHLS(mediaUrl);
		} catch (Exception e) {	
			LogUtil.e(LOGTAG, "HLS ~~~ Error preparing MediaPlayer ~~~ "+e.getMessage());
		}
	}

	/**
	 * Pauses as the user if playing, then makes the surface transparent and on top so it no longer
	 * shows video.
	 */
	public void change2DlnaMode() {
		try {
			if(myBinder.isPlay())
				UserPause();
		} catch (IllegalStateException e) {
			LogUtil.e(LOGTAG, "~~~ changeChannel ~~~"+e.getMessage());
		}		
		clearSurfaceView();
	}
	/**
	 * Puts the surface above the window and makes it transparent.
	 */
	public void clearSurfaceView() {
		if(isRtmp)
			isRtmp = false;
		mSurface.setZOrderOnTop(true);
		mHolder.setFormat(PixelFormat.TRANSPARENT);
	}
	/**
	 * Starts from the cleared state, then puts the surface back behind the window and makes it
	 * opaque for video.
	 */
	public void initSurfaceView() {
		clearSurfaceView();
		mSurface.setZOrderOnTop(false);
		mHolder.setFormat(PixelFormat.OPAQUE);
	}
	
	/**
	 * Each pause/play pair below sets its own flag and then calls Pause or Start, but only when
	 * the service is connected.
	 */
	public void SystemPause() {
		systemPlay = false;
		if(myBinder != null)
			Pause();
	}

	public void SystemPlay() {
		systemPlay = true;
		if(myBinder != null)
			Start();
	}
	
	public void PlayerPause() {
		playerPlay = false;
		if(myBinder != null)
			Pause();
	}

	public void PlayerPlay() {
		playerPlay = true;
		if(myBinder != null)
			Start();
	}
	
	public void UserPause() {
		userPlay = false;
		if(myBinder != null)
			Pause();
	}

	public void UserPlay() {
		userPlay = true;
		if(myBinder != null)
			Start();
	}

	/**
	 * Clears playerPlay, stops if playing and releases the player through clearPlayer.
	 */
	void stop() {
		playerPlay = false;
		try {
			if(myBinder.isPlay()){
				myBinder.StopPlayer();
			}
		}catch (IllegalStateException e) {
			LogUtil.e(LOGTAG, "HLS ~~~~~ stop"+e.getMessage());
		}
		myBinder.clearPlayer();
		
		System.gc();
		Runtime.getRuntime().gc();
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * With isRtmp false the pause is always forwarded; with isRtmp true it is forwarded only when
	 * all three flags are true.
	 */
	public synchronized void Pause() {
			if(!isRtmp || (userPlay && playerPlay && systemPlay)) {
				try {
					myBinder.CheckPausePlayer(userPlay,playerPlay,systemPlay);
				} catch (IllegalStateException e) {
					LogUtil.e(LOGTAG, "~~~~~ Pause"+e.getMessage());
				}
		}
	}
	
	/**
	 * With isRtmp false the start is always forwarded; with isRtmp true it is forwarded only when
	 * at least one flag is false.
	 */
	public synchronized void Start() {
			if(!isRtmp || (!userPlay || !playerPlay || !systemPlay)){
				try {
					myBinder.CheckStartPlayer(userPlay,playerPlay,systemPlay);
				} catch (IllegalStateException e) {
					LogUtil.e(LOGTAG, "~~~~~ Start" + e.getMessage());
				}
		}
	}
	
	/**
	 * Returns false until the service has connected.
	 */
	public boolean isPlay() {
		if(myBinder != null)
			return myBinder.isPlay();
		else
			return false;		
	}

	private Runnable playerCheck;
	/**
	 * After the first 10 seconds it runs every second and always reposts itself. While playing
	 * with isRtmp false, a position equal to the previous tick raises playingCheckTimeErr; with it
	 * at 0, 1, 2 it rises to 1, 2, 3, and on the fourth unchanged tick in a row (count 3, more
	 * than 2) the player is stopped, replaced and the channel reloaded.
	 */
	private void StartPlayerCheck() { // came into force 10 second
		if(myContext != null)
			((LiveIPTV) myContext).myHandler.postDelayed(playerCheck = new Runnable() {
				@Override
				public void run() {
					if(isPlay() && !isRtmp){
						try {
							if(playingCheckTime == myBinder.getCurrentPosition()){
								if(playingCheckTimeErr > 2) {
									playerPlay = false;
									try {
										if(myBinder.isPlay()){
											myBinder.CheckStopPlayer(userPlay, playerPlay, systemPlay);
										}
									}catch (IllegalStateException e) {
										LogUtil.e(LOGTAG, "myHandlerPlayingTimeCheaking ~~~~~ stop"+e.getMessage());
									}
									// A new player is requested before the activity reloads the
									// current channel.
									myBinder.getNewPlayer();
									((LiveIPTV) myContext).changeChannel(GlobalApplication.ChannelIndex);
									((Activity) myContext).runOnUiThread(new Runnable() {
										@Override
										public void run() {
											((LiveIPTV) myContext).myHandler.sendEmptyMessage(LiveIPTV.PROGRESS_STOP);
										}
									});
									// The stall count starts over after a restart, as it does
									// whenever the position moves.
									playingCheckTimeErr = 0;
								}else
									playingCheckTimeErr++;
							}else
								playingCheckTimeErr =0;
						} catch (NullPointerException ne) {
							LogUtil.e(LOGTAG, "StartPlayerCheck ~~~~~ null"+ne.getMessage());
						} catch (Exception e) {
							LogUtil.e(LOGTAG, "StartPlayerCheck ~~~~~ " + e.getMessage());
						}
						// Stores this tick's position so the next tick can compare against it.
						// This runs even after an exception in the check above, and a player in a
						// state without a position keeps the last one.
						try {
							playingCheckTime = myBinder.getCurrentPosition();
						} catch (Exception e) {
							LogUtil.e(LOGTAG, "StartPlayerCheck ~~~~~ " + e.getMessage());
						}
					}
					((LiveIPTV) myContext).myHandler.postDelayed(this, 1000);
				}
			}, 10000);
	}
	/**
	 * Updates the time label for every progress change, whether from the user or from code.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		((LiveIPTV) myContext).setVideoTime(progress, Util.secToTime(progress));
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		PlayerPause();
		myBinder.seekTo(seekBar.getProgress() * 1000);
	}

	/**
	 * The surface callbacks only log, and the display is attached in playStreamHLS.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.v(LOGTAG, "~~~ surfaceCreated ~~~");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		LogUtil.v(LOGTAG, "~~~ surfaceChanged ~~~");
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtil.v(LOGTAG, "~~~ surfaceDestroyed ~~~");
	}

}
