/*
 * Test fixture that plays the device and the app around RecorderManager. The constructor adds the
 * two cameras, grants permissions when asked, sets the layout as the activity's content and
 * initializes RecorderManager with the external files directory. Calls must come in order:
 * prepare() lets onPrepare put the preview view into the layout, and only then can surface() find
 * the GL view and fire its surface callbacks. The listener turns every callback into a "name
 * result message" string in events, which await and last read. exit() must run after each test to
 * release the manager and clear the camera list.
 */
package com.rd.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.rd.recorder.gl.GLPreviewView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Plays the device and the app around RecorderManager: cameras, permissions, surfaces, a listener. */
class Host {
    /**
     * setup() takes the activity through create, start and resume before the layout is built on
     * it.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final RelativeLayout layout = new RelativeLayout(activity);
    final List<String> events = new ArrayList<>();
    final File dir;

    /**
     * With granted false, no permission is given.
     */
    Host(boolean granted) throws Exception {
        addCameras();
        if (granted) {
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Screenshots and recordings in the tests are written under this directory.
        dir = activity.getExternalFilesDir(null);
        activity.setContentView(layout);
        RecorderManager.initilize(activity, "dev", "psw", "app", "name", dir.getPath());
    }

    /** The device's back camera (id 0) and front camera (id 1). */
    static void addCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    /**
     * Registers the camera id with its facing and mount orientation in Robolectric's ShadowCamera.
     */
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    void prepare() {
        RecorderManager.onPrepare(layout, listener);
    }

    /** onPrepare, then the surface of the GL view appears and the camera opens. */
    Host open() {
        prepare();
        return surface();
    }

    /** The surface of the GL view appears and the camera opens. */
    Host surface() {
        // Every registered callback gets surfaceCreated, the GL view's included. Then a 480x640
        // (portrait) change is emitted and the main looper runs 300 ms.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(glView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        idle(300);
        return this;
    }


    /**
     * Expects the preview view as the layout's first child and the GL view as its first child;
     * with another child the cast throws ClassCastException.
     */
    CameraPreviewView view() {
        return (CameraPreviewView) layout.getChildAt(0);
    }

    GLPreviewView glView() {
        return (GLPreviewView) view().getChildAt(0);
    }

    /**
     * Advances the main looper's clock by millis, running the tasks that fall due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** n camera frames reach the preview's texture; the GL thread draws each before the next. */
    void draw(int n) throws InterruptedException {
        // The GL view's handler, read by reflection; its looper is idled by hand so each draw that
        // onFrameAvailable posts runs before the next frame.
        android.os.Handler gl = org.robolectric.util.ReflectionHelpers.getField(glView(), "glHandler");
        for (int i = 0; i < n; i++) {
            view().onFrameAvailable(null);
            shadowOf(gl.getLooper()).idle();
            // The 30 ms on the main looper and the 30 ms real sleep give both scheduled work and
            // threads running in real time their turn.
            idle(30);
            Thread.sleep(30);
        }
    }

    /** Idles the main looper, in real time too, until an event starts with prefix (10 s at most). */
    String await(String prefix) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10-second bound. It returns the first matching event in
        // list order, or null when none appears.
        for (int i = 0; i < 1000; i++) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            idle(10);
            Thread.sleep(10);
        }
        return null;
    }

    String last() {
        // Null when no event has arrived yet.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    void exit() {
        RecorderManager.onExit(activity);
        // Clearing the camera list lets the next Host start from just the cameras it adds.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * For example, onGetRecordStatus(5, 800, 2) is stored as "status 5 800 2", and a screenshot as
     * "screenshot 1 " followed by the path.
     */
    final IRecorderListener listener = new IRecorderListener() {
        private void add(String name, int result, String message) {
            events.add(name + " " + result + " " + message);
        }

        public void onPrepared(int result, String message) { add("prepared", result, message); }
        public void onPermissionFailed(int result, String message) { add("permission", result, message); }
        public void onCamera(int result, String message) { add("camera", result, message); }
        public void onRecordBegin(int result, String message) { add("begin", result, message); }
        public void onRecordEnd(int result, String message) { add("end", result, message); }
        public void onRecordFailed(int result, String message) { add("failed", result, message); }
        public void onReconnection(int result, String message) { add("reconnection", result, message); }
        public void onGetRecordStatus(int progress, int bitrate, int diff) { add("status", progress, bitrate + " " + diff); }
        public void onScreenShot(int result, String path) { add("screenshot", result, path); }
    };
}
