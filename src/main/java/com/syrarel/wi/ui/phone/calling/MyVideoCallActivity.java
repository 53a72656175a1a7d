/*
 * Shows a video call on top of DQVideoCallActivity. onCreate hands the base class the remote
 * display and local preview surfaces, then connects the mute, hang-up and camera-switch buttons to
 * the VoipCore held by DQCallService. Both hang-up and the back key end the current call and give
 * a short vibration; back behaves normally only when there is no current call. bye finishes the
 * screen with RESULT_OK and resets the shared phone angle.
 */
package com.syrarel.wi.ui.phone.calling;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dorranix.sdk.video.capture.hwconf.AndroidCameraConfiguration;
import com.dorranix.sdk.voip.DQCallCenter;
import com.dorranix.sdk.voip.DQCallService;
import com.dorranix.sdk.voip.DQVideoCallActivity;
import com.dorranix.sdk.voip.core.VoipCall;
import com.dorranix.sdk.voip.core.VoipCore;
import com.syrarel.wi.R;

/**
 * 拨打视频的视频展示界面
 */
public class MyVideoCallActivity extends DQVideoCallActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videocall);

		SurfaceView videoView = (SurfaceView) findViewById(R.id.video_display);
		SurfaceView captureView = (SurfaceView) findViewById(R.id.video_preview);
		init(this, videoView, captureView);

		ToggleButton mMute = (ToggleButton) findViewById(R.id.mute);
		mMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				// The microphone changes only when DQCallService reports ready; otherwise only the
				// toggle itself changes.
				if (DQCallService.isready()) {
					VoipCore voipCore = DQCallService.instance().getVoipCore();
					voipCore.muteMic(isChecked);
				}
			}
		});

		Button mHangup = (Button) findViewById(R.id.hangup);
		mHangup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final VoipCore voipCore = DQCallService.getLc();
				if (null != voipCore) {
					final VoipCall call = voipCore.getCurrentCall();
					if (null != call) {
						voipCore.terminateCall(call);
					}
					// The phone vibrates whenever a VoipCore exists, even if there was no current
					// call to end.
					vibrate();
				}
			}
		});

		Button mSwitch = (Button) findViewById(R.id.switchcamera);
		mSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int lCamId;
				// Moves to the next camera index and wraps to 0. With two cameras and device 1
				// active, 1 + 1 = 2 and 2 % 2 = 0. With fewer than two cameras the tap does
				// nothing.
				if (AndroidCameraConfiguration.retrieveCameras().length >= 2) {
					lCamId = DQCallService.getLc().getVideoDevice();
					lCamId++;
					lCamId = lCamId
							% AndroidCameraConfiguration.retrieveCameras().length;
					DQCallService.getLc().setVideoDevice(lCamId);
					// An angle of 90 gives 270; the reset value -1 (no angle read yet) counts as 0.
					int correctionAngle = (360 - Math.max(mAlwaysChangingPhoneAngle, 0));

					DQCallService.getLc().setDeviceRotation(
							correctionAngle % 360);
					DQCallCenter.getInstance().updateCall(DQCallService.getLc());

					// After the rotation and call update, the preview window is set again when
					// mVideoCaptureViewReady is available.
					if (mVideoCaptureViewReady != null) {
						DQCallService.getLc().setPreviewWindow(
								mVideoCaptureViewReady);
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (DQCallService.instance() != null) {
			VoipCore lVoipCore = DQCallService.instance().getVoipCore();
			if (null != lVoipCore) {
				final VoipCall myCall = lVoipCore.getCurrentCall();
				if (null != myCall) {
					lVoipCore.terminateCall(myCall);
					vibrate();
					return;
				}
			}
		}
		super.onBackPressed();
	}

	private void vibrate() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 0, 40, 1000 }; // OFF/ON
		// The pattern waits 0 ms, vibrates 40 ms, then stays off 1000 ms; a repeat index of -1
		// plays it once.
		v.vibrate(pattern, -1);
	}

	@Override
	public void bye() {
		vibrate();
		setResult(RESULT_OK);
		// This matches the reset done before launch, so a camera switch on a later video screen
		// counts the angle as 0 until a new one is read.
		mAlwaysChangingPhoneAngle = -1;
		finish();
	}
}
