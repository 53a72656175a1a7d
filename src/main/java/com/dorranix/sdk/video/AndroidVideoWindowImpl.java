/*
 * Connects SurfaceHolder callbacks on both views to the listener and, when the video view is a
 * GLSurfaceView, installs a GLES 2 renderer. The renderer thread draws through OpenGLESDisplay
 * only while a nonzero display is set; setOpenGLESDisplay and onDrawFrame share the object's lock,
 * so the display can't change during a frame. init() must run before the surfaces exist, or the
 * callbacks miss their creation.
 */
package com.dorranix.sdk.video;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorranix.sdk.video.display.OpenGLESDisplay;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The two surfaces of a video call: the remote video (a GLSurfaceView, drawn by OpenGLESDisplay
 * once the engine has set its display) and the camera preview. Tells the listener when each is
 * ready or gone.
 */
public class AndroidVideoWindowImpl {
	public interface VideoWindowListener {
		void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

		void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

		void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
	}

	private final SurfaceView mVideoView;
	private final SurfaceView mPreview;
	private VideoWindowListener mListener;
	private long mDisplay;

	public AndroidVideoWindowImpl(SurfaceView video, SurfaceView preview) {
		mVideoView = video;
		mPreview = preview;
	}

	public void setListener(VideoWindowListener listener) {
		mListener = listener;
	}

	public void init() {
		// The client version must be set before setRenderer, which starts the GL thread.
		if (mVideoView instanceof GLSurfaceView) {
			((GLSurfaceView) mVideoView).setEGLContextClientVersion(2);
			((GLSurfaceView) mVideoView).setRenderer(new Renderer());
		}
		mVideoView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
			}

			// Readiness is reported from surfaceChanged, which fires again after every resize, so
			// a listener may be told more than once.
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (mListener != null)
					mListener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, mVideoView);
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mListener != null)
					mListener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		});
		mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (mListener != null)
					mListener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, mPreview);
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mListener != null)
					mListener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
			}
		});
	}

	public void release() {
		// Every callback checks for null, so after this they do nothing; the holder callbacks
		// themselves stay registered.
		mListener = null;
	}

	/** The engine's display that draws the remote video; 0 for none. */
	public synchronized void setOpenGLESDisplay(long display) {
		mDisplay = display;
	}

	private class Renderer implements GLSurfaceView.Renderer {
		private int width, height;
		/**
		 * False after each surface size change, so the next frame that has a display sets up
		 * OpenGLESDisplay at the new size.
		 */
		private boolean sized;

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			width = w;
			height = h;
			sized = false;
		}

		public void onDrawFrame(GL10 gl) {
			synchronized (AndroidVideoWindowImpl.this) {
				if (mDisplay != 0) {
					// Setup waits for the first frame that has a display, since the surface size
					// may arrive before the engine sets one.
					if (!sized)
						OpenGLESDisplay.init(width, height, 0);
					sized = true;
					OpenGLESDisplay.render(0);
				}
			}
		}
	}
}
