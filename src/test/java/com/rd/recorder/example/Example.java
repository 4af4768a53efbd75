package com.rd.recorder.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.recorder.IRecorderListener;
import com.rd.recorder.RecorderManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What an app does with the library, on a device that Robolectric plays. Run it with
 * {@code mvn -B -q test -Dtest=Example}: it prints what the listener receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set only by onScreenShot. The frame loop below stops waiting once it is non-null.
     */
    private static String screenshot;

    private final IRecorderListener listener = new IRecorderListener() {
        public void onPrepared(int result, String message) { print("onPrepared", result, message); }
        public void onPermissionFailed(int result, String message) { print("onPermissionFailed", result, message); }
        public void onCamera(int result, String message) { print("onCamera", result, message); }
        public void onRecordBegin(int result, String message) { print("onRecordBegin", result, message); }
        public void onRecordEnd(int result, String message) { print("onRecordEnd", result, message); }
        public void onRecordFailed(int result, String message) { print("onRecordFailed", result, message); }
        public void onReconnection(int result, String message) { print("onReconnection", result, message); }
        public void onGetRecordStatus(int progress, int bitrate, int diff) { print("onGetRecordStatus", progress, bitrate + ", " + diff); }
        public void onScreenShot(int result, String path) {
            print("onScreenShot", result, path);
            screenshot = path;
        }
    };

    private static void print(String callback, int result, String message) {
        System.out.println("listener." + callback + "(" + result + ", " + message + ")");
    }

    /** Time passes on the main thread: its messages and broadcasts are handled. */
    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every message due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        // The device: a back and a front camera; the user granted the permissions.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            // These are registered before the activity and the library exist, so a camera lookup
            // finds both ids, 0 and 1.
            ShadowCamera.addCameraInfo(id, info);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permissions are granted before the library is set up, so a permission check finds
        // them granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        String dir = activity.getExternalFilesDir(null).getPath();

        // The app: set the library up and show the preview in its layout.
        RecorderManager.initilize(activity, "devId", "psw", "appId", "appName", dir);
        RecorderManager.onPrepare(layout, listener);

        // The device: the preview's surface appears (the camera opens), then camera frames arrive.
        ViewGroup preview = (ViewGroup) layout.getChildAt(0);
        // This relies on onPrepare having put the preview first in layout, with its SurfaceView as
        // the preview's first child. Robolectric makes no real surface, so surfaceCreated is
        // called on every callback by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // 480x640 has the same 3:4 shape as the screenshot asked for below.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        idle(300);

        // The app: a screenshot of the next frame, in the preview's 3:4.
        RecorderManager.screenshot(false, dir + "/screenshot.jpg", 480, 640, 90);
        // The loop runs at most 200 rounds of 20 ms of real sleep, about 4 s. If no screenshot
        // arrives, null is printed.
        for (int i = 0; i < 200 && screenshot == null; i++) {
            ((SurfaceTexture.OnFrameAvailableListener) preview).onFrameAvailable(null);
            Thread.sleep(20); // the GL thread draws it
            // Messages posted to the main looper in the meantime get to run, so a callback that
            // comes through them can reach the listener.
            idle(20);
        }
        System.out.println("Screenshot saved at " + screenshot);

        // The app: record the preview to a file. The licence service refuses it.
        RecorderManager.startLive(dir + "/video.mp4", "Example");
        // Runs what is already queued on the main looper without moving its clock, so answers
        // posted during startLive are handled before onExit.
        idle(0);
        RecorderManager.onExit(activity);
        // ShadowCamera keeps camera infos in static state. Clearing them keeps these two cameras
        // out of later tests.
        ShadowCamera.clearCameraInfo();
    }
}
