/*
 * Packs every recorder event into one broadcast action, with an int extra kind saying which event
 * it is and result and result_info carrying the code and text. Static factories build the intents,
 * and a subclass receives them. onReceive maps kind, and for start, stop and result also
 * recordType, to one abstract callback. Start, stop and result intents carry recorderSourceType
 * and recordType; the others carry neither, so their callbacks do not depend on live or local.
 */
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 录制消息广播: builds the recorder's intents and dispatches a received one to its callback.
 */
abstract class RecordBroadcast extends BroadcastReceiver {
    static final String ACTION = "com.rd.recorder.RECORDER_MESSAGE";
    /**
     * Values of the kind extra that onReceive switches on; a missing kind reads as 0, which
     * matches none and goes to onIgnored.
     */
    private static final int KIND_START = 1, KIND_STOP = 2, KIND_RESULT = 3, KIND_STATE = 4,
            KIND_MESSAGE = 5, KIND_RECONNECT = 6, KIND_PUSH_URL = 7, KIND_SCREENSHOT = 8;
    /** onReconnection code while a reconnection is being prepared. */
    static final int RECONNECTING = 2;
    /** onReconnection code once reconnecting has timed out; the live stops. */
    static final int RECONNECT_TIMEOUT = -23;

    /**
     * Base of every factory: the three extras onReceive always reads.
     */
    private static Intent create(int kind, int result, String info) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("kind", kind);
        intent.putExtra("result", result);
        intent.putExtra("result_info", info);
        return intent;
    }

    /**
     * Adds the two type extras; only recordType is read back, and 1 there selects the live
     * callbacks.
     */
    private static Intent create(int kind, int sourceType, int recordType, int result, String info) {
        Intent intent = create(kind, result, info);
        intent.putExtra("recorderSourceType", sourceType);
        intent.putExtra("recordType", recordType);
        return intent;
    }

    static Intent createStartIntent(int sourceType, int recordType, int result, String info) {
        return create(KIND_START, sourceType, recordType, result, info);
    }

    static Intent createStopIntent(int sourceType, int recordType, int result, String info) {
        return create(KIND_STOP, sourceType, recordType, result, info);
    }

    /** A failure; the caller puts result and result_info. */
    static Intent createResultIntent(int sourceType, int recordType) {
        // -1 and an empty info are placeholders; a later putExtra with the same key replaces them.
        return create(KIND_RESULT, sourceType, recordType, -1, "");
    }

    /** A camera or recorder error; the caller puts recorderSourceType, result and result_info. */
    static Intent createStateIntent() {
        return create(KIND_STATE, -1, "");
    }

    /** The camera could not be opened. */
    static Intent createMessageIntent(String message) {
        // The code -2 reaches onCamera unchanged.
        return create(KIND_MESSAGE, -2, message);
    }

    static Intent createReconnectIntent(String message) {
        return create(KIND_RECONNECT, RECONNECTING, message);
    }

    /** Reconnecting has timed out. */
    static Intent createPushUrlIntent(String message) {
        return create(KIND_PUSH_URL, RECONNECT_TIMEOUT, message);
    }

    static Intent createScreenShotIntent(int result, String path) {
        return create(KIND_SCREENSHOT, result, path);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any other action delivered to this receiver.
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        // An intent without these extras yields result -1 and a null info.
        int result = intent.getIntExtra("result", -1);
        String info = intent.getStringExtra("result_info");
        // Example: createStartIntent(0, 1, 0, "ok") gives kind 1 and recordType 1, so
        // onLiveRecordBegin(context, 0, "ok") runs; recordType 0 or absent picks the local
        // callback.
        boolean live = intent.getIntExtra("recordType", 0) == 1;
        switch (intent.getIntExtra("kind", 0)) {
        case KIND_START:
            if (live) {
                onLiveRecordBegin(context, result, info);
            } else {
                onLocalRecordBegin(context, result, info);
            }
            break;
        case KIND_STOP:
            if (live) {
                onLiveRecordEnd(context, result, info);
            } else {
                onLocalRecordEnd(context, result, info);
            }
            break;
        case KIND_RESULT:
            if (live) {
                onLiveRecordFailed(context, result, info);
            } else {
                onLocalRecordFailed(context, result, info);
            }
            break;
        case KIND_STATE:
            // State intents carry no recordType; onError gets the caller's result and info without
            // the context.
            onError(result, info);
            break;
        case KIND_MESSAGE:
            onCamera(result, info);
            break;
        case KIND_RECONNECT:
        // Both kinds share one callback, so the app tells them apart only by the code,
        // RECONNECTING or RECONNECT_TIMEOUT.
        case KIND_PUSH_URL:
            onReconnection(result, info);
            break;
        case KIND_SCREENSHOT:
            onScreenShot(context, result, info);
            break;
        default:
            onIgnored(context, result, info);
            break;
        }
    }

    public abstract void onScreenShot(Context context, int result, String path);

    public abstract void onIdle(Context context);

    public abstract void onIgnored(Context context, int code, String message);

    public abstract void onLocalRecordFailed(Context context, int code, String message);

    public abstract void onLocalRecordEnd(Context context, int code, String message);

    public abstract void onLocalRecordBegin(Context context, int code, String message);

    public abstract void onLiveRecordFailed(Context context, int code, String message);

    public abstract void onLiveRecordEnd(Context context, int code, String message);

    public abstract void onLiveRecordBegin(Context context, int code, String message);

    public abstract void onRecordStatus(Context context, int progress, int bitrate);

    public abstract void onCamera(int code, String message);

    public abstract void onError(int code, String message);

    public abstract void onStopped();

    public abstract void onReconnection(int code, String message);
}
