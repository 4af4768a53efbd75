package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands each face detection result to the view's face handler as message 501 with the faces.
 */
@SuppressWarnings("deprecation")
class FaceDetectionListener implements Camera.FaceDetectionListener {
    static final int MSG_FACES = 501;
    private final Handler handler;

    FaceDetectionListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // The faces array goes to the handler as msg.obj, and the camera is not passed on. With no
        // handler, results are dropped.
        if (handler != null)
            handler.obtainMessage(MSG_FACES, faces).sendToTarget();
    }
}
