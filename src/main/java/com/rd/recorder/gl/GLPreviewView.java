package com.rd.recorder.gl;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView drawn with OpenGL ES 2.0 on its own thread. The GL thread starts when the surface
 * is created and ends when it is destroyed; it owns an EGL14 context and a window surface on the
 * holder's surface. Like GLSurfaceView, the surface callbacks wait until the GL thread has run the
 * renderer's matching call, so the renderer never outlives its surface.
 */
public class GLPreviewView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Called on the GL thread with the view's EGL context current. The GL10 argument is always
     * null: the renderer calls GLES20 directly.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);

        void onPause(GL10 gl);

        void onResume(GL10 gl);
    }

    private static final String TAG = "GLPreviewView";
    // Lets a MediaCodec input surface share the context (EGL_ANDROID_recordable).
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    // How long a surface callback waits for the GL thread.
    private static final long WAIT_MS = 10000;

    private Renderer renderer;
    private int renderMode;
    /**
     * Written from any thread, so volatile.
     */
    private volatile int stage;
    private HandlerThread glThread;
    /**
     * Read by requestRender on any thread; null whenever there is no surface, so callers can test
     * it without a lock.
     */
    private volatile Handler glHandler;
    // Set while a draw is queued, so requests arriving faster than frames are drawn merge.
    private final AtomicBoolean drawQueued = new AtomicBoolean();

    // Used on the GL thread only.
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    public GLPreviewView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Keeps the mode. Frames are drawn on demand in every mode: one per requestRender().
     */
    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    /**
     * Keeps the renderer's stage: 1 while it sets up or tears down, 0 while it draws camera frames.
     */
    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Queues one frame on the GL thread: renderer.onDrawFrame, then eglSwapBuffers. Does nothing
     * without a surface; a request made while a frame is still queued is merged into it.
     */
    public void requestRender() {
        Handler handler = glHandler;
        // Only the caller that flips the flag posts, so at most one drawTask waits on the GL
        // queue.
        if (handler != null && drawQueued.compareAndSet(false, true)) {
            handler.post(drawTask);
        }
    }

    private final Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            // Cleared before drawing, so a request made while this frame draws queues the next
            // frame instead of being dropped.
            drawQueued.set(false);
            // A frame posted before surfaceDestroyed can still run after releaseEgl; it then finds
            // no surface and draws nothing.
            if (eglSurface != null && renderer != null) {
                renderer.onDrawFrame(null);
                if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
                    Log.w(TAG, "eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                }
            }
        }
    };

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        glThread = new HandlerThread(TAG);
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        // A flag left set by a thread that quit before running its draw would otherwise refuse
        // every later request.
        drawQueued.set(false);
        // Waits so the renderer has set up before the surface is reported ready to anyone else.
        runAndWait(glHandler, new Runnable() {
            @Override
            public void run() {
                EGLConfig config = createEgl(holder);
                if (renderer != null) {
                    renderer.onSurfaceCreated(null, config);
                }
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        Handler handler = glHandler;
        // No GL thread means surfaceCreated never ran or the surface is already gone.
        if (handler == null) {
            return;
        }
        runAndWait(handler, new Runnable() {
            @Override
            public void run() {
                if (eglSurface != null && renderer != null) {
                    renderer.onSurfaceChanged(null, width, height);
                }
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Handler handler = glHandler;
        if (handler == null) {
            return;
        }
        // No new frame is queued from here on; frames already queued run first and find no surface.
        glHandler = null;
        try {
            runAndWait(handler, new Runnable() {
                @Override
                public void run() {
                    try {
                        if (eglSurface != null && renderer != null) {
                            renderer.onSurfaceDestroyed(null);
                        }
                    } finally {
                        releaseEgl();
                    }
                }
            });
        } finally {
            // quitSafely still runs messages already due, so a pending frame finishes before the
            // looper stops.
            glThread.quitSafely();
            glThread = null;
        }
    }

    /**
     * On the GL thread: display, an ES 2 config (recordable when the device has one), a client
     * version 2 context and a window surface on the holder's surface, made current.
     */
    private EGLConfig createEgl(SurfaceHolder holder) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version to version[0] and the minor to version[1].
        if (eglDisplay == null || eglDisplay == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw eglFailure("eglInitialize");
        }
        // Recordable first; devices without such a config fall back to a plain ES 2 one.
        EGLConfig config = chooseConfig(true);
        if (config == null) {
            config = chooseConfig(false);
        }
        if (config == null) {
            throw eglFailure("eglChooseConfig");
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            // Reset so releaseEgl does not pass EGL_NO_CONTEXT to eglDestroyContext.
            eglContext = null;
            throw eglFailure("eglCreateContext");
        }
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, config, holder.getSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            // Reset so releaseEgl does not destroy EGL_NO_SURFACE.
            eglSurface = null;
            throw eglFailure("eglCreateWindowSurface");
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw eglFailure("eglMakeCurrent");
        }
        return config;
    }

    private EGLConfig chooseConfig(boolean recordable) {
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // Without recordable, EGL_NONE ends the list here.
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one match; a count of 0 means no config fits.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            return null;
        }
        return configs[0];
    }

    /**
     * Releases what createEgl made, then reports the failed call.
     */
    private RuntimeException eglFailure(String call) {
        // Read first: the EGL calls in releaseEgl overwrite the thread's last error.
        int error = EGL14.eglGetError();
        releaseEgl();
        return new RuntimeException(call + " failed: 0x" + Integer.toHexString(error));
    }

    /**
     * On the GL thread. The display stays initialized: it is the process's default display, which
     * contexts shared with this one (the recorder's) may still use.
     */
    private void releaseEgl() {
        if (eglDisplay != null) {
            // Unbinds first; a surface or context destroyed while current is only freed once it is
            // no longer current.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (eglSurface != null) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != null) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            // Frees this thread's EGL state before the GL thread quits.
            EGL14.eglReleaseThread();
        }
        eglSurface = null;
        eglContext = null;
        eglDisplay = null;
    }

    /**
     * Runs the task on the GL thread and waits for it, at most WAIT_MS. What the task throws is
     * thrown again here, on the caller's thread.
     */
    private static void runAndWait(Handler handler, final Runnable task) {
        // Called on the GL thread itself, posting and waiting would block that thread until the
        // timeout.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // One-element array, because the posted Runnable can only capture effectively final
        // locals.
        final Throwable[] failure = new Throwable[1];
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // After a timeout the caller goes on and the task may still run later.
            if (!done.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "GL thread did not answer within " + WAIT_MS + " ms");
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
        // Runnable.run throws no checked exceptions, so only these two kinds can reach here.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
    }
}
