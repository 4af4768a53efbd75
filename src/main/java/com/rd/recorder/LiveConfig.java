package com.rd.recorder;

/**
 * 直播参数: output size, frame rate, bitrate, key-frame interval, camera and beautify.
 */
public class LiveConfig {
    /**
     * Defaults are 480x640 at 25 fps, a bitrate of 800000 and a key-frame interval of 1.
     */
    private int videoWidth = 480;
    private int videoHeight = 640;
    private int videoFps = 25;
    private int bitrate = 800 * 1000;
    private int keyFrameInterval = 1;
    private boolean front;
    private boolean enableBeautify = false;

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public boolean isFront() {
        return front;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public void setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
    }

    /** The output field of the native start message: the output video size. */
    String getOutputArgument() {
        // With the defaults this is "480x640".
        return videoWidth + "x" + videoHeight;
    }

    /** The live field of the native start message: the bitrate to push at. */
    String getLiveArgument() {
        // With the default bitrate this is "800000".
        return String.valueOf(bitrate);
    }
}
