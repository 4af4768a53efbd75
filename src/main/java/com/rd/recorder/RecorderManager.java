/*
 * Owns one shared camera view placed in a caller-supplied layout, starts either local file
 * recording or a live push, and relays recorder events to a single IRecorderListener through a
 * broadcast receiver. startLive picks the mode from its path argument: a path whose parent
 * directory exists records locally, an rtmp: or rtsp: URL is pushed directly, and any other value
 * is sent as a uid to request a push URL, which arrives by broadcast and is passed to
 * startLiveConnection. All state is static and shared, including the view, listener, live id, push
 * URL and several session flags, and a static Handler runs the timed tasks: a live heartbeat, a
 * forced exit and a delayed info clear. Callers are expected to run initilize, then onPrepare,
 * then startLive, and to finish with onExit. The live id and push URL are kept in
 * SharedPreferences so that a paused live can be found with isLivePausing and resumed with
 * onRestoreInstanceState.
 */
package com.rd.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.http.AsyncHttpResponseHandler;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.BitmapTools.FileNamer;
import com.rd.recorder.BitmapTools.LogWriter;
import com.rd.recorder.BitmapTools.OrientationUtils;
import com.rd.recorder.BitmapTools.RecordConstants;
import com.rd.recorder.BitmapTools.ThreadPool;
import com.rd.recorder.RecorderSettings.EncoderSettings;
import com.rd.recorder.RecorderSettings.FrameSize;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecorderManager {
    private static String TAG = "RecorderManager";
    /**
     * Shared encoder settings: configureEncoder merges new values into this object, and
     * getRecorderSettings recreates it if it is ever null.
     */
    private static EncoderSettings settings = new EncoderSettings();
    /**
     * Public base colour filter identifiers for callers.
     */
    public static final int BASE_FILTER_ID_NORMAL = 0;
    public static final int BASE_FILTER_ID_GRAY = 1;
    public static final int BASE_FILTER_ID_SEPIA = 2;
    public static final int BASE_FILTER_ID_COLD = 3;
    public static final int BASE_FILTER_ID_WARM = 4;

    /**
     * The only source type that invokeRecorder and stopRecordingInternal act on; any other value
     * is ignored by them.
     */
    public static final int RECORDER_SOURCE_TYPE_CAMERA = 0x0;
    /**
     * Set by initilize and used for broadcasts, preferences and auth; while it is null, the
     * methods that guard on it send no broadcasts.
     */
    private static Context appContext;

    private static boolean debugable;

    /**
     * Also switches LogUtil's debug output on or off to match the flag.
     */
    public static void setDebugable(boolean debugable) {
        RecorderManager.debugable = debugable;
        LogUtil.enableDebug(RecorderManager.debugable);
    }

    public static boolean isDebugable() {
        return debugable;
    }

    /**
     * The single camera view. It stays null until onPrepare creates one, and recycleCameraView or
     * onExit set it back to null, which is why every accessor checks it first.
     */
    private static CameraCoderBaseView cameraView;

    @SuppressLint("NewApi")
    private static CameraCoderBaseView createCameraView(Context context) {
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (CoreUtils.hasM()) {
                // 检测相关权限
                boolean isSomePermissionLost = false;
                // The separator goes in only when an earlier permission is already missing, so
                // missing storage and microphone produce the two names with one separator between
                // them.
                StringBuffer sb = new StringBuffer();
                sb.append("请打开 ");
                if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    isSomePermissionLost = true;
                    sb.append("存储");
                }
                if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (isSomePermissionLost) {
                        sb.append("、");
                    }
                    isSomePermissionLost = true;
                    sb.append("相机");
                }
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (isSomePermissionLost) {
                        sb.append("、");
                    }
                    isSomePermissionLost = true;
                    sb.append("麦克风");
                }
                sb.append(" 权限");
                // A single callback reports every missing permission at once, and no view is
                // created in that case.
                if (isSomePermissionLost) {
                    if (listener != null) {
                        listener.onPermissionFailed(-101, sb.toString());
                    }
                } else
                    cameraView = new CameraPreviewView(context);

            } else
                cameraView = new CameraPreviewView(context);
        } else
            cameraView = new CameraCoderView(context);
        return cameraView;

    }

    /**
     * The parent layout from onPrepare. Its children are replaced by the camera view,
     * applyPreviewPadding changes its padding, and its context owns the liveCallback registration.
     */
    private static RelativeLayout container;
    /**
     * liveCallback is registered only when this is non-null, so the receiver's callbacks call it
     * without checking.
     */
    private static IRecorderListener listener;

    /**
     * 准备摄像头预览,传递surface层容器
     *
     * @param layout   界面父容器
     * @param listener 监听事件
     */
    public static void onPrepare(RelativeLayout layout, IRecorderListener listener) {
        if (layout == null) {
            Log.e("onPrepare", "父容器不能为null");
            return;
        }
        RecorderManager.listener = listener;
        RecorderManager.container = layout;
        RecorderManager.container.removeAllViews();
        RecorderManager.createCameraView(layout.getContext());
        // Null here when the permission check failed, so nothing is added.
        if (cameraView != null) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(cameraView, lp);
        }
        if (RecorderManager.listener != null) {
            // Registered on the container's context, because recycleCameraView and onExit
            // unregister it through that same context.
            registerAppReceiver(container.getContext(), liveCallback, RecordBroadcast.ACTION);
        }
    }

    /** Registers a receiver that broadcasts from other apps do not reach (from Android 13 on). */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, String action) {
        // The RECEIVER_NOT_EXPORTED flag only exists from API 33, so older releases use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Releases the view, then empties the container and unregisters liveCallback. Unregistering a
     * receiver that was never registered throws on Android, and the empty catch absorbs that. The
     * listener reference is kept.
     */
    public static void recycleCameraView() {
        if (cameraView != null) {
            cameraView.release();
            cameraView = null;
        }
        if (container != null) {
            container.removeAllViews();
            if (RecorderManager.listener != null) {
                try {
                    container.getContext().unregisterReceiver(RecorderManager.liveCallback);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void onOrientationChanged() {
        // Preview setup runs again when nothing is recording, or when recording has no push URL
        // (local file). An active live push keeps its current preview.
        if (cameraView != null && (!cameraView.isRecorderStarted() || TextUtils.isEmpty(livingRtmp))) {
            cameraView.onPreviewReady();
        }
    }

    /**
     * Receives RecordBroadcast events and turns them into listener calls. It tracks lastProgress
     * and startTime for status reports, and it decides between reconnection and a full stop on
     * failures.
     */
    private static RecordBroadcast liveCallback = new RecordBroadcast() {
        @Override
        public void onScreenShot(Context context, int filterId, String savePath) {
            // 直播封面截图则上传
            if (pendingScreenshot) {
                pendingScreenshot = false;
                onUploadPic(savePath);
            } else {
                listener.onScreenShot(filterId, savePath);
            }
        }

        @Override
        public void onIdle(Context context) {
        }

        // Highest progress forwarded so far. It is reset on each begin or failure so that
        // onRecordStatus forwards only increasing values.
        private long lastProgress = 0;

        // Wall-clock time of the last live begin, used for the delay figure in onRecordStatus;
        // zero after a live failure.
        private long startTime = 0;

        @Override
        public void onIgnored(Context context, int code, String message) {
        }

        @Override
        public void onLocalRecordFailed(Context context, int code, String message) {
            LogWriter.writeLog(this.toString() + "onLocalRecordFailed->" + code + ",.,," + message);
            lastProgress = 0;
            listener.onRecordFailed(code, message);
        }

        @Override
        public void onLocalRecordEnd(Context context, int resultCode, String resultString) {
            LogWriter.writeLog(this.toString() + "onLocalRecordEnd->" + resultCode + ",.,," + resultString);
            listener.onRecordEnd(resultCode, resultString);
        }

        @Override
        public void onLocalRecordBegin(Context context, int code, String message) {
            lastProgress = 0;
            LogWriter.writeLog(this.toString() + "onLocalRecordBegin->" + code + ",.,," + message);
            listener.onRecordBegin(code, message);
        }

        // Cancels the pending forced exit first. A network type of 0 means no connection, and
        // without a connection every failure code stops the live and is reported.
        @Override
        public void onLiveRecordFailed(Context context, int code, String message) {
            handler.removeCallbacks(forcedExitTask);
            LogWriter.writeLog(this.toString() + "onLiveRecordFailed->" + code + ",.,," + message);
            startTime = 0;
            lastProgress = 0;
            int netWorkType = CoreUtils.checkNetworkInfo(context);
            // For code -10 with no network, the message is replaced by a network-lost text.
            if (code == -10) {
                if (netWorkType == 0)
                    message = "网络断开,直播已中断!";
            }
            if (netWorkType == 0) {
                stopLiving(true);
                listener.onRecordFailed(code, message);
            } else {
                // Code -10 with the network up is treated as a dropped push. notifyReconnect is
                // re-armed so retryLive broadcasts its notice once, and the Reconnector count is
                // reset. Without an anchor the retry happens inline, and a result of -1 gives up
                // and reports the failure.
                if (code == -10) {
                    RecorderManager.notifyReconnect = true;
                    Reconnector.reset();
                    if (null == anchor) {
                        if (Reconnector.retry() == -1) {
                            stopLiving(true);
                            listener.onRecordFailed(code, message);
                        }
                    } else {// 主动重推
                        // With an anchor, canRepush decides on a thread-pool thread whether to
                        // retry at all.
                        ThreadPool.execute(new RetryFailure(code, message));
                    }
                } else {
                    stopLiving(true);
                    listener.onRecordFailed(code, message);
                }
            }
        }

        // Carries the original failure code and message, so that they are the ones reported when
        // Reconnector.retry returns -1. If canRepush is false, nothing is stopped and nothing is
        // reported.
        class RetryFailure implements Runnable {
            private int errorCode;

            private String errorMessage;

            public RetryFailure(int errorCode, String errorMessage) {
                this.errorCode = errorCode;
                this.errorMessage = errorMessage;
            }

            @Override
            public void run() {
                if (anchor.canRepush()) {
                    int retryCount = Reconnector.retry();
                    if (retryCount == -1) {
                        stopLiving(true);
                        listener.onRecordFailed(errorCode, errorMessage);
                    }
                }
            }
        }

        // Cancels the forced exit and forwards the end unchanged.
        @Override
        public void onLiveRecordEnd(Context context, int code, String message) {
            handler.removeCallbacks(forcedExitTask);
            LogWriter.writeLog(this.toString() + "onLiveRecordEnd" + code + ",.,," + message);
            listener.onRecordEnd(code, message);
        }

        // Cancels the forced exit and restarts the timing used for the delay figure. When a cover
        // shot is pending, it captures a jpg with focus, quality 60, and the frame height passed
        // as width and the width as height.
        @Override
        public void onLiveRecordBegin(Context context, int code, String message) {
            handler.removeCallbacks(forcedExitTask);
            LogWriter.writeLog(this.toString() + "onLiveRecordBegin" + code + ",.,," + message + "---isFirstStart:" + isFirstStart);
            startTime = System.currentTimeMillis();
            lastProgress = 0;
            if (pendingScreenshot) {
                String savePath = FileNamer.createFileName("jpg");
                FrameSize frameSize = settings.getFrameSize();
                screenshot(true, savePath, frameSize.getHeight(), frameSize.getWidth(), 60);
            }
            // Codes of 1 or more mean success. The first begin of a session goes to onRecordBegin,
            // and later begins are reported as onReconnection(3, ...).
            if (code >= 1) {
                if (isFirstStart)
                    listener.onRecordBegin(code, message);
                else
                    listener.onReconnection(3, "重连成功!");
            } else {
                // 获取网络状态
                int netWorkType = CoreUtils.checkNetworkInfo(context);
                if (netWorkType == 0)
                    message = "网络断开,直播已中断!";
                if (code == -10) {
                    if (netWorkType == 0)
                        message = "网络断开,无法直播!";
                } else if (code == -8) {
                    if (netWorkType == 0)
                        message = "网络已断开,无法直播!";
                }
                // Without a network the failure is only reported; stopLiving is not called on this
                // path.
                if (netWorkType == 0) {
                    LogWriter.writeLog(this.toString() + "onLiveRecordBegin" + code + ",.,," + message + "-UNCONNECTED");
                    listener.onRecordBegin(code, message);
                } else {
                    // During a reconnection (not the first start), code -8 with the network up
                    // triggers another retry instead of a report, gated by the anchor's canRepush
                    // when one is registered. A first start or any other code stops the live and
                    // reports the failure.
                    if (!isFirstStart && code == -8) {
                        if (null == anchor) {
                            Reconnector.retry();
                        } else {
                            ThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (anchor.canRepush()) {
                                        Reconnector.retry();
                                    }
                                }
                            });
                        }
                    } else {
                        stopLiving(true);
                        listener.onRecordBegin(code, message);
                    }
                }
            }
            // Cleared after the first begin event of a session, so every later begin counts as a
            // reconnection.
            if (isFirstStart)
                isFirstStart = false;
        }

        @Override
        public void onRecordStatus(Context context, int progress, int bitrate) {
            // Only increases are forwarded, so repeated or smaller progress values are dropped.
            if (progress > lastProgress) {
                lastProgress = progress;
                // 本地录制时diff为0,直播时为当前时间-开始时间-进度
                int diff = 0;
                // For a live push, diff = now − startTime − progress, treating progress as
                // milliseconds. Starting at t=100000, a report at t=112000 with progress 10000
                // gives diff 2000. Negative results, and local recording, give 0.
                if (!localFileMode)
                    diff = (int) (System.currentTimeMillis() - startTime - progress);
                if (diff <= 0)
                    diff = 0;
                listener.onGetRecordStatus(progress, bitrate, diff);
            }
        }

        // Cancels the forced exit, because a camera event means the recorder responded.
        @Override
        public void onCamera(int code, String message) {
            handler.removeCallbacks(forcedExitTask);
            listener.onCamera(code, message);
        }

        // Any error ends the live fully and is reported as a record failure.
        @Override
        public void onError(int errorCode, String errorMsg) {
            handler.removeCallbacks(forcedExitTask);
            LogWriter.writeLog(this.toString() + "onError->" + errorCode + ",.,," + errorMsg);
            stopLiving(true);
            listener.onRecordFailed(errorCode, errorMsg);
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onReconnection(int resultCode, String resultString) {
            handler.removeCallbacks(forcedExitTask);
            LogWriter.writeLog("manager--" + this.toString() + "-onReconnection---" + resultCode + "xxxxxxx" + resultString);
            // The reconnect timeout code ends the live fully; every reconnection result is then
            // forwarded.
            if (resultCode == RecordBroadcast.RECONNECT_TIMEOUT) {
                stopLiving(true);
            }
            listener.onReconnection(resultCode, resultString);
        }
    };

    /**
     * Crops the preview to fill the container by setting negative padding on the overflowing axis.
     * With rotation 90, a 1280×720 frame becomes 720 wide by 1280 high. In a 1080×1800 container
     * the frame ratio (1.78) is larger than the view ratio (1.67), so offset = −((1080/720·1280) −
     * 1800)/2 = −60 on top and bottom.
     */
    private static void applyPreviewPadding() {
        if (cameraView != null && container != null) {
            int width = container.getWidth();
            int height = container.getHeight();
            FrameSize frameSize = cameraView.getPreviewParams();
            int frameWidth = frameSize.getWidth();
            int frameHeight = frameSize.getHeight();
            // 旋转90或270度时宽高互换
            if (cameraView.getPreviewRotation() % 180 != 0) {
                frameWidth = frameSize.getHeight();
                frameHeight = frameSize.getWidth();
            }
            // Adding 0.0 forces floating-point division; integer division would truncate both
            // ratios.
            float frameRatio = (float) (frameHeight / (frameWidth + 0.0));
            float viewRatio = (float) (height / (width + 0.0));
            Rect rect = new Rect();
            if (frameRatio > viewRatio) {
                int offset = -((int) (width / (frameWidth + 0.0) * frameHeight) - height) / 2;
                rect.left = 0;
                rect.top = offset;
                rect.right = 0;
                rect.bottom = offset;
            } else {
                float scale = (float) (height / (frameHeight + 0.0));
                int offset = -((int) (frameWidth * scale) - width) / 2;
                rect.left = offset;
                rect.top = 0;
                rect.right = offset;
                rect.bottom = 0;
            }
            // Negative padding lets the child extend past the container edges equally on both
            // sides, so the overflow is cut evenly.
            container.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * Forwarded to the view as a rotation offset; it has no effect before onPrepare.
     */
    public static void setOrientation(int orientation) {
        if (cameraView != null) {
            cameraView.setRotationOffset(orientation);
        }
    }

    /**
     * 切换摄像头,前后置相机切换
     *
     * @return true 成功
     */
    public static boolean switchCamera() {
        if (cameraView != null)
            return cameraView.switchCamera();
        return false;
    }

    /**
     * Only the pre-Jelly Bean MR2 CameraCoderView needs manual padding.
     */
    static void updatePadding() {
        if (cameraView != null) {
            if (cameraView instanceof CameraCoderView)
                applyPreviewPadding();
        }
    }

    /**
     * 美颜开关
     *
     * @param isEnable
     */
    public static void enableBeautify(boolean isEnable) {
        if (cameraView != null) {
            if (cameraView instanceof CameraPreviewView) {
                getRecorderSettings().setBeautifyEnabled(isEnable);
                ((CameraPreviewView) cameraView).onBeautifyChanged(isEnable);
            }
        }
    }

    /**
     * Read from the shared settings, so it answers even without a view.
     */
    public static boolean isBeautifyEnabled() {
        return getRecorderSettings().isBeautifyEnabled();
    }

    /**
     * 是否支持美颜
     */
    public static boolean isSupportBeautify() {
        // Beautify depends on the same view type as custom push data.
        return isCustomDataSupported();
    }

    /**
     * 设置平台摄像头缩放
     */
    public static void setCameraZoomHandler(ICameraZoomHandler cameraZoomHandler) {
        if (cameraView != null)
            cameraView.setZoomHandler(cameraZoomHandler);
    }

    /**
     * 是否前置摄像头
     */
    public static boolean isFaceFront() {
        if (cameraView != null)
            return cameraView.isFaceFront();
        return false;
    }

    /**
     * 获取闪光灯模式 true--打开 --false 关闭
     */
    public static boolean getFlashMode() {
        if (cameraView != null)
            return cameraView.isTorchOn();
        return false;
    }

    /**
     * 设置闪光灯模式
     *
     * @return true 成功
     */
    public static boolean setFlashMode(boolean isOpen) {
        if (cameraView != null)
            return cameraView.setTorch(isOpen);
        return false;
    }

    /**
     * 获取支持的颜色特效
     *
     * @return
     */
    public static List<String> getSupportedColorEffects() {
        // Null when there is no view.
        if (cameraView == null)
            return null;
        return cameraView.getColorEffects();
    }

    /**
     * 设置颜色特效
     *
     * @param colorEffect 颜色特效字符串
     */
    public static void setColorEffect(String colorEffect) {
        if (cameraView != null)
            cameraView.setColorEffect(colorEffect);
    }

    /**
     * 验证参数信息
     *
     * @param context 系统上下文
     * @param devId   开发者Id
     * @param psw     开发者密钥
     * @param appId   分配的appId
     * @param appName 分配的appName
     */
    public static void initilize(Context context, String devId, String psw, String appId, String appName)
            throws PackageManager.NameNotFoundException {
        // A null log path makes the other overload fall back to its default directory.
        initilize(context, devId, psw, appId, appName, null);
    }

    /**
     * 验证参数信息
     *
     * @param context 系统上下文
     * @param devId   开发者Id
     * @param psw     开发者密钥
     * @param appId   分配的appId
     * @param appName 分配的appName
     */
    public static void initilize(Context context, String devId, String psw, String appId, String appName,
                                 String logPath) throws PackageManager.NameNotFoundException {
        // The order matters: appContext must be set before checkAuth, which passes it to RdAuth
        // and LiveUtils. Native libraries load only on Jelly Bean and later.
        RecorderManager.appContext = context;
        RecordConstants.init();
        if (CoreUtils.hasJellyBean())
            loadNativeLibraries();
        checkAuth(devId, psw, appId, appName, context.getPackageName());

        if (TextUtils.isEmpty(logPath)) {
            // Default root under external storage. FileNamer uses it both for generated file
            // names, such as screenshot jpgs, and for the log directory.
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/videosdk/recorder";
        }
        FileNamer.setRootPath(logPath);
        LogWriter.setLogPath(FileNamer.getLogPath());
    }

    /**
     * appSecure must be non-null. RecorderManager.appName keeps at most its first 32 characters,
     * so a 40-character value is cut to 32. RdAuth.init receives the full value while LiveUtils
     * receives the truncated one. appContext must already be set.
     */
    public static void checkAuth(String developerKey, String secure, String appId, String appSecure,
                                 String packageName) {
        RecorderManager.appId = appId;
        if (appSecure.length() > 32)
            RecorderManager.appName = appSecure.substring(0, 32);
        else
            RecorderManager.appName = appSecure;
        RdAuth.init(appContext, appId, appSecure);
        LiveUtils.initApp(appContext, RecorderManager.appId, RecorderManager.appName);
    }

    private static String appId, appName;

    /**
     * Optional OSD implementation class, built by reflection in createOsdBuilder.
     */
    private static Class<?> osdBuilderClass;

    /**
     * 注册OSD构造类
     *
     * @param osdBuilderClass OSDBuilder的实现类,为null时移除OSD
     */
    public static void registerOSDBuilder(Class<?> osdBuilderClass) {
        RecorderManager.osdBuilderClass = osdBuilderClass;
        if (cameraView != null)
            if (RecorderManager.osdBuilderClass == null)
                cameraView.detachOsd();
            else
                cameraView.attachOsd();
    }

    public static boolean isOsded() {
        // True only when a builder class is registered and a view exists.
        return osdBuilderClass != null && cameraView != null;
    }

    /**
     * 创建OSDBuilder
     *
     * @param context 系统上下文
     */
    static OSDBuilder createOsdBuilder(Context context) {
        if (osdBuilderClass != null) {
            try {
                Constructor<?> constructor = osdBuilderClass.getConstructor(Context.class);
                return (OSDBuilder) constructor.newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static LiveConfig liveConfig;

    /**
     * A non-null config sets the encoder with hardware encoding requested, and stores the camera
     * facing and beautify flags in the shared settings. A null config only resets the stored
     * LiveConfig to defaults and leaves the encoder settings as they were.
     */
    public static void setEncoderConfig(LiveConfig liveConfig) {
        if (liveConfig != null) {
            RecorderManager.liveConfig = liveConfig;
            configureEncoder(liveConfig.getVideoWidth(), liveConfig.getVideoHeight(), liveConfig.getVideoFps(),
                    liveConfig.getBitrate(), true, liveConfig.getKeyFrameInterval());
            getRecorderSettings().setFront(liveConfig.isFront());
            getRecorderSettings().setBeautifyEnabled(liveConfig.isEnableBeautify());
        } else
            RecorderManager.liveConfig = new LiveConfig();
    }

    /**
     * 设置相关参数
     *
     * @param videoWidth  视频宽(像素)
     * @param videoHeight 视频高(像素)
     * @param videoFps    帧率(最高30)
     * @param bitrate     码率
     * @param enableHard  是否使用硬编
     */
    private static void configureEncoder(final int videoWidth, final int videoHeight, final int videoFps,
                                         final int bitrate, final boolean enableHard, final int maxKeyFrame) {
        EncoderSettings localSettings = new EncoderSettings();
        FrameSize cs = new FrameSize();
        cs.setFrameRate(Math.min(30, videoFps));
        cs.setBitrate(bitrate);
        cs.setKeyFrameInterval(maxKeyFrame);
        if (!CoreUtils.hasJELLY_BEAN_MR2()) {
            cs.setSize(640, 480);
            cs.setOutSize(cs.getWidth(), cs.getHeight());
        } else {
            // 4.4及以上使用高清,其它使用标清
            if (videoWidth != videoHeight) {
                if (CoreUtils.hasKitKat())
                    cs.setSize(1280, 720);
                else
                    cs.setSize(640, 480);
            } else {// 宽高相同时使用标清
                cs.setSize(640, 480);
            }
            cs.setOutSize(videoWidth, videoHeight);
        }
        localSettings.setFrameSize(cs);
        // Hardware encoding is honoured only from Jelly Bean MR2; below that it is forced off.
        localSettings.setHardwareEncode(CoreUtils.hasJELLY_BEAN_MR2() ? enableHard : false);
        // Merged into the shared settings object instead of replacing it.
        settings.update(localSettings);
    }

    /**
     * 获取摄像头大图宽高
     * 数组：目标宽、高，渲染区宽、高
     */
    public static int[] getPreviewVideoViewSize() {
        // Returns the preview frame width and height followed by the view's width and height, or
        // null when there is no view or no preview parameters.
        if (cameraView != null) {
            FrameSize cs = cameraView.getPreviewParams();
            if (cs != null)
                return new int[]{cs.getWidth(), cs.getHeight(), cameraView.getWidth(), cameraView.getHeight()};
        }
        return null;
    }


    private static void startLiveInternal(String rtmp) {
        // Cancels a pending info clear, so that a stop followed by a new start within five seconds
        // does not wipe the new URL.
        handler.removeCallbacks(clearLiveInfoTask);
        livingRtmp = rtmp;
        LogWriter.writeLog("doStartLive" + rtmp);
        // Start type 1 is the live push; startLocalRecording uses 2 for a file.
        invokeRecorder(RECORDER_SOURCE_TYPE_CAMERA, 1, rtmp);
    }

    /**
     * 暂停录制 仅限本地视频录制有效
     */
    public static int onPasueLocal() {
        // Acts only in local file mode while recording and not yet paused; otherwise it returns -1
        // without touching the recorder.
        if (localFileMode)
            if (cameraView != null && cameraView.isRecorderStarted() && !cameraView.isRecorderPaused())
                return cameraView.recorder.pauseLive();
        return -1;
    }

    /**
     * 返回值: -1 继续失败
     */
    public static int onContinueLocal() {
        // Resumes only a paused local recording; otherwise it returns -1.
        if (localFileMode)
            if (cameraView != null && cameraView.isRecorderStarted() && cameraView.isRecorderPaused()) {
                return cameraView.recorder.resumeLive();
            }
        return -1;
    }

    /**
     * Set by startLiveConnection when a cover thumbnail is wanted, and consumed by the next live
     * begin and screenshot callback.
     */
    private static boolean pendingScreenshot = false;
    /**
     * Default true; decides whether uid-based lives ask for a cover shot when the push URL
     * arrives.
     */
    static boolean autoShotThumb = true;

    public static void onAutoShotThumb(boolean screenShot) {
        RecorderManager.autoShotThumb = screenShot;
    }

    /**
     * True from startLocalRecording until resetLiveState or a stop. It disables the delay figure,
     * the reconnection heartbeat and retryLive.
     */
    static boolean localFileMode = false;

    /**
     * Runs at the start of every startLive, so nothing from an earlier session carries over.
     * notifyReconnect is left true, so the first reconnection sends its notice.
     */
    private static void resetLiveState() {
        localFileMode = false;
        pendingScreenshot = false;
        liveId = null;
        livingRtmp = null;
        notifyReconnect = true;
        liveStarted = false;
        isFirstStart = false;
        chatRoomId = null;
    }

    /**
     * True from the start of a new push until its first begin event; it tells the initial begin
     * apart from a reconnection.
     */
    static boolean isFirstStart = false;
    /**
     * Null when there is none, empty after a push host error, and otherwise the chat room id from
     * the server.
     */
    static String chatRoomId = null;

    /**
     * 开始录播 此方法执行，必须在onPrepare(RelativeLayout,IRecorderListener)后执行
     *
     * @param recordPath 录播存储路径
     * @param title      直播标题
     */
    public static void startLive(String recordPath, String title) {
        LogWriter.writeLog("startLive入口:" + recordPath);
        LiveUtils.initDeviceinfo(appContext);
        resetLiveState();
        if (!TextUtils.isEmpty(recordPath)) {
            boolean isLocalFile = false;
            File file = new File(recordPath);
            try {
                File parentFile = file.getParentFile();
                if (parentFile != null && parentFile.isDirectory()) {
                    isLocalFile = true;
                    // 保存磁盘文件
                    if (!RdAuth.enableEditorBase() && !RdAuth.enableEditorAdv()) {
                        if (listener != null) {
                            listener.onRecordFailed(-1, "视频编辑功能已过期");
                        }
                    } else
                        startLocalRecording(recordPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isLocalFile) {
                // Direct URLs need one of the live authorizations before the push starts.
                if (recordPath.startsWith("rtmp:") || recordPath.startsWith("rtsp:")) {
                    if (!RdAuth.enableLiveBase() && !RdAuth.enableLiveYun()) {
                        if (listener != null)
                            listener.onRecordFailed(-1, "Url直播功能不可用,请开通");
                    } else {
                        isFirstStart = true;
                        startLiveInternal(recordPath);
                    }
                } else {
                    // Any other value is sent as a uid to request a push URL. The bitrate is sent
                    // in thousands, so 2000000 becomes 2000, and the scale is the view's output
                    // size as "width/height", so the view must exist.
                    if (RdAuth.enableLiveYun()// 开通 uid 直播
                    ) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            if (TextUtils.isEmpty(title)) {
                                title = "未知";
                            }
                            FrameSize frameSize = getRecorderSettings().getFrameSize();
                            jsonObject.put("title", title);
                            jsonObject.put("content", title);
                            jsonObject.put("encode", "1");
                            jsonObject.put("bitrate", frameSize.getBitrate() / 1000);
                            int[] scale = cameraView.getOutSize();
                            jsonObject.put("scale", scale[0] + "/" + scale[1]);
                            jsonObject.put("uid", recordPath);
                            jsonObject.put("os", "2");
                            jsonObject.put("device", LiveUtils.getDeviceInfo());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Registered before the request is sent, so the reply broadcast
                            // arrives at rtmpReceiver, which unregisters itself after handling it.
                            registerAppReceiver(appContext, rtmpReceiver, "thisrdjnirtmp推流地址");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Asynchronous; the answer comes back through rtmpReceiver and
                        // handlePushData.
                        RdAuth.getUidRtmp(jsonObject.toString());
                    } else {
                        if (listener != null)
                            listener.onRecordFailed(-1, "Uid直播功能不可用,请开通");
                    }
                }
            }
        }
    }

    /**
     * One-shot receiver: the first matching intent is handled and then the receiver unregisters
     * itself, even when the data is empty.
     */
    private static BroadcastReceiver rtmpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("thisrdjnirtmp推流地址")) {
                String rtmpData = intent.getStringExtra("pushrtmpdata");
                handlePushData(rtmpData);
                context.unregisterReceiver(rtmpReceiver);
            }
        }
    };
    /**
     * Current push URL. Null or empty means no live push. It is cleared five seconds after a full
     * stop and persisted by onSaveInstanceState.
     */
    private static String livingRtmp;

    private static void handlePushData(String rtmpData) {
        if (!TextUtils.isEmpty(rtmpData)) {
            try {
                JSONObject jsonObject = new JSONObject(rtmpData);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    jsonObject = jsonObject.getJSONObject("data");
                    String liveid = jsonObject.getString("liveid");
                    String rtmpUrl = jsonObject.getString("rtmpurl");
                    isFirstStart = true;
                    if (!TextUtils.isEmpty(rtmpUrl) && rtmpUrl.startsWith("rtmp:///live/")) {
                        chatRoomId = "";
                        onLiveHostError("获取推流地址失败,未绑定域名请联系管理员");
                    } else {
                        chatRoomId = jsonObject.getString("chatroomid");
                        startLiveConnection(rtmpUrl, liveid, autoShotThumb, null);
                    }
                } else {
                    startLiveConnection(null, null, false, jsonObject.optString("message", ""));
                }
            } catch (JSONException e) {
                startLiveConnection(null, null, false, e.getMessage());
            }
        }
    }

    /**
     * 设置 断网重连超时时间
     *
     * @param timeOutMill 超时时间
     */
    public static void setReconnectionTimeOut(int timeOutMill) {
        // The timeout is in milliseconds; onReconnectTimeout reports it in whole seconds.
        Reconnector.setTimeout(timeOutMill);
    }

    /**
     * One-shot gate for the reconnect notice in retryLive. It is set by resetLiveState and by a
     * -10 failure, and cleared by the first retry, by stopLiving and by a local start.
     */
    private static boolean notifyReconnect = true;
    /**
     * Marks that a push was started. The heartbeat checks it together with isLiving, and
     * stopLiving, sendResultBroadcast and the forced exit clear it.
     */
    private static boolean liveStarted = false;

    /**
     * 重连直播
     */
    static void retryLive() {
        // Used for reconnection. Any earlier forced exit is cancelled, and a new one is armed
        // below.
        handler.removeCallbacks(forcedExitTask);
        isFirstStart = false;
        if (!liveStarted)
            liveStarted = true;
        if (!localFileMode && !TextUtils.isEmpty(livingRtmp)) {// 非本地编辑
            pendingScreenshot = false;
            // If no begin, end, failure, camera or reconnection event cancels it within 15
            // seconds, forcedExitTask stops the recording when it has not started.
            handler.postDelayed(forcedExitTask, RECORDER_MAX_EXIT_WAIT_TIMEOUT);// 阻塞太久,需要退出.
            if (notifyReconnect) {
                notifyReconnect = false;
                if (listener != null && appContext != null)
                    appContext.sendBroadcast(RecordBroadcast.createReconnectIntent("准备重连!"));
                if (!TextUtils.isEmpty(liveId))
                    LiveUtils.setReconnection(liveId);
            }
            // Reconnects to the same URL and live id without a cover shot.
            startLiveConnection(livingRtmp, liveId, false, null);
        } else {
            // Local recording or a missing URL cannot be reconnected, so a -22 result is
            // broadcast.
            if (listener != null && appContext != null)
                sendResultBroadcast(-22, "重连失败!");
        }
    }

    /**
     * livingRtmp is overwritten even with null. A non-empty URL stores the thumbnail flag and live
     * id, schedules the first heartbeat and starts the push. An empty URL clears the live id and
     * broadcasts -24 with the given message, or a default one.
     */
    private static void startLiveConnection(String rtmpUrl, String id, boolean thumb, String message) {
        livingRtmp = rtmpUrl;
        if (!TextUtils.isEmpty(livingRtmp)) {
            pendingScreenshot = thumb;
            liveId = id;
            scheduleLivingCheck();
            startLiveInternal(livingRtmp);
            liveStarted = true;
        } else {
            liveId = "";
            if (listener != null && appContext != null)
                sendResultBroadcast(-24, TextUtils.isEmpty(message) ? "推流地址异常！" : message);
        }
    }

    /**
     * Clears the URL and id and broadcasts result -27 with the message.
     */
    private static void onLiveHostError(String message) {
        livingRtmp = "";
        LogWriter.writeLog("startLiveByJniHostError--->" + liveId + "---" + message + "--->" + livingRtmp);
        liveId = "";
        if (listener != null && appContext != null)
            sendResultBroadcast(-27, message);
    }

    /**
     * Reports through a result broadcast on appContext instead of calling the listener directly.
     * liveStarted is cleared even when no broadcast can be sent.
     */
    private static void sendResultBroadcast(int code, String message) {
        liveStarted = false;
        if (listener != null)
            if (appContext != null) {
                Intent intent = RecordBroadcast.createResultIntent(RECORDER_SOURCE_TYPE_CAMERA, 1);
                intent.putExtra("result", code);
                intent.putExtra("result_info", message);
                appContext.sendBroadcast(intent);
            }
    }

    /**
     * 开始本地录制
     *
     * @param fileName 文件名
     */
    static void startLocalRecording(String fileName) {
        localFileMode = true;
        liveId = null;
        isFirstStart = false;
        notifyReconnect = false;
        invokeRecorder(RECORDER_SOURCE_TYPE_CAMERA, 2, fileName);
    }

    /**
     * Does nothing for other source types or without a view. A RecorderStateException becomes a
     * result broadcast with its own code; other exceptions are only logged.
     */
    private static void invokeRecorder(int sourceType, int startType, String param) {
        if (sourceType != RECORDER_SOURCE_TYPE_CAMERA || cameraView == null)
            return;
        try {
            cameraView.startRecording(startType, param);
        } catch (RecorderStateException e) {
            if (listener != null)
                sendResultBroadcast(e.getResult(), e.getMessage());
            LogWriter.writeThrowable(e);
        } catch (Exception e) {
            LogWriter.writeThrowable(e);
        }
    }

    /**
     * A null exception is ignored; otherwise it is reported like a failed start.
     */
    static void handleStateException(RecorderStateException re) {
        if (re != null) {
            if (listener != null) {
                sendResultBroadcast(re.getResult(), re.getMessage());
            }
            LogWriter.writeThrowable(re);
        }
    }

    /**
     * 设置静音
     *
     * @param mute 是否开启静音
     */
    public static void setMute(boolean mute) {
        if (cameraView != null)
            cameraView.setAudioMuted(mute);
    }

    public static boolean isMute() {
        if (cameraView != null)
            return cameraView.isAudioMuted();
        return false;
    }

    /**
     * 暂停录制
     */
    public static boolean pauseRecord() {
        // Stops without ending the live: stopLiving(false) marks the live as pausing on the
        // server, and the recorder is stopped if it is running. It returns the recorder's result,
        // or false.
        return stopRecordingInternal(RECORDER_SOURCE_TYPE_CAMERA, false, false);
    }

    /**
     * 重连超时处理机制
     */
    static void onReconnectTimeout() {
        // Timeout in whole seconds by integer division: 30000 ms gives 30, and 1500 ms gives 1.
        sendPushUrlBroadcast("重连超时," + Reconnector.timeoutMillis() / 1000 + "秒依然未连接成功!");
        stopLiving(true);
    }

    /**
     * Created when the class loads, so it needs a Looper on that thread; every timed task below
     * runs on it.
     */
    private static Handler handler = new Handler();

    private static void scheduleLivingCheck() {
        // The first heartbeat comes 10 seconds after a push starts; the task then reschedules
        // itself every 60 seconds.
        handler.postDelayed(livingCheckTask, 10000);
    }

    /**
     * Posted five seconds after a full stop and cancelled by startLiveInternal; it clears the
     * session identifiers.
     */
    private static Runnable clearLiveInfoTask = new Runnable() {
        @Override
        public void run() {
            RecorderManager.liveId = "";
            RecorderManager.livingRtmp = "";
            RecorderManager.chatRoomId = null;
        }
    };

    /**
     * Always cancels the heartbeat, resets the Reconnector and clears both flags. With isStop the
     * server is told the live ended, the persisted state is cleared and the in-memory ids are
     * cleared five seconds later. Without it the live is marked as pausing and the ids stay, so it
     * can be resumed.
     */
    private static void stopLiving(boolean isStop) {
        handler.removeCallbacks(livingCheckTask);
        Reconnector.reset();
        liveStarted = false;
        notifyReconnect = false;
        LogWriter.writeLog("--manager-onStopLivingByExit:" + isStop);
        if (isStop) {
            LiveUtils.setLiveEnd(liveId);
            saveLiveState(appContext, "", "");
            handler.postDelayed(clearLiveInfoTask, 5 * 1000);
        } else {
            // 直播暂停
            LiveUtils.setLivePausing(liveId);
        }
    }

    /**
     * Heartbeat: while a push is started or the recorder runs, it reports the live id to the
     * server every 60 seconds (skipped in local mode). Removing its own callbacks before reposting
     * collapses any duplicate postings into one.
     */
    private static Runnable livingCheckTask = new Runnable() {
        @Override
        public void run() {
            if (liveStarted || isLiving()) {
                // 正在直播,则60秒回调一次
                LogWriter.writeLog(this.toString() + "mSetLivingRunnable111--" + liveId + liveStarted + isLiving());
                if (!localFileMode) {
                    if (!TextUtils.isEmpty(liveId))
                        LiveUtils.setReconnection(liveId);
                }
                handler.removeCallbacks(this);
                handler.postDelayed(livingCheckTask, 60 * 1000);
            } else {
                LogWriter.writeLog(this.toString() + "mSetLivingRunnable22222--" + liveStarted + isLiving());
                // 删除可能存在的回调
                handler.removeCallbacks(this);
            }
        }
    };
    /**
     * Fires 15 seconds after retryLive. If the recorder still has not started, it stops with the
     * timeout flag, which reports -7 to the listener; if recording runs, it does nothing.
     */
    private static Runnable forcedExitTask = new Runnable() {
        @Override
        public void run() {
            if (!isLiving()) {
                liveStarted = false;
                LogWriter.writeLog(this.toString() + "onForcedExitRunnable--" + liveStarted + isLiving());
                stopRecordingInternal(RECORDER_SOURCE_TYPE_CAMERA, true, true);
            }
        }
    };

    public static String getChatRoomId() {
        return chatRoomId;
    }

    /**
     * Wraps the given text in a push-URL intent; onReconnectTimeout uses it to carry the timeout
     * message.
     */
    static void sendPushUrlBroadcast(String rtmpUrl) {
        if (listener != null) {
            if (appContext != null) {
                Intent intent = RecordBroadcast.createPushUrlIntent(rtmpUrl);
                appContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * 停止录制
     */
    private static boolean stopRecordingInternal(int sourceType, boolean stopRecord, boolean isTimeout) {
        localFileMode = false;
        stopLiving(stopRecord);
        if (cameraView != null && sourceType == RECORDER_SOURCE_TYPE_CAMERA) {
            if (isLiving()) {
                return cameraView.stopRecording();
            }
            if (isTimeout) {
                if (listener != null)
                    listener.onRecordFailed(-7, "直播连接超时!");
                return false;
            }
        }
        return false;
    }

    /**
     * Lazily recreates the shared settings if they are null.
     */
    static EncoderSettings getRecorderSettings() {
        if (settings == null) {
            settings = new EncoderSettings();
        }
        return settings;
    }

    /**
     * Loaded in this order on each initilize call on Jelly Bean and later; exceptions are printed
     * and loading stops at the failing library.
     */
    private static void loadNativeLibraries() {
        try {
            System.loadLibrary("RdBase");
            System.loadLibrary("RecorderKernel");
            System.loadLibrary("LiveRecorder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True whenever the view's recorder has started, whether for a live push or a local file.
     */
    public static boolean isLiving() {
        if (cameraView != null)
            return cameraView.isRecorderStarted();
        return false;
    }

    /**
     * Upload packet timeout in seconds; it is only clamped when read.
     */
    private static int uploadTimeoutSeconds = 5; // 默认5秒

    static int getUploadTimeoutMicros() {
        // Clamped to 1–30 seconds and then converted to microseconds: 0 gives 1,000,000, 5 gives
        // 5,000,000 and 45 gives 30,000,000.
        int timeout = Math.min(30, Math.max(uploadTimeoutSeconds, 1));
        return timeout * 1000 * 1000;
    }

    public static void setApiLiveSetRtmpUploadPacketTimeout(int timeout) {
        RecorderManager.uploadTimeoutSeconds = timeout;
    }

    /**
     * 设置摄像头自动对焦
     */
    public static void cameraAutoFocus() {
        if (cameraView != null)
            cameraView.focusAtCenter();
    }

    /**
     * 设置对焦位置
     */
    public static void cameraFocus(int x, int y) {
        if (cameraView != null)
            cameraView.focusAt(x, y);
    }

    private static String anchorLeaveImgPath;

    /**
     * 设置主播离开时的图片
     *
     * @param imagePath 图片路径
     * @return 1 成功
     */
    public static int setAnchorLeaveImgPath(String imagePath) {
        // Only stores the path; the result is always 1.
        anchorLeaveImgPath = imagePath;
        return 1;
    }

    /**
     * Full teardown: releases the view, clears the container, ends the live, forgets the live id
     * and OSD class, clears the persisted state through the application context, resets the face
     * resource path and unregisters liveCallback. Any exception is swallowed.
     */
    public static void onExit(Context context) {
        try {
            Context newcontext = context.getApplicationContext();
            if (cameraView != null) {
                cameraView.release();
                cameraView = null;
            }
            if (container != null)
                container.removeAllViews();
            LogUtil.i(TAG, "onExit");
            stopLiving(true);
            // Cleared after stopLiving, which still needs the id to end the live on the server.
            liveId = "";
            osdBuilderClass = null;
            saveLiveState(newcontext, "", "");
            PreviewLayoutHelper.setFaceResPath(null);
            if (RecorderManager.listener != null) {
                try {
                    container.getContext().unregisterReceiver(RecorderManager.liveCallback);
                } catch (Exception e) {
                }
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Returns quietly with no view or while a capture is running. A RemoteException becomes a -20
     * screenshot-failed broadcast.
     */
    public static void screenshot(boolean focus, String path, int width, int height, int quality) {
        if (cameraView == null)
            return;
        if (cameraView.isScreenshotting()) {
            return;
        }
        try {
            captureScreenshot(focus, path, width, height, quality, true);
        } catch (RemoteException e) {
            Intent intent = RecordBroadcast.createScreenShotIntent(-20, "截图失败");
            appContext.sendBroadcast(intent);
        }
    }

    /**
     * Used by retryLive for forcedExitTask.
     */
    private static final int RECORDER_MAX_EXIT_WAIT_TIMEOUT = 15 * 1000;// 退出,阻塞超过15秒,则强制退出

    /**
     * Sets the focus flag, file name, pending flag and capture parameters under the view's lock
     * before triggering the shot. When focus is requested, the view is focused at the centre
     * first.
     */
    private static void captureScreenshot(boolean focus, String path, int width, int height, int quality,
                                          boolean orientationChanged) throws RemoteException {
        if (cameraView == null)
            return;
        if (cameraView.isScreenshotting()) {
            throw new RecorderStateException("正在截图中...");
        } else {
            synchronized (cameraView) {
                cameraView.setScreenshotFocus(focus);
                cameraView.setFileName(path);
                cameraView.setScreenshotPending(true);
                cameraView.setCaptureParams(width, height, quality, orientationChanged);
                if (focus)
                    cameraView.focusAtCenter();
                cameraView.takeScreenshot();
            }
        }
    }

    // 发送录制状态广播
    static void sendStateBroadcast(Context context, int recorderSourceType, RecorderStateException re) {
        // A null exception is ignored. Result -2 is sent as a plain message intent; every other
        // code goes as a state intent with source type, result and info.
        if (re != null)
            if (re.getResult() == -2) {
                context.sendBroadcast(RecordBroadcast.createMessageIntent(re.getMessage()));
            } else {
                Intent intent = RecordBroadcast.createStateIntent();
                intent.putExtra("recorderSourceType", recorderSourceType);
                intent.putExtra("result", re.getResult());
                intent.putExtra("result_info", re.getMessage());
                context.sendBroadcast(intent);
            }
    }

    /**
     * 准备结果回调
     */
    static void notifyPrepared(final int result, final String message) {
        // Posted through the view so the listener runs on the view's thread; skipped without a
        // listener or a view.
        if (listener != null && cameraView != null) {
            cameraView.post(new Runnable() {

                @Override
                public void run() {
                    listener.onPrepared(result, message);
                }
            });
        }
    }

    public static void onUploadPic(final String path) {
        // Only while a live id is set. An existing non-empty file is uploaded, an empty file is
        // deleted, and a missing file is ignored.
        if (!TextUtils.isEmpty(liveId)) {
            File file = new File(path);
            if (file.exists()) {
                if (file.length() != 0) {
                    doUploadpic(path);
                } else
                    file.delete();
            }
        }
    }

    public static String getLiveId() {
        return liveId;
    }

    private static String liveId;

    public static String getLivingRtmp() {
        return livingRtmp;
    }

    private static void restoreLive(String livingId, String rtmpUrl) {
        // Resets the retry count, then reconnects to the saved URL and id without a cover shot.
        Reconnector.reset();
        startLiveConnection(rtmpUrl, livingId, false, null);
    }

    public static void onSaveInstanceState(Context applicationContext) {
        // Persists the current id and URL; these are the values onRestoreInstanceState reads.
        saveLiveState(applicationContext, liveId, livingRtmp);
    }

    public static void onClearData(Context applicationContext) {
        // Ends the live on the server with the current id before clearing it in memory and in
        // preferences.
        LiveUtils.setLiveEnd(liveId);
        liveId = "";
        livingRtmp = "";
        saveLiveState(applicationContext, "", "");
    }

    // 返回当前进程id描述
    public static String getCurProcessName() {
        // Returns a tag such as "-pId:1234-" built from this process id.
        int pid = android.os.Process.myPid();
        return "-pId:" + pid + "-";
    }

    /**
     * Optional. When it is set, every automatic retry first asks canRepush on a thread-pool
     * thread.
     */
    private static IAnchor anchor;

    public static void registerAnchor(IAnchor anchor) {
        RecorderManager.anchor = anchor;
    }

    private static void saveLiveState(Context context, String id, String rtmpUrl) {
        // Prefers the given context and falls back to appContext; with neither, nothing is saved.
        // commit writes synchronously.
        SharedPreferences sharedPreferences = null;
        if (context != null)
            sharedPreferences = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
        else if (appContext != null)
            sharedPreferences = appContext.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("liveidstr", id);
            editor.putString("rtmpstr", rtmpUrl);
            editor.commit();
        }
    }

    public static boolean onRestoreInstanceState(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("livingConfig", Context.MODE_PRIVATE);
            // The saved state is read and then cleared before restoring, so one save produces at
            // most one restore.
            String livingId = sharedPreferences.getString("liveidstr", "");
            String rtmpUrl = sharedPreferences.getString("rtmpstr", "");
            saveLiveState(context, "", "");
            // Returns true when a URL was saved; the saved live id may be empty.
            boolean isPausing = !TextUtils.isEmpty(rtmpUrl);
            if (isPausing)
                restoreLive(livingId, rtmpUrl);
            return isPausing;
        }
        return false;
    }

    /**
     * 判断是否有暂停中的直播
     */
    public static boolean isLivePausing(final Context applicationContext) {
        // Answers only when no recording is running, and reports whether a push URL is saved,
        // without clearing it.
        if (applicationContext != null)
            if (!isLiving()) {
                SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("livingConfig",
                        Context.MODE_PRIVATE);
                String rtmpUrl = sharedPreferences.getString("rtmpstr", "");
                return !TextUtils.isEmpty(rtmpUrl);
            }
        return false;
    }

    /**
     * 是否处于暂停状态
     */
    public static boolean isPasuing() {
        if (cameraView != null)
            return cameraView.isRecorderPaused();
        return false;
    }

    public static void doUploadpic(final String path) {
        // Two steps: the upload path is fetched, with the response handled on the main looper, and
        // then the file is posted on a thread-pool thread. A non-200 code uploads nothing.
        LiveUtils.getuploadpath(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            public void onSuccess(String content) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    if (jsonObject != null) {
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            final String remotePath = jsonObject.getJSONObject("data").getString("path");
                            ThreadPool.execute(new Runnable() {

                                @Override
                                public void run() {
                                    String uploadResult = LiveUtils.postFile(remotePath, path, liveId);
                                    // The local file is deleted only after a non-empty upload
                                    // result.
                                    if (!TextUtils.isEmpty(uploadResult)) {
                                        // 删除文件
                                        new File(path).delete();
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, liveId);
    }

    /**
     * 获取直播用户信息
     */
    public static void getLivingUid(AsyncHttpResponseHandler responseHandler, String url) {
        LiveUtils.getUserinfo(responseHandler, url);
    }

    /**
     * 推流,录屏时,录屏bitrate,完成度
     */
    static void dispatchRecordStatus(final int progress, final int bitrate) {
        // Posts to the view's thread so that onRecordStatus runs there; a view must exist.
        cameraView.post(new Runnable() {
            @Override
            public void run() {
                liveCallback.onRecordStatus(appContext, progress, bitrate);
            }
        });
    }

    /**
     * 启用低端设备美颜,仅在美颜开启且未直播时可切换
     *
     * @param enable 是否启用
     */
    public static boolean enableDeviceLowBeautify(boolean enable) {
        // Needs beautify support and beautify turned on. The flag is stored first. With no view it
        // returns true; with a CameraPreviewView that is not recording, the preview restarts and
        // it returns true. While recording it logs and returns false, though the flag stays
        // stored.
        if (isSupportBeautify()) {// 表示处于美颜状态,才可以做切换
            if (getRecorderSettings().isBeautifyEnabled()) {
                getRecorderSettings().setDeviceLowBeautify(enable);
                if (cameraView == null)
                    return true;
                if (cameraView instanceof CameraPreviewView) {
                    if (!cameraView.isRecorderStarted()) {
                        ((CameraPreviewView) cameraView).restartPreview();
                        return true;
                    }
                    LogUtil.e("setDeviceLevel", "直播中,无法切换分辨率");
                }
            }
        }
        return false;
    }

    public static boolean isDeviceLowBeautifyEnabled() {
        return getRecorderSettings().isDeviceLowBeautify();
    }

    /**
     * Default 3, kept within 1–5 by setBeautifyLevel.
     */
    private static int beautifyLevel = 3;

    /**
     * 设置美颜级别
     *
     * @param level 1-5(含)
     */
    public static void setBeautifyLevel(int level) {
        // Ignored when beautify is unsupported; otherwise clamped, so 0 becomes 1 and 9 becomes 5.
        if (isSupportBeautify())
            beautifyLevel = Math.min(5, Math.max(1, level));
    }

    public static int getBeautifyLevel() {
        return beautifyLevel;
    }

    /**
     * 开启自定义推流数据,Api18及以上有效
     *
     * @return true 开启后,可以进行设置美颜,设置自定义数据等操作
     */
    public static boolean enableCustomData() {
        return isCustomDataSupported();
    }

    /**
     * With a view, only a CameraPreviewView qualifies. Without one, the answer follows the API
     * level that createCameraView uses to choose CameraPreviewView.
     */
    private static boolean isCustomDataSupported() {
        if (cameraView != null) {
            if (cameraView instanceof CameraPreviewView)
                return true;
            return false;
        } else
            return CoreUtils.hasJELLY_BEAN_MR2();
    }

    public static void setCustomData(ICustomData customData) {
        // Forwarded to the view when supported; otherwise only an error is logged.
        if (enableCustomData())
            cameraView.setCustomData(customData);
        else
            LogUtil.e("设置自定义推流", "当前版本不支持该功能,请在android4.3以上的设备中使用该功能");
    }

    /**
     * 结束录制
     */
    public static void stopRecord() {
        // Full stop: ends the live on the server, clears the persisted state and stops the
        // recorder if it is running.
        stopRecordingInternal(RECORDER_SOURCE_TYPE_CAMERA, true, false);
    }

    /**
     * 切换人脸特效的开关状态
     *
     * @param isBack 未使用
     */
    public static boolean enableFacing(boolean isBack) {
        // Toggles face detection and returns the result of the start or stop call; false when face
        // show is unavailable.
        if (enableFaceShow()) {
            if (!cameraView.isFaceDetectionRunning())
                return cameraView.startFaceDetection();
            else
                return cameraView.stopFaceDetection();
        }
        return false;
    }

    public static boolean isFacing() {
        if (enableFaceShow())
            return cameraView.isFaceDetectionRunning();
        return false;
    }

    /**
     * 重新加载闪光
     *
     * @param faceRes 脸谱资源目录
     */
    public static void reloadFlash(String faceRes) {
        // Makes sure detection is running before setting the face resource path.
        if (enableFaceShow()) {
            if (cameraView != null)
                if (!cameraView.isFaceDetectionRunning()) {
                    cameraView.startFaceDetection();
                }
            PreviewLayoutHelper.setFaceResPath(faceRes);
        }
    }

    /**
     * 是否支持
     *
     * @return true 以表示您的手机可以使用
     */
    public static boolean enableFaceShow() {
        // Only a CameraPreviewView can report face show support.
        if (cameraView != null && cameraView instanceof CameraPreviewView)
            return cameraView.isFaceShowEnabled();
        return false;
    }

    public static boolean isSupportFaceUnity() {
        // With no CameraPreviewView, the answer falls back to the API level check.
        if (cameraView != null && cameraView instanceof CameraPreviewView)
            return true;
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    public static int getOutOrientation() {
        // Returns -1 when there is no view.
        if (cameraView != null) {
            return cameraView.getTotalRotation();
        }
        return -1;
    }

    public static int getDisplayRotation(Context context) {
        if (cameraView != null) {
            return cameraView.getDisplayRotation(context);
        }
        // Without a view, the rotation comes straight from OrientationUtils.
        return OrientationUtils.getDisplayRotation(context);
    }

    public static int[] getOutSize() {
        if (cameraView != null) {
            return cameraView.getOutSize();
        }
        return null;
    }

    static void setAudioPlayer(AudioPlayer audioPlayer) {
        // Stored for the view to read. The current view binds to it only when both exist; passing
        // null does not unbind.
        RecorderManager.audioPlayer = audioPlayer;
        if (RecorderManager.audioPlayer != null)
            if (cameraView != null)
                cameraView.bindAudioPlayer();
    }

    static AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    private static AudioPlayer audioPlayer;

    private static boolean mixAudioEnabled = false;

    public static void enableMixAudio(boolean mixEnable) {
        // Stored and pushed to the current view, if any.
        RecorderManager.mixAudioEnabled = mixEnable;
        if (cameraView != null)
            cameraView.setMixAudio(mixAudioEnabled);
    }

    public static boolean isEnableMixAudio() {
        return mixAudioEnabled;
    }

    private static int mixFactor = 50;

    public static void setMixFactor(int mixFactor) {
        if (mixAudioEnabled) {
            // Applies only while mixing is enabled. The value is clamped to 0–100, so 120 becomes
            // 100, and it goes straight to the view's recorder.
            RecorderManager.mixFactor = Math.min(100, Math.max(0, mixFactor));
            if (cameraView != null) {
                cameraView.recorder.setMixFactor(RecorderManager.mixFactor);
            }
        }
    }

    public static LiveConfig getConfig() {
        // Lazily creates a default config when none has been set.
        if (liveConfig == null)
            liveConfig = new LiveConfig();
        return liveConfig;
    }

    public static int getMixFactor() {
        return mixFactor;
    }

    /**
     * Stored callbacks that the views fetch through the package-private getters.
     */
    private static IRecorderTextureCallBack textureCallback;

    static IRecorderTextureCallBack getTextureCallBack() {
        return textureCallback;
    }

    static IRecorderPreivewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    private static IRecorderPreivewCallBack previewCallBack;

    public static void setPreviewCallBack(IRecorderPreivewCallBack previewCallback) {
        RecorderManager.previewCallBack = previewCallback;
    }

    public static void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        RecorderManager.textureCallback = textureCallBack;
    }

    /**
     * 加密视频文件
     *
     * @return
     */
    public static int apiRDVideoEncypt(String filePath) {
        // Forwards the file path to Recorder's static method and returns its result unchanged.
        return Recorder.apiRDVideoEncypt(filePath);
    }

    /**
     * 是否加密视频
     * @param filePath
     * @return
     */
    public static int apiIsRDEncyptVideo(String filePath) {
        // Forwards to Recorder's static check and returns its integer result unchanged.
        return Recorder.apiIsRDEncyptVideo(filePath);
    }
}
