// Stand-in for xUtils 2's ResponseInfo, written for this app.
package com.lidroid.xutils.http;

/** A successful answer: the body text for send, the written File for download. */
public class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
