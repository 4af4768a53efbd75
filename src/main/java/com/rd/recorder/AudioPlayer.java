package com.rd.recorder;

/**
 * 背景音播放器, handed to the native mixer through RecorderManager.setAudioPlayer.
 */
public class AudioPlayer {
}
