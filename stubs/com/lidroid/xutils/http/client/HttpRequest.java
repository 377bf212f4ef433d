// Stand-in for xUtils 2's HttpRequest, written for this app: only its HttpMethod.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod { GET, POST }
}
