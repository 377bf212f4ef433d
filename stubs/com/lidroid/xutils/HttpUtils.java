// Stand-in for xUtils 2's HttpUtils, written for this app.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests over HttpURLConnection on background threads; every callback is posted to the main
 * looper. Successful GET answers are kept per full URL for the configured cache expiry.
 */
public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "HttpUtils");
        t.setDaemon(true);
        return t;
    });

    /** Full URL -> {Long expiry time, String body}. */
    private final Map<String, Object[]> cache = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so nothing is cached until configCurrentHttpCacheExpiry gets a positive value;
     * xUtils' HttpUtils caches GET answers for 60 seconds by default.
     */
    private volatile long cacheExpiry;

    public void configCurrentHttpCacheExpiry(long millis) {
        cacheExpiry = millis;
    }

    public <T> void send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, null, callBack);
    }

    public <T> void send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        start(method, params == null ? url : params.buildUrl(url), params, null, callBack);
    }

    public HttpHandler download(String url, String target, RequestCallBack<File> callBack) {
        return download(url, target, false, false, callBack);
    }

    /** autoResume and autoRename are accepted and not used: the file is always written anew. */
    public HttpHandler download(String url, String target, boolean autoResume, boolean autoRename,
                                RequestCallBack<File> callBack) {
        start(HttpMethod.GET, url, null, new File(target), callBack);
        // The handle returned here is a new empty object tied to no request, so it cannot stop the
        // download, unlike xUtils' HttpHandler, whose cancel() stops the transfer.
        return new HttpHandler();
    }

    @SuppressWarnings("unchecked")
    private <T> void start(HttpMethod method, String url, RequestParams params, File file,
                           RequestCallBack<T> callBack) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(callBack::onStart);
        boolean cached = method == HttpMethod.GET && file == null;
        Object[] hit = cached ? cache.get(url) : null;
        if (hit != null && (Long) hit[0] > System.currentTimeMillis()) {
            main.post(() -> callBack.onSuccess(new ResponseInfo<>((T) hit[1])));
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method.name());
                if (params != null) {
                    params.writeTo(connection);
                }
                int code = connection.getResponseCode();
                if (code >= 400) {
                    String msg = connection.getResponseMessage();
                    main.post(() -> callBack.onFailure(new HttpException(code, msg), msg));
                    return;
                }
                Object result;
                try (InputStream in = connection.getInputStream()) {
                    result = file == null ? readText(in) : save(in, file, connection.getContentLengthLong(), main, callBack);
                }
                if (cached && cacheExpiry > 0) {
                    cache.put(url, new Object[]{System.currentTimeMillis() + cacheExpiry, result});
                }
                main.post(() -> callBack.onSuccess(new ResponseInfo<>((T) result)));
            } catch (Exception e) {
                main.post(() -> callBack.onFailure(new HttpException(0, e.toString()), e.toString()));
            }
        });
    }

    private static String readText(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static File save(InputStream in, File file, long total, Handler main, RequestCallBack<?> callBack)
            throws Exception {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        byte[] buffer = new byte[16 * 1024];
        long current = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                current += n;
                long done = current;
                // A progress callback is posted for every chunk read, up to 16 KB each; xUtils'
                // RequestCallBack limits onLoading calls to its rate, by default once a second.
                main.post(() -> callBack.onLoading(total, done, false));
            }
        }
        return file;
    }
}
