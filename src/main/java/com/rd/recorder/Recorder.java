/*
 * Wraps a native encoding and streaming engine and drives it from one background HandlerThread,
 * where start, stop, encode and status-refresh messages all run in handleMessage. Callers on other
 * threads configure the engine through the multiplexed native initialize call, then call
 * startRecord, feed frames through onPreviewFrame or queueVideoFrame, and end with beginStop and
 * release. The recording, preparing, stopping and encodeType fields are shared between threads and
 * guarded by the instance lock. Native result codes are translated through findError and
 * errorTable into app results, which go out as broadcasts and as messages to callbackHandler.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.RecorderSettings.AudioConfiguration;
import com.rd.recorder.RecorderSettings.FrameSize;
import com.rd.recorder.BitmapTools.LogWriter;
import com.rd.recorder.BitmapTools.RecordConstants;

import java.security.InvalidParameterException;

@SuppressLint("NewApi")
class Recorder implements Handler.Callback
{
	// accessed by the native library
	private int m_nNativeHandle;
	/**
	 * Created and started in the constructor and quit in release; its looper runs every message
	 * posted through handler.
	 */
	private HandlerThread handlerThread;
	/**
	 * Set to null by release; handleMessage then returns early, and the frame-queueing methods
	 * check for null before posting.
	 */
	private Handler handler;
	/**
	 * Gets what=1 messages from notifyResult, with recordType in arg1 and the mapped result in
	 * arg2.
	 */
	private Handler callbackHandler;
	private Context context;
	public int getLiveTimeout() {
		return liveTimeout;
	}

	/**
	 * Refreshed from RecorderManager on every start attempt and passed to the native side by
	 * setApiLiveTimeout.
	 */
	private int liveTimeout;
	/**
	 * Set only after the native start returns 0, and cleared by onStopRecord.
	 */
	private boolean recording;
	/**
	 * Set when a start message is queued and cleared once onStartRecord finishes, so a second
	 * startRecord in between throws instead of queueing another start.
	 */
	private boolean preparing;
	
	private int recorderId = 0;
	/**
	 * startRecord accepts only 1, which adds the live argument to the start string, and 2; error
	 * fallbacks in onStartRecord and onEncodeResult also branch on it.
	 */
	private int recordType =0;
	public void setRecordType(int type)
	{
		recordType = type;
	}

	int getRecordMode() {
		return recordType;
	}
	
	private String streamName = null;
	void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	private boolean stopping;
	/**
	 * -1 switches onStartRecord to the texture path, which needs eglContext.
	 */
	private int colorSpace = ImageFormat.NV21;
	int getColorSpace(){
		return colorSpace;
	}

	void setColorSpace( int colorSpace){
		// NV21 is the only colour space accepted on every API level.
		boolean ok = (colorSpace == ImageFormat.NV21 );
		// -1 selects surface input, available from API 18
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			ok = ok || (colorSpace == -1);
		}
		if(!ok ) throw new InvalidParameterException("颜色空间不支持");
		this.colorSpace = colorSpace;
	}
	private EGLContext eglContext;
	void setEglContext( EGLContext eglContext){
		this.eglContext = eglContext;
	}
	/**
	 * Written under the lock and read on the worker thread when a texture frame is encoded.
	 */
	private int encodeType;
	void setEncodeType( int encodeType){
		synchronized( this )
		{
			this.encodeType = encodeType;
		}
	}

	/**
	 * The native debug setting goes in before the thread starts, and the Handler is bound to the
	 * new looper with this as callback, so every message reaches handleMessage on that thread.
	 */
	Recorder(Context context,int recorderId,Handler callbackHandler)
	{
		this.context = context;
		this.recorderId = recorderId;
		this.callbackHandler = callbackHandler;
		initialize(7, new int[]{RecorderManager.isDebugable() ?1:0});
		handlerThread = new HandlerThread("LiveCarRecorderThread" + this.recorderId);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), this);
	}
	
	@SuppressLint("NewApi") 
	void release()
	{
		// The native side is told first; pending encode messages are then dropped and handler is
		// nulled, so later frame calls post nothing.
		initialize(8, null);
		if (handler != null) {
			handler.removeMessages(MSG_WHAT_VIDEO_ENCODE);
			handler.removeMessages(MSG_WHAT_VIDEO_TEXTURE_ENCODE);
			handler = null;
		}
		if (handlerThread != null) {
			// quitSafely, from API 18, still runs messages that are already due; quit drops
			// everything left in the queue.
			if (CoreUtils.hasJELLY_BEAN_MR2())
				handlerThread.quitSafely();
			else
				handlerThread.quit();
			handlerThread = null;
		}
		callbackHandler = null;
	}
	
	
	private void setRecording(boolean recording) {
		synchronized( this )
		{
			this.recording = recording;
		}
	}
	
	boolean isRecording() {
		synchronized( this )
		{
			return recording;
		}
	}
	
	/**
	 * One native entry for many settings: the first argument picks the setting and the array
	 * carries its values. setFrameSize and setAudioConfiguration treat a return of 0 as success.
	 */
	private native int initialize(int msgWhat,int[] args);
	public native void enableMixAudio(boolean isEnableMixAudio);

	private native void setMixAudioFactor(double mixFactor);
	private int maxMixFactor = 10000;
	private final int mixFactorScale = 10000;
	/**
	 * The value is divided by 100, so 50 reaches the native side as 0.5.
	 */
	public void setMixFactor(int mixScale){		//设置混音因子
		setMixAudioFactor(mixScale/100.0);
	}
	/**
	 * Caches the timeout for getLiveTimeout. onStartRecord only logs the native return value.
	 */
	private int setApiLiveTimeout()
	{
		liveTimeout = RecorderManager.getUploadTimeoutMicros();
		return initialize(NATIVE_MSG_WHAT_LIVE_TIMEOUT,new int[]{liveTimeout});
	}
	
	void setConfigFlag(boolean holdOnData) {
		initialize(NATIVE_MSG_WHAT_HOLD_ON_DATA, new int[]{holdOnData?1:0});
	}
	
	/**
	 * A null size is ignored, and a rejected configuration is only logged, with no exception.
	 */
	void setFrameSize(FrameSize videoSize) {
		if (videoSize != null) {		
			if (initialize(NATIVE_MSG_WHAT_VIDEO_ENCODER_CONFIGURATION,videoSize.getConfiguration()) != 0)
				LogUtil.e("Recorder", "配置了无效视频参数！");
		}
	}

	void setAudioConfiguration(AudioConfiguration audioConfiguration) {
		if (audioConfiguration != null) {
			if (initialize(NATIVE_MSG_WHAT_AUDIO_ENCODER_CONFIGURATION, audioConfiguration.getConfiguration()) != 0)
				LogUtil.e("Recorder", "配置了无效音频参数！");
		}
	}
	void setRecordOrientation(int orientation) {
		LogWriter.writeLog("setRecordOrientation-》"+orientation);
		initialize(NATIVE_MSG_WHAT_VIDEO_ORIENTATION,new int[]{orientation});
	}
	
	
	private native int startStreamTransmission(String rtlive, int pixelFormat,
				long eglContext, long videoFormat, int rotationBit,
				AudioPlayer player);
	public native int onBind(AudioPlayer player);

	
	/**
	 * The method lock and the inner block use the same monitor, so re-entry is allowed. Any start
	 * message still queued is removed before a new one is posted, which keeps at most one pending.
	 */
	@SuppressLint("DefaultLocale") synchronized  void startRecord() throws RecorderStateException {
		if( isRecording() )
			throw new RecorderStateException(-4,"录制进行中...");
		LogWriter.writeLog(this.toString()+"startRecord");
		synchronized(this)
		{
			if( recordType == 2 )
			{
				if (preparing)
					throw new RecorderStateException(-4,"本地录制正在准备...");

				// With recorderId 0, output argument "a" and stream name "s", a local start sends
				// "0|a|s|0".
				String msg = String.format("%d|%s|%s|0",recorderId,RecorderManager.getConfig().getOutputArgument(), streamName);
				preparing = true;
				handler.removeMessages(MSG_WHAT_START_RECORD);
				handler.obtainMessage(MSG_WHAT_START_RECORD, msg).sendToTarget();
			}
			else if( recordType == 1 )
			{
				if (preparing)
					throw new RecorderStateException(-4,"直播正在准备...");

				String msg = String.format("%d|%s|%s|%s",recorderId,RecorderManager.getConfig().getOutputArgument(), streamName, RecorderManager.getConfig().getLiveArgument());
				preparing = true;
				LogWriter.writeLog(this.toString()+"startRecordMSG_WHAT_START_RECORDlive");
				handler.removeMessages(MSG_WHAT_START_RECORD);
				handler.obtainMessage(MSG_WHAT_START_RECORD, msg).sendToTarget();
			}
			else
			{
				LogWriter.writeLog(this.toString()+"startRecordMSG_WHAT_START_RECORD222");
				throw new RecorderStateException(-1,"Start record  failed,wrong recording type!");
			}
		}		
	}
	
	/**
	 * These are handler message codes, separate from the native selectors passed to initialize.
	 */
	private final int MSG_WHAT_START_RECORD = 5;
	private final int MSG_WHAT_STOP_RECORD = 6;
	private final int MSG_WHAT_VIDEO_TEXTURE_ENCODE = 7;
	private final int MSG_WHAT_VIDEO_ENCODE = 4;

	private final int MSG_WHAT_REFRESH_STATUS = 9;

	int startCount = 0;
	
    
	/**
	 * Runs on the worker thread. A native result of 0 is reported as 1, marks recording and starts
	 * the status refresh. Any other result is mapped through findError; when that finds nothing,
	 * live mode reports -8 and local mode keeps the raw code.
	 */
	private void onStartRecord(String args) {
		LogWriter.writeLog(this.toString()+"onStartRecord"+args);
		// Stays -1 when an exception comes before the native start answers.
		int result = -1;
		String appError = "";
		try {
			// Stays 0 for NV21 byte-buffer input.
			long eglContextHandle = 0;
			if( getColorSpace() == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
			{
				while( (getColorSpace() == -1)  && (eglContext == null)) ;
			
				// From API 21 the EGL handle is read with getNativeHandle; older levels use
				// getHandle.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
					eglContextHandle = eglContext.getNativeHandle();
				else
					eglContextHandle = eglContext.getHandle();
			}
			long videoFormat = 0;		
			LogWriter.writeLog(this.toString()+"onStartRecord:start"+eglContextHandle);
			startCount++;
			result = startStreamTransmission(args, getColorSpace(), eglContextHandle, videoFormat,RecordConstants.getTransmitMode(),RecorderManager.getAudioPlayer());
			LogWriter.writeLog(this.toString()+"startStreamTransmission---"+result);
			// The timeout and mix settings are applied after every start attempt that did not
			// throw, whatever the start returned.
			int timeOut =setApiLiveTimeout();
			LogWriter.writeLog(this.toString()+"onStartRecord:setApiLiveTimeOut  -time-"+timeOut);
			enableMixAudio(RecorderManager.isEnableMixAudio());
			setMixFactor(RecorderManager.getMixFactor());
			LogWriter.writeLog(this.toString()+"onStartRecord:star  -mixaudio-");
		} catch (Exception ex) {
			LogUtil.i(this.toString(), "onStartRecordException"+ex.getMessage());
			LogWriter.writeLog(this.toString()+"onStartRecord:Exception："+appError+"ex-"+ex.toString());
			ex.printStackTrace();
			appError = ex.getMessage();
		}
		if (result != 0) {
			ErrorInfo error = findError(result);
			if (error != null) {
				LogUtil.e(this.toString(), "onStartRecordException"+error.message+"-"+ error.appResult);
				appError = error.message;
				result = error.appResult;
				LogWriter.writeLog(this.toString()+"//11-onStartRecord:"+result+"-"+appError);
			} else {
				if( recordType == 1 )
					result = -8;
			}
			LogWriter.writeLog(this.toString()+"--onStartRecord:"+result);
			synchronized( this )
			{
				preparing = false;
			}
			LogWriter.writeLog(this.toString()+"///onStartRecord:"+preparing);
		} else {
			result = 1;
			LogWriter.writeLog(this.toString()+"///onStartRecord设置start成功的标识isRecording:"+preparing);
			setRecording(true);
			// First status tick; handleMessage reschedules it every 800 ms while recording.
			handler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_STATUS, 800);
		}
		synchronized(this)
		{
			preparing = false;
		}
		LogWriter.writeLog(this.toString()+"//send-onStartRecord:"+result+"-"+appError);
		LogUtil.i("Recorder","onStartRecord successed");
		// Sent on both the success and the failure path, with the mapped result and message.
		context.sendBroadcast(RecordBroadcast.createStartIntent(recorderId,recordType,result, appError));
	}
	
	/**
	 * Returns false while a stop is already pending. Status refreshing is cancelled and one stop
	 * message with arg1=0 is queued, so the stop result is broadcast. onStopRecord clears stopping
	 * once it is done.
	 */
	boolean beginStop() {
		synchronized( this )
		{
			if (stopping) {
				return false;
			} else {
				stopping = true;
				if( handler != null ) {
					handler.removeMessages(MSG_WHAT_REFRESH_STATUS);
					handler.removeMessages(MSG_WHAT_STOP_RECORD);
					handler.obtainMessage(MSG_WHAT_STOP_RECORD,0,0).sendToTarget();
				}
				return true;
			}	
		}
	}
	
	/**
	 * Only clears stopping when nothing is recording. Queued encode messages are dropped before
	 * the native stop, so none of them runs against a stopped engine. The stop broadcast is sent
	 * only when the argument is false, as beginStop passes. It maps 0 to 1, a known code to its
	 * table result and anything else to -1.
	 */
	protected void onStopRecord(boolean notifyResult) {
		synchronized( this )
		{
			if (!recording) {
				stopping = false;
				return;
			}
		}
		int result = 0;
		String appError = "";
		handler.removeMessages(MSG_WHAT_VIDEO_TEXTURE_ENCODE);
		handler.removeMessages(MSG_WHAT_VIDEO_ENCODE);
		result  = stopStreamTransmission(RecorderManager.getAudioPlayer());
		setRecording(false);
		
		if (!notifyResult) {
			if (result != 0) {
				ErrorInfo error = findError(result);
				if (error != null) {
					appError = error.message;
					result = error.appResult;
				} else {
					result = -1;
				}
			} else {
				result = 1;
			}
			context.sendBroadcast(RecordBroadcast.createStopIntent(recorderId,recordType,result, appError));
		}
		
		synchronized( this )
		{
			stopping = false;
		}
	}


	public native int pauseStreamTransmission(AudioPlayer player);

	public native int continueStreamTransmission(AudioPlayer player);
	
	private native int stopStreamTransmission(AudioPlayer player);
	
	private native void setCameraPreviewData(byte[] pixelBuffer);
	private native void setCustomData(Bitmap bitmap, byte[] pixelBuffer);
	/**
	 * Only one encode message is ever pending, so several frames that arrive before it runs lead
	 * to one encode call. The buffer goes to native code under the same lock that
	 * videoEncodeAndTransmit runs under.
	 */
	void onPreviewFrame(byte[] pixelBuffer) {
		synchronized( this )
		{
			if( recording ) {
				if( handler != null ) {
					setCameraPreviewData(pixelBuffer);
					handler.removeMessages(MSG_WHAT_VIDEO_ENCODE);
					handler.sendEmptyMessage(MSG_WHAT_VIDEO_ENCODE);
				}
			}
		}
	}	
	/**
	 * Carries the texture transform matrix and size through the message's obj, while the timestamp
	 * travels in arg1 and arg2.
	 */
	private static class VideoFrameData
	{
        public VideoFrameData(float[] matrix, int[] sizes) {
			this.matrix = matrix;
			this.sizes = sizes;
		}
        
        float[] matrix;
        int[] sizes;
	}
	
	private boolean paused = false;
	public boolean isPaused() {
		synchronized( this )
		{
			return paused;
		}
	}
	/**
	 * Returns -1 when not recording. Otherwise pending buffer encodes are dropped and the native
	 * pause result is returned.
	 */
	int pauseLive() {
		if( isRecording() ) {
			handler.removeMessages(MSG_WHAT_VIDEO_ENCODE);
			paused = true;
			int result = pauseStreamTransmission(RecorderManager.getAudioPlayer());
			LogUtil.e("onLivePause", result+"...");
			return result;
		} else {
			return -1;
		}
	}
	
	
	/**
	 * Returns -1 unless a pause is in effect; otherwise it clears the flag and returns the native
	 * resume result.
	 */
	int resumeLive() {
		if( isPaused() ) {
			paused = false;
			return continueStreamTransmission(RecorderManager.getAudioPlayer());
		}
		return -1;
	}
	
	/**
	 * Messages that arrive after recording ends are ignored. The timestamp is rebuilt with arg1 as
	 * the high half and arg2 as the low half; the mask stops sign extension, so an arg2 of -1
	 * becomes 0xffffffff in the low half.
	 */
	private void handleEncodeMessage(Message message) {
		int result = 0;
		if( isRecording() ) {
			if( message.what == MSG_WHAT_VIDEO_TEXTURE_ENCODE ) {
				long timestamp = (((long) message.arg1) << 32)
						| (((long) message.arg2) & 0xffffffffL);
				VideoFrameData videoFrameData = (VideoFrameData) message.obj;
				result = videoTextureEncodeAndTransmit(RecorderManager.isFaceFront(),encodeType,timestamp, videoFrameData.matrix,videoFrameData.sizes);
			} else {
				// Holding the lock keeps onPreviewFrame from replacing the native buffer during
				// this encode.
				synchronized( this )
				{
					result = videoEncodeAndTransmit();
				}
			}
			onEncodeResult(result);
		}
	}
	private int frameCount = 0;
	/**
	 * A result of zero or less counts as failure: it is mapped, recording stops without a stop
	 * broadcast, and then the callback and a result broadcast are sent. A positive result only
	 * publishes the uploaded time and fps.
	 */
	private void onEncodeResult(int result) {
		String appError = "";

		if( result <= 0 ) {
			ErrorInfo error = findError(result);
			if (error != null) {
				appError = error.message;
				result = error.appResult;

				LogWriter.writeLog("handleVideoEncodeOrNotify->" + result + "---kei" + error.message);
			} else {
				// 默认信息
				if ( recordType == 1 ) {
					result = -10;
					appError = "推送直播数据失败！";
				} else if ( recordType == 2 ) {
					result = -1;
					appError = "本地录制失败！";
				}
				LogWriter.writeLog("handleVideoEncodeOrNotify-live>" + result + "---kei" + appError );
			}
			// Reached for a zero result when recordType is neither 1 nor 2, for example 0; it is
			// reported as -1.
			if(result == 0){
				LogWriter.writeLog("recorder.handleVideoEncodeOrNotify->"+result+"--"+appError);
				LogUtil.e("recorder.handleVideoEncodeOrNotify->",result+"--"+appError);
				result = -1;
			}
			onStopRecord(true);
			notifyResult(result);
			Intent intent = RecordBroadcast.createResultIntent(RecorderManager.RECORDER_SOURCE_TYPE_CAMERA,recordType);
			intent.putExtra("result", result);
			intent.putExtra("result_info", appError);
			context.sendBroadcast(intent);
		} else{
			// The refresh loop calls this with 1 so that it reaches this branch about every 800
			// ms.
			if ( recordType == 1 || recordType == 2 ){
				int recordedTime = getRecordUploadedTime();
				int recordFps = getRecordFps();
				RecorderManager.dispatchRecordStatus(recordedTime, recordFps);
			}
		}
	}

	private native int videoEncodeAndTransmit();
	
	void queueVideoFrame( long presentationTime, float[] matrix, int[] textureSize) {
		synchronized( this )
		{
			if( recording ) {
				if( handler != null ) {
					handler.removeMessages(MSG_WHAT_VIDEO_TEXTURE_ENCODE);
					VideoFrameData videoFrameData = new VideoFrameData(matrix,textureSize);
					// A presentationTime of 0x100000005 is sent as arg1 = 1 and arg2 = 5.
					handler.obtainMessage(MSG_WHAT_VIDEO_TEXTURE_ENCODE,(int)(presentationTime >> 32),(int)presentationTime,videoFrameData).sendToTarget();
				}
			}
		}
	}

	private native int videoTextureEncodeAndTransmit( boolean isFaceFront,int encodeType, long timestamp, float[] matrix,int[] textureSize);
	
	public native int audioEncodeAndTransmit(short[] buffer, int length);

	public native int updateOSD(Bitmap osdBitmap, int xPos, int yPos);
	
	private native int setCountdownTime(long countdownMills);
	public native int setAudioMute(boolean audioMute);
	
	
	/**
	 * Selectors for the first argument of initialize.
	 */
	private static final int NATIVE_MSG_WHAT_VIDEO_ENCODER_CONFIGURATION = 3;
	private static final int NATIVE_MSG_WHAT_AUDIO_ENCODER_CONFIGURATION = 2;
	private static final int NATIVE_MSG_WHAT_VIDEO_ORIENTATION = 5;
	private static final int NATIVE_MSG_WHAT_HOLD_ON_DATA = 6;
	private static final int NATIVE_MSG_WHAT_LIVE_TIMEOUT = 9;
	public static native int apiIsRDEncyptVideo(String path);
	public static native int apiRDVideoEncypt(String path);
	private native int getRecordUploadedTime();
	private native int getRecordFps();

	/**
	 * Always returns true. Exceptions are logged and swallowed, so one failed message does not end
	 * the worker thread.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			if(handler == null){
				return true;
			}
			switch (msg.what) {
			case MSG_WHAT_VIDEO_ENCODE:
			case MSG_WHAT_VIDEO_TEXTURE_ENCODE:
				handleEncodeMessage(msg);
				break;
			case MSG_WHAT_START_RECORD:
				onStartRecord(String.valueOf(msg.obj));
				break;
			case MSG_WHAT_STOP_RECORD:
			{
				onStopRecord(msg.arg1 == 1);
				break;
			}
			// Pending ticks are removed before one new tick is scheduled, which keeps the loop to
			// a single chain; it stops once recording is false.
			case MSG_WHAT_REFRESH_STATUS:
			{
				onEncodeResult(1);
				handler.removeMessages(MSG_WHAT_REFRESH_STATUS);
				if( isRecording() ) {
					msg = handler.obtainMessage(MSG_WHAT_REFRESH_STATUS);
					handler.sendMessageDelayed(msg,800);
				}
				break;
			}
			default:
				LogWriter.writeLog(this.toString()+"handleMessage-default"+msg.what);
				break;
			}
			return true;
		}
		catch (Exception ex) {
			LogWriter.writeLog(this.toString()+"Check handler"+ msg.what+ "," + ex.getMessage());
			LogUtil.e("Recorder", "Check handler" + msg.what + "," + ex.getMessage());
			return true;
		}
	}
	
	/**
	 * Does nothing after release has cleared callbackHandler.
	 */
	private void notifyResult(int result) {
		if( callbackHandler != null ) {
			callbackHandler.obtainMessage(1, recordType, result).sendToTarget();
		}
	}
	
	/**
	 * Maps the low 16 bits of a split native code to an app result and message; lookup takes the
	 * first matching entry in order.
	 */
	private static final ErrorInfo errorTable[] = {
		new ErrorInfo( 2, -8 ,"连接服务器失败！" ),
		new ErrorInfo( 3, -10, "推送直播数据失败！"),
		new ErrorInfo( 4, -11, "打开视频编码器失败！"),
		new ErrorInfo( 5, -12, "打开音频编码器失败！"),
		new ErrorInfo( 6, -13, "打开视频解码器失败！"),
		new ErrorInfo( 7, -14, "打开音频编码器失败！"),		
		new ErrorInfo( 8, -15, "视频编码失败！"),
		new ErrorInfo( 9, -16, "音频编码失败！"),
		new ErrorInfo( 10, -17, "视频解码失败！"),
		new ErrorInfo( 11, -18, "音频编码失败！"),
		new ErrorInfo( 14, -19, "无效参数！")
	};
		
	/**
	 * Example: -327694 becomes 327694, the line is 327694 >> 16 = 5 and the code is 327694 & 65535
	 * = 14, so the table entry for 14 with app result -19 is returned. Values from -65535 upward,
	 * positive results included, give null.
	 */
	public static ErrorInfo findError( int errorNo ) {
		int errorLine = 0;
		int errorCode;
		// codes below -65535 carry the source line in the upper 16 bits
		if( errorNo < -65535 ) {
			errorNo = -errorNo;
			errorLine = errorNo >> 16;
			errorCode = errorNo & 65535;
		} else {
			// Other codes have no table entry: callers apply their own fallback.
			return null;
		}
		for( int i = 0;i < errorTable.length;i++ ) {		
			if( errorTable[i].errorNo == errorCode ) {
				LogUtil.e("Recorder", String.format("errorLine:%d,errorNo:%d,appResult:%d", errorLine,errorTable[i].errorNo, errorTable[i].appResult));
				return errorTable[i];			
			}
		}		
		// When a split code has no table entry, a new ErrorInfo is built with the negated code as
		// both number and result and with an empty message.
		return new ErrorInfo(
				-errorCode,
				-errorCode,
				"",errorLine);
	}
}
