/*
 * Runs one Android MediaPlayer inside a bound service and lets clients drive it through the
 * binder. The player, the current stream type and the single event listener are static, so every
 * service instance and binder shares them. onCreate builds or resets the player through
 * startThread, and onDestroy releases it through stopThread. A play method records the stream
 * type, resets the player, sets the data source and prepares it asynchronously. The static
 * callback objects then forward each player event to the listener, tagged with that type.
 */
package com.jp.iptv.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.view.SurfaceHolder;

import com.jp.iptv.tools.LogUtil;

import java.io.IOException;

public class MediaService extends Service {
	/**
	 * These two values are what the listener receives as msgDest; the typed callbacks forward an
	 * event only when myMediaType equals one of them.
	 */
	public static final int TYPE_HLS=51;
	public static final int TYPE_OCTOSHAPE=52;
	
	private static final String LOGTAG = MediaService.class.getSimpleName();
	/**
	 * Static, so it is shared across service instances; it is null after a release until
	 * startThread creates a new one.
	 */
	private static MediaPlayer myMediaPlayer;
	/**
	 * Only one listener is held, and addListener overwrites the previous one.
	 */
	private static MediaEventListener myMediaListener;
	private MyBinder mBinder = new MyBinder();
	/**
	 * Starts at 0, which matches neither type, so completion, error, info, prepared and buffering
	 * events reach no listener until a play method has run.
	 */
	private static int myMediaType = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder instance.
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Creating the player here lets a bound client use the binder before any play method.
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unInit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	
	private void init(){
		startThread();
	}
	
	private void unInit(){
		stopThread();
	}
	
	public class MyBinder extends Binder {
		MediaService getService() {
			return MediaService.this;
		}

		/**
		 * Releases the old player on a background thread, waits 100 ms, drops the reference and
		 * builds a fresh player through startThread; when no player exists it only creates one.
		 */
		public void getNewPlayer(){
			if (myMediaPlayer != null) {				
				// The local copy is needed because myMediaPlayer is set to null below while the
				// thread still releases the old instance.
				final MediaPlayer needRelease = myMediaPlayer;//暫存
				new Thread(new Runnable() {										
					@Override
					public void run() {			
						try{
							needRelease.release();
						}catch(Exception eg){
							LogUtil.e(LOGTAG, "myHandlerPlayingTimeCheaking ~~~~~ needRelease"	+ eg.getMessage());
						}
					}
				}).start();		
				
				// give the release thread a moment before dropping the reference
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				myMediaPlayer = null;
				Runtime.getRuntime().gc();
			}
			
			startThread();			
		}
		
		/**
		 * Returns false when there is no player or when isPlaying throws IllegalStateException.
		 */
		public boolean isPlay() throws IllegalStateException{
			if (myMediaPlayer != null){
				try{
					return myMediaPlayer.isPlaying();
				}catch(IllegalStateException e){
					LogUtil.e(LOGTAG, "~~~~~ isPlay" + e.getMessage());
				}
			}
			return false;
		}
		
		/**
		 * Stops when the player is playing or when any flag is false; for example, flags true,
		 * false, true stop even a paused player, while all true with a paused player do nothing.
		 */
		public void CheckStopPlayer(boolean userPlay, boolean playerPlay, boolean systemPlay) throws IllegalStateException{
			if (myMediaPlayer != null){
				if(myMediaPlayer.isPlaying()||!userPlay||!playerPlay||!systemPlay){
					myMediaPlayer.stop();
				}
			}
		}
		
		/**
		 * Pauses only when at least one flag is false and the player is currently playing.
		 */
		public void CheckPausePlayer(boolean userPlay, boolean playerPlay, boolean systemPlay) throws IllegalStateException{
			if (myMediaPlayer != null){
				if((!userPlay||!playerPlay||!systemPlay)){
					if(myMediaPlayer.isPlaying()){
						myMediaPlayer.pause();
					}
				}
			}
		}
		
		/**
		 * All three flags must be true and the player must not already be playing.
		 */
		public void CheckStartPlayer(boolean userPlay, boolean playerPlay, boolean systemPlay) throws IllegalStateException{
			if (myMediaPlayer != null && userPlay && playerPlay && systemPlay && !myMediaPlayer.isPlaying()){				
				myMediaPlayer.start();
			}
		}
		
		/**
		 * There is no null check, so this and the next three getters throw NullPointerException
		 * when no player exists.
		 */
		public int getWidth() throws IllegalStateException, NullPointerException {
			return myMediaPlayer.getVideoWidth();
		}

		public int getHeight() throws IllegalStateException, NullPointerException{
			return myMediaPlayer.getVideoHeight();
		}
		
		public int getDuration() throws IllegalStateException, NullPointerException{
			return myMediaPlayer.getDuration();
		}
		
		public int getCurrentPosition() throws IllegalStateException, NullPointerException{
			return myMediaPlayer.getCurrentPosition();
		}
			
		/**
		 * Releases on the calling thread, unlike getNewPlayer; setDisplay or a play method creates
		 * a new player afterwards.
		 */
		public void clearPlayer(){
			if(myMediaPlayer!=null){
				myMediaPlayer.release();
				myMediaPlayer = null;
				Runtime.getRuntime().gc();
			}
		}
		
		/**
		 * Stops only a playing player; an IllegalStateException from an invalid player state is
		 * logged and swallowed.
		 */
		public void StopPlayer() {
			if (myMediaPlayer != null) {
				try{
					if (myMediaPlayer.isPlaying()) {//stop
						myMediaPlayer.stop();
					}
				}catch(IllegalStateException e){
					LogUtil.e(LOGTAG, "~~~~~ onDestroyView" + e.getMessage());
				}
			}
		}
		
		public void seekTo(int time){
			myMediaPlayer.seekTo(time);
		}
		
		/**
		 * Swaps the listener and reattaches the same static callbacks that startThread already
		 * sets, so events keep flowing after the player is recreated.
		 */
		public void addListener(MediaEventListener mylistener){
			myMediaListener = mylistener;
			myMediaPlayer.setOnVideoSizeChangedListener(myOnVideoSizeChangedListener);
			myMediaPlayer.setOnCompletionListener(myOnCompletionListener);
			myMediaPlayer.setOnErrorListener(myOnErrorListener);
			myMediaPlayer.setOnInfoListener(myOnInfoListener);
			myMediaPlayer.setOnPreparedListener(myOnPreparedListener);
			myMediaPlayer.setOnBufferingUpdateListener(myOnBufferingUpdateListener);
			myMediaPlayer.setOnSeekCompleteListener(myOnSeekCompleteListener);
		}
		
		public void setDisplay(SurfaceHolder mHolder) {		
			// With no player, it creates one and waits 500 ms before attaching the surface.
			if (myMediaPlayer == null) {
				startThread();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			myMediaPlayer.setDisplay(mHolder);
		}
		
		
		public void playStreamOctoshape(Uri mediaUrl) throws IllegalArgumentException, SecurityException,IllegalStateException, IOException{			
			// The type is set before the player is reset and prepared, so every callback from this
			// stream is tagged TYPE_OCTOSHAPE.
			myMediaType = TYPE_OCTOSHAPE;
			startThread();
			myMediaPlayer.setDataSource(getApplicationContext(), mediaUrl);
			// prepareAsync returns at once; readiness arrives later through the OnPreparedListener
			// and is passed on to the listener.
			myMediaPlayer.prepareAsync();
		}
		
		public void playStreamHLS(Uri mediaUrl) throws IllegalArgumentException, SecurityException,IllegalStateException, IOException{
			// Same as playStreamOctoshape, but callbacks are tagged TYPE_HLS.
			myMediaType = TYPE_HLS;
			startThread();
			myMediaPlayer.setDataSource(getApplicationContext(), mediaUrl);
			myMediaPlayer.prepareAsync();
		}		
	}
	
	/**
	 * Reuses an existing player; reset discards any data source, and all seven callbacks are
	 * attached again each time.
	 */
	private void startThread(){
		LogUtil.d(LOGTAG, "start MediaService");
		if (myMediaPlayer == null) {
			myMediaPlayer = new MediaPlayer();
		}

		myMediaPlayer.reset();
		myMediaPlayer.setOnVideoSizeChangedListener(myOnVideoSizeChangedListener);
		myMediaPlayer.setOnCompletionListener(myOnCompletionListener);
		myMediaPlayer.setOnErrorListener(myOnErrorListener);		
		myMediaPlayer.setOnInfoListener(myOnInfoListener);
		myMediaPlayer.setOnPreparedListener(myOnPreparedListener);
		myMediaPlayer.setOnBufferingUpdateListener(myOnBufferingUpdateListener);
		myMediaPlayer.setOnSeekCompleteListener(myOnSeekCompleteListener);
		LogUtil.d(LOGTAG, "start MediaService finish");
	}
	
	/**
	 * When no player exists, this only clears the reference and requests garbage collection.
	 */
	private void stopThread(){
		LogUtil.w(LOGTAG, "stop MediaService");
		LogUtil.w(LOGTAG, "stop MediaService finish");
		if (myMediaPlayer != null)
			myMediaPlayer.release();
		myMediaPlayer = null;
		Runtime.getRuntime().gc();
	}
	
	/**
	 * The callbacks read the static listener and type when an event fires, so a listener set after
	 * prepareAsync still gets every event.
	 */
	static MediaPlayer.OnVideoSizeChangedListener myOnVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			if(myMediaListener!=null){
				myMediaListener.onVideoSizeChanged(mp.getVideoWidth(), mp.getVideoHeight());
			}
		}
	};
    
	/**
	 * The event is dropped when no listener is set or when the type is neither constant.
	 */
	static MediaPlayer.OnCompletionListener  myOnCompletionListener = new MediaPlayer.OnCompletionListener  (){
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(myMediaListener!=null){
				switch(myMediaType){
				case TYPE_HLS:
					LogUtil.d(LOGTAG, "HLS ~~~ onCompletion");
					myMediaListener.onCompletion(TYPE_HLS,mp);
					break;
				case TYPE_OCTOSHAPE:
					LogUtil.d(LOGTAG, "Octoshape ~~~ onCompletion");
					myMediaListener.onCompletion(TYPE_OCTOSHAPE,mp);
					break;
				}
			}
		}
	};
	
	/**
	 * Returning true tells MediaPlayer the error was handled, so no completion callback follows
	 * it.
	 */
	static MediaPlayer.OnErrorListener myOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int ErrorCode, int extra) {
			if(myMediaListener!=null){
				switch(myMediaType){
				case TYPE_HLS:
					LogUtil.e(LOGTAG, "HLS ~~~ ErrorCode : " +ErrorCode +"  extra  : " + extra);
					myMediaListener.onError(TYPE_HLS,mp,ErrorCode,extra);
					break;
				case TYPE_OCTOSHAPE:
					LogUtil.e(LOGTAG, "Octoshape ~~~ ErrorCode : " +ErrorCode +"  extra  : " + extra);
					myMediaListener.onError(TYPE_OCTOSHAPE ,mp,ErrorCode,extra);
					break;
				}
			}
			return true;
		}
	};
	
	/**
	 * Returns true whether or not a listener is registered.
	 */
	static MediaPlayer.OnInfoListener myOnInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if(myMediaListener!=null){
				switch(myMediaType){
				case TYPE_HLS:
					LogUtil.d(LOGTAG, "HLS ~~~ onInfo");
					myMediaListener.onInfo(TYPE_HLS ,mp,what,extra);
					break;
				case TYPE_OCTOSHAPE:
					LogUtil.d(LOGTAG, "Octoshape ~~~ onInfo");
					myMediaListener.onInfo(TYPE_OCTOSHAPE ,mp,what,extra);
					break;
				}
			}
			return true;
		}
	};
	
	static MediaPlayer.OnPreparedListener myOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if(myMediaListener!=null){
				switch(myMediaType){
				case TYPE_HLS:
					LogUtil.d(LOGTAG, "HLS ~~~ onCompletion");
					myMediaListener.onPrepared(TYPE_HLS,mp);
					break;
				case TYPE_OCTOSHAPE:
					LogUtil.d(LOGTAG, "Octoshape ~~~ onCompletion");
					myMediaListener.onPrepared(TYPE_OCTOSHAPE,mp);
					break;
				}
			}
		}
	};
	
	/**
	 * percent is forwarded unchanged from MediaPlayer.
	 */
	static MediaPlayer.OnBufferingUpdateListener myOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if(myMediaListener!=null){
				switch(myMediaType){
				case TYPE_HLS:
					LogUtil.d(LOGTAG, "HLS ~~~ onBufferingUpdate");
					myMediaListener.onBufferingUpdate(TYPE_HLS,mp,percent);
					break;
				case TYPE_OCTOSHAPE:
					LogUtil.d(LOGTAG, "Octoshape ~~~ onBufferingUpdate");
					myMediaListener.onBufferingUpdate(TYPE_OCTOSHAPE,mp,percent);
					break;
				}
			}
		}
	};
	
	/**
	 * Like the size-change callback, this is forwarded without checking myMediaType.
	 */
	static MediaPlayer.OnSeekCompleteListener myOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if(myMediaListener!=null){
				myMediaListener.onSeekComplete(mp);
			}
		}
	};
	/**
	 * The typed methods receive TYPE_HLS or TYPE_OCTOSHAPE as msgDest, while the size and seek
	 * callbacks carry no type.
	 */
	public interface MediaEventListener{
	    void onVideoSizeChanged(int width,int height);
		void onCompletion(int msgDest,MediaPlayer mp);
		void onError(int msgDest,MediaPlayer mp,int ErrorCode ,int extra);
		void onInfo(int msgDest,MediaPlayer mp,int what ,int extra);
		void onPrepared(int msgDest,MediaPlayer mp);
		void onBufferingUpdate(int msgDest,MediaPlayer mp,int percent);
		void onSeekComplete(MediaPlayer mp);
	}
	
}
