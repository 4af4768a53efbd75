/*
 * Hosts a full-size SurfaceView for the Android camera preview and opens the camera 100 ms after
 * the surface is created. Preview frames come back through one reusable NV21 buffer. While audio
 * and recording run, each frame goes to the recorder. When a capture is requested, one frame is
 * copied and a worker thread turns it into a mirrored, rotated, scaled JPEG file, then broadcasts
 * the result. The camera, the frame copy, captureState and encodeThread are shared between the UI
 * thread, the camera callback and that worker, which locks on the view.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.RecorderSettings.FrameSize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

class CameraCoderView extends CameraCoderBaseView
		implements Camera.PreviewCallback, SurfaceHolder.Callback {
	@SuppressWarnings("unused")
	private final String logTag = "CameraCoderView";
    /**
     * The only buffer queued with the camera, sized in configureCamera for NV21 at 12 bits per
     * pixel. For example, 640x480 gives 460800 bytes. It must be re-queued after every frame or
     * callbacks stop.
     */
    private byte[] previewBuffer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private int viewWidth;
	private int viewHeight;

	@Override
	protected void onPreviewChanged() {
	}

	@Override
	public void setCustomData(ICustomData data) {
		customData = data;
	}

	public CameraCoderView(Context context) {
		super(context);
		previewActive = true;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		surfaceView = new SurfaceView(getContext());
		addView(surfaceView, frameParams);
		// getHolder()可以让你访问视图正下方的surfaceHolder。
		// surfaceHolder是一个处理surfaceView的抽象接口。
		// hold回调surfaceHolder.Callback消息会返回到caller。
		// 注意这里我们作为调用者重新引用了自身。
		surfaceView.getHolder().addCallback(this);

	}

	private final int msgStartDraw = 96;
	private final int msgStopDraw = 97;
	/**
	 * Each message first drops any queued drawTask, so at most one is pending. Start re-posts it;
	 * stop only recycles the last bitmap.
	 */
	private Handler drawHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			drawHandler.removeCallbacks(drawTask);
			switch (message.what) {
			case msgStartDraw:
				drawHandler.post(drawTask);
				break;
			case msgStopDraw:
				drawTask.recycleBitmap();
				break;
			default:
				break;
			}
		}
	};
	private DrawTask drawTask;

	/**
	 * run recycles lastBitmap only when it is a different, still live object from currentBitmap,
	 * so the frame on screen is never freed.
	 */
	private class DrawTask implements Runnable {
		private Bitmap currentBitmap;
		private Bitmap lastBitmap = null;

		public void recycleBitmap() {
			if (lastBitmap != null) {
				if (!lastBitmap.isRecycled()) {
					lastBitmap.recycle();
				}
				lastBitmap = null;
			}
		}

		@Override
		public void run() {
			if (lastBitmap != null && currentBitmap != lastBitmap
					&& !lastBitmap.isRecycled()) {
				lastBitmap.recycle();
			}
		}
	}

	private int drawWidth = 0;
	private int drawHeight = 0;
	// 每帧间隔（毫秒）
	private int frameInterval = 0;
	private SurfaceHolder.Callback drawSurfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceDestroyed(SurfaceHolder holder) {
			drawHandler.obtainMessage(msgStopDraw).sendToTarget();
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// The view size is taken only while both sides are still zero, so the first size seen
			// is kept.
			if (viewWidth == 0 && viewHeight == 0) {
				viewWidth = CameraCoderView.this.getWidth();
				viewHeight = CameraCoderView.this.getHeight();
			}
			drawTask = new DrawTask();
			frameInterval = 1000 / getPreviewParams().getFrameRate();
			drawHandler.obtainMessage(msgStartDraw).sendToTarget();
		}

		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			drawWidth = width;
			drawHeight = height;
		}
	};

	@Override
	protected void startPreview() throws IOException {
		surfaceHolder = surfaceView.getHolder();

		if (camera != null) {
            camera.setPreviewDisplay(surfaceHolder);
			camera.addCallbackBuffer(previewBuffer);
			// 注册回调
			camera.setPreviewCallbackWithBuffer(this);
			// 这里设置预览显示角度
			displayOrientation = getPreviewRotation();
			camera.setDisplayOrientation(displayOrientation);
			camera.startPreview();
			if (!layoutPending) {
				RecorderManager.notifyPrepared(1,
						"打开预览成功");
			}

		}
	}

	@Override
	protected void onPreviewReady() {
		if (null != camera) {
			displayOrientation = getPreviewRotation();
			camera.setDisplayOrientation(displayOrientation);
		}
	}
    private Handler mainHandler = new Handler();
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		RecorderManager.updatePadding();
	}
	@Override
	protected void configureCamera() {
		super.configureCamera();

		if (null != getPreviewParams()){
			previewBuffer =new byte[(int) (getPreviewParams().getWidth()
					* getPreviewParams().getHeight() * 12.0 / 8.0)];
            updateOrientationLayout();
        }
	}

	@Override
	public boolean switchCamera() {
		// layoutPending stays true until initCamera's finally block, which keeps startPreview from
		// reporting success mid-switch. The callback is removed before release so no frame reaches
		// a released camera. With two cameras the id goes 0 to 1 to 0.
		layoutPending = true;

		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		int cameraCount = getCameraCount();
		cameraId = (cameraId + 1) % cameraCount;
        return initCamera();

	}



	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			try {
				updateOrientationLayout();
			} catch (Exception e) {
				LogUtil.i("CameraCoderView", e.getMessage());
			}

		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onRecordStarted() {
		try {
			setCameraParameters();
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(this);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i("CameraCoderView", "doStartVideoRecord error!");
		}
	}

	/**
	 * Opens by id on releases after FROYO. It then sizes the preview, tells the recorder to expect
	 * NV21 frames of that size, and starts the preview before setting parameters. Any exception
	 * returns false, and layoutPending is cleared either way.
	 */
	private boolean initCamera() {
		try {

			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
                camera = Camera.open(cameraId);
			else
				camera = Camera.open();
			if (camera == null)
				return false;

			preparePreview();
				recorder.setColorSpace(ImageFormat.NV21);
			recorder.setFrameSize(getPreviewParams());

			// 开始预览
			startPreview();
			setCameraParameters();

            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }
			invalidate();
			// Zoom is reset only when audio capture is already running.
			if (audioStarted){
				resetZoom();
			}
			// 重新确认在屏幕上。
			updateOrientationLayout();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			layoutPending = false;
		}
	}

	private int retryCount = 0;

	/**
	 * Posted with a 100 ms delay by surfaceCreated and removed in surfaceDestroyed, so a surface
	 * that goes away quickly never opens the camera.
	 */
	private Runnable delayedStartTask = new Runnable() {
		@Override
		public void run() {
			previewActive = true;

			openCamera();

            setAudioMuted(isAudioMuted());
		}
	};

	public void surfaceCreated(SurfaceHolder holder) {
		postDelayed(delayedStartTask, 100);
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		if (1 == msg.what) {
			return true;
		}
		return false;
	}

	@Override
	public void setScreenshotFocus(boolean screenshotFocus) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Pins the buffer to the view's current size, then re-attaches and refreshes the OSD for
		// the new surface.
		holder.setFixedSize(getWidth(), getHeight());
		attachOsd();
		refreshOsd();
	}

	/**
	 * The camera stays open while the recorder is still recording; only the preview is released.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		previewActive = false;
		removeCallbacks(delayedStartTask);
		releasePreview();
		if (false == recorder.isRecording()) {
            releaseCamera();
		}
	}

	/**
	 * data is the queued previewBuffer itself. queueFrame copies it synchronously before the
	 * buffer is handed back to the camera at the end.
	 */
	public void onPreviewFrame(byte[] data, Camera c) {
		if (camera != null) {

			if (audioStarted &&
					 recorder.isRecording()) {
				feedRecorder(data);
			}

			if (isCapturing()) {
				queueFrame(data);
			}

			camera.addCallbackBuffer(previewBuffer);
		}
	}

	private void feedRecorder(byte[] data) {
		 recorder.onPreviewFrame(data);
	}

	@Override
	public List<String> getColorEffects() {
		try {
			Camera.Parameters parameters = camera.getParameters();
			if (null == parameters) {
				return null;
			}
			return parameters.getSupportedColorEffects();
		} catch (Exception e) {
			return null;
		}
	}


	@Override
	public void release() {
		super.release();
		// Drops the captured frame copy and the surface references so they can be collected.
		frameBuffer = null;
		surfaceHolder = null;
		surfaceView = null;
	}

	private FrameEncodeThread encodeThread = null;

	/**
	 * Only one worker exists at a time. While encodeThread is non-null, later frames are not
	 * copied. If a capture is busy, the worker stays NEW holding its frame until
	 * resumeEncodeThread starts it.
	 */
	private void queueFrame(byte[] data) {
		if (encodeThread == null) {
			encodeThread = new FrameEncodeThread(data);
		}
		if (!captureState.isBusy()) {
			if (null != encodeThread){
				if ( Thread.State.NEW ==  encodeThread.getState()){
					encodeThread.start();
				}
			}
		}
	}

	@Override
	protected void setMirrored(boolean mirrored) {
	}

	@Override
	protected void onFaceDetectionStopped(){

	}

	protected ByteBuffer frameBuffer;

	@Override
	protected void resumeEncodeThread() {
		if (isCapturing() && !isCaptureBusy()) {
			if (null != encodeThread && Thread.State.NEW == encodeThread.getState())
				encodeThread.start();
		}
	}

	private class FrameEncodeThread extends Thread {
		/**
		 * Copies the frame into frameBuffer under the view lock and grows it only when too small.
		 * rewind lets an existing larger buffer be reused from index 0.
		 */
		public FrameEncodeThread(byte[] data) {
			synchronized (CameraCoderView.this) {
				if (null == frameBuffer) {
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				if (frameBuffer.capacity() < data.length) {
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				frameBuffer.rewind();
				frameBuffer.put(data);

			}
		}

		/**
		 * Whether the frame is saved or fails, the end of run clears busy, drops encodeThread and
		 * clears capturing, so the next request builds a fresh worker.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void run() {

			// The busy flag makes queueFrame skip starting another capture until this one
			// finishes, also when the camera gives no preview size.
			captureState.setBusy(true);

			Camera.Size size = null;
			try {
				if (camera != null) {
					Camera.Parameters parameters = camera.getParameters();
					size = parameters.getPreviewSize();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			synchronized (CameraCoderView.this) {
				if (size != null && frameBuffer != null) {
					try {
						compressFrame(size);
					} catch (Exception e) {
						synchronized (CameraCoderView.this) {
							if (captureState.broadcastPending) {
								getContext().sendBroadcast(
										RecordBroadcast.createScreenShotIntent(
												-1,
												null));
								captureState.broadcastPending = false;
							}
						}
					}
				} else if (captureState.broadcastPending) {
					// Without a preview size the request fails the same way.
					getContext().sendBroadcast(RecordBroadcast.createScreenShotIntent(-1, null));
					captureState.broadcastPending = false;
				}
			}
			captureState.setBusy(false);
			encodeThread = null;
			synchronized (CameraCoderView.this) {
				setCapturing(false);
			}
			System.gc();
		}

		/**
		 * NV21 becomes a JPEG at quality of at least 80, is decoded, mirrored for the front
		 * camera, rotated, scaled and saved. When no size was read, the failure broadcast with -1
		 * is sent by run instead.
		 */
		private void compressFrame(Camera.Size size) throws IOException,
				Exception {
			YuvImage image = new YuvImage(frameBuffer.array(),
					ImageFormat.NV21, size.width, size.height, null);
			Bitmap bitmap = null;
			if (image != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				image.compressToJpeg(
						new Rect(0, 0, size.width, size.height),
						Math.max(
								80,
								captureState.quality),
						stream);
				bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0,
						stream.size());
				stream.close();

				int bmpWidth = bitmap.getWidth();
				int bmpHeight = bitmap.getHeight();
				Matrix matrix = new Matrix();
				if (isFaceFront()) {
					matrix.postScale(-1, 1);
				}
				int rotateAngle_jpeg = 0;
				if (90 == displayOrientation) {
					matrix.postRotate(90);
				} else {
					// A 90 orientation rotates by 90. Otherwise the angle is inverted: 270 gives
					// 90, 180 gives 180, and 0 means no rotation.
					rotateAngle_jpeg = (360 - displayOrientation) % 360;
					if (0 != rotateAngle_jpeg) {
						matrix.postRotate(rotateAngle_jpeg);
					}
				}
				Bitmap bmpRotated = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth,
						bmpHeight, matrix, true);

				final double viewRate = bmpRotated.getWidth()
						/ (bmpRotated.getHeight() + 0.0);
				final double screenRate = captureState.width
						/ (captureState.height + 0.0);

				// Without a target size the turned image is saved as it is.
				Bitmap finalBmp = bmpRotated;
				// Scaling covers the target. For example, a rotated 480x640 image (rate 0.75)
				// aimed at 1080x1920 (rate 0.5625) takes the larger-rate branch and becomes
				// 1440x1920, so one side matches and the other is larger.
				if (captureState.height > 0 && captureState.width > 0) {
					if (viewRate == screenRate) {
						finalBmp = BitmapTools.scaleBitmap(bmpRotated,
								captureState.width,
								captureState.height);
					} else if (viewRate > screenRate) {

						finalBmp = BitmapTools.scaleBitmap(
								bmpRotated,
								(int) (viewRate * captureState.height),
								captureState.height);
					} else {

						finalBmp = BitmapTools.scaleBitmap(
								bmpRotated,
								captureState.width,
								(int) (captureState.width / viewRate));
					}
				}

				String fileName = getFileName();
				// Saves with the requested quality as it is; only the JPEG step above is held to
				// at least 80.
				BitmapTools.saveBitmap(finalBmp,
						captureState.quality ,
						fileName);

				// finalBmp may be the same object as bmpRotated, so each recycle checks isRecycled
				// first to avoid recycling twice.
				if (!bmpRotated.isRecycled()) {
					bmpRotated.recycle();
				}

				if (!finalBmp.isRecycled()) {
					finalBmp.recycle();
				}

				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}

				bitmap = null;
				finalBmp = null;
				bmpRotated = null;
				// Resets the target size and quality for the next capture, then reports success
				// once with the saved file name.
				synchronized (CameraCoderView.this) {
					captureState.width = 0;
					captureState.height = 0;
			    	captureState.quality =  80 ;
					if (captureState.broadcastPending) {
						getContext().sendBroadcast(
								RecordBroadcast
										.createScreenShotIntent(
												1,
												fileName));
						captureState.broadcastPending = false;
					}
				}
			}
		}
	}

	@Override
	protected int[] getOutSize() {
		FrameSize fz = getPreviewParams();
		int rotation = getPreviewRotation();
		if (rotation % 180 != 0) {
			return new int[] { fz.getVideoHeight() , fz.getVideoWidth() };
		} else {
			return new int[] { fz.getVideoWidth() , fz.getVideoHeight() };
		}
	}
}
