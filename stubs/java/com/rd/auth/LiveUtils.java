// Stand-in for the maker's live cloud service: it keeps the app and device it was given, keeps
// each live's last reported state, and "uploads" by copying into a folder under the app's files
// dir. Answers reach the handler's onSuccess on the main looper.
package com.rd.auth;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.rd.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LiveUtils {
    private static Context context;
    private static String appId;
    private static String deviceInfo;
    private static final Map<String, String> liveStates = Collections.synchronizedMap(new HashMap<String, String>());

    private LiveUtils() {
    }

    public static void initApp(Context context, String appKey, String appSecret) {
        LiveUtils.context = context;
        LiveUtils.appId = appKey;
    }

    public static void initDeviceinfo(Context context) {
        if (context != null)
            LiveUtils.context = context;
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        if (deviceInfo == null)
            initDeviceinfo(null);
        return deviceInfo;
    }

    public static void setLiveEnd(String liveId) {
        liveStates.put(liveId, "end");
    }

    public static void setLivePausing(String liveId) {
        liveStates.put(liveId, "pausing");
    }

    public static void setReconnection(String liveId) {
        liveStates.put(liveId, "reconnection");
    }

    /** The last state reported for the live ("end", "pausing", "reconnection"), or null. */
    public static String getLiveState(String liveId) {
        return liveStates.get(liveId);
    }

    /**
     * Answers {"code":200,"data":{"path":folder}} with the live's upload folder, created under the
     * files dir.
     */
    public static void getuploadpath(AsyncHttpResponseHandler handler, String liveId) {
        JSONObject answer = new JSONObject();
        try {
            File folder = context == null ? null
                    : new File(new File(context.getFilesDir(), "live"), liveId == null ? "" : liveId);
            if (folder != null && (folder.isDirectory() || folder.mkdirs())) {
                answer.put("code", 200);
                answer.put("data", new JSONObject().put("path", folder.getAbsolutePath()));
            } else {
                answer.put("code", 500);
                answer.put("message", "no upload folder");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        answer(handler, answer.toString());
    }

    /**
     * Copies the file at path into the folder remote; liveId only names the live it belongs to.
     *
     * @return the copy's path, "" on failure
     */
    public static String postFile(String remote, String path, String liveId) {
        if (remote == null || path == null)
            return "";
        File source = new File(path);
        File target = new File(remote, source.getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
            out.close();
            out = null;
            return target.getAbsolutePath();
        } catch (IOException e) {
            if (in != null)
                target.delete();
            return "";
        } finally {
            close(in);
            close(out);
        }
    }

    /** Answers {"code":200,"data":{"url":url,"app":appId,"device":deviceInfo}}. */
    public static void getUserinfo(AsyncHttpResponseHandler handler, String url) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("code", 200);
            answer.put("data", new JSONObject().put("url", url).put("app", appId).put("device", getDeviceInfo()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        answer(handler, answer.toString());
    }

    private static void answer(final AsyncHttpResponseHandler handler, final String content) {
        if (handler == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(content);
            }
        });
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
