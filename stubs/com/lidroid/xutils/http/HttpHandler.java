// Stand-in for xUtils 2's HttpHandler, written for this app.
package com.lidroid.xutils.http;

/** Handle of a started download; the app only keeps it. */
public class HttpHandler {
}
