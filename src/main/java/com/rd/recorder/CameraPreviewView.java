/*
 * Shows the camera preview through a GL view and routes each rendered frame to the recorder and to
 * a pending snapshot. The renderer hands its SurfaceTexture to postStartPreview, whose task opens
 * the camera 100 ms later and binds the texture and one reusable callback buffer. Each camera
 * frame calls requestRender, and onDrawFrame then queues the frame for encoding while recording
 * and starts a FrameSnapshotter once snapshotPending is set. restartPreview and switchCamera set
 * layoutPending, which blocks another restart or switch until the next frame arrives and unpauses
 * the renderer. A snapshot runs in steps: scheduleCapture, setupSnapshotter, a later draw, then
 * the callback that orients, resizes and saves the bitmap.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.RecorderSettings.FrameSize;
import com.rd.recorder.gl.GLPreviewView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraPreviewView extends CameraCoderBaseView implements
		SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback {
	/**
	 * Single buffer shared by all preview callbacks; it is allocated in configureCamera,
	 * registered when a camera is bound, and re-added after every callback.
	 */
	private byte[] previewBuffer;
	private GL2Renderer renderer;
	/**
	 * Set by setupSnapshotter and cleared by releaseSnapshotter; onDrawFrame starts it only while
	 * it is non-null.
	 */
	private FrameSnapshotter snapshotter;

	@Override
	protected void recycleFaceOverlay() {
		// Recycles the overlay at most once and nulls the field, so a repeated call does nothing.
		if (faceOverlay != null) {
			if (!faceOverlay.isRecycled()) {
				faceOverlay.recycle();
			}
			faceOverlay = null;
		}
	}

	@Override
	protected boolean isAudioStarted() {
		return audioStarted;
	}

	@Override
	protected void configureCamera() {
		super.configureCamera();
		renderer.updatePreviewSize();
		reset();
		// Sized at 1.5 bytes per pixel from the preview size in effect after the base
		// configuration, e.g. 1280x720 gives 1280*720*1.5 = 1,382,400 bytes.
		previewBuffer = new byte[(int) (getPreviewParams().getWidth()
				* getPreviewParams().getHeight() * 1.5)];
	}

	/**
	 * Effect ids stored as decimal strings; this stays null until addOption or addDefaultOptions
	 * first runs, and getColorEffects then returns null.
	 */
	private ArrayList<String> options;

	/**
	 * Called from configureCamera and restartPreview, after the preview parameters change, so the
	 * orientation, renderer size and layout are recomputed from them.
	 */
	public void reset() {
		setCameraOrientation();
		refreshOsd();
		refreshRenderer();
		updateOrientationLayout();
	}

	public void refreshRenderer() {
		renderer.updatePreviewSize();

	}

	public CameraPreviewView(Context context) {
		super(context);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		glPreview = new GLPreviewView(context);
		renderer = new GL2Renderer(this);
		glPreview.setRenderMode(2);
		glPreview.setRenderer(renderer);
		addView(glPreview, params);
	}

	/**
	 * The renderer's front-facing flag, copied when a snapshot starts, so orientBitmap uses the
	 * value that held when the frame was taken.
	 */
	private boolean frontFacing = false;

	public void scheduleCapture() {
		// onRecordStarted and cancelPendingStart remove this task, so a recording that starts
		// within the 300 ms cancels the capture.
		mainHandler.postDelayed(captureTask, 300);
	}

	@Override
	protected void onFaceDetectionStopped() {
	}

	@Override
	public void onRecordStarted() {
		mainHandler.removeCallbacks(captureTask);
	}

	private Runnable captureTask = new Runnable() {
		@Override
		public void run() {
			setupSnapshotter();
		}
	};

	boolean restartPending = false;
	/**
	 * Reapplies the renderer size and display orientation 50 ms after onPreviewReady posts it.
	 */
	Runnable restartTask = new Runnable() {
		@Override
		public void run() {
			refreshRenderer();
			setCameraOrientation();
		}
	};

	/** Posted by the renderer when its surface changes. */
	Runnable readyTask = new Runnable() {
		@Override
		public void run() {
			onPreviewReady();
		}
	};

	/** A frame the renderer skipped while paused or restarting reaches neither recorder nor snapshot. */
	void finishFrame() {
	}

	private void releaseSnapshotter() {
		// Clearing the flag together with the snapshotter keeps a later draw from acting on a
		// request whose snapshotter has been dropped.
		snapshotPending = false;
		snapshotter = null;
	}

	/** The preview starts in PreviewStartTask, once the camera has the renderer's texture. */
	@Override
	protected void startPreview() {
	}

	@Override
	protected void setMirrored(boolean mirrored) {
		// Mirroring is applied in the renderer only; the camera itself is not told.
		renderer.setCameraFacingFront(mirrored);
	}

	@Override
	protected void onPreviewChanged() {
		restartPreview();
	}

	@Override
	protected void onPreviewReady() {
		// State tied to the old preview is dropped first. Removing each callback before reposting
		// it means repeated calls within the delay collapse into one run of each task.
		recycleFaceOverlay();
		releaseSnapshotter();
		restartPending = true;
		mainHandler.removeCallbacks(restartTask);
		mainHandler.postDelayed(restartTask, 50);

		mainHandler.removeCallbacks(refreshRunnable);
		mainHandler.postDelayed(refreshRunnable, 300);
	}

	private GLPreviewView glPreview;

	GLPreviewView getGlPreview() {
		return glPreview;
	}

	/**
	 * Carries the renderer's texture and EGL context until the camera is opened on the view's
	 * handler.
	 */
	private class PreviewStartTask implements Runnable {
		SurfaceTexture texture;
		EGLContext eglContext;

		public PreviewStartTask(SurfaceTexture texture, EGLContext eglContext,
				int textureId) {
			this.texture = texture;
			this.eglContext = eglContext;
		}

		@Override
		public void run() {
			// Runs after a 100 ms delay, so the view may have been torn down in the meantime; the
			// camera is only opened while previewActive is still set.
			if (previewActive) {
				openCamera();
				// openCamera may leave camera null; in that case nothing is bound and no error is
				// broadcast.
				if (camera != null) {
					texture.setOnFrameAvailableListener(CameraPreviewView.this);
					try {
						// The buffer and callback are registered before the texture is set and the
						// preview starts, so the first frame already has a buffer to fill.
						camera.addCallbackBuffer(previewBuffer);
						camera.setPreviewCallbackWithBuffer(CameraPreviewView.this);
						camera.setPreviewTexture(texture);
						int orientation = getPreviewRotation();
						displayOrientation = orientation;
						camera.setDisplayOrientation(orientation);

						camera.startPreview();
						faceHandler.post(faceDetectRunnable);
						RecorderManager.notifyPrepared(1, "打开预览成功");

						// The recorder receives the renderer's EGL context only after the preview
						// has started.
						recorder.setColorSpace(-1);
						recorder.setEglContext(eglContext);
					} catch (Exception ex) {
						LogUtil.e("textureview", "onSetCameraTexture->-2-msg:->" + ex.getMessage()
                                + "------previewActive:" + previewActive);
						if (previewActive) {
							RecorderManager.sendStateBroadcast(getContext(),
									RecorderManager.RECORDER_SOURCE_TYPE_CAMERA,
									new RecorderStateException(-2, ex.getMessage()));
						}
						// Any failure while binding or starting releases the renderer; the error
						// is broadcast only if the view is still active.
						releaseRenderer();
					}
				}
			}
			// Cleared on every path, so cancelPendingStart finds nothing left to remove.
			startTask = null;
		}
	}

	private PreviewStartTask startTask;

	@SuppressLint("NewApi")
	void postStartPreview(SurfaceTexture texture, EGLContext eglContext,
			int textureId) {
		// Each call replaces the reference without removing an earlier posted task, so
		// cancelPendingStart can cancel only the latest.
		startTask = new PreviewStartTask(texture, eglContext,
				textureId);
		postDelayed(startTask, 100);
	}

	/**
	 * 设置摄像头方向
	 *
	 */
	public void setCameraOrientation() {
		// Does nothing before the camera is open; PreviewStartTask and switchCamera set the
		// orientation themselves once they open it.
		if (camera != null) {
            int orientation = getPreviewRotation();
            displayOrientation = orientation;
            camera.setDisplayOrientation(orientation);
        }
	}

	/**
	 * 获得当前帧大小。
	 *
	 */
	@Override
	public int[] getOutSize() {
		FrameSize previewParams = getPreviewParams();
		int[] size = new int[2];
		int rotation = getPreviewRotation();
		// A 90 or 270 rotation keeps the preview's width and height order and 0 or 180 swaps it,
		// e.g. 1280x720 gives {1280, 720} at 90 and {720, 1280} at 0.
		if (rotation % 180 != 0) {
			size[0] = previewParams.getWidth();
			size[1] = previewParams.getHeight();
		} else {
			size[0] = previewParams.getHeight();
			size[1] = previewParams.getWidth();
		}
		return size;
	}

	void cancelPendingStart() {
		if (startTask != null) {
			removeCallbacks(startTask);
			startTask = null;
		}
		// Called here for its removal of captureTask; the snapshotter is then dropped on the main
		// thread, where captureTask would have created it.
		onRecordStarted();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				releaseSnapshotter();
			}
		});
	}

	@Override
	public List<String> getColorEffects() {
		if (options != null) {
			// A sorted copy is returned, in ascending numeric order, e.g. stored 0,1,2,3,4,7,5
			// yields 0,1,2,3,4,5,7; the stored list keeps its order.
			List<String> strings = new ArrayList<String>();
			strings.addAll(options);
			Collections.sort(strings, new NumericOrderComparator(false));
			return strings;
		}
		return options;
	}

	public List<String> addOption(int v, boolean isReplace) {
		// The first call seeds defaults 0 to 4 before appending v, and isReplace resets to those
		// defaults. Duplicates are kept: addOption(2, false) on a fresh view gives 0,1,2,3,4,2.
		// The live list is returned, not a copy.
		if (options == null) {
			options = new ArrayList<String>();
			addDefaultOptions();
		} else {
			if (isReplace) {
				options.clear();
				addDefaultOptions();
			}
		}
		options.add(v + "");
		return options;
	}

	public void addDefaultOptions() {
		if (options == null) {
			options = new ArrayList<String>();
		}
		// Appends without clearing, so calling this on a filled list repeats the defaults.
		options.add(0 + "");
		options.add(1 + "");
		options.add(2 + "");
		options.add(3 + "");
		options.add(4 + "");
	}

	@Override
	public void setColorEffect(String effectName) {
		if (!TextUtils.isEmpty(effectName)) {
			// An unparsable name falls back to effect 0; a null or empty name changes nothing.
			int effect = 0;
			try {
				effect = Integer.parseInt(effectName);
			} catch (Exception ex) {
			}
			final int[] effects;
			// With beautify enabled, 259 follows the chosen effect as a second entry.
			if (RecorderManager.isBeautifyEnabled()) {
				effects = new int[] { effect, 259 };
			} else {
				effects = new int[] { effect };
			}

			if (renderer != null) {
				renderer.setBeautifyConfig(effects);
			}
		}
	}

	@Override
	public void releaseRenderer() {
		super.releaseRenderer();
		renderer.release();
	}

	@Override
	public void setCustomData(ICustomData customData) {
		this.customData = customData;
		renderer.setCustomData(customData);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (layoutPending) {
			// The first frame after a restart or switch unpauses the renderer and clears
			// layoutPending, which lets restartPreview and switchCamera run again.
			renderer.setPaused(false);
			layoutPending = false;
		}
		glPreview.requestRender();
	}

	/**
	 * Used for posting tasks on the main thread; its message switch handles no cases.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};

	@Override
	protected void setupSnapshotter() {
		// Nothing happens unless a capture is requested and the preview is still active.
		if (isCapturing()) {
			if (previewActive) {
				snapshotter = new FrameSnapshotter(
						new FrameSnapshotter.SnapshotCallback() {
							@Override
							public void onSnapshot(Bitmap bitmap) {
								boolean saved = false;
								if (bitmap != null) {
									// orientBitmap may return its input, so the original is
									// recycled only when a new bitmap was made; saveBitmap
									// recycles b when it saves.
									Bitmap b = orientBitmap(bitmap);
									if (bitmap != b) {
										bitmap.recycle();
									}
									saved = saveBitmap(b, snapshotter.getQuality(),
											snapshotter.getPath());
									// broadcastPending limits the result broadcast to one per
									// capture; a failed save reports -1 with no path.
									if (captureState.broadcastPending) {
										getContext().sendBroadcast(
												RecordBroadcast.createScreenShotIntent(
														saved ? 1 : -1,
														saved ? snapshotter.getPath() : null));
										captureState.broadcastPending = false;
									}
								} else {
									if (captureState.broadcastPending) {
										getContext().sendBroadcast(
												RecordBroadcast.createScreenShotIntent(
														-1,
														null));
										captureState.broadcastPending = false;
									}
								}
								// Quality returns to 80 after every snapshot, saved or not, so a
								// changed quality applies to one capture only.
								captureState.quality = 80;
								setCapturing(false);
							}
						});
				snapshotter.setPath(getFileName());
				// The flag is raised 300 ms later, so the snapshot comes from a frame drawn at
				// least that long after setup.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						snapshotPending = true;
					}
				}, 300);
			}
		}
	}

	private boolean snapshotPending = false;

	public void onDrawFrame(EGLContext context, SurfaceTexture texture,
			int renderConfig, float[] texMatrix, int[] beautifyConfig,
			int textureId, int rotation, int previewWidth, int previewHeight,
			boolean cameraFacingFront, int processedTexture) {
		// 视频
		if (recorder.isRecording()) {
			// A zero texture timestamp falls back to the system clock, so frames sent to the recorder
			// never carry a zero time.
			long timeNS = texture.getTimestamp() == 0 ? System.nanoTime()
					: texture.getTimestamp();
			recorder.setEncodeType(renderConfig);
			recorder.queueVideoFrame(timeNS, texMatrix, beautifyConfig);
		}
		// 快照
		if (snapshotPending) {
			// Cleared before the checks, so a missing camera, parameters or snapshotter drops this
			// request instead of retrying on the next frame.
			snapshotPending = false;
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				if (parameters != null) {
					Camera.Size size = parameters.getPreviewSize();
					frontFacing = renderer.cameraFacingFront;
					if (snapshotter != null) {
						// At a display orientation of 90 or 270 the preview width and height are
						// swapped before the snapshot starts.
						if (displayOrientation == 90 || displayOrientation == 270) {
							snapshotter.start(context, size.height,
									size.width, processedTexture, texture,
									getPreviewParams().getFrameRate(), captureState.quality);
						} else {
							snapshotter.start(context, size.width,
									size.height, processedTexture, texture,
									getPreviewParams().getFrameRate(), captureState.quality);
						}
					}
				}
			}
		}

	}

	/**
	 * The result keeps src's width and height, since every transform is a mirror or a half-turn;
	 * e.g. postScale(-1, 1) maps x to -x and postTranslate(width, 0) moves it back into 0..width.
	 */
	private Bitmap orientBitmap(Bitmap src) {
		Matrix mat = new Matrix();
		// Each branch picks a flip or half-turn from displayOrientation and from frontFacing; where
		// a branch returns src unchanged, no new bitmap is made and the caller must not recycle it.
		if (isFaceFront()) {
			if (displayOrientation == 90) {
				if (frontFacing) {
					return src;
				} else {
					mat.postScale(-1, 1);
					mat.postTranslate(src.getWidth(), 0);
				}
			} else if (displayOrientation == 0) {
				if (frontFacing) {
					mat.postRotate(180, src.getWidth() / 2.0F, src.getHeight() / 2.0F);
				} else {
					mat.postScale(1, -1);
					mat.postTranslate(0, src.getHeight());
				}
			} else if (displayOrientation == 180) {
				if (frontFacing) {
					mat.postRotate(180, src.getWidth() / 2.0F, src.getHeight() / 2.0F);
				} else {
					mat.postScale(1, -1);
					mat.postTranslate(0, src.getHeight());
				}
			} else if (displayOrientation == 270) {
				if (frontFacing) {
					return src;
				} else {
					mat.postScale(-1, 1);
					mat.postTranslate(src.getWidth(), 0);
				}
			}
		} else {
			if (displayOrientation == 90) {
				mat.postScale(-1, 1);
				mat.postTranslate(src.getWidth(), 0);
			} else if (displayOrientation == 0) {
				if (frontFacing) {
					mat.postScale(1, -1);
					mat.postTranslate(0, src.getHeight());
				} else {
					// A half-turn about the centre followed by the horizontal mirror nets a
					// vertical flip: (x, y) becomes (x, height - y).
					mat.postRotate(180, src.getWidth() / 2.0F, src.getHeight() / 2.0F);
					mat.postScale(-1, 1);
					mat.postTranslate(src.getWidth(), 0);
				}
			} else if (displayOrientation == 180) {
				mat.postScale(1, -1);
				mat.postTranslate(0, src.getHeight());
			} else if (displayOrientation == 270) {
				if (frontFacing) {
					mat.postScale(-1, 1);
					mat.postTranslate(src.getWidth(), 0);
				} else {
					return src;
				}
			}
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The transformed draw goes into a new ARGB_8888 bitmap of the same size; src is left for
		// the caller to recycle.
		Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.drawBitmap(src, mat, paint);
		canvas.save();
		return b;
	}

	private boolean saveBitmap(Bitmap bitmap, int quality, String path) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Ratios are compared exactly: a 720x1280 bitmap and a 360x640 target both give 0.5625 and
		// are scaled. A 480x480 target differs, so it is cropped only when smaller in both sizes;
		// otherwise the bitmap is saved unchanged.
		double screenRatio = width / (0.0 + height);
		double videoRatio = captureState.width / (captureState.height + 0.0);
		Bitmap temp = null;
		if (videoRatio == screenRatio) {
			temp = BitmapTools.scaleBitmap(bitmap, captureState.width, captureState.height);
		} else {
			if (captureState.width < width && captureState.height < height) {
				temp = BitmapTools.crop(bitmap, captureState.width, captureState.height);
			}
		}
		try {
			if (temp != null) {
				BitmapTools.saveBitmap(temp, quality, path);
				temp.recycle();
			} else {
				BitmapTools.saveBitmap(bitmap, quality, path);
			}
			// The input is recycled only after a successful save; on an exception it is left alone
			// and false is returned.
			bitmap.recycle();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Orders numeric strings by integer value; an entry that is not a number makes compare throw
	 * NumberFormatException.
	 */
	private class NumericOrderComparator implements Comparator {

		private boolean descending;

		public NumericOrderComparator(boolean descending) {
			this.descending = descending;
		}

		public int compareValues(String string1, String string2) {
			if (descending) {
				return Integer.parseInt(string2) - Integer.parseInt(string1);
			}

			return Integer.parseInt(string1) - Integer.parseInt(string2);
		}

		@Override
		public int compare(Object x, Object y) {
			return compareValues((String) x, (String) y);
		}

	}

	public void restartPreview() {
		// The early return makes a restart do nothing while an earlier restart or switch is still
		// waiting for its first frame.
		if (layoutPending) {
			return;
		}
		layoutPending = true;
		try {
			if (camera != null) {
				camera.stopPreview();
				preparePreview();
				reset();
				camera.startPreview();
				onPreviewReady();
			}
		} catch (Exception ex) {
			// No frame follows a failed restart to clear layoutPending.
			ex.printStackTrace();
			layoutPending = false;
		}
	}

	@Override
	public boolean switchCamera() {
        if (layoutPending) {
			return false;
		}
		layoutPending = true;
		if (camera != null) {
			stopFaceDetection();
			camera.stopPreview();
			try {
				// The old camera is detached from the texture and the buffer callback before it is
				// released.
				camera.setPreviewTexture(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		int numCameras = getCameraCount();
		// Cycles through the cameras, e.g. with two cameras id 1 becomes 0.
		cameraId = (cameraId + 1) % numCameras;
		try {
			if (CoreUtils.hasFroyo()) {
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}
			if (camera == null) {
				return false;
			}
			if (zoomHandler != null) {
				zoomHandler.setMainCamera(camera);
			}
			preparePreview();
			recorder.setRecordOrientation(getCameraOrientation());
			setCameraParameters();
			if (zoomHandler != null) {
				zoomHandler.initializeZoom();
			}
			renderer.updatePreviewSize();
			displayOrientation = getPreviewRotation();
			camera.setDisplayOrientation(displayOrientation);
			try {
				// The same single buffer is registered with the new camera before the preview
				// starts.
				camera.addCallbackBuffer(previewBuffer);
				camera.setPreviewCallbackWithBuffer(this);
				camera.setPreviewTexture(renderer.getSurfaceTexture());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// The renderer is unpaused here directly; layoutPending still waits for the next frame
			// to clear it.
			renderer.setPaused(false);
			camera.startPreview();
			onPreviewReady();
			// Face detection resumes one second after a switch, whereas PreviewStartTask posts it
			// with no delay.
			faceHandler.postDelayed(faceDetectRunnable, 1000);
			if (audioStarted) {
				resetZoom();
			}
		} catch (Exception ex) {
			// No frame follows a failed switch to clear layoutPending.
			ex.printStackTrace();
			layoutPending = false;
			return false;
		}
		return true;
	}

	/**
	 * Reapplies the renderer's current effect, adding the beautify effect when enabled.
	 */
	@Override
	protected void onBeautifyChanged(boolean enabled) {
		if (renderer != null) {
			int[] effects;
			if (RecorderManager.isBeautifyEnabled()) {
				effects = new int[] { renderer.getBeautifyConfigId(), 259 };
			} else {
				effects = new int[] { renderer.getBeautifyConfigId() };
			}
			renderer.setBeautifyConfig(effects);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class handles every message, but its result is ignored: only message 1, which
		// clears the renderer's pending frames, is reported as handled.
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
			if (renderer != null) {
				renderer.resetPendingFrames();
			}
			return true;
		}
		return false;
	}

	public void onPreviewFrame(byte[] data, Camera camera2) {
		if (camera != null) {
			// The frame goes to the app-wide callback with the configured preview size, not the
			// size the camera reports.
			if (RecorderManager.getPreviewCallBack() != null) {
				FrameSize previewParams = getPreviewParams();
				RecorderManager.getPreviewCallBack().onPreviewFrame(data,
						previewParams.getWidth(),
						previewParams.getHeight());
			}
			// Re-adding the buffer keeps the with-buffer callback running; without it the camera
			// has no buffer to fill and delivers no more callbacks.
			camera.addCallbackBuffer(previewBuffer);
		}
	}
}
