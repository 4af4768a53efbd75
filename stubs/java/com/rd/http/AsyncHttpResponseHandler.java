// Stand-in for the maker's HTTP client callback: the stand-in services in com.rd.auth hand
// their answers to onSuccess on the main looper.
package com.rd.http;

import android.os.Looper;

public class AsyncHttpResponseHandler {

    public AsyncHttpResponseHandler(Looper looper) {
    }

    public void onSuccess(String content) {
    }
}
