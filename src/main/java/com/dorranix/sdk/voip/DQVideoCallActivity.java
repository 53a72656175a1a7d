/*
 * Shows the remote video and the local camera preview during a call and keeps both surfaces
 * attached to the call core. init binds the two surfaces to AndroidVideoWindowImpl, whose listener
 * hands each surface to the core once it is ready. It then sizes the preview, starts the
 * orientation listener, takes a screen wake lock and, if given a text view, starts a stats refresh
 * once a second. The lifecycle callbacks switch the camera, wake lock, keyguard and GL rendering
 * on and off in pairs. Orientation readings are rounded to 90-degree steps, stored in the static
 * angle and sent to the core after a one-second delay.
 */
package com.dorranix.sdk.voip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorranix.sdk.Log;
import com.dorranix.sdk.Util;
import com.dorranix.sdk.video.AndroidVideoWindowImpl;
import com.dorranix.sdk.video.AndroidVideoWindowImpl.VideoWindowListener;
import com.dorranix.sdk.voip.core.VideoSize;
import com.dorranix.sdk.voip.core.VoipCall;
import com.dorranix.sdk.voip.core.VoipCore;

public class DQVideoCallActivity extends Activity {
    /**
     * Set true at the end of onResume and false in onPause, so it is true only while this screen
     * is in the foreground.
     */
    public static boolean launched = false;
    /**
     * Assigned near the end of init and cleared in onDestroy, so getInstance returns null before
     * init and after destruction.
     */
    static DQVideoCallActivity instance = null;
    /**
     * Last rounded device angle (0, 90, 180 or 270); -1 means no reading yet, so any first real
     * reading differs from it. Reset by init and bye.
     */
    public static int mAlwaysChangingPhoneAngle = -1;
    private SurfaceView mVideoView;
    private SurfaceView mCaptureView;
    private AndroidVideoWindowImpl androidVideoWindowImpl;
    private int previewWidth;
    private int previewHeight;
    private float mDensity = 1;
    private WakeLock mWakeLock;
    private OrientationEventListener mOrientationHelper;
    private Handler mHandler = new Handler();
    private TextView mDebugInfo;
    public VoipCall videoCall;
    KeyguardLock mKeyguardLock;
    KeyguardManager mKeyguardManager;
    boolean enabled;
    long enabletime;
    /**
     * Surfaces reported ready by the window listener; each stays null until its callback fires.
     * mVideoViewReady is cast to GLSurfaceView in onResume and onPause.
     */
    public SurfaceView mVideoViewReady, mVideoCaptureViewReady;
    /**
     * Counts readings that differ from the stored angle; it is reset only when a new angle is
     * accepted.
     */
    int rotateAttempts = 0;
    Runnable updateCall = new Runnable() {

        @Override
        public void run() {
            // Reverses the sensor direction for the core: 90 becomes 270, 270 becomes 90, and 0
            // stays 0 because 360 % 360 is 0.
            int rotation = (360 - mAlwaysChangingPhoneAngle) % 360;
            VoipCore lc = DQCallService.getLc();
            if (lc != null) {
                lc.setDeviceRotation(rotation);
                VoipCall currentCall = lc.getCurrentCall();

                // The call is updated only when the current call has video enabled; otherwise only
                // the device rotation is set.
                if (currentCall != null
                        && currentCall.getCurrentParamsCopy().getVideoEnabled()) {
                    lc.updateCall(currentCall, null);
                }
            }
        }
    };

    static DQVideoCallActivity getInstance() {
        return instance;
    }

    /**
     * Passes no debug view, so the stats refresh never starts.
     */
    public void init(Activity activity, SurfaceView mVideoView,
                     SurfaceView mCaptureView) {
        init(activity, mVideoView, mCaptureView, null);
    }

    /**
     * Expects DQCallService.getLc() to return a core, because it is called without a null check
     * here and in the ready callbacks.
     */
    public void init(Activity activity, SurfaceView mVideoView,
                     SurfaceView mCaptureView, TextView mDebugInfo) {
        mDensity = getResources().getDisplayMetrics().density;
        mAlwaysChangingPhoneAngle = -1;

        mCaptureView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        this.mVideoView = mVideoView;
        this.mCaptureView = mCaptureView;

        // Reads mDensity to size the preview, so the density must be set above before this call.
        fixZOrder(this.mVideoView, this.mCaptureView);

        androidVideoWindowImpl = new AndroidVideoWindowImpl(this.mVideoView, this.mCaptureView);
		// The rendering surface goes to the core as the video window, and the preview surface as
		// the preview window; losing the rendering surface detaches the core.
		androidVideoWindowImpl.setListener(new VideoWindowListener() {

			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				Log.d("onVideoRenderingSurfaceReady");
				DQCallService.getLc().setVideoWindow(vw);
				mVideoViewReady = surface;
			}

			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				Log.d("VIDEO WINDOW destroyed!");
				mVideoViewReady = null;
				if (DQCallService.getLc() != null) {
					DQCallService.getLc().setVideoWindow(null);
				}
			}

			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				mVideoCaptureViewReady = surface;
				Log.d("onVideoPreviewSurfaceReady");
				DQCallService.getLc().setPreviewWindow(mVideoCaptureViewReady);
			}

			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
			}
		});

        androidVideoWindowImpl.init();

        // Captured once here; onPause clears it only when the activity is finishing.
        videoCall = DQCallService.getLc().getCurrentCall();

        if (videoCall != null) {
            updatePreview(true);
        }
        startOrientationSensor();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        instance = this;
        // Held for the call, released in onPause and taken again in onResume; ON_AFTER_RELEASE keeps the screen lit briefly
        // after release.
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ON_AFTER_RELEASE,
                        "VideoCall");
        mWakeLock.acquire();
        if (mDebugInfo != null) {
            this.mDebugInfo = mDebugInfo;
            // The first refresh runs after one second, and debugDisplay then reposts itself while
            // a call is active.
            mHandler.postDelayed(debugDisplay, 1000);
        }
    }

    /**
     * Clears the stored preview surface so the next preview-ready callback supplies a fresh one,
     * then shows the preview and asks its parent to lay out again.
     */
    void updatePreview(boolean isCamEnabled) {
        mVideoCaptureViewReady = null;
        mCaptureView.setVisibility(View.VISIBLE);
        mCaptureView.getParent().requestLayout();
    }

    private void vibrate() {
        Vibrator mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Waits 0 ms, vibrates for 40 ms, then pauses 1000 ms; the -1 repeat index plays the
        // pattern once.
        long pattern[] = new long[] {0, 40, 1000};
        mVibrator.vibrate(pattern, -1);
    }

    public void bye() {

        vibrate();
        setResult(RESULT_OK);

        // Reset so the next call starts with no stored angle.
        mAlwaysChangingPhoneAngle = -1;

        finish();
    }

    /**
     * Puts the preview above the video and sizes it to the core's video aspect ratio, long side
     * over short side. The short side is 100 dp on phones, or 200 dp when the service reports
     * isSTB. The long side runs vertically in ROTATION_0 and horizontally otherwise. Example:
     * 640x480 at density 2 in ROTATION_0 gives 200 px wide and (int)(100*640/480*2) = 266 px high.
     */
    @SuppressLint("NewApi")
    void fixZOrder(SurfaceView video, SurfaceView preview) {
        // Preview display on top of the video display
        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);

        VoipCore lVoipCore = DQCallService.instance().getVoipCore();
        if (lVoipCore != null) {
            VoipCall myCall = lVoipCore.getCurrentCall();
            VideoSize v = lVoipCore.getVideoSize(myCall);
            previewWidth = v.width;
            previewHeight = v.height;

            Log.i("Preview window: " + previewWidth + "x" + previewHeight);

            Display getOrient = getWindowManager().getDefaultDisplay();
            int orientation = getOrient.getRotation();
            boolean isSTB = false;
            if (DQCallService.instance() != null) {
                isSTB = DQCallService.instance().isSTB;
            }

            if (isSTB) {

                try {
                    // Example: 640x480 at density 1 gives 266 x 200 px, inset 50 dp from the left
                    // and bottom. If an exception is thrown, the preview keeps its previous
                    // layout.
                    int max = (previewWidth > previewHeight) ? previewWidth : previewHeight;
                    int min = (previewWidth < previewHeight) ? previewWidth : previewHeight;
                    RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
                            (int) (200 * (float) max / (float) min * mDensity),
                            (int) (200 * mDensity));

                    lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lParam.setMargins((int) (50 * mDensity), 0, 0,
                            (int) (50 * mDensity));

                    preview.setLayoutParams(lParam);
                } catch (Exception e) {

                }


            } else {
                // In ROTATION_0 the preview sits 90 dp above the bottom; in other rotations it
                // sits 15 dp above it.
                if (orientation == Surface.ROTATION_0) {
                    try {
                        int min = (previewWidth < previewHeight) ? previewWidth : previewHeight;
                        int max = (previewWidth > previewHeight) ? previewWidth : previewHeight;
                        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
                                (int) (100 * mDensity), (int) (100 * (float) max / (float) min * mDensity));

                        lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lParam.setMargins((int) (15 * mDensity), 0, 0,
                                (int) (90 * mDensity));

                        preview.setLayoutParams(lParam);
                    } catch (Exception e) {
                    }
                } else {

                    try {
                        int max = (previewWidth > previewHeight) ? previewWidth : previewHeight;
                        int min = (previewWidth < previewHeight) ? previewWidth : previewHeight;
                        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
                                (int) (100 * (float) max / (float) min * mDensity), (int) (100 * mDensity));

                        lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lParam.setMargins((int) (15 * mDensity), 0, 0,
                                (int) (15 * mDensity));

                        preview.setLayoutParams(lParam);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {


        // Closes the screen when the core reports no active call, though the rest of the resume
        // still runs.
        if (DQCallService.getLc() != null) {
            if (!DQCallService.getLc().isIncall()) {
                finish();
            }
        }

        super.onResume();

        disableKeyguard();
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        // The GL view's rendering thread is paused in onPause, so it must be resumed here.
        if (mVideoViewReady != null) {
            ((GLSurfaceView) mVideoViewReady).onResume();
        }

        launched = true;

        // Turns the camera back on and refreshes the preview, reversing what onPause did.
        if (videoCall != null) {
            videoCall.enableCamera(true);
            updatePreview(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        disableKeyguard();
    }

    @Override
    public void onStop() {
        reenableKeyguard();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the stats loop so it does not update views after destruction.
        mHandler.removeCallbacks(debugDisplay);
        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
        }
        instance = null;
        System.gc();
        System.gc();
        super.onDestroy();

    }

    @Override
    protected void onPause() {

        if (videoCall != null) {
            videoCall.enableCamera(false);
        }

        // The call reference is dropped only when leaving for good, so a temporary pause can
        // resume the same call.
        if (isFinishing()) {
            videoCall = null;
        }
        launched = false;

        // Detaches the core and resets the display under the window object's lock, so other code
        // that locks it sees both changes together.
        synchronized (androidVideoWindowImpl) {
            if (DQCallService.getLc() != null) {
                DQCallService.getLc().setVideoWindow(null);
            }

            androidVideoWindowImpl.setOpenGLESDisplay(0);
        }

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        reenableKeyguard();
        if (mOrientationHelper != null) {
            mOrientationHelper.disable();
        }

        super.onPause();

        if (mVideoViewReady != null) {
            ((GLSurfaceView) mVideoViewReady).onPause();
        }
    }

    /**
     * enabled records whether the keyguard is currently allowed. The first call creates the lock
     * and starts from true, and each disable or reenable acts only on a change, so repeated calls
     * do nothing. Kindle devices skip this entirely.
     */
    void disableKeyguard() {
        if (Util.IsKindle()) return;

        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("VideoCall_KeyGuard");
            enabled = true;
        }
        if (enabled) {
            mKeyguardLock.disableKeyguard();
            enabled = false;
            enabletime = SystemClock.elapsedRealtime();
        }

    }

    void reenableKeyguard() {
        if (Util.IsKindle()) return;
        if (!enabled) {
            mKeyguardLock.reenableKeyguard();
            enabled = true;
        }
    }

    private class LocalOrientationEventListener extends
            OrientationEventListener {
        public LocalOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int o) {

            if (o == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }

            int degrees = 0;

            // Rounds to four buckets: 301–359 and 0–59 give 0, 60–134 give 90, 135–224 give 180,
            // and 225–300 give 270. For example, 100 gives 90 and 300 gives 270.
            if (o < 60 || o > 300) {
                degrees = 0;
            } else if (o < 135) {
                degrees = 90;
            } else if (o < 225) {
                degrees = 180;
            } else {
                degrees = 270;

            }
            if (mAlwaysChangingPhoneAngle == degrees) return;
            // Rotate only after two readings of a changed angle
            if (++rotateAttempts >= 2) {
                rotateAttempts = 0;
            } else return;

            mAlwaysChangingPhoneAngle = degrees;
            // Replaces any pending update, so only the last angle accepted within one second
            // reaches the core.
            mHandler.removeCallbacks(updateCall);
            mHandler.postDelayed(updateCall, 1000);


        }
    }

    /**
     * Creates the listener only once and reuses it for later enables.
     */
    private synchronized void startOrientationSensor() {
        if (mOrientationHelper == null) {
            mOrientationHelper = new DQVideoCallActivity.LocalOrientationEventListener(this);
        }
        mOrientationHelper.enable();
    }

    /**
     * Counter values from the previous refresh; subtracting them from the new totals gives counts
     * per refresh period. Example: a display total of 1200 followed by 1230 shows display fps 30.
     * The first refresh shows the full totals, because these start at 0.
     */
    int nVideoDisplay = 0;
    int nVideoEncFrames = 0;
    int nYUVDecoded = 0;
    Runnable debugDisplay = new Runnable() {

        @Override
        public void run() {
            VoipCore lc = DQCallService.getLc();
            // Once the call ends or the core is gone, nothing is reposted and the loop stops.
            if (lc != null && lc.isIncall()) {
                try {
                    int[] ports = lc.getPorts();
                    int fps = ports[22] - nVideoDisplay;
                    int encfps = ports[21] - nVideoEncFrames;
                    int yuvfps = ports[13] - nYUVDecoded;
                    String info = "p2p-recv:" + ports[1] + " relay-recv:" + ports[2] + "\n"
                            + "p2p-sent:" + ports[3] + " relay-sent:" + ports[4] + "\n"
                            + "bitrate:" + ports[20] + " fps:" + encfps + " (" + previewHeight + "x" + previewWidth + ")\n"
                            + "YUV fps:" + yuvfps + " display fps:" + fps + "\n"
                            + "codec:" + ports[0] + "\n"
                            + "drop:" + ports[6] + " drops:" + ports[5] + "\n"
                            + "IFR sent:" + ports[7] + " IFR recv:" + ports[8] + "\n"
                            + "pkts sent:" + ports[10] + "\n(mic:" + ports[16] + " ec:" + ports[17] + " enc:" + ports[15] + ")\n"
                            + "pkts recv:" + ports[11] + " (p2p:" + ports[12] + ")\n"
                            + "pcktinQ:" + ports[14] + "\n"
                            + "cycles:" + ports[19];
                    mDebugInfo.setText(info);
                    nVideoDisplay = ports[22];
                    nVideoEncFrames = ports[21];
                    nYUVDecoded = ports[13];
                } catch (Exception e) {

                }
                mHandler.postDelayed(debugDisplay, 1000);
            }
        }
    };

    /**
     * Holds the value read from the core in fixZOrder; it is 0 if the core was unavailable.
     */
    public int getLocalVideoWidth() {
        return previewWidth;
    }

    public int getLocalVideoHeight() {
        return previewHeight;
    }

}
