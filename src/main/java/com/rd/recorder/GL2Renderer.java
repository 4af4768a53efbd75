/*
 * Renders camera preview frames through native calls. A SurfaceTexture wraps a natively created
 * texture, and onDrawFrame walks three states: surface created, waiting for sizes to configure the
 * native renderer, then drawing each frame. updatePreviewSize and onSurfaceChanged send the state
 * back to configuration when sizes change. The paused flag makes the next frame only latch the
 * camera image and finish without drawing. Custom frame bitmaps from ICustomData are fetched
 * through a Handler and passed to native code under the renderer's monitor, which the drawing step
 * also holds; results go to the owning CameraPreviewView.
 */
package com.rd.recorder;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.BitmapTools.LogWriter;
import com.rd.recorder.gl.GLPreviewView;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL2渲染器
 */
class GL2Renderer implements GLPreviewView.Renderer {

    private static String TAG = "GL2Renderer";
    /**
     * Reused 4x4 transform, filled by SurfaceTexture.getTransformMatrix on each drawn frame and
     * handed to the native renderers and to cameraView.
     */
    private final float[] texMatrix = new float[16];
    /**
     * When true, the next state-3 frame only latches the camera image, clears the face overlay and
     * finishes the frame, then resets this to false.
     */
    public boolean paused;
    public boolean customBitmapReady;
    private int m_nNativeHandle;
    private CameraPreviewView cameraView;
    private ICustomData customData;
    private long frameTimestamp;
    private int rotation;
    private int viewWidth, viewHeight;
    private int previewWidth, previewHeight;
    private int renderConfig;
    private int lastFrameState = 0;
    private long lastFrameTime = 0;
    // 1: surface created, 2: waiting for configuration, 3: rendering
    private int renderState;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    boolean cameraFacingFront;

    /**
     * Shared array used as beautifyConfig when beautify is enabled at construction;
     * getBeautifyConfigId reports its first element.
     */
    private final int[] defaultBeautifyConfig = new int[]{0, 259};
    private final int[] textureHandles = new int[1];
    private int[] beautifyConfig;

    private int pendingFrames = 0;

    private boolean bitmapLoaded = false;

    /**
     * Last bitmap sent to native code; it is recycled when ICustomData later supplies a different
     * bitmap.
     */
    private Bitmap customBitmap = null;
    private boolean needsFrameUpdate = true;
    /**
     * Posted once per drawn frame in the non-custom path. Runs on the handler's looper, stamps
     * frameTimestamp, and sends the current ICustomData bitmap as a READY message. It sends a
     * CLEAR message instead when there is no data or the bitmap is null or recycled.
     */
    private Runnable bitmapLoader = new Runnable() {
        @Override
        public void run() {
            if (customData != null) {
                frameTimestamp = System.currentTimeMillis();
                Bitmap bmp = customData.getBmp();
                if (bmp != null && !bmp.isRecycled()) {
                    // The old bitmap is recycled only when it is a different object, so a source
                    // that returns the same bitmap each time keeps it alive.
                    if (customBitmap != null && customBitmap != bmp && !customBitmap.isRecycled()) {
                        customBitmap.recycle();
                    }
                    handler.obtainMessage(MSG_BITMAP_READY, bmp).sendToTarget();
                    customBitmap = bmp;

                } else {
                    handler.obtainMessage(MSG_BITMAP_CLEAR).sendToTarget();
                }
            } else {
                handler.obtainMessage(MSG_BITMAP_CLEAR).sendToTarget();
            }
        }
    };
    private final int MSG_BITMAP_READY = 56;
    private final int MSG_BITMAP_CLEAR = 57;
    /**
     * Created with no looper argument, so it runs on the looper of the thread that constructs the
     * renderer; both the loader and its messages go through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BITMAP_READY:
                    // Holding the renderer's monitor keeps native bitmap setup from running while
                    // onDrawFrame is inside its state-3 block, which locks the same object.
                    synchronized (GL2Renderer.this) {
                        initilizeCustomFrameBmp((Bitmap) msg.obj);
                        customBitmapReady = true;
                    }
                    break;
                case MSG_BITMAP_CLEAR:
                    synchronized (GL2Renderer.this) {
                        customBitmapReady = false;
                        initilizeCustomFrameBmp(null);
                    }
                    break;
            }
            // Drops loader runs still queued, so frames that posted while this message waited do
            // not each trigger another fetch.
            handler.removeCallbacks(bitmapLoader);
        }
    };

    public GL2Renderer(CameraPreviewView view) {
        cameraView = view;
        beautifyConfig = RecorderManager.isBeautifyEnabled() ? defaultBeautifyConfig : null;
    }


    private boolean useCustomRenderer = false;

    public void setBeautifyConfig(int[] beautifyConfig) {
        this.beautifyConfig = beautifyConfig;
    }

    /**
     * Returns the first element of the current config, or 0 when the config is null (beautify
     * off).
     */
    public int getBeautifyConfigId() {
        if (null != beautifyConfig) {
            return beautifyConfig[0];
        }
        return 0;
    }

    private boolean ready = true;

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setCameraFacingFront(boolean cameraFacingFront) {
        LogWriter.writeLog("setCameraIsFacingFront-》" + cameraFacingFront);
        this.cameraFacingFront = cameraFacingFront;
        // Native code receives the camera orientation read at the time of this call along with the
        // facing flag.
        setFacingFrontCamera(cameraFacingFront, cameraView.getCameraOrientation());
    }

    /**
     * 设置阶段
     *
     * @param flag
     */
    private void notifyStage(int flag) {
        cameraView.getGlPreview().setStage(flag);
    }

    @SuppressWarnings("unused")
    void resetPendingFrames() {
        clearPendingFrames(0);
    }

    public void resetPreviewSize() {
        synchronized (lock) {
            // -1 keeps onDrawFrame waiting in the configuration state until updatePreviewSize
            // supplies real sizes.
            previewWidth = previewHeight = -1;
        }
    }

    /**
     * Guards previewWidth and previewHeight while updatePreviewSize or resetPreviewSize rewrites
     * them and onDrawFrame reads them to configure.
     */
    private Object lock = new Object();

    @Override
    public void onPause(GL10 gl) {

    }

    public void setCustomData(ICustomData customData) {
        this.customData = customData;
    }

    @Override
    public void onResume(GL10 gl) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        cameraView.previewActive = true;
        // Native code must create the texture before the SurfaceTexture can wrap its id. The
        // preview starts only after filters load and receives the EGL context current on this
        // thread.
        textureId = initilize();
        surfaceTexture = new SurfaceTexture(textureId);
        // State 1 means the next onDrawFrame only advances to state 2.
        renderState = 1;
        loadFilters();
        cameraView.postStartPreview(surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
        notifyStage(1);
        cameraView.scheduleCapture();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Any pending restart is dropped, and readyTask is removed before reposting so only one
        // copy is queued. Pausing makes the first frame after the resize skip drawing, and
        // updatePreviewSize sends the state back to configuration.
        cameraView.restartPending = false;
        cameraView.mainHandler.removeCallbacks(cameraView.restartTask);
        cameraView.mainHandler.removeCallbacks(cameraView.readyTask);
        cameraView.mainHandler.post(cameraView.readyTask);
        setPaused(true);
        updatePreviewSize();
    }

    /**
     * 更新预览分辨率
     */
    public void updatePreviewSize() {
        synchronized (lock) {
            RecorderSettings.FrameSize frameSize = cameraView.getPreviewParams();
            int orientation = cameraView.getPreviewRotation();
            // A running renderer falls back to state 2 so the next frame rebuilds the native
            // configuration with the new sizes; state 1 stays as it is.
            if (renderState > 2) {
                renderState = 2;
            }
            // At 90 or 270 degrees the frame's sides swap: a 1280x720 frame at rotation 90 gives
            // previewWidth 720 and previewHeight 1280.
            if (orientation % 180 != 0) {
                previewWidth = frameSize.getHeight();
                previewHeight = frameSize.getWidth();
            } else {
                previewWidth = frameSize.getWidth();
                previewHeight = frameSize.getHeight();
            }
            if (renderState >= 2) {
                renderState = 2;
            }
            notifyStage(1);
            LogWriter.writeLog(toString() + "oninitPreviewSize " + previewWidth + "," + previewHeight + ",status:" + renderState);
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // The camera is released before its SurfaceTexture, and the frame listener is cleared
        // before the texture is released so no callback reaches it; native resources go last.
        cameraView.previewActive = false;
        cameraView.cancelPendingStart();
        cameraView.releaseCamera();
        cameraView.releasePreview();
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        notifyStage(1);
        release();
    }

    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    public void clearPendingFrames(int value) {
        this.pendingFrames = 0;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        switch (renderState) {
            case 1:
                // The first frame after surface creation draws nothing and only advances to
                // configuration.
                renderState = 2;
                break;
            case 2:

                // Draws nothing while any size is unset or reset to -1.
                if (previewWidth <= 0 || previewHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
                    return;
                }
                synchronized (lock) {
                    rotation = cameraView.getCameraOrientation();
                    LogUtil.i(TAG, "Initialize range oritation:" + rotation + ",preview: " + previewWidth + "*" + previewHeight + "----" + viewWidth + "*" + viewHeight);
                    RecorderSettings.FrameSize frameSize = new RecorderSettings.FrameSize();
                    frameSize.setViewSize(viewWidth, viewHeight);
                    frameSize.setSize(previewWidth, previewHeight);
                    frameSize.setFrontFacing(cameraFacingFront);
                    // A result of -1 leaves the state at 2, so configuration is retried on the
                    // next frame.
                    renderConfig = initilizeConfiguration(frameSize.getParams(), rotation);
                    if (-1 != renderConfig) {
                        GLES20.glClearColor(0f, 0f, 0f, 1f);
                        renderState = 3;
                    }
                    cameraView.restartPending = false;
                    // With a texture callback registered, the two-pass custom path is chosen and
                    // the renderer pauses, so the first state-3 frame only finishes without
                    // drawing.
                    if (RecorderManager.getTextureCallBack() != null) {
                        useCustomRenderer = true;
                        setPaused(true);
                    } else {
                        useCustomRenderer = false;
                    }

                }
                break;
            case 3:
                int processedTexture = 0;
                notifyStage(0);
                synchronized (this) {
                    // The camera image is latched on every frame, paused or not, so the texture
                    // keeps up with incoming camera frames.
                    surfaceTexture.updateTexImage();
                    if (!paused && !cameraView.restartPending) {
                        surfaceTexture.getTransformMatrix(texMatrix);

                        if (useCustomRenderer) {
                            // Custom path: native code draws the OES camera texture with beautify
                            // into a texture, and the callback processes it or returns it
                            // unchanged. That result is then drawn again with flag 0 and no
                            // beautify config.
                            int renderedTexture = renderTexture(textureId, texMatrix, IRecorderTextureCallBack.FLAG_OES_TEXTURE, beautifyConfig, RecorderManager.getBeautifyLevel());
                            processedTexture = renderTexture(RecorderManager.getTextureCallBack().onDrawFrame(renderedTexture, texMatrix, 0), texMatrix, 0, null, RecorderManager.getBeautifyLevel());
                        } else {
                            // Default path: queues the custom-bitmap refresh, draws
                            // cameraView.faceOverlay, then renders the preview with the beautify
                            // config.
                            handler.post(bitmapLoader);
                            renderFrameFace(cameraView.faceOverlay);
                            processedTexture = renderPreivewData(beautifyConfig, texMatrix, RecorderManager.getBeautifyLevel());
                        }
                        // The processed texture, the matrix and the current sizes go to cameraView
                        // for its per-frame handling.
                        cameraView.onDrawFrame(EGL14.eglGetCurrentContext(), surfaceTexture, renderConfig,
                                texMatrix, beautifyConfig, textureId, rotation, previewWidth, previewHeight,
                                cameraFacingFront, processedTexture);
                    } else {
                        // Paused or restarting: the face overlay is cleared and the frame is
                        // finished without drawing; the pause lasts only this one frame.
                        renderFrameFace(null);
                        cameraView.finishFrame();
                        setPaused(false);
                    }
                }
                break;
        }

    }

    private void loadFilters() {
        try {
            AssetManager assetManager = cameraView.getResources().getAssets();
            boolean needDefault = true;
            // Each asset under filter/ is named with a numeric id before the first '-', so a name
            // starting with 12- gives id 12. The first file with a parsable id is added as the
            // default option.
            String[] files = assetManager.list("filter");
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        String file = files[i];
                        String[] temp = file.split("-");
                        if (temp != null && temp.length > 0) {
                            // A name without a numeric prefix throws here and is skipped by the
                            // empty catch, without using up the default flag.
                            int id = Integer.parseInt(temp[0]);
                            // The option is registered before the filter data loads, so it exists
                            // even when loading fails.
                            cameraView.addOption(id, needDefault);
                            needDefault = false;
                            loadFilter(id, "filter/" + file);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // With no filter assets, cameraView supplies its default options instead.
                cameraView.addDefaultOptions();
            }
        } catch (IOException e) {
        }
    }

    private boolean loadFilter(int id, String path) {
        try {
            AssetManager assetManager = cameraView.getResources().getAssets();
            InputStream inputStream = assetManager.open(path);
            // The buffer is sized from available() and filled by a single read before the bytes go
            // to native code.
            int file_size = inputStream.available();
            byte[] buffer = new byte[file_size];
            inputStream.read(buffer);
            inputStream.close();
            // A negative native result is only logged and the method still returns false; true
            // comes back only when opening or reading throws.
            if (initilizeFilter(id, buffer) < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
            }
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    private native int initilize();

    private native int initilizeConfiguration(int[] params, int rotation);

    public native void initilizeCustomFrameBmp(Bitmap bmp);

    public native void renderFrameFace(Bitmap bitmap);

    public native void renderOSD(Bitmap osdBitmap, int xoffset, int yoffset);

    private native int initilizeFilter(int id, byte[] data);

    private native int renderPreivewData(int[] value, float[] matrix, int flag);

    private native int renderTexture(int textureId, float[] mMatrix, int base, int[] beauty, int level);

    private native void setFacingFrontCamera(boolean frontCamera, int orientation);

    native void release();
}
