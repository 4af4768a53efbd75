package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Bitmap helpers for screenshots, and the small shared helpers of the recorder: log file, file
 * names, orientation, background threads and the transmit mode.
 */
public class BitmapTools {

    /**
     * Centre crop to width x height (a side larger than the bitmap keeps the bitmap's size).
     */
    public static Bitmap crop(Bitmap bitmap, int width, int height) {
        // Both sides are capped at the bitmap's own, and the offsets centre the cut. For example,
        // a 1000x800 bitmap cropped to 600x600 starts at (200, 100).
        int w = Math.min(width, bitmap.getWidth());
        int h = Math.min(height, bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
    }

    /**
     * Filtering is on, and the aspect ratio is not kept: the result is exactly width x height.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as a JPEG of the given quality (0-100) to path.
     */
    public static void saveBitmap(Bitmap bitmap, int quality, String path) throws IOException {
        // A null or recycled bitmap fails like a write error, so callers handle a single exception
        // type.
        if (bitmap == null || bitmap.isRecycled())
            throw new IOException("no bitmap to save to " + path);
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Bitmap.compress throws IllegalArgumentException outside 0-100, so the quality is
            // clamped first. For example, 120 saves at 100.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), out))
                throw new IOException("JPEG compression failed: " + path);
            out.flush();
        } finally {
            // By now the file at path exists, so a failed compression can leave it empty or partly
            // written.
            out.close();
        }
    }

    /**
     * The recorder's log file: while debug is on, each line goes to the file with a timestamp.
     */
    public static class LogWriter {
        private static String logPath;
        /**
         * SimpleDateFormat is not thread-safe; this shared instance is only used inside the
         * synchronized writeLog.
         */
        private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        public static synchronized void setLogPath(String path) {
            logPath = path;
        }

        public static synchronized void writeLog(String msg) {
            // With no path set or debug off, nothing is written.
            if (logPath == null || !RecorderManager.isDebugable())
                return;
            File file = new File(logPath);
            File parent = file.getParentFile();
            // The result of mkdirs is not checked; if it fails, the FileWriter below throws and
            // the line is dropped.
            if (parent != null && !parent.isDirectory())
                parent.mkdirs();
            FileWriter writer = null;
            try {
                // The file is opened in append mode for each line, and the method is synchronized
                // so lines from different threads do not interleave.
                writer = new FileWriter(file, true);
                writer.write(TIME.format(new Date()) + " " + msg + "\n");
            } catch (IOException e) {
                // logging must never break recording
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }

        public static void writeThrowable(Throwable throwable) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            writeLog(trace.toString());
        }
    }

    /**
     * The transmit mode handed to the native streamer as its rotation bit. From API 18 frames
     * reach the encoder through the GL surface already rotated (0); before, the native side
     * rotates the camera buffers itself (1).
     */
    public static class RecordConstants {
        private static final int MODE_ROTATED_SURFACE = 0;
        private static final int MODE_ROTATE_BUFFER = 1;
        private static int transmitMode = MODE_ROTATED_SURFACE;

        public static void init() {
            // Until init runs, the mode stays 0, even on devices before API 18.
            transmitMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? MODE_ROTATED_SURFACE : MODE_ROTATE_BUFFER;
        }

        public static int getTransmitMode() {
            return transmitMode;
        }
    }

    /**
     * Timestamped file names under the root path, e.g. root/20240101_120000_123.jpg.
     */
    public static class FileNamer {
        private static String rootPath;

        public static synchronized void setRootPath(String path) {
            rootPath = path;
        }

        public static synchronized String getLogPath() {
            // For example, root /sdcard/rec gives /sdcard/rec/recorder.log. With no root set, the
            // result is null.
            return rootPath == null ? null : new File(rootPath, "recorder.log").getAbsolutePath();
        }

        /**
         * @param suffix extension without the dot, e.g. "jpg"
         * @return a new file's full path under the root path, whose folder exists; a name already
         *         taken gets a counter
         */
        public static synchronized String createFileName(String suffix) {
            // With no root path set, files go to the process's current directory.
            File folder = new File(rootPath == null ? "." : rootPath);
            if (!folder.isDirectory())
                folder.mkdirs();
            // "jpg" and ".jpg" both give ".jpg"; null or "" gives a name with no extension.
            String ext = suffix == null || suffix.isEmpty() ? "" : (suffix.startsWith(".") ? suffix : "." + suffix);
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File file = new File(folder, stamp + ext);
            // A second name in the same millisecond becomes stamp_1.jpg, then stamp_2.jpg. Only
            // existing files are checked; the returned file is not created.
            for (int i = 1; file.exists(); i++)
                file = new File(folder, stamp + "_" + i + ext);
            return file.getAbsolutePath();
        }
    }

    public static class OrientationUtils {
        private static final int ORIENTATION_HYSTERESIS = 5;

        /** The default display's rotation in degrees: 0, 90, 180 or 270. */
        public static int getDisplayRotation(Context context) {
            // A null context or a missing window service counts as rotation 0.
            WindowManager windowManager = context == null ? null
                    : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null)
                return 0;
            // Surface.ROTATION_0..ROTATION_270 are 0..3, quarter turns.
            return windowManager.getDefaultDisplay().getRotation() * 90;
        }

        /**
         * Rounds a sensor angle to a multiple of 90, keeping the previous result until the angle
         * is 50 degrees or more away from it, so the result does not flicker near 45.
         */
        public static int roundOrientation(int orientation, int orientationHistory) {
            boolean change;
            if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
                change = true;
            } else {
                // The distance wraps around 360. For example, 350 against 0 is 10 degrees, not
                // 350.
                int dist = Math.abs(orientation - orientationHistory);
                dist = Math.min(dist, 360 - dist);
                change = dist >= 45 + ORIENTATION_HYSTERESIS;
            }
            if (change)
                return ((orientation + 45) / 90 * 90) % 360;
            return orientationHistory;
        }
    }

    /** Shared background threads (daemons, so they never keep the process alive). */
    public static class ThreadPool {
        /**
         * A cached pool: threads are created as needed with no upper bound, and idle ones are
         * reused.
         */
        private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "RecorderPool-" + (++count));
                thread.setDaemon(true);
                return thread;
            }
        });

        public static void execute(Runnable runnable) {
            EXECUTOR.execute(runnable);
        }
    }
}
