package com.rd.recorder;

import android.hardware.Camera;

/**
 * 摄像头缩放, implemented by the app.
 */
public interface ICameraZoomHandler {
    void setMainCamera(Camera camera);

    void initializeZoom();

    int getZoomValue();

    void setZoomState(int state);
}
