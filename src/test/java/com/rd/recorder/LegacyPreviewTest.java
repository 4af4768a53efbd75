/*
 * With SDK_INT forced to 17, onPrepare puts a CameraCoderView into the layout, and the test works
 * through its SurfaceView. It checks the prepared event and the layout's cropping padding,
 * switches camera, and takes two screenshots from preview frames. It then records three frames to
 * a file and counts them. tearDown exits the host and restores SDK_INT.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LegacyPreviewTest {
    /**
     * The real SDK level, captured before the test changes it.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Host host;

    @After
    public void tearDown() {
        host.exit();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void olderDevicesPreviewRecordAndShootThroughTheSurfaceView() throws Exception {
        // Set before the Host is built, so initilize and onPrepare both see the older level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17); // Android 4.2
        host = new Host(true);
        host.prepare();
        CameraCoderView view = (CameraCoderView) host.layout.getChildAt(0);
        // The CameraCoderView's SurfaceView gets the same callbacks Host.surface() fires for the
        // GL view.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        Host.idle(300);
        // The prepared event with result 1 must be the last event.
        assertEquals("prepared 1 打开预览成功", host.last());

        // The 640x480 frame, turned by 90, is as wide as the container: the overflow above and below is cut.
        int width = host.layout.getWidth(), height = host.layout.getHeight();
        assertTrue(width > 0);
        // For a 480-wide layout the turned frame is 480 * 640 / 480 = 640 high; with a 600-high
        // layout, top padding is -(640 - 600) / 2 = -20, and the bottom padding is the same.
        assertEquals(-(width * 640 / 480 - height) / 2, host.layout.getPaddingTop());
        assertEquals(host.layout.getPaddingTop(), host.layout.getPaddingBottom());

        assertTrue(RecorderManager.switchCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(view.getPreviewParams().isFrontFacing());

        String shot = host.dir + "/legacy.jpg";
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of a 640x480 YUV 4:2:0 frame at 12 bits per
        // pixel.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // The shot is taken from the next preview frame and reported through the listener. The
        // image must be exactly 320 high and at least 240 wide.
        RecorderManager.screenshot(false, shot, 240, 320, 90);
        shadowOf(view.camera).invokePreviewCallback(frame);
        assertEquals("screenshot 1 " + shot, host.await("screenshot"));
        BufferedImage image = ImageIO.read(new File(shot));
        // Scaled to cover the asked 240x320 (Robolectric decodes the frame at a stand-in 100x100).
        assertTrue(image.getWidth() >= 240);
        assertEquals(320, image.getHeight());

        String whole = host.dir + "/whole.jpg";
        // Cleared so that await does not find the first screenshot's event.
        host.events.clear();
        RecorderManager.screenshot(false, whole, 0, 0, 90); // no size asked: saved as the camera gives it
        shadowOf(view.camera).invokePreviewCallback(frame);
        assertEquals("screenshot 1 " + whole, host.await("screenshot"));
        assertTrue(new File(whole).length() > 0);

        // The microphone delivers samples in real time, not as fast as they are asked for.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Each read blocks for 20 ms.
                LockSupport.parkNanos(20_000_000);
                return size;
            }
        });
        File video = new File(host.dir, "legacy.mp4");
        RecorderManager.startLocalRecording(video.getPath());
        assertTrue(host.await("begin").startsWith("begin 1 "));
        // The recorder's handler, read by reflection; its looper is idled after each frame so
        // every frame is handled before the next.
        Handler encoder = ReflectionHelpers.getField(view.recorder, "handler");
        for (int i = 0; i < 3; i++) {
            shadowOf(view.camera).invokePreviewCallback(frame);
            shadowOf(encoder.getLooper()).idle();
        }
        RecorderManager.stopRecord();
        assertTrue(host.await("end").startsWith("end 1 "));
        byte[] written = Files.readAllBytes(video.toPath());
        int frames = 0;
        // Every offset is scanned for the four bytes "VID0"; the three frames delivered must give
        // three matches.
        for (int i = 0; i + 4 <= written.length; i++) {
            frames += new String(written, i, 4, "ISO-8859-1").equals("VID0") ? 1 : 0;
        }
        assertEquals(3, frames);
    }
}
