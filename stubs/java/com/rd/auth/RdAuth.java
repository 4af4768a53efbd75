// Stand-in for the maker's licence service: it always refuses. No feature is enabled, and a
// request for a push address is answered with a refusal.
package com.rd.auth;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class RdAuth {
    /** Action and extra of the push-address answer, as RecorderManager listens for it. */
    private static final String ACTION_RTMP = "thisrdjnirtmp推流地址";
    private static final String EXTRA_RTMP = "pushrtmpdata";
    private static final int CODE_REFUSED = 403;

    private static Context context;

    private RdAuth() {
    }

    public static void init(Context context, String appId, String appSecure) {
        RdAuth.context = context;
    }

    public static boolean enableEditorBase() {
        return false;
    }

    public static boolean enableEditorAdv() {
        return false;
    }

    public static boolean enableLiveBase() {
        return false;
    }

    public static boolean enableLiveYun() {
        return false;
    }

    /**
     * Asks for a push address for the live described by json; the answer, always a refusal, comes
     * as a broadcast through the context given to init.
     */
    public static void getUidRtmp(String json) {
        if (context == null)
            return;
        JSONObject answer = new JSONObject();
        try {
            answer.put("code", CODE_REFUSED);
            answer.put("message", "Uid直播功能不可用,请开通");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ACTION_RTMP);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_RTMP, answer.toString());
        context.sendBroadcast(intent);
    }
}
