/*
 * Declares the app-side callbacks for setup, permission, camera, record begin, end and failure,
 * reconnection and screenshots. Each is given a result code and a message or path, plus
 * onGetRecordStatus with progress, bitrate and diff.
 */
package com.rd.recorder;

/**
 * 录制回调, the results an app receives from RecorderManager.
 */
public interface IRecorderListener {
    void onPrepared(int result, String message);

    void onPermissionFailed(int result, String message);

    void onCamera(int result, String message);

    void onRecordBegin(int result, String message);

    void onRecordEnd(int result, String message);

    void onRecordFailed(int result, String message);

    void onReconnection(int result, String message);

    void onGetRecordStatus(int progress, int bitrate, int diff);

    void onScreenShot(int result, String path);
}
