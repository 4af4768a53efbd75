/*
 * Receives a raw preview frame as a byte array with its width and height.
 */
package com.rd.recorder;

public interface IRecorderPreivewCallBack {
    void onPreviewFrame(byte[] data,int width, int height);
}
