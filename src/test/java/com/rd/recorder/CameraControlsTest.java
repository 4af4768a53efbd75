/*
 * Tests RecorderManager's camera controls under Robolectric against a Host with a back camera (id
 * 0, mounted at 90) and a front camera (id 1, mounted at 270). Each test drives the static
 * RecorderManager API. It then checks the shadow camera, fields of the CameraPreviewView, or
 * fields of its GL renderer read by reflection. setUp builds a fresh host with all permissions
 * granted and the preview already open. tearDown exits it and puts RecorderManager's static
 * settings, beautify level and callbacks back, so one test's changes do not reach the next.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.rd.recorder.RecorderSettings.EncoderSettings;
import com.rd.recorder.RecorderSettings.FrameSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Host(true) grants camera, audio and storage permissions. open() runs onPrepare and the
        // surface callbacks, then idles the main looper for 300 ms, so a camera is previewing
        // before any test body runs.
        host = new Host(true).open();
    }

    @After
    public void tearDown() {
        host.exit();
        // The encoder-config and beautify tests change these statics; they are restored to a new
        // EncoderSettings and level 3, and both callbacks are cleared.
        ReflectionHelpers.setStaticField(RecorderManager.class, "settings", new EncoderSettings());
        ReflectionHelpers.setStaticField(RecorderManager.class, "beautifyLevel", 3);
        RecorderManager.setPreviewCallBack(null);
        RecorderManager.setTextureCallBack(null);
    }

    /**
     * Read anew on every call, because a switch or a restart puts a different Camera into the
     * view's field.
     */
    private Camera camera() {
        return host.view().camera;
    }

    /**
     * The renderer's beautifyConfig array, which the tests compare as a whole; its first entry
     * follows setColorEffect.
     */
    private int[] rendererEffects() {
        Object renderer = ReflectionHelpers.getField(host.view(), "renderer");
        return ReflectionHelpers.getField(renderer, "beautifyConfig");
    }

    /**
     * The zoom handler records setMainCamera as the camera itself and initializeZoom as null, so
     * one switch is expected to leave exactly [new camera, null] in that order.
     */
    @Test
    public void switchCameraOpensTheOtherCameraAndHandsItToTheZoomHandler() {
        final List<Camera> zoomed = new ArrayList<>();
        RecorderManager.setCameraZoomHandler(new ICameraZoomHandler() {
            public void setMainCamera(Camera camera) { zoomed.add(camera); }
            public void initializeZoom() { zoomed.add(null); }
            public int getZoomValue() { return 0; }
            public void setZoomState(int state) { }
        });
        Camera back = camera();
        assertFalse(RecorderManager.isFaceFront());

        assertTrue(RecorderManager.switchCamera());
        assertEquals(1, host.view().cameraId);
        assertTrue(RecorderManager.isFaceFront());
        assertTrue(shadowOf(back).isReleased());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(Arrays.asList(camera(), null), zoomed);
        // A second switch waits for the first frame of the new camera.
        assertFalse(RecorderManager.switchCamera());
        // Delivering the front camera's first frame is what lets the next switch through; that
        // switch then lands back on id 0.
        host.view().onFrameAvailable(null);
        assertTrue(RecorderManager.switchCamera());
        assertEquals(0, host.view().cameraId);
    }

    @Test
    public void aRestartOrSwitchThatFailsDoesNotBlockTheNext() {
        // For a moment the device gives no camera info, so the display rotation cannot be read.
        ShadowCamera.clearCameraInfo();
        // With no camera info the restart leaves the camera stopped; once the info is back, the
        // next restart previews again, so the failure left nothing that blocks it.
        host.view().restartPreview();
        assertFalse(shadowOf(camera()).isPreviewing());
        Host.addCameras();
        host.view().restartPreview();
        assertTrue(shadowOf(camera()).isPreviewing());
        // A frame is delivered here so the later switch is not held back waiting for a first
        // frame, as the previous test showed.
        host.view().onFrameAvailable(null);

        ShadowCamera.clearCameraInfo();
        Host.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Host.addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 270); // the next camera, 1, has no info
        // The switch to id 1 fails while that id has no info, and succeeds once both cameras are
        // listed again.
        assertFalse(RecorderManager.switchCamera());
        ShadowCamera.clearCameraInfo();
        Host.addCameras();
        assertTrue(RecorderManager.switchCamera());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void torchReachesTheCameraOnlyWhereItIsListed() {
        // The flag turns on and reads back true even though the default parameters do not list
        // torch, yet the camera's flash mode is not set to torch.
        assertTrue(RecorderManager.setFlashMode(true));
        assertTrue(RecorderManager.getFlashMode());
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(camera().getParameters().getFlashMode()));

        // Once torch is in the supported list, turning it on and off sets the camera's mode to
        // TORCH and then OFF.
        shadowOf(camera().getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_TORCH);
        RecorderManager.setFlashMode(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        RecorderManager.setFlashMode(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertFalse(RecorderManager.getFlashMode());
    }

    @Test
    public void focusRunsOnBackCamerasInAutoModeOnly() {
        camera().getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Both coordinates lie outside the view, one negative and one far past its 640-pixel
        // height, yet focus is still requested on the back camera.
        RecorderManager.cameraFocus(-10, 100000);
        // The main looper is idled 10 ms before the check, so focus work posted there has had its
        // turn.
        Host.idle(10);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // After switching to the front camera, an auto-focus request with the mode set to auto
        // asks the camera for nothing.
        RecorderManager.switchCamera();
        camera().getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        RecorderManager.cameraAutoFocus();
        Host.idle(10);
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void colorEffectsAreTheFiltersInNumericOrder() {
        host.view().addOption(10, false);
        // The list is in numeric order: filter 10 comes after 4, where string order would have put
        // "10" right after "1".
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "10"), RecorderManager.getSupportedColorEffects());

        RecorderManager.setColorEffect("2");
        // The chosen filter becomes the first entry; with beautify on, a second entry, 259, is
        // appended.
        assertArrayEquals(new int[] { 2 }, rendererEffects());
        RecorderManager.enableBeautify(true);
        RecorderManager.setColorEffect("3");
        assertArrayEquals(new int[] { 3, 259 }, rendererEffects());
    }

    @Test
    public void beautifySwitchesLevelAndLowDeviceSize() {
        // Low-device beautify is refused while beautify itself is off.
        assertFalse(RecorderManager.enableDeviceLowBeautify(true));
        RecorderManager.enableBeautify(true);
        assertTrue(RecorderManager.isBeautifyEnabled());
        assertArrayEquals(new int[] { 0, 259 }, rendererEffects());
        // The level is held to 1..5: 9 comes back as 5 and 0 as 1.
        RecorderManager.setBeautifyLevel(9);
        assertEquals(5, RecorderManager.getBeautifyLevel());
        RecorderManager.setBeautifyLevel(0);
        assertEquals(1, RecorderManager.getBeautifyLevel());

        // Low-device beautify sets the preview to 640x480.
        assertTrue(RecorderManager.enableDeviceLowBeautify(true));
        assertTrue(RecorderManager.isDeviceLowBeautifyEnabled());
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);

        host.view().onFrameAvailable(null);
        shadowOf(camera().getParameters()).addSupportedPreviewSize(640, 360);
        // Enabled again after 640x360 has been added to the supported sizes, it picks height 360.
        RecorderManager.enableDeviceLowBeautify(true);
        assertEquals(360, camera().getParameters().getPreviewSize().height);
        RecorderManager.enableBeautify(false);
        // With beautify off, only the filter entry is left.
        assertArrayEquals(new int[] { 0 }, rendererEffects());
    }

    @Test
    public void encoderConfigIsTakenOver() {
        LiveConfig config = new LiveConfig();
        config.setVideoSize(360, 640);
        config.setVideoFps(60);
        config.setFront(true);
        config.setEnableBeautify(true);
        RecorderManager.setEncoderConfig(config);
        FrameSize frame = RecorderManager.getRecorderSettings().getFrameSize();
        // The 60 fps asked for is reported as 30, and the 360x640 video gets a 1280x720 capture
        // frame while the video size keeps the requested values.
        assertEquals(30, frame.getFrameRate());
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());
        assertEquals(360, frame.getVideoWidth());
        assertEquals(640, frame.getVideoHeight());
        assertTrue(RecorderManager.getRecorderSettings().isFront());
        assertTrue(RecorderManager.isBeautifyEnabled());
        assertSame(config, RecorderManager.getConfig());

        config.setVideoSize(480, 480);
        RecorderManager.setEncoderConfig(config);
        // A square 480x480 video gets a 640x480 capture frame instead.
        assertEquals(640, RecorderManager.getRecorderSettings().getFrameSize().getWidth());
        assertEquals(480, RecorderManager.getRecorderSettings().getFrameSize().getHeight());

        // Passing null keeps the last config: getConfig is still set and the video width stays
        // 480.
        RecorderManager.setEncoderConfig(null);
        assertNotNull(RecorderManager.getConfig());
        assertEquals(480, RecorderManager.getRecorderSettings().getFrameSize().getVideoWidth());

        Camera.Size preview = camera().getParameters().getPreviewSize();
        // Preview width and height come first, then the view's width and height.
        assertArrayEquals(new int[] { preview.width, preview.height, host.view().getWidth(), host.view().getHeight() },
                RecorderManager.getPreviewVideoViewSize());
    }

    @Test
    public void orientationFollowsTheCameraAndTheOffset() throws Exception {
        // Back camera mounted at 90 degrees, display upright.
        assertEquals(0, RecorderManager.getDisplayRotation(host.activity));
        // Display rotation 0 with the back camera's 90 gives 90, and the output size is the
        // 640x480 preview size. setOrientation(90) adds its offset: 90 + 90 = 180. It is then set
        // back to 0.
        assertEquals(90, RecorderManager.getOutOrientation());
        assertArrayEquals(new int[] { 640, 480 }, RecorderManager.getOutSize());
        RecorderManager.setOrientation(90);
        assertEquals(180, RecorderManager.getOutOrientation());
        RecorderManager.setOrientation(0);

        // A turn of the device restarts the renderer's configuration for the new rotation.
        host.draw(4);
        // The turn marks the view restartPending; after 100 ms on the main looper and one more
        // drawn frame the flag is cleared.
        RecorderManager.onOrientationChanged();
        assertTrue(host.view().restartPending);
        Host.idle(100);
        host.draw(1);
        assertFalse(host.view().restartPending);
    }

    @Test
    public void framesAndTexturesReachTheAppCallbacks() throws Exception {
        final List<String> frames = new ArrayList<>();
        RecorderManager.setPreviewCallBack(new IRecorderPreivewCallBack() {
            public void onPreviewFrame(byte[] data, int width, int height) {
                frames.add(data.length + " " + width + "x" + height);
            }
        });
        // A 12-byte frame reaches the app callback with the 640x480 preview size.
        shadowOf(camera()).invokePreviewCallback(new byte[12]);
        assertEquals(Arrays.asList("12 640x480"), frames);

        final Bitmap custom = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        RecorderManager.setCustomData(new ICustomData() {
            public Bitmap getBmp() { return custom; }
        });
        // After four drawn frames and 10 ms on the main looper, the renderer holds the very bitmap
        // returned by getBmp and has marked it ready.
        host.draw(4);
        Host.idle(10);
        GL2Renderer renderer = ReflectionHelpers.getField(host.view(), "renderer");
        assertTrue(renderer.customBitmapReady);
        assertSame(custom, ReflectionHelpers.getField(renderer, "customBitmap"));

        final List<Integer> textures = new ArrayList<>();
        RecorderManager.setTextureCallBack(new IRecorderTextureCallBack() {
            public int onDrawFrame(int textureId, float[] matrix, int flag) {
                textures.add(textureId);
                return 77;
            }
        });
        // After refreshRenderer and three frames, the callback has been called exactly once, with
        // the renderer's own textureId.
        host.view().refreshRenderer();
        host.draw(3);
        int texture = ReflectionHelpers.getField(renderer, "textureId");
        assertEquals(Arrays.asList(texture), textures);
    }

    private boolean receiverRegistered() {
        // True while the application has a receiver registered for RecordBroadcast.ACTION.
        return shadowOf(host.activity.getApplication()).hasReceiverForIntent(new Intent(RecordBroadcast.ACTION));
    }

    @Test
    public void recycleAndExitReleaseCameraViewAndReceiver() {
        Camera camera = camera();
        assertTrue(receiverRegistered());
        // Broadcasts of other apps do not reach it.
        assertTrue(shadowOf(host.activity.getApplication()).getRegisteredReceivers().stream().anyMatch(r ->
                r.intentFilter.hasAction(RecordBroadcast.ACTION) && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // recycleCameraView releases the camera, removes the preview from the layout and
        // unregisters the receiver.
        RecorderManager.recycleCameraView();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, host.layout.getChildCount());
        assertFalse(receiverRegistered());

        // The manager can be prepared again after a recycle; onExit then undoes the same three
        // things.
        host.open();
        camera = camera();
        assertTrue(receiverRegistered());
        RecorderManager.onExit(host.activity);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, host.layout.getChildCount());
        assertFalse(receiverRegistered());
    }
}
