package com.rd.recorder;

import android.os.RemoteException;

/**
 * A recorder or camera failure with the result code reported to listeners.
 */
public class RecorderStateException extends RemoteException {
    /**
     * Stays -1 when a constructor is given no result code.
     */
    private int result = -1;

    public RecorderStateException(String message) {
        super(message);
    }

    public RecorderStateException(int result, String message) {
        super(message);
        this.result = result;
    }

    public RecorderStateException(int result, String message, Throwable cause) {
        this(result, message);
        initCause(cause);
    }

    public int getResult() {
        return result;
    }
}
