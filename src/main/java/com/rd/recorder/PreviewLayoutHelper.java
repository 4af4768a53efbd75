package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.text.TextUtils;

import java.io.File;

/**
 * Draws the face resource over detected faces into an overlay bitmap of the frame's size. Face
 * rects come in the camera's -1000..1000 space and are mapped with the camera's mirroring and
 * the frame's rotation.
 */
@SuppressWarnings("deprecation")
class PreviewLayoutHelper {
    /**
     * All of this state is static and shared, and is only touched inside methods synchronized on
     * the class.
     */
    private static String faceResPath;
    private static Bitmap faceImage;
    private static boolean portrait = true;
    private static boolean mirror;
    private static int rotation;
    private static int width, height;

    /** The image drawn over each face; null or a missing file draws a plain rectangle. */
    static synchronized void setFaceResPath(String path) {
        // Setting the same path again keeps the decoded image. A new path drops it, and the new
        // image is decoded on the next draw.
        if (TextUtils.equals(path, faceResPath))
            return;
        faceResPath = path;
        recycleFaceImage();
    }

    /** Whether the device is held upright; held sideways, the face image is turned by 90. */
    static synchronized void setPortrait(boolean isPortrait) {
        portrait = isPortrait;
    }

    /**
     * @param cameraId the open camera, a front camera mirrors the faces
     * @param totalRotation the frame's rotation in degrees
     * @param frameWidth the frame's width as shown (sides already swapped for 90 and 270)
     * @param frameHeight the frame's height as shown
     */
    static synchronized void updateLayout(Context context, int cameraId, int totalRotation, int frameWidth,
                                          int frameHeight) {
        // Camera.getCameraInfo throws RuntimeException for an id with no camera.
        boolean front = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } catch (RuntimeException e) {
            // no such camera: keep the id's usual meaning (1 is the front camera)
        }
        mirror = front;
        rotation = totalRotation;
        width = frameWidth;
        height = frameHeight;
    }

    /** Forgets the layout and the decoded image: nothing is drawn until the next updateLayout. */
    static synchronized void clearFaces() {
        width = 0;
        height = 0;
        recycleFaceImage();
    }

    /**
     * @return a new overlay of the frame's size with the face image over each face, or null when
     *         no size is known
     */
    static synchronized Bitmap drawFaces(Camera.Face[] faces) {
        if (width <= 0 || height <= 0)
            return null;
        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // With no faces, the result is still a fully transparent overlay rather than null.
        if (faces == null || faces.length == 0)
            return overlay;
        Matrix matrix = new Matrix();
        // The order matters: mirror, then rotate, then scale the 2000-unit range to pixels, then
        // move (0,0) to the centre. For example, at 720x1280 with no mirror or rotation, x = -500
        // maps to 180.
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(rotation);
        matrix.postScale(width / 2000f, height / 2000f);
        matrix.postTranslate(width / 2f, height / 2f);
        Bitmap image = loadFaceImage();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // This half-transparent white fills plain rectangles and also sets the face image's alpha.
        paint.setColor(Color.argb(128, 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(overlay);
        RectF rect = new RectF();
        for (Camera.Face face : faces) {
            // Null faces and faces without a rect are skipped.
            if (face == null || face.rect == null)
                continue;
            rect.set(face.rect);
            matrix.mapRect(rect);
            canvas.save();
            // The rect's sides are swapped around its centre and the canvas is turned by 90, so
            // the image is turned but covers the same screen area.
            if (!portrait) {
                float cx = rect.centerX(), cy = rect.centerY(), halfW = rect.height() / 2, halfH = rect.width() / 2;
                canvas.rotate(90, cx, cy);
                rect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
            }
            if (image != null)
                canvas.drawBitmap(image, null, rect, paint);
            else
                canvas.drawRect(rect, paint);
            // The canvas is restored for each face, so the rotations do not add up.
            canvas.restore();
        }
        return overlay;
    }

    private static Bitmap loadFaceImage() {
        // The image is decoded once and cached. An undecodable file leaves it null, so plain
        // rectangles are drawn and decoding is tried again on the next draw.
        if (faceImage == null && !TextUtils.isEmpty(faceResPath) && new File(faceResPath).isFile())
            faceImage = BitmapFactory.decodeFile(faceResPath);
        return faceImage;
    }

    private static void recycleFaceImage() {
        if (faceImage != null && !faceImage.isRecycled())
            faceImage.recycle();
        faceImage = null;
    }
}
