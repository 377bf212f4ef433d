// Stand-in for xUtils 2's RequestParams, written for this app.
package com.lidroid.xutils.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Query, form body and header parameters of one request. */
public class RequestParams {
    private final List<String[]> query = new ArrayList<>();
    private final List<String[]> body = new ArrayList<>();
    private final List<String[]> headers = new ArrayList<>();

    public void addQueryStringParameter(String name, String value) {
        query.add(new String[]{name, value});
    }

    /**
     * Only string values are taken, and the body is always sent form-urlencoded; xUtils also has
     * overloads taking a File, which switch the request to multipart.
     */
    public void addBodyParameter(String name, String value) {
        body.add(new String[]{name, value});
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    /** The url with the query parameters appended. */
    public String buildUrl(String url) {
        return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + encode(query);
    }

    /** Sets the headers and, when there are body parameters, writes them form-urlencoded. */
    public void writeTo(HttpURLConnection connection) throws IOException {
        for (String[] h : headers) {
            connection.addRequestProperty(h[0], h[1]);
        }
        if (body.isEmpty()) {
            return;
        }
        byte[] bytes = encode(body).getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
    }

    private static String encode(List<String[]> pairs) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(enc(p[0])).append('=').append(enc(p[1]));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
