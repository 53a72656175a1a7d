/*
 * Plays one video URL in a VideoView inside a VideoPlay activity. newInstance stores the URL in
 * the arguments and the context in a static field; onCreate copies the URL into the static url,
 * and onCreateView attaches the player listeners and calls play. play checks the URL on a worker
 * thread, then either starts the VideoView and sends NETWORK_CHECK to the activity's handler, or
 * shows a connection error and sends PROGRESS_STOP. newPlay switches to another episode, and the
 * completion listener moves the activity's episode index down by one and plays that entry.
 */
package com.jp.iptv.ui.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.VideoView;

import com.jp.iptv.GlobalApplication;
import com.jp.iptv.tools.LogUtil;
import com.jp.iptv.tools.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoPlaybackFragment extends Fragment {

	final static String TAG = VideoPlaybackFragment.class.getSimpleName();
	private static final String LOGTAG = VideoPlaybackFragment.class.getSimpleName();
	/**
	 * Static and shared: written by onCreate and newPlay, read later by play's worker thread.
	 */
	public static String url;
	private static Context mContext;

	/**
	 * Set in onCreate; the completion listener reaches the activity through instance().
	 */
	public static VideoPlaybackFragment instance = null;

	public static VideoPlaybackFragment instance() {
		return instance;
	}

	/**
	 * mContext must be a VideoPlay. PROGRESS_START is sent to it before the current playback stops.
	 */
	public void newPlay(String episodeUrl) {
		
		((VideoPlay)mContext).myHandler.sendEmptyMessage(VideoPlay.PROGRESS_START);

		// The current stream is stopped before url changes, because play reads the static url only
		// when its thread runs.
		videoView.stopPlayback();

		url = episodeUrl;
		// If play throws, the URL is loaded into the VideoView directly without the checkUrl test.
		try {
			play();
		} catch (NullPointerException e) {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
			e.printStackTrace();
		} catch (Exception e) {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
			e.printStackTrace();
		} catch (NoTokenException e) {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
			e.printStackTrace();
		}
	}

	/**
	 * Extends Throwable, not Exception, so the catch (Exception) clauses do not catch it and it
	 * needs its own clause.
	 */
	class NoTokenException extends Throwable {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The URL check runs off the UI thread; both outcomes are posted back through
	 * GlobalApplication.activity, which must be a VideoPlay for the casts.
	 */
	private void play() throws NullPointerException, Exception, NoTokenException {

		new Thread(new Runnable() {

			@Override
			public void run() {

				if (GlobalApplication.checkUrl(url)) {
					GlobalApplication.activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							videoView.setVideoURI(Uri.parse(url));
							videoView.start();
							((VideoPlay)GlobalApplication.activity).myHandler.sendEmptyMessage(GlobalApplication.NETWORK_CHECK);

						}
					});
				} else {
					GlobalApplication.activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Toast.makeText(GlobalApplication.activity, GlobalApplication.activity.getString(GlobalApplication.getResourcesString("connection_error")),
									Toast.LENGTH_LONG).show();
							((VideoPlay)GlobalApplication.activity).myHandler.sendEmptyMessage(VideoPlay.PROGRESS_STOP);

						}
					});
				}
			}
		}).start();

	}

	public static VideoPlaybackFragment newInstance(Context context, String url) {
		VideoPlaybackFragment fragmentFirst = new VideoPlaybackFragment();
		Bundle args = new Bundle();
		fragmentFirst.setArguments(args);
		// The URL goes into the same Bundle given to setArguments, and onCreate reads it back
		// under "url".
		args.putString("url", url);
		fragmentFirst.setArguments(args);

		mContext = context;
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mContext == null)
			mContext = this.getActivity();

		if (getArguments() != null) {
			// An empty string is used when the key is missing; without arguments, the url left by
			// an earlier instance stays.
			url = getArguments().getString("url", "");
		}

		instance = this;

	}

	VideoView videoView;

	/**
	 * Counts errors while the network is up; reset to 0 when the fifth one stops playback.
	 */
	private int errorCount = 0;

	@SuppressLint("NewApi")
	public void initListener() {
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

				// The index counts down: at 3 it becomes 2 and episode 2 is played; at 0 nothing
				// follows. Nothing is played here in DLNA mode.
				int index = ((VideoPlay)VideoPlaybackFragment.instance().getActivity()).getIndex();
				if (index > 0) {
					((VideoPlay)VideoPlaybackFragment.instance().getActivity()).setIndex(--index);
					if (!((VideoPlay)VideoPlaybackFragment.instance().getActivity()).isDlnaMode) {
						VideoPlaybackFragment.instance().newPlay(VideoPlay.mEpisodeData.get(index).getQuilityUrl());
					}
				}

			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Duration arrives in milliseconds; 5400000 becomes 5400 seconds.
				int time = mp.getDuration() / 1000;
				((VideoPlay)VideoPlaybackFragment.this.getActivity()).getLatesVideoTime(time);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean result = true;
				// With no network, playback stops at once and the offline message is shown
				// whatever the error count.
				if (!NetUtil.isNetAvailable(getActivity())) {
					try {
						if (mp.isPlaying())
							mp.stop();
					} catch (IllegalStateException ise) {
						LogUtil.e(LOGTAG, " ~~~~~ stop" + ise.getMessage());
					}
					VideoPlaybackFragment.this.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getActivity(), getString(GlobalApplication.getResourcesString("off_line")), Toast.LENGTH_LONG).show();
							if (videoView.isPlaying())
								videoView.stopPlayback();
							((VideoPlay)getActivity()).updateButtonState();
						}
					});

				} else if (errorCount < 4) {
					// Let the player retry a few times before giving up
					errorCount++;
					// Errors one to four return false; the fifth takes the branch below, stops
					// playback, shows the signal message and returns true.
					result = false;
				} else {
					try {
						if (mp.isPlaying())
							mp.stop();
					} catch (IllegalStateException ise) {
						LogUtil.e(LOGTAG, " ~~~~~ stop" + ise.getMessage());
					}
					VideoPlaybackFragment.this.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getActivity(), getString(GlobalApplication.getResourcesString("jpiptv_ad_signal_instability")), Toast.LENGTH_LONG)
									.show();
							if (videoView.isPlaying())
								videoView.stopPlayback();
							((VideoPlay)getActivity()).updateButtonState();
						}
					});
					errorCount = 0;
				}

				return result;
			}
		});
		// Only logs buffering and frame events; returning false leaves them to default handling.
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {

				switch (what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					LogUtil.d(LOGTAG, "videoView ~~~ START BUFFERING");
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					LogUtil.d(LOGTAG, "videoView ~~~ STOP BUFFERING");
					break;
				case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
					LogUtil.d(LOGTAG, "videoView ~~~ DROPING FRAMES");
					break;
				default:
					LogUtil.d(LOGTAG, "videoView ~~~ UNHANDLED: " + what + ":" + extra);
				}

				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(GlobalApplication.getResourcesLayout("vod_videoview"), container, false);

		videoView = (VideoView) rootView.findViewById(GlobalApplication.getResourcesId("videoView"));

		initListener();

		try {
			play();
		} catch (NullPointerException e) {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
			e.printStackTrace();
		} catch (Exception e) {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
			e.printStackTrace();
		} catch (NoTokenException e) {
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
			e.printStackTrace();
		}

		return rootView;
	}

	/**
	 * Reads the whole asset in 1 KB chunks and returns it as a string in the default charset, or
	 * null if opening or reading fails.
	 */
	protected String getActionTokenFromAssets(String tokenFileName) {

		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			InputStream is = getActivity().getAssets().open(tokenFileName, Context.MODE_PRIVATE);
			for (int length = 0; (length = is.read(buffer)) != -1;) {
				baos.write(buffer, 0, length);
			}
			baos.close();
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return new String(baos.toByteArray());

	}

}
