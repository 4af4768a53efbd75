/*
 * Holds the settings for one recording. FrameSize keeps camera, output and view sizes with rate,
 * bitrate and key-frame interval, and AudioConfiguration keeps fixed capture parameters.
 * EncoderSettings bundles both with facing, beautify and hardware-encode switches. Each group
 * exports its values as an int array in a fixed order, so readers depend on the positions.
 * EncoderSettings holds its FrameSize by reference, so one passed in or taken by update stays
 * shared with its source.
 */
package com.rd.recorder;

/**
 * 录制参数: camera and output frame size, audio configuration and encoder switches.
 */
class RecorderSettings {

    static class FrameSize {
        private int width = 1280;
        private int height = 720;
        /**
         * Zero means no output size was set; the video getters then fall back to the camera size.
         */
        private int outWidth;
        private int outHeight;
        /**
         * Zero until setViewSize; getParams passes whatever is here.
         */
        private int viewWidth;
        private int viewHeight;
        private int frameRate = 25;
        private int bitrate = 800 * 1000;
        private int keyFrameInterval = 1;
        private boolean frontFacing;

        /** Camera preview size. */
        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Output video size; the camera size until an output size is set. */
        public int getVideoWidth() {
            // Example: camera 1280x720 with no out size gives 1280; after setOutSize(720, 1280) it
            // gives 720. Width and height fall back independently.
            return outWidth > 0 ? outWidth : width;
        }

        public int getVideoHeight() {
            return outHeight > 0 ? outHeight : height;
        }

        public void setOutSize(int width, int height) {
            outWidth = width;
            outHeight = height;
        }

        /** The camera size to encode from; keepOutSize keeps an output size already set. */
        public void setVideoSize(int width, int height, boolean keepOutSize) {
            setSize(width, height);
            // Example: with out size 720x1280 set, setVideoSize(640, 480, true) leaves the video
            // at 720x1280; with false the video becomes 640x480.
            if (!keepOutSize) {
                setOutSize(width, height);
            }
        }

        public void setViewSize(int width, int height) {
            viewWidth = width;
            viewHeight = height;
        }

        public int getFrameRate() {
            return frameRate;
        }

        public void setFrameRate(int frameRate) {
            this.frameRate = frameRate;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public void setKeyFrameInterval(int keyFrameInterval) {
            this.keyFrameInterval = keyFrameInterval;
        }

        public boolean isFrontFacing() {
            return frontFacing;
        }

        public void setFrontFacing(boolean frontFacing) {
            this.frontFacing = frontFacing;
        }

        /** Video encoder configuration: output size, frame rate, bitrate, key-frame interval. */
        public int[] getConfiguration() {
            // Positions are 0 width, 1 height, 2 frame rate, 3 bitrate and 4 key-frame interval;
            // each call builds a new array.
            return new int[] { getVideoWidth(), getVideoHeight(), frameRate, bitrate, keyFrameInterval };
        }

        /** Renderer configuration: view size, preview size and facing. */
        public int[] getParams() {
            // After the view and then the preview sizes, facing is passed as 1 for front and 0
            // otherwise.
            return new int[] { viewWidth, viewHeight, width, height, frontFacing ? 1 : 0 };
        }
    }

    static class AudioConfiguration {
        /**
         * No setters exist, so these defaults of 44100 Hz, one channel and 16 bits are what
         * getConfiguration reports.
         */
        private int inSamplerate = 44100;
        private int numChannels = 1;
        private int bitPerSample = 16;

        public int getInSamplerate() {
            return inSamplerate;
        }

        public int getNumChannels() {
            return numChannels;
        }

        public int getBitPerSample() {
            return bitPerSample;
        }

        public int[] getConfiguration() {
            return new int[] { inSamplerate, numChannels, bitPerSample };
        }
    }

    static class EncoderSettings {
        private FrameSize frameSize = new FrameSize();
        private AudioConfiguration audioConfig = new AudioConfiguration();
        /**
         * Separate from frameSize.frontFacing; isMirror reads the latter, so setting only this
         * flag does not change mirroring.
         */
        private boolean front;
        private boolean beautifyEnabled;
        private boolean deviceLowBeautify;
        private boolean hardwareEncode = true;

        public FrameSize getFrameSize() {
            return frameSize;
        }

        public void setFrameSize(FrameSize frameSize) {
            // Stores the reference, so later changes through the caller's FrameSize show here.
            this.frameSize = frameSize;
        }

        public AudioConfiguration getAudioConfig() {
            return audioConfig;
        }

        public boolean isFront() {
            return front;
        }

        public void setFront(boolean front) {
            this.front = front;
        }

        /** The preview is mirrored for a front-facing camera. */
        public boolean isMirror() {
            return frameSize.isFrontFacing();
        }

        public boolean isBeautifyEnabled() {
            return beautifyEnabled;
        }

        public void setBeautifyEnabled(boolean beautifyEnabled) {
            this.beautifyEnabled = beautifyEnabled;
        }

        public boolean isDeviceLowBeautify() {
            return deviceLowBeautify;
        }

        public void setDeviceLowBeautify(boolean deviceLowBeautify) {
            this.deviceLowBeautify = deviceLowBeautify;
        }

        public void setHardwareEncode(boolean hardwareEncode) {
            this.hardwareEncode = hardwareEncode;
        }

        /** Takes over the frame size and encoder switch of a new configuration. */
        public void update(EncoderSettings other) {
            // Shares other's FrameSize object rather than copying its values; front, beautify,
            // low-beautify and the audio configuration keep their current values.
            frameSize = other.frameSize;
            hardwareEncode = other.hardwareEncode;
        }
    }
}
