package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads one rendered frame back from GL into a Bitmap and hands it to its callback, for a
 * screenshot. start() runs on the GL thread, with the context that drew the frame current.
 */
class FrameSnapshotter {

    interface SnapshotCallback {
        /**
         * Called on the GL thread with the frame, or with null when it could not be read.
         */
        void onSnapshot(Bitmap bitmap);
    }

    private static final String TAG = "FrameSnapshotter";
    private final SnapshotCallback callback;
    private String path;
    private int quality;

    FrameSnapshotter(SnapshotCallback callback) {
        this.callback = callback;
    }

    /**
     * The file the screenshot is saved to, the path screenshot(…, path, …) asked for.
     */
    void setPath(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    /**
     * The JPEG quality the screenshot is saved with: the quality given to the last start().
     */
    int getQuality() {
        return quality;
    }

    /**
     * Reads width x height pixels of the frame and calls back with them, upright (GL rows run
     * bottom-up). The pixels come from textureId when it is a 2D texture a framebuffer can hold
     * (GL2Renderer's processed frame, which CameraPreviewView.onDrawFrame receives as
     * processedTexture); otherwise from the framebuffer bound now, the frame just drawn.
     *
     * @param context   the current context; the read happens in it, so it is not used otherwise
     * @param texture   the camera texture (unused: the processed frame is read)
     * @param frameRate unused
     * @param quality   the JPEG quality, returned by getQuality()
     */
    void start(EGLContext context, int width, int height, int textureId,
               SurfaceTexture texture, int frameRate, int quality) {
        // The quality is stored before the callback, so getQuality() inside onSnapshot returns
        // this call's quality.
        this.quality = quality;
        Bitmap bitmap = null;
        // A zero or negative size skips the read, and the callback gets null.
        if (width > 0 && height > 0) {
            try {
                bitmap = readFrame(width, height, textureId);
            } catch (RuntimeException | OutOfMemoryError e) {
                Log.e(TAG, "Snapshot failed: " + e);
            }
        }
        callback.onSnapshot(bitmap);
    }

    private static Bitmap readFrame(int width, int height, int textureId) {
        // Each RGBA pixel takes 4 bytes. For example, 720x1280 needs 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        int[] bound = new int[1];
        // The caller's framebuffer is saved here and rebound after the read, so its drawing
        // continues where it was.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
        int[] framebuffer = new int[1];
        if (textureId > 0) {
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
            // If the texture cannot be attached, the read falls back to the framebuffer that was
            // bound before.
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
            }
        }
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
        // glGenFramebuffers never returns 0, so only a framebuffer created above is deleted.
        if (framebuffer[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        }
        // RGBA bytes are the memory layout of ARGB_8888.
        Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer reads from the buffer's current position.
        pixels.rewind();
        raw.copyPixelsFromBuffer(pixels);
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap upright = Bitmap.createBitmap(raw, 0, 0, width, height, flip, false);
        // Bitmap.createBitmap may return its source, so raw is recycled only when it is a separate
        // copy.
        if (upright != raw) {
            raw.recycle();
        }
        return upright;
    }
}
