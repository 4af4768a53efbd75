/*
 * Tests screenshots taken from the GL view, the face overlay drawn from detected faces with a
 * loaded picture, and the native marking of video files. draw() feeds frames and idles the GL
 * handler's looper after each one, so a frame is fully drawn before it returns; shoot() chains a
 * request, the 300 ms wait, one frame and delivery on the main looper. Only one screenshot may be
 * pending at a time, which screenshotSavesTheNextGlFrameOnceAtATime relies on.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotFaceTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.exit();
        }
    }

    /** n camera frames reach the GL view's texture; its thread draws each before this returns. */
    private void draw(int n) {
        // The GL view's private handler is read by reflection so its looper can be idled here.
        Handler gl = ReflectionHelpers.getField(host.glView(), "glHandler");
        for (int i = 0; i < n; i++) {
            host.view().onFrameAvailable(null);
            shadowOf(gl.getLooper()).idle();
        }
    }

    /** Asks for a screenshot, lets the 300 ms pass, draws one frame and delivers the broadcast. */
    private void shoot(boolean focus, String path, int width, int height) {
        RecorderManager.screenshot(focus, path, width, height, 90);
        Host.idle(300);
        draw(1);
        Host.idle(0);
    }

    private static int[] jpegSize(String path) throws Exception {
        // Decoded with ImageIO on the JVM to read the saved JPEG's real size.
        BufferedImage image = ImageIO.read(new File(path));
        return new int[] {image.getWidth(), image.getHeight()};
    }

    @Test
    public void screenshotSavesTheNextGlFrameOnceAtATime() throws Exception {
        host = new Host(true).open();
        draw(4); // the renderer configures itself, skips one paused frame, then draws
        String first = host.dir + "/first.jpg", refused = host.dir + "/refused.jpg", next = host.dir + "/next.jpg";

        RecorderManager.screenshot(true, first, 360, 480, 90);
        // Asked while the first is still pending, so it is refused and its file is never written.
        RecorderManager.screenshot(false, refused, 360, 480, 90);
        Host.idle(300);
        // A focused screenshot asks the camera to autofocus during the 300 ms.
        assertTrue(shadowOf(host.view().camera).hasRequestedAutoFocus());
        draw(1);
        Host.idle(0);
        assertEquals("screenshot 1 " + first, host.last());
        // The 640x480 preview is shown turned by 90: 480x640, scaled to the asked 360x480.
        assertEquals("[360, 480]", java.util.Arrays.toString(jpegSize(first)));
        assertFalse(new File(refused).exists());
        assertEquals(1, host.events.stream().filter(e -> e.startsWith("screenshot")).count());

        // 100x100 has another aspect ratio than the 3:4 view, so the frame is cropped to it.
        shoot(false, next, 100, 100); // another ratio: cropped
        assertEquals("screenshot 1 " + next, host.last());
        assertEquals("[100, 100]", java.util.Arrays.toString(jpegSize(next)));
    }

    @Test
    public void facesAreDrawnWithTheFaceResourceAndDetectionToggles() throws Exception {
        host = new Host(true).open();
        assertTrue(RecorderManager.enableFaceShow());
        assertTrue(RecorderManager.isSupportFaceUnity());
        assertTrue(RecorderManager.isFacing()); // started with the preview
        RecorderManager.enableFacing(false);
        assertFalse(RecorderManager.isFacing());
        // Called again with false, it returns true and detection is on again, as the assertion
        // shows.
        assertTrue(RecorderManager.enableFacing(false));
        assertTrue(RecorderManager.isFacing());

        File face = new File(host.dir, "face.png");
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecorderManager.reloadFlash(face.getPath());
        Camera camera = host.view().camera;
        Camera.Face detected = new Camera.Face();
        // A single face in the camera's face coordinates, delivered through the listener the
        // camera holds, just as the device would.
        detected.rect = new Rect(-200, -300, 200, 300);
        Camera.FaceDetectionListener device = ReflectionHelpers.getField(camera, "mFaceListener");
        device.onFaceDetection(new Camera.Face[] {detected}, camera);
        Host.idle(0);
        Bitmap overlay = host.view().faceOverlay;
        // The overlay has the rotated preview's 480x640 size, and its shadow description shows the
        // face picture was drawn into it.
        assertEquals(480, overlay.getWidth());
        assertEquals(640, overlay.getHeight());
        assertTrue(shadowOf(overlay).getDescription(), shadowOf(overlay).getDescription().contains("face.png"));
    }

    @Test
    public void videoMarkingMarksOnceAndReportsIt() throws Exception {
        host = new Host(true); // initilize loads the native library
        File video = File.createTempFile("video", ".mp4");
        Files.write(video.toPath(), new byte[] {'V', 'I', 'D', '0', 1, 2, 3});
        String path = video.getPath();
        // The seven-byte file is unmarked at first; marking grows it to 15 bytes, and marking
        // again leaves it at that size.
        assertEquals(0, RecorderManager.apiIsRDEncyptVideo(path));
        assertEquals(0, RecorderManager.apiRDVideoEncypt(path));
        assertEquals(1, RecorderManager.apiIsRDEncyptVideo(path));
        assertEquals(0, RecorderManager.apiRDVideoEncypt(path)); // already marked: unchanged
        assertEquals(15, video.length());
        // A missing file gives a negative result from both calls.
        assertTrue(RecorderManager.apiIsRDEncyptVideo(path + ".missing") < 0);
        assertTrue(RecorderManager.apiRDVideoEncypt(path + ".missing") < 0);
        video.delete();
    }
}
