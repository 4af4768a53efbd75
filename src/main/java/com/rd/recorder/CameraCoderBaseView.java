/*
 * Abstract camera view that opens a camera, sizes and configures its preview, runs face detection,
 * draws an OSD layer over the preview and records microphone audio into a Recorder. A recording
 * start runs in two steps: startRecording validates the request, hands the preview-derived frame
 * size and orientation to the recorder and marks a start as pending. startAudioCapture then
 * launches AudioRecordThread, whose first read posts MSG_AUDIO_OK or MSG_AUDIO_FAILED to
 * recorderHandler, and only MSG_AUDIO_OK calls recorder.startRecord. The cached frameSize, the
 * camera, previewActive and cameraId are shared by the sizing, rotation, OSD and capture code.
 * Subclasses supply preview start, mirroring, output size and the capture hooks.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * 1.开启预览
 * 2.绘制OSD层
 * 3.视频录制
 * 4.声音录制
 */
abstract class CameraCoderBaseView extends FrameLayout implements Handler.Callback {
	/**
	 * Cached preview frame size, loaded from the recorder settings by getPreviewParams or
	 * isFaceFront. openCamera and release set it back to null. preparePreview writes the chosen
	 * preview size and facing into it, and setCameraParameters reads it without a null check, so
	 * it must run after preparePreview.
	 */
	private RecorderSettings.FrameSize frameSize;
	protected Camera camera;
	/**
	 * Becomes true only once recorderHandler has started the recorder after a good first audio
	 * read; stopRecording clears it.
	 */
	protected boolean audioStarted;

	protected Recorder recorder;

	private AudioRecordThread audioThread;
	private boolean torchOn;
	private String colorEffect = "none";
	private Handler handler;
	private View osdView;
	protected OSDBuilder osdBuilder;

	/** 存储摄像头的选择角度 */
	protected int rotationOffset = 0;
	protected ICameraZoomHandler zoomHandler;
	/**
	 * Fallback preview size {width, height}: 1280x720 on API 18 and up, else 640x480.
	 * preparePreview uses it when sizing from the settings fails.
	 */
	private int[] previewSize = null;
	protected ICustomData customData;
	protected boolean initialized = true;
	/**
	 * Gates audio capture in startRecording and startAudioCapture, and keeps the OSD task
	 * rescheduling itself.
	 */
	protected boolean previewActive = false;
	/** The display orientation set on the camera. */
	protected int displayOrientation;
	protected int defaultOrientation = 90;

	public boolean isRotated() {
		// Rotations are multiples of 90 here, so a remainder of 90 or 270 means the output is
		// sideways. Example: offset 0 with preview rotation 90 gives 90, which is true.
		if ((getTotalRotation() % 180) != 0) {
			return true;
		}
		return false;
	}

	public void onOrientationChange() {
		if (osdBuilder != null) {
			osdBuilder.onOriChange(osdView);
		}
	}

	public void refreshOsd() {
		// Lets the builder relayout for the current rotation, then makes the OSD task recompute
		// the frame bounds it draws into.
		if (osdBuilder != null) {
			osdBuilder.onUpdate(osdView, isRotated());
		}
		if (osdTask != null) {
			osdTask.computeSize();
		}
	}

	protected abstract void setCustomData(ICustomData customData);

	/**
	 * The output frame size, {width, height}, turned as the view shows it.
	 */
	protected abstract int[] getOutSize();

	/**
	 * Posted to redo the OSD and the preview layout together after a change in size or rotation.
	 */
	Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			refreshOsd();
			updateOrientationLayout();
		}
	};

	/**
	 * 保存camera的ID,分为前置后置
	 * */
	public CameraCoderBaseView(Context context) {
		// The orientation listener is only created here; onWindowVisibilityChanged turns it on and
		// off.
		super(context);
		orientationListener = new OrientationListener(context, SensorManager.SENSOR_DELAY_NORMAL);

		recording = false;
		faceHandler = new FaceHandler();

		if (CoreUtils.hasJELLY_BEAN_MR2()) {
			previewSize = new int[] { 1280, 720 };
		} else {
			previewSize = new int[] { 640, 480 };
		}

		// Handler(this) routes messages to handleMessage below, and it is passed to the Recorder,
		// so the recorder can report back on this thread.
		handler = new Handler(this);
		recorder = new Recorder(context, 0, handler);
		faceDetectionListener = new FaceDetectionListener(faceHandler);
		// Camera id 1 is taken as the front camera when the settings ask for front and at least
		// two cameras exist; otherwise id 0 is used.
		if (getCameraCount() > 1) {
			boolean frontIs = RecorderManager.getRecorderSettings().isFront();
			cameraId = frontIs ? 1 : 0;

		} else
			cameraId = 0;
	}

	protected int cameraId;

	/**
	 * <pre>
	 *  首先释放已attach的osd
	 * 取到osd给他加上
	 * </pre>
	 */
	public void attachOsd() {
		// Detaching first means at most one builder and one self-rescheduling OSD task exist at a
		// time.
		detachOsd();
		osdBuilder = RecorderManager.createOsdBuilder(getContext());
		// With no builder from RecorderManager, no OSD is drawn and no task runs.
		if (osdBuilder != null) {
			osdView = osdBuilder.addView(this, isRotated(), true);
			osdTask = new OsdRefreshTask();
			osdBuilder.post(osdTask);
		}
	}

	protected FaceHandler faceHandler = null;
	protected Bitmap faceOverlay = null;
	private FaceTask faceTask;

	public void updatePreviewLayout() {
		// Removes drawn face rectangles, so the preview no longer shows faces once detection
		// stops.
		PreviewLayoutHelper.clearFaces();
	}

	private class FaceTask implements Runnable {
		/**
		 * Latest faces from the detection listener; run() turns them into the faceOverlay bitmap.
		 */
		Camera.Face[] faces;

		public void setFaces(Camera.Face[] faces) {
			this.faces = faces;
		}

		@Override
		public void run() {
			faceOverlay = PreviewLayoutHelper.drawFaces(faces);
		}
	}

	class FaceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// faceTask is null until startFaceDetection succeeds, so results arriving earlier are
			// dropped.
			switch (msg.what) {
			case FaceDetectionListener.MSG_FACES:// 人脸检测结果
				Camera.Face[] faces = (Camera.Face[]) msg.obj;
				if (faceTask != null) {
					faceTask.setFaces(faces);
					// A pending draw is removed before posting, so only the newest face set gets
					// drawn when results come faster than they are handled.
					removeCallbacks(faceTask);
					post(faceTask);
				}
			}
			super.handleMessage(msg);

		}
	}

	public void setZoomHandler(ICameraZoomHandler customZoomHandler) {
		this.zoomHandler = customZoomHandler;
	}

	public boolean isRecorderStarted() {
		if (recorder == null) {
			return false;
		}
		return recorder.isRecording();
	}

	public boolean isRecorderPaused() {
		if (recorder == null) {
			return false;
		}
		return recorder.isPaused();
	}

	/** 是否前置摄像头 */
	protected abstract void setMirrored(boolean mirrored);

	/** 设置获取摄像头的参数,包括width,height,前后 */
	protected RecorderSettings.FrameSize getPreviewParams() {
		// Lazy load; a later openCamera resets it so each camera open sizes from the settings
		// again.
		if (frameSize == null) {
			frameSize = RecorderManager.getRecorderSettings().getFrameSize();
		}
		return frameSize;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getCameraCount() {
		// Before API 9 Camera.getNumberOfCameras does not exist, so a single camera is assumed.
		int cameraCount = 1;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			cameraCount = Camera.getNumberOfCameras();
		}
		return cameraCount;
	}

	protected void openCamera() {
		try {
			// Dropping the cache makes preparePreview start again from the settings' frame size,
			// which matters after switching cameras.
			frameSize = null;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}

			// Order matters: sizes and parameters are set before the preview starts, and the zoom
			// handler gets the camera only once the preview runs.
			configureCamera();
			startPreview();

			if (zoomHandler != null) {
				zoomHandler.setMainCamera(camera);
				zoomHandler.initializeZoom();
			}
		} catch (Exception e) {
			// Any failure in opening, configuring or starting is reported as state -2 with the
			// exception message; nothing is thrown to the caller.
			RecorderManager.sendStateBroadcast(getContext(), RecorderManager.RECORDER_SOURCE_TYPE_CAMERA, new RecorderStateException(-2, e.getMessage()));
		}
	}

	protected abstract void onPreviewReady();

	/** 切换摄像头 */
	public abstract boolean switchCamera();

	protected boolean isAudioStarted() {
		return audioStarted;
	}

	protected void recycleFaceOverlay() {
	}

	protected void onBeautifyChanged(boolean enabled) {
	}

	/** The preview could not start: the camera is given back. */
	public void releaseRenderer() {
		releaseCamera();
	}

	/** The preview surface is gone: the OSD drawn over it goes too. */
	void releasePreview() {
		detachOsd();
	}

	/** Whether the open camera can detect faces. */
	public boolean isFaceShowEnabled() {
		return camera != null && camera.getParameters().getMaxNumDetectedFaces() > 0;
	}

	protected abstract void startPreview() throws IOException;

	protected void configureCamera() {
		// preparePreview picks the size first; setCameraParameters then applies it again together
		// with fps, focus, flash, zoom and effects.
		preparePreview();
		recorder.setAudioConfiguration(RecorderManager.getRecorderSettings().getAudioConfig());
		setCameraParameters();
	}

	protected void preparePreview() {
		RecorderSettings.FrameSize frameSize = getPreviewParams();
		int width = previewSize[0];
		int height = previewSize[1];

		try {
			Camera.Parameters parameters = camera.getParameters();
			// Low-beautify devices use a fixed 640-wide size from findPreviewSize instead of the
			// size from the settings.
			if (RecorderManager.isDeviceLowBeautifyEnabled()) {
				Camera.Size ssize = findPreviewSize(parameters.getSupportedPreviewSizes());
				if (ssize != null) {
					parameters.setPreviewSize(ssize.width, ssize.height);
					frameSize.setSize(ssize.width, ssize.height);
				} else {
					parameters.setPreviewSize(width, height);
					frameSize.setSize(width, height);
				}
			} else {
				// Camera.Size is an inner class of Camera, so an open camera is needed to build
				// one. adjustPreviewSize rewrites it in place to a supported size.
				Camera.Size preferSize = camera.new Size(frameSize.getWidth(), frameSize.getHeight());// android.hardware.Camera.Size对象代表摄像头支持的尺寸;
				adjustPreviewSize(preferSize, parameters.getSupportedPreviewSizes());// 获取一个合适的尺寸：按照这个Size中的width和height进行设置
				frameSize.setSize(preferSize.width, preferSize.height);
				parameters.setPreviewSize(frameSize.getWidth(), frameSize.getHeight());
			}
			camera.setParameters(parameters);

		} catch (Exception e) {
			e.printStackTrace();
			BitmapTools.LogWriter.writeLog(toString() + "preparePreview-Exception" + e.getMessage() + "..");
			LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
			Camera.Size ssize = camera.new Size(width, height);// android.hardware.Camera.Size对象代表摄像头支持的尺寸
			Camera.Parameters parameters = camera.getParameters();
			if (RecorderManager.isDeviceLowBeautifyEnabled()) {
				Camera.Size lowSize = findPreviewSize(parameters.getSupportedPreviewSizes());
				if (lowSize != null) {
					parameters.setPreviewSize(lowSize.width, lowSize.height);
					frameSize.setSize(lowSize.width, lowSize.height);
				} else {

					adjustPreviewSize(ssize, parameters.getSupportedPreviewSizes());// 获取一个合适的尺寸：按照这个Size中的width和height进行设置
					parameters.setPreviewSize(ssize.width, ssize.height);
					frameSize.setSize(ssize.width, ssize.height);
				}
			} else {
				adjustPreviewSize(ssize, parameters.getSupportedPreviewSizes());// 获取一个合适的尺寸：按照这个Size中的width和height进行设置
				parameters.setPreviewSize(ssize.width, ssize.height);
				frameSize.setSize(ssize.width, ssize.height);
			}
			camera.setParameters(parameters);
		}

		// The front-facing flag comes from CameraInfo for cameraId; autoFocusAt, isFaceFront and
		// startRecording rely on it.
		if (CoreUtils.hasFroyo()) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			frameSize.setFrontFacing(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		} else {
			frameSize.setFrontFacing(false);
		}
		setMirrored(RecorderManager.getRecorderSettings().isMirror());

		// Padding is updated after the size is final, since the chosen preview size may differ
		// from the requested one.
		RecorderManager.updatePadding();
	}

	// 默认640*480,摄像头支持640*360时高度取360
	private Camera.Size findPreviewSize(List<Camera.Size> psize) {
		int sumSize = psize.size();
		// Starts at 640x480 and switches the height to 360 if the list holds 640x360. Example: a
		// list with 640x360 gives 640x360; one without it gives 640x480 whatever the list holds.
		Camera.Size ssize = camera.new Size(640, 480);
		for (int i = 0; i < sumSize; i++) {
			Camera.Size ppSize = psize.get(i);
			if ((ppSize.width == 640) && (ppSize.height == 360)) {
				ssize.height = ppSize.height;
			}
		}
		return ssize;
	}

	/**
	 * Posted to faceHandler to start detection later; releaseCamera removes it so it cannot run on
	 * a released camera.
	 */
	Runnable faceDetectRunnable = new Runnable() {

		@Override
		public void run() {
			startFaceDetection();
		}
	};
	protected boolean faceDetectionRunning = false;

	public boolean isFaceDetectionRunning() {
		return faceDetectionRunning;
	}

	public void updateOrientationLayout() {
		RecorderSettings.FrameSize frameSize = getPreviewParams();
		// Camera frames are landscape, so at a preview rotation of 90 or 270 width and height are
		// swapped. Example: 1280x720 at 90 gives a 720 wide by 1280 tall layout. The swap uses the
		// preview rotation alone, while the total rotation, with the offset, is passed on.
		if ((getPreviewRotation() % 180) != 0) {
			PreviewLayoutHelper.updateLayout(getContext(), cameraId, getTotalRotation(), frameSize.getHeight(), frameSize.getWidth());
		} else {
			PreviewLayoutHelper.updateLayout(getContext(), cameraId, getTotalRotation(), frameSize.getWidth(), frameSize.getHeight());
		}
	}

	/**
	 * 启动人脸检测
	 * 
	 * @return
	 */
	public boolean startFaceDetection() {
		try {
			if (camera != null) {
				updateOrientationLayout();
				// The enabled flag keeps a second call from starting detection again on a camera
				// that already runs it.
				if (!faceDetectEnabled) {
					try {
						camera.setFaceDetectionListener(faceDetectionListener);
						camera.startFaceDetection();
						faceDetectEnabled = true;
						faceDetectionRunning = true;
						// A new task per start; FaceHandler posts it for each result.
						faceTask = new FaceTask();
					} catch (Exception e) {
						e.printStackTrace();
						faceDetectEnabled = false;
						faceDetectionRunning = false;
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			faceDetectEnabled = false;
			faceDetectionRunning = false;
		}
		// False when there is no camera or the start threw.
		return faceDetectionRunning;
	}

	private FaceDetectionListener faceDetectionListener;

	private boolean faceDetectEnabled = false;

	protected boolean stopFaceDetection() {
		/*
		 * 关闭人脸识别
		 */
		if (camera != null && faceDetectEnabled && faceDetectionRunning) {
			try {
				camera.stopFaceDetection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera.setFaceDetectionListener(null);
		}
		faceDetectEnabled = false;
		faceDetectionRunning = false;
		onFaceDetectionStopped();
		updatePreviewLayout();
		return true;
	}

	protected abstract void onFaceDetectionStopped();

	public boolean getFaceDetectionActive() {
		return faceDetectEnabled;
	}

	/**
	 * Picks a supported preview size in place on preferSize. It first takes sizes with exactly the
	 * same float ratio whose long side is at least the preferred long side and at most 1280. Among
	 * those, one with the original preferred width wins, otherwise the last match in list order
	 * stays. If none matched and the preferred width is 640, the first supported size with the
	 * same ratio and width up to 640 is used. Otherwise it falls back to 640x480.
	 */
	public static void adjustPreviewSize(Camera.Size preferSize, List<Camera.Size> supportSizes) {
		// The long-side threshold below reads preferSize, which each match overwrites, so later
		// candidates must be at least as long as the last match. Example: preferred 960x540 with
		// supported [1280x720, 960x540]: 1280x720 matches and becomes preferSize, then 960x540
		// fails 960 >= 1280. The second pass finds no width 960, so 1280x720 stays.
		float preferRatio = ((float) preferSize.width) / preferSize.height;// 设定默认参数(要保持视频宽高比不变)
		float maxPixel = 0;
		// Kept before the loop overwrites preferSize, so the second pass can prefer a match with
		// the requested width.
		int maxWidthPixel = preferSize.width;
		int supportSize = supportSizes.size();
		List<Camera.Size> bestSupportSizes = new ArrayList<Camera.Size>();
		boolean refresh = false;
		for (int i = 0; i < supportSize; i++) {
			Camera.Size su = supportSizes.get(i);
			float ratio = ((float) su.width) / su.height;
			// Ratios are compared as exact floats, so only sizes with exactly the same
			// width/height quotient match. Example: 1280x720 and 1920x1080 both give the same
			// float, while 854x480 does not.
			if ((ratio == preferRatio)
					&& (Math.max(su.width, su.height) >= Math.max(preferSize.width, preferSize.height))
					&& ((Math.max(su.width, su.height) <= 1280))) {// 长边不超过1280
				preferSize.width = su.width;
				preferSize.height = su.height;
				refresh = true;
				bestSupportSizes.add(su);
			}
		}

		if (refresh) {
			int bestSize = bestSupportSizes.size();
			for (int i = 0; i < bestSize; i++) {
				Camera.Size su = bestSupportSizes.get(i);
				// The last best match whose width equals the original preferred width wins, since
				// later matches overwrite earlier ones.
				if (su.width == maxWidthPixel) {
					preferSize.width = su.width;
					preferSize.height = su.height;
				}

			}
		}
		if (!refresh) {
			for (int i = 0; i < supportSize; i++) {
				Camera.Size su = supportSizes.get(i);
				float ratio = ((float) su.width) / su.height;
				// With no match above, preferSize is still the original, so this only applies to a
				// 640-wide request. Example: 640x480 with 320x240 supported picks 320x240, the
				// first such size in list order.
				if ((su.width <= preferSize.width) && (ratio == preferRatio) && (preferSize.width == 640)) {
					preferSize.width = su.width;
					preferSize.height = su.height;
					refresh = true;
					break;
				}
			}

		}

		if (!refresh) {
			preferSize.width = 640;
			preferSize.height = 480;// 480=640*3/4
		}
	}

	public int getLiveState() {
		// -1 means no recorder, -2 not recording, -3 paused; otherwise the recorder's mode is
		// returned.
		if (recorder == null) {
			return -1;
		}
		if (!recorder.isRecording()) {
			return -2;
		}
		if (recorder.isPaused()) {
			return -3;
		}
		return recorder.getRecordMode();

	}

	public int getRecordState() {
		// Same codes as getLiveState except -3, which here means recording and not paused, so a
		// paused recorder returns its mode.
		if (recorder == null) {
			return -1;
		}
		if (!recorder.isRecording()) {
			return -2;
		}
		if (!recorder.isPaused()) {
			return -3;
		}
		return recorder.getRecordMode();
	}
	/**
	 * 开始录像
	 * */
	public void startRecording(int recordMode, String path) throws RecorderStateException {
		// The record type is set before the checks below, so it changes even when this call then
		// throws.
		recorder.setRecordType(recordMode);
		if (recorder.isRecording()) {// 视频录制在进行中
			throw new RecorderStateException(-4, "录制进行中..");
		}
		
		
		// Mode 1 is the live mode here: it needs a non-empty address starting with "rtmp", else
		// state -9.
		if (recordMode == 1 && (TextUtils.isEmpty(path) || !path.startsWith("rtmp"))) {
			throw new RecorderStateException(-9, "直播地址无效!");
		}
		recorder.setStreamName(path);
		if (!audioStarted) {
			if (!isPreviewReady()) {// 保证摄像头准备好
				audioStarted = false;
			}
		}
		if (recordMode == 1) {// 直播模式检查网络连接是否正常
			int networkType = CoreUtils.checkNetworkInfo(getContext());
			// A network type of 0 means no connection, and live mode refuses to start with state
			// -6.
			if (networkType == 0) {
				throw new RecorderStateException(-6, "无网络连接!");
			}
		}
		RecorderSettings.FrameSize currentSize = getPreviewParams();
		RecorderSettings.FrameSize videoSize = RecorderManager.getRecorderSettings().getFrameSize();
		// The recorded video size follows the preview size actually chosen, and the frame rate is
		// capped at 30.
		videoSize.setVideoSize(currentSize.getWidth(), currentSize.getHeight(), true);
		videoSize.setFrontFacing(currentSize.isFrontFacing());
		videoSize.setFrameRate(Math.min(30, videoSize.getFrameRate()));// 帧率不超过30
		recorder.setFrameSize(videoSize);
		recorder.setFrameSize(RecorderManager.getRecorderSettings().getFrameSize());
		recorder.setRecordOrientation(getTotalRotation());
		// Marks a start as pending. MSG_AUDIO_OK clears it once the recorder really starts;
		// resumeRecording uses it to finish a start made while the preview was not active.
		recording = true;
		if (previewActive) {
			// The recorder is not started here: startAudioCapture leads to MSG_AUDIO_OK, which
			// calls recorder.startRecord.
			onRecordStarted();
			startAudioCapture();
		}
	}

	protected abstract void onRecordStarted();

	private boolean recording = false;

	public void resumeRecording() {
		// Finishes a start that startRecording left pending; audio errors go to RecorderManager
		// rather than to the caller.
		if (recording) {
			try {
				startAudioCapture();
			} catch (RecorderStateException e) {
				e.printStackTrace();
				RecorderManager.handleStateException(e);
			}
		}
		
			// The OSD is reattached on every resume, pending start or not.
			attachOsd();
		
	}

	/** 启动音频线程 */
	private void startAudioCapture() throws RecorderStateException {
		if (previewActive) {
			// A new thread is made only when an audio config exists and none is running.
			// AudioRecordThread.startRecording blocks until the thread is up, and the thread then
			// reports its first read to recorderHandler.
			if (RecorderManager.getRecorderSettings().getAudioConfig() != null && audioThread == null) {
					try {
						audioThread = new AudioRecordThread();
						audioThread.configure(RecorderManager.getRecorderSettings().getAudioConfig());
						BitmapTools.LogWriter.writeLog("onBeginRecoder->写音频开始");
						audioThread.startRecording();
					} catch (Exception e) {
						// A failed audio setup also begins stopping the recorder, then reports
						// state -3 to the caller.
						BitmapTools.LogWriter.writeLog("onBeginRecoder->写音频失败");
						recorder.beginStop();
						audioThread = null;
						throw new RecorderStateException(-3, "Audio recorder start failed!！", e);
					}
			} else {
				// Without an audio config, or with a thread already running, the recorder is
				// started directly through MSG_AUDIO_OK; the old message is removed first so only
				// one start is queued.
				recorderHandler.removeMessages(MSG_AUDIO_OK);
				recorderHandler.obtainMessage(MSG_AUDIO_OK).sendToTarget();
			}
		} else {
			// Without an active preview nothing starts; the start stays pending for
			// resumeRecording.
			BitmapTools.LogWriter.writeLog("onBeginRecoder->写音频失败" + previewActive);
		}
	}

	protected boolean isPreviewReady() {
		return camera != null && previewActive;
	}

	protected boolean isPreviewStarted() {
		return camera != null;
	}

	private final int MSG_AUDIO_OK = 100;
	private final int MSG_AUDIO_FAILED = 101;
	/**
	 * Runs on the thread that built the view. A failed first read stops the recorder, stops and
	 * releases the microphone and drops the thread reference so a later start can create a new one.
	 */
	private Handler recorderHandler = new Handler() {
		// Handles the two results of the audio thread's first read on the handler's thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUDIO_OK:
				BitmapTools.LogWriter.writeLog("mRecorderHandler 检测录音权限成功");
				try {
					// The recorder starts only after audio has been read once, so a recording
					// never begins without microphone data.
					recorder.startRecord();
					// Clears the pending start so a later resumeRecording does not start audio
					// again.
					recording = false;
					audioStarted = true;
				} catch (RecorderStateException e) {
					e.printStackTrace();
					BitmapTools.LogWriter.writeLog(toString() + "--AUDIO_RECORDER_OK" + (e != null ? (e.getResult() + e.getMessage()) : "null"));
					RecorderManager.handleStateException(e);
				}
				break;
			case MSG_AUDIO_FAILED:
				BitmapTools.LogWriter.writeLog(toString() + "--AUDIO_RECORDER_FAILED");
				// The recorder is stopped before the audio thread is stopped and dropped, then the
				// failure is reported as state -3.
				recorder.beginStop();
				if (audioThread != null) {
					audioThread.stopRecording();
				}
				audioThread = null;
				RecorderManager.handleStateException(new RecorderStateException(-3, "Audio recorder start failed!"));
				break;
			}
		};
	};
	protected boolean layoutPending;

	public boolean isFaceFront() {
		// Same lazy load as getPreviewParams, so it works before the camera is opened.
		if (frameSize == null) {
			frameSize = RecorderManager.getRecorderSettings().getFrameSize();
		}
		return frameSize.isFrontFacing();
	}

	/**
	 * 设置摄像头基本角度,如果不设置则采取自动识别
	 * */
	public void setRotationOffset(int angle) {
		// The recorder got its orientation from getTotalRotation at start, so the offset is kept
		// fixed while recording and changes are ignored.
		if (!recorder.isRecording()) {
			this.rotationOffset = angle;
		}
	}

	public int getBaseRotation() {
		return getPreviewRotation() % 360;
	}

	public int getTotalRotation() {
		// Example: offset 90 with preview rotation 270 gives (90 + 270) % 360 = 0.
		return (rotationOffset + getPreviewRotation()) % 360;
	}

	public boolean stopRecording() {
		// Returns false when nothing is recording; otherwise the result of recorder.beginStop.
		if (!recorder.isRecording()) {
			return false;
		}

		// The audio thread is stopped and joined first, so no more PCM reaches the recorder once
		// it begins stopping.
		if (audioThread != null) {
			audioThread.stopRecording();
			audioThread = null;
		}
		if (camera != null) {
			camera.addCallbackBuffer(null);
		}
		audioStarted = false;
		return recorder.beginStop();
	}

	protected boolean resetZoom() {
		try {
			// Resets the zoom to state 0; returns false only if the handler throws.
			if (zoomHandler != null) {
				zoomHandler.setZoomState(0);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	protected boolean setCameraParameters() {

		// Returns false without a camera or when any parameter step throws.
		if (camera == null) {
			LogUtil.i("CameraCoderBaseView", "The Camera is closed the time!");
			return false;
		}
		try {
			Camera.Parameters cp = camera.getParameters();

			cp.set("max-num-detected-faces-hw", 2);

			// Low-beautify devices get the 640-wide size again here, and frameSize is updated to
			// match.
			if (RecorderManager.isDeviceLowBeautifyEnabled()) {
				Camera.Size ssize = findPreviewSize(cp.getSupportedPreviewSizes());
				if (ssize != null) {
					cp.setPreviewSize(ssize.width, ssize.height);
					frameSize.setSize(ssize.width, ssize.height);
				} else {
					cp.setPreviewSize(frameSize.getWidth(), frameSize.getHeight());
				}
			} else {
				cp.setPreviewSize(frameSize.getWidth(), frameSize.getHeight());
			}

			// Fps ranges are in thousandths of a frame per second, so 30000 asks for 30 fps.
			chooseFpsRange(cp, 30000);// 默认30帧
			List<String> modes = cp.getSupportedFocusModes();
			// Auto focus is preferred because autoFocusAt only runs a focus in that mode;
			// continuous video is the fallback.
			if (isSupported(Camera.Parameters.FOCUS_MODE_AUTO, modes)) {
				cp.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else if (isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, modes)) {
				cp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			cp.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			// Spot metering is only requested on front cameras, and only when the device lists it.
			if (isFaceFront()) {
				String spotMeteringSupport = cp.get("auto-exposure-values");
				if ((spotMeteringSupport != null) && spotMeteringSupport.indexOf("spot-metering") >= 0) {
					cp.set("auto-exposure", "spot-metering");
				}
			}
			// Reapplies the zoom the handler holds, so a reopened camera keeps the user's zoom.
			if (cp.isZoomSupported() && zoomHandler != null) {
				cp.setZoom(zoomHandler.getZoomValue());
			}
			List<String> colors = cp.getSupportedColorEffects();
			// The color effect and torch chosen earlier are reapplied here, so they survive a
			// camera reopen.
			if (isSupported(colorEffect, colors)) {
				cp.setColorEffect(colorEffect);
			}
			cp.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			cp.set("max-num-detected-faces-hw", 2);
			camera.setParameters(cp);// 先设置,再读一次
			cp = camera.getParameters();
		} catch (Exception e) {
			BitmapTools.LogWriter.writeLog("setCameraParameters->" + e.getMessage() + "..");
			return false;
		}

		return true;
	}

	private int chooseFpsRange(Camera.Parameters parameters, int desiredMillis) {

		int[] output = new int[2];
		// Only a range whose maximum equals the desired value is applied. lowestMin starts at the
		// first range's minimum, and a later range must not have a higher minimum. Example:
		// [15000,30000] then [30000,30000] applies the first and skips the second, since 30000 >
		// 15000.
		List<int[]> fpsList = parameters.getSupportedPreviewFpsRange();

		int lowestMin = -1;
		int bestVal = 0;

		boolean best = true;
		for (int[] fpsRange : fpsList) {
			int min = fpsRange[0];
			if (lowestMin == -1) {
				lowestMin = min;
			}
			if (min <= lowestMin) {
				int diff = fpsRange[1] - desiredMillis;
				if (diff == 0) {
					best = true;
					lowestMin = min;
					parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
				}
			}
		}

		if (best) {
			return desiredMillis;
		} else {
			parameters.getPreviewFpsRange(output);
			if (output[0] == output[1]) {
				bestVal = output[0];
			} else {
				bestVal = output[1] / 2;
			}
		}
		LogUtil.i("CameraCoderBaseView", "Couldn't find match for " + desiredMillis + ", using " + bestVal);

		return bestVal;
	}

	public boolean setTorch(boolean torch) {
		// The flag is kept even without a camera, so setCameraParameters applies it on the next
		// open. Torch is set here only where the device lists it, and the method always returns
		// true.
		torchOn = torch;
		if (camera != null) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				List<String> modes = parameters.getSupportedFlashModes();
				if (isSupported(Camera.Parameters.FLASH_MODE_TORCH, modes)) {
					parameters.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
				}
			} catch (Exception e) {
				LogUtil.e("CameraCoderBaseView", "setFlashMode->" + e.getMessage() + "..");
				e.printStackTrace();
			}

		}

		return true;
	}

	public boolean isTorchOn() {
		return torchOn;
	}

	private boolean isSupported(String value, List<String> items) {
		// A null list, as the camera gives when a feature is unsupported, counts as not supported.
		return items == null ? false : (items.indexOf(value) >= 0);
	}

	public abstract List<String> getColorEffects();

	public void setColorEffect(String effectName) {

		// Stored for setCameraParameters to reapply after a reopen; applied now only if supported.
		colorEffect = effectName;
		if (camera != null) {
			try {
				Camera.Parameters p = camera.getParameters();
				List<String> colors = p.getSupportedColorEffects();
				if (isSupported(colorEffect, colors)) {
					LogUtil.i("CameraCoderBaseView", "setColorEffect:" + colorEffect);
					p.setColorEffect(colorEffect);
				}
				camera.setParameters(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void focusAtCenter() {
		focusAt(getWidth() / 2, getHeight() / 2);
	}

	public void focusAt(int x, int y) {

		// Points on or beyond the view's edges are replaced by the view centre.
		if ((x <= 0) || (x >= getWidth()) || (y <= 0) || (y >= getHeight())) {
			x = getWidth() / 2;
			y = getHeight() / 2;

		}
		final int xx = x;
		final int yy = y;

		// Posted so the camera call runs on the view's message queue after the current event.
		post(new Runnable() {

			@Override
			public void run() {
				autoFocusAt(xx, yy);

			}
		});

	}

	/**
	 * Runs a focus only on back cameras in FOCUS_MODE_AUTO, then returns early. In every other
	 * case, including any exception, captureState.screenshotFocus is cleared.
	 */
	protected void autoFocusAt(float x, float y) {
		if (camera != null) {
			if (!frameSize.isFrontFacing()) {
				try {
					Camera.Parameters parameters = camera.getParameters();
					if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
						camera.autoFocus(new Camera.AutoFocusCallback() {

							@Override
							public void onAutoFocus(boolean success, Camera camera) {

							}
						});
						return;
					}
				} catch (Exception e) {
				}
			}
			captureState.screenshotFocus = false;
		}
	}

	protected abstract void onPreviewChanged();

	private boolean audioMuted = false;

	public void setAudioMuted(boolean audioMuted) {
		this.audioMuted = audioMuted;
		recorder.setAudioMute(this.audioMuted);
	}

	/**
	 * Entirely mute (or enable) audio on this preview
	 * 
	 * @param muteOrUnmute
	 */
	public void muteAudio(boolean muteOrUnmute) {
		// Unlike setAudioMuted, this does not update audioMuted, so isAudioMuted can differ from
		// the recorder's state after this call.
		recorder.setAudioMute(muteOrUnmute);
	}

	public void release() {
		// The audio thread stops first so nothing feeds the recorder while it is released; the
		// camera, child views, frame size cache and OSD follow.
		if (audioThread != null) {
			audioThread.stopRecording();
			audioThread = null;
		}
		if (recorder != null) {
			recorder.release();
		}
		releaseCamera();
		removeAllViews();
		frameSize = null;
		detachOsd();
	}

	public void detachOsd() {
		//绘制OSD的定时线任务removeCallbacks
		if (osdBuilder != null) {
			osdBuilder.removeCallbacks(osdView, this, osdTask);
			osdBuilder.cleanUp();//执行副线程OSD资源的释放
			osdView = null;
			osdBuilder = null;
		}
	}

	public void releaseCamera() {
		// A pending start of face detection is dropped before the camera goes away.
		if (faceHandler != null) {
			faceHandler.removeCallbacks(faceDetectRunnable);
		}
		if (camera != null) {
			// Face detection is stopped and the preview callback cleared before release, so no
			// callback reaches a released camera.
			stopFaceDetection();
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		faceDetectEnabled = false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 comes over the handler given to the Recorder. When the recorder is no longer
		// recording, the audio thread is stopped and dropped. True marks the message as handled.
		if (msg.what == 1) {
			if (!recorder.isRecording()) {
				if (audioThread != null) {
					audioThread.stopRecording();
					audioThread = null;
				}
			}
			return true;
		}
		return false;
	}

	int frameCounter = 0;
	private OsdRefreshTask osdTask;

	/**
	 * Keeps redrawing the OSD every 100 ms while previewActive, and pushes the bitmap to the
	 * recorder only while it is recording and not paused. It stops rescheduling itself when
	 * previewActive is false or the builder is gone. It holds the recorder lock so an update
	 * does not overlap other code that synchronizes on the recorder.
	 */
	private class OsdRefreshTask implements Runnable {
		private Rect bounds = new Rect();
		int width = 0;
		int height = 0;

		public OsdRefreshTask() {
			computeSize();
		}

		public void computeSize() {
			RecorderSettings.FrameSize fsize = getPreviewParams();
			// Camera frames are landscape, so at a total rotation of 0 or 180 the OSD frame is
			// portrait. Example: 1280x720 at rotation 0 gives width 720 and height 1280.
			if ((getTotalRotation() % 180) == 0) {
				width = fsize.getHeight();
				height = fsize.getWidth();
			} else {
				width = fsize.getWidth();
				height = fsize.getHeight();
			}
		}

		private int[] scratch = new int[2];

		@Override
		public void run() {
			// Returns without rescheduling, which ends the loop once the OSD is detached or the
			// view released.
			if (osdBuilder == null || frameSize == null)
				return;
			synchronized (recorder) {
				if (previewActive) {
					// Reset on every pass, because refreshOSD gets the rect and its left and top
					// are passed to the recorder as the overlay position.
					bounds.set(0, 0, width, height);
					Bitmap bitmap = osdBuilder.refreshOSD(osdView, true, bounds);
					if (recorder.isRecording() && !recorder.isPaused()) {
						if (bitmap != null) {
							recorder.updateOSD(bitmap, bounds.left, bounds.top);
						}
					}
					osdBuilder.postDelayed(osdView, this, 100);// osd绘制频率
				}
			}

		}
	}

	int getPreviewRotation() {
		// Combines the screen rotation with the camera's mounting angle for the current cameraId.
		int degrees = getDisplayRotation(getContext());
		return computeCameraRotation(degrees, cameraId);
	}

	public int getCameraOrientation() {
		return getPreviewRotation();
	}

	int getDisplayRotation(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Maps Surface rotation constants to degrees; an unknown value counts as 0.
		switch (display.getRotation()) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;

	}

	private static int computeCameraRotation(int displayRotation, int cameraId) {
		int degrees = displayRotation;
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		// Front cameras are mirrored, so the sum is inverted. Example: front at 270 with display 0
		// gives 270, then (360 - 270) % 360 = 90. Back at 90 with display 90 gives (90 - 90 + 360)
		// % 360 = 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			degrees = (info.orientation + degrees) % 360;
			degrees = (360 - degrees) % 360;
		} else {
			degrees = (info.orientation - degrees + 360) % 360;
		}
		return degrees;
	}

	protected CaptureState captureState = new CaptureState();

	/**
	 * State shared by the screenshot paths. Only busy is read and written under the object's lock;
	 * the other fields are plain.
	 */
	protected static class CaptureState {
		public int width = 0;
		public int height = 0;
		public int quality = 80;
		public boolean orientationSwapped = false;
		public String fileName;
		public boolean screenshotFocus;
		public boolean capturing;
		public boolean broadcastPending;
		private boolean busy = false;

		public void setBusy(boolean busy) {
			synchronized (this) {
				this.busy = busy;
			}
		}

		public boolean isBusy() {
			synchronized (this) {
				return busy;
			}
		}

	}

	public String getFileName() {
		synchronized (this) {
			return captureState.fileName;
		}
	}

	public void setFileName(String fileName) {
		// An empty or null name is replaced with a generated name ending in jpg.
		if (TextUtils.isEmpty(fileName)) {
			captureState.fileName = BitmapTools.FileNamer.createFileName("jpg");
		} else {
			captureState.fileName = fileName;
		}
	}

	/**
	 * @param width The width of the view
	 * @param height The height of the view
	 * @param quality The desired jpeg quality to output the bitmap
	 */
	public void setCaptureParams(int width, int height, int quality, boolean orientationChanged) {
		captureState.width = width;
		captureState.height = height;
		captureState.quality = quality;
		captureState.orientationSwapped = orientationChanged;
	}

	public boolean isScreenshotFocus() {
		return captureState.screenshotFocus;
	}

	public void setScreenshotFocus(boolean screenshotFocus) {
		this.captureState.screenshotFocus = screenshotFocus;
	}

	public boolean isCapturing() {
		return captureState.capturing;
	}

	public void setCapturing(boolean capturing) {
		this.captureState.capturing = capturing;
	}

	public boolean isCaptureBusy() {
		return captureState.isBusy();
	}

	/** True while a screenshot request waits for its result broadcast. */
	public boolean isScreenshotting() {
		return captureState.broadcastPending;
	}

	public void setScreenshotPending(boolean pending) {
		captureState.broadcastPending = pending;
	}

	public void takeScreenshot() {
		// Marks the capture as started, then runs both hooks; subclasses pick which path does the
		// work.
		setCapturing(true);
		setupSnapshotter();
		resumeEncodeThread();
	}

	/** Starts the GL path's capture of the next drawn frame. */
	protected void setupSnapshotter() {
	}

	/** Starts the preview-callback path's capture deferred while another was busy. */
	protected void resumeEncodeThread() {
	}

	protected boolean isAudioMuted() {
		return audioMuted;
	}

	/**
	 * 线程录音
	 */
	protected class AudioRecordThread extends Thread {
		private AudioRecord audioRecord = null;
		/**
		 * Loop flag for run(), set by startRecording and stopRecording and by run itself after a
		 * failed read.
		 */
		private Boolean running = false;
		private int bufferSize = 0;

		private void setRunning(Boolean run) {
			synchronized (running) {
				this.running = run;
			}
		}

		private boolean isRunning() {
			synchronized (running) {
				return this.running;
			}
		}

		/** 初始化音频录制 */
		public void configure(RecorderSettings.AudioConfiguration conf) {
			// 8 bits per sample selects 8-bit PCM, any other value 16-bit; 1 channel selects mono,
			// any other count stereo. The buffer is the minimum size for that format, and
			// startAudioCapture catches any exception thrown here.
			final int bi = conf.getBitPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
			final int ci = conf.getNumChannels() == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
			bufferSize = AudioRecord.getMinBufferSize(conf.getInSamplerate(), ci, bi);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, conf.getInSamplerate(), ci, bi, bufferSize);
		}

		/**
		 * 开始录音
		 * */
		public void startRecording() {
			// Recording and the running flag are set before the thread starts, so its read loop
			// does not end at once.
			audioRecord.startRecording();
			setRunning(true);
			synchronized (audioRecord) {// 声音线程启动起来以后主线程要等待其执行完毕
				// Started under the lock, so its notifyAll cannot come before this wait.
				this.start();
				try {
					audioRecord.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		public void stopRecording() {
			// A thread that never started skips the join and goes straight to stopping and
			// releasing the AudioRecord.
			if (isAlive()) {
				synchronized (audioRecord) {// 等待录音线程结束
					setRunning(false);
					try {
						// Waits until run() has ended, also when it left its loop on its own.
						while (isAlive())
							audioRecord.wait(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// The AudioRecord is stopped and released only after run() has ended, so no read runs
			// on a released recorder.
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}

		long readCount = 0;

		public void run() {
			BitmapTools.LogWriter.writeLog("录音中-11>" + toString() + "..." + readCount);
			short[] buffer = new short[bufferSize];// 音频数据缓冲区;
			int dataread = 0;
			// Urgent-audio priority lowers the chance that reads fall behind the microphone.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			synchronized (audioRecord) {// 通知主线程录音线程已启动
				// Wakes startRecording, which waits under the same lock for the thread to be
				// running.
				audioRecord.notifyAll();
			}
			readCount = 0;
			BitmapTools.LogWriter.writeLog("录音中->" + toString() + "..." + readCount);
			while (isRunning()) {
				try {
					dataread = audioRecord.read(buffer, 0, bufferSize);// The number of shorts that were read, or -1 if an error occurred.
					// A non-positive read ends the loop. Only a failure on the very first read
					// posts MSG_AUDIO_FAILED; a later one just ends capture.
					if (dataread <= 0) {
						LogUtil.e("AudioRecordThread", readCount + "Read PCM data failed! result = " + Integer.toString(dataread));
						BitmapTools.LogWriter.writeLog("录音失败->" + (Integer.toString(dataread)) + "..." + readCount);
						setRunning(false);
						if (readCount == 0) {
							recorderHandler.removeMessages(MSG_AUDIO_FAILED);
							recorderHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();
						}
					} else if (readCount == 0) {
						BitmapTools.LogWriter.writeLog("录音成功>" + (Integer.toString(dataread)) + "..." + readCount);
						recorderHandler.removeMessages(MSG_AUDIO_OK);
						recorderHandler.obtainMessage(MSG_AUDIO_OK).sendToTarget();
					}
					readCount++;
				} catch (Exception e) {
					e.printStackTrace();
					readCount++;
					BitmapTools.LogWriter.writeLog(toString() + ".exception.audio." + "Read PCM data failed! result = " + Integer.toString(dataread));
					// An exception posts MSG_AUDIO_FAILED on any read and the loop goes on, since
					// the running flag is left as it is.
					recorderHandler.removeMessages(MSG_AUDIO_FAILED);
					recorderHandler.obtainMessage(MSG_AUDIO_FAILED).sendToTarget();

				}
				// Audio is read all the time but only passed on while the recorder is recording.
				if (recorder.isRecording()) {
					// 只有在录制中才送录音数据
					recorder.audioEncodeAndTransmit(buffer, dataread);

				}

			}
			// Wakes a stopRecording caller waiting on the same lock, so it need not wait out its
			// 10 ms poll.
			synchronized (audioRecord) {
				audioRecord.notifyAll();
			}
		}
	}

	/**
	 * 配置混音
	 * 
	 * @param mixAudio true: 开启混音, false: 关闭混音.
	 */
	public void setMixAudio(boolean mixAudio) {
		// Each of these three setters does nothing when there is no recorder.
		if (recorder != null) {
			recorder.enableMixAudio(mixAudio);
		}
	}

	/**
	 * 设置直播or实时边录边傳
	 * @param recordMode
	 */
	public void setRecorderMode(int recordMode) {
		if (recorder != null) {
			recorder.setRecordType(recordMode);
		}
	}

	public void bindAudioPlayer() {
		AudioPlayer player = RecorderManager.getAudioPlayer();
		// Binds only when both the shared player and the recorder exist.
		if (player != null && recorder != null) {
			recorder.onBind(player);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Turns off the orientation sensor once the view leaves its window.
		if (orientationListener != null) {
			orientationListener.disable();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (orientationListener != null) {
			// Orientation events are only listened to while the window is visible.
			if (visibility == View.VISIBLE) {
				orientationListener.enable();
			} else {
				orientationListener.disable();
			}
		}
	}

	private OrientationListener orientationListener;

	private int lastOrientation = 0;

	public int getLastOrientation() {
		return lastOrientation;
	}

	private class OrientationListener extends OrientationEventListener {
		/**
		 * Rounded orientation carried between events; roundOrientation gets the previous value
		 * along with the new raw reading.
		 */
		int smoothedOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
		private int rawOrientation;

		/**
		 * @param context
		 * @param rate
		 */
		public OrientationListener(Context context, int rate) {
			super(context, rate);
		}

		private int displayRotation = 0;

		public int computeOrientation() {
			// Adds the display rotation to the rounded device orientation and keeps the display
			// rotation for onOrientationChanged.
			smoothedOrientation = BitmapTools.OrientationUtils.roundOrientation(rawOrientation, smoothedOrientation);
			displayRotation = BitmapTools.OrientationUtils.getDisplayRotation(getContext());
			return (smoothedOrientation + displayRotation) % 360;
		}

		public void onOrientationChanged(int orientation) {
			// Unknown orientation, such as a device lying flat, is ignored.
			if (orientation == ORIENTATION_UNKNOWN)
				return;
			rawOrientation = orientation;
			computeOrientation();
			// A change of display rotation goes to RecorderManager only while no recording runs,
			// so the layout does not change mid-recording; lastOrientation is updated either way.
			if (lastOrientation != displayRotation) {
				if (isRecorderStarted()) {
				} else {
					RecorderManager.onOrientationChanged();
				}
				lastOrientation = displayRotation;
			}else{
				// With the display rotation unchanged, the sensor angle decides portrait. At
				// rotation 0, 30 to 325 degrees means not portrait. Otherwise portrait needs
				// lastOrientation + orientation within 35 of 360. Example: 90 + 270 = 360 is
				// portrait; 90 + 200 = 290 is 70 away and not portrait.
				int tetaLast = lastOrientation+orientation;
				if (lastOrientation==0) {
					if (orientation>=30&&orientation<=325) {
						PreviewLayoutHelper.setPortrait(false);
					}else {
						PreviewLayoutHelper.setPortrait(true);
					}
				}else if (Math.abs(tetaLast-360)>35) {
					PreviewLayoutHelper.setPortrait(false);
				}else {
					PreviewLayoutHelper.setPortrait(true);
				}
			}
		}
	}

}
