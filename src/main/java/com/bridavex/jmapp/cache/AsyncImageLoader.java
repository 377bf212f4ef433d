package com.bridavex.jmapp.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.bridavex.jmapp.cache.memory.MemoryCacheAware;
import com.bridavex.jmapp.exception.MD5;
import com.bridavex.jmapp.util.JFileKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images off the main thread through a memory cache and a disk cache ("thumb" under the
 * disk cache dir, files named by the MD5 of the url), then shows each on the view under the
 * parent that still carries the url as its tag.
 */
public class AsyncImageLoader {

    private static AsyncImageLoader instance;

    private Context context;
    private final MemoryCacheAware<String, Bitmap> memoryCache =
            new LruMemoryCache((int) (Runtime.getRuntime().maxMemory() / 8));
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncImageLoader");
            thread.setDaemon(true); // idle loaders do not keep the process alive
            return thread;
        }
    });
    private int loadingDrawable;
    private int loadFailDrawable;

    public static synchronized AsyncImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new AsyncImageLoader();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void setLoadingDrawable(int resId) {
        loadingDrawable = resId;
    }

    public void setLoadFailDrawable(int resId) {
        loadFailDrawable = resId;
    }

    /** uniqueName under the disk cache dir; not created here */
    public File getDiskCacheDir(Context context, String uniqueName) {
        return new File(JFileKit.getDiskCacheDir(context), uniqueName);
    }

    /**
     * Shows url on imageView, scaled down towards reqWidth x reqHeight. Callers tag imageView
     * with url first; when the load ends the bitmap goes to parent.findViewWithTag(url), so a
     * recycled view that now shows another url is left alone.
     */
    public void loadBitmaps(final View parent, ImageView imageView, final String url,
                            final int reqWidth, final int reqHeight) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(loadingDrawable);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = load(url, reqWidth, reqHeight);
                if (result != null) {
                    memoryCache.put(url, result);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        View view = parent.findViewWithTag(url);
                        if (!(view instanceof ImageView)) {
                            return;
                        }
                        if (result != null) {
                            ((ImageView) view).setImageBitmap(result);
                        } else {
                            ((ImageView) view).setImageResource(loadFailDrawable);
                        }
                    }
                });
            }
        });
    }

    /** reads the disk cache, downloading into it first when missing; null on failure */
    private Bitmap load(String url, int reqWidth, int reqHeight) {
        File dir = getDiskCacheDir(context, "thumb");
        dir.mkdirs();
        File file = new File(dir, MD5.getMessageDigest(url.getBytes()));
        try {
            if (!file.exists()) {
                download(url, file);
            }
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (sample * 2) >= reqWidth
                && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            file.delete(); // not an image: fetch it again next time
        }
        return bitmap;
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot move " + tmp + " to " + file);
        }
    }

    /** memory cache bounded by the bitmaps' byte size, least recently used dropped first */
    private static class LruMemoryCache implements MemoryCacheAware<String, Bitmap> {
        private final LruCache<String, Bitmap> cache;

        LruMemoryCache(int maxBytes) {
            cache = new LruCache<String, Bitmap>(maxBytes) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }

        @Override
        public boolean put(String key, Bitmap value) {
            cache.put(key, value);
            return true;
        }

        @Override
        public Bitmap get(String key) {
            return cache.get(key);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public Collection<String> keys() {
            return cache.snapshot().keySet();
        }

        @Override
        public void clear() {
            cache.evictAll();
        }
    }
}
