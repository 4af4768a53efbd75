package com.rd.recorder;

/**
 * One entry of the native error table: the native code, the result apps see and its message.
 */
public class ErrorInfo {
    int errorNo;
    int appResult;
    String message;
    /**
     * This is 0 when the three-argument constructor is used.
     */
    int errorLine;

    ErrorInfo(int errorNo, int appResult, String message) {
        this(errorNo, appResult, message, 0);
    }

    ErrorInfo(int errorNo, int appResult, String message, int errorLine) {
        this.errorNo = errorNo;
        this.appResult = appResult;
        this.message = message;
        this.errorLine = errorLine;
    }
}
