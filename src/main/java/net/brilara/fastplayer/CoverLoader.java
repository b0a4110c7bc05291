/*
 * Loads cover images into ImageViews off the main thread, but only once each view is actually
 * visible. visible() waits with a pre-draw listener until the view is shown with a visible rect,
 * then request() queues work on a two-thread pool. That work opens the encrypted address through
 * CatalogStore, checks a shared byte-sized LRU cache, downloads and downsamples, and posts the
 * bitmap back to the main thread. Views are held weakly and skipped if collected or detached, both
 * before the work and before setting the image.
 */
package net.brilara.fastplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class CoverLoader {
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * With 2 threads busy and 16 tasks queued, execute throws RejectedExecutionException and
     * request() drops the cover.
     */
    static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
    /**
     * Sized by bitmap bytes, so at most about 8 MB of decoded images stay cached.
     */
    static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Applies both to the declared Content-Length and to the bytes actually read, since the header
     * may be absent (-1).
     */
    static final int LIMIT = 2 * 1024 * 1024;

    /**
     * Accepts only http or https URLs without user info. Redirects are followed by hand, at most
     * five, and each target is checked the same way; a step from https down to http is refused.
     */
    static Bitmap download(String address) throws Exception {
        URL url = new URL(address); String scheme = url.getProtocol(); if (url.getUserInfo() != null || (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))) return null;
        HttpURLConnection connection = null;
        try {
            for (int redirect = 0; redirect <= 5; redirect++) {
                connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode(); if (code != HttpURLConnection.HTTP_OK) {
                    if (redirect < 5 && (code == 301 || code == 302 || code == 303 || code == 307 || code == 308)) { String location = connection.getHeaderField("Location"); if (location == null) return null; URL next = new URL(url, location); String nextScheme = next.getProtocol(); if (next.getUserInfo() != null || (!"http".equalsIgnoreCase(nextScheme) && !"https".equalsIgnoreCase(nextScheme))) return null; if ("https".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(nextScheme)) return null; url = next; connection.disconnect(); connection = null; continue; }
                    return null;
                }
            if (connection.getContentLength() > LIMIT) return null;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384]; int total = 0, read; while ((read = input.read(chunk)) != -1) { total += read; if (total > LIMIT) return null; output.write(chunk, 0, read); } byte[] bytes = output.toByteArray();
                // The first decode reads only dimensions; data that yields no positive width and
                // height returns null.
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
                // The sample doubles until the longest side fits 512; e.g. 3000 px gives 3000,
                // 1500, 750, 375, so sample is 8. RGB_565 then uses 2 bytes per pixel.
                int sample = 1, size = Math.max(bounds.outWidth, bounds.outHeight); while (size / sample > 512) sample *= 2;
                BitmapFactory.Options decode = new BitmapFactory.Options(); decode.inSampleSize = sample; decode.inPreferredConfig = Bitmap.Config.RGB_565; return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
            }
            }
            return null;
        } finally { if (connection != null) connection.disconnect(); }
    }
    /**
     * The decoded address string is the cache key; afterSet runs on the main thread only after the
     * bitmap is actually set.
     */
    static void request(ImageView view, CatalogStore catalog, byte[] encrypted, Runnable afterSet) {
        WeakReference<ImageView> ref = new WeakReference<>(view);
        try { POOL.execute(() -> { try { ImageView target = ref.get(); if (target == null || !target.isAttachedToWindow()) return; String address = catalog.open(encrypted); if (address.trim().isEmpty()) return; Bitmap bitmap = CACHE.get(address); if (bitmap == null) { bitmap = download(address); if (bitmap != null) CACHE.put(address, bitmap); } Bitmap ready = bitmap; if (ready != null) UI.post(() -> { ImageView current = ref.get(); if (current != null && current.isAttachedToWindow()) { current.setImageBitmap(ready); afterSet.run(); } }); } catch (Exception ignored) { } }); }
        catch (RejectedExecutionException ignored) { }
    }
    /**
     * Does nothing for null or empty data. The watcher listens for pre-draw only while attached,
     * and unregisters both listeners before the single request. onPreDraw returns true so drawing
     * is never cancelled.
     */
    static void visible(ImageView view, CatalogStore catalog, byte[] encrypted, Runnable afterSet) {
        if (encrypted == null || encrypted.length == 0) return;
        class Watch implements android.view.ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
            android.view.ViewTreeObserver tree;
            void start() { tree = view.getViewTreeObserver(); if (tree.isAlive()) tree.addOnPreDrawListener(this); }
            void stop() { if (tree != null && tree.isAlive()) tree.removeOnPreDrawListener(this); tree = null; }
            @Override public boolean onPreDraw() { Rect rect = new Rect(); if (view.isShown() && view.getGlobalVisibleRect(rect)) { stop(); view.removeOnAttachStateChangeListener(this); request(view, catalog, encrypted, afterSet); } return true; }
            @Override public void onViewAttachedToWindow(View ignored) { start(); }
            @Override public void onViewDetachedFromWindow(View ignored) { stop(); }
        }
        Watch watch = new Watch(); view.addOnAttachStateChangeListener(watch); if (view.isAttachedToWindow()) watch.start();
    }
}
