// Stand-in for xUtils 2's RequestCallBack, written for this app.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Receives the events of one request, all on the main thread. */
public abstract class RequestCallBack<T> {
    public void onStart() {
    }

    /** Download progress: total is the Content-Length (-1 if unknown), current the bytes written. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
