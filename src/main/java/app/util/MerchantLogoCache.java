/*
 * Keeps merchant logo bitmaps in a small in-memory cache and as files under the app's imageCache
 * directory, and batches downloads of the missing ones. loadLogo returns the memory or disk
 * bitmap. When the bitmap is missing or stale, it records the ImageView and callback in
 * pendingRequests, and for a new key it reposts a one-second delayed task on the main looper. A
 * burst of new keys is therefore sent together one second after the last of them. The task sends
 * every pending key in one getConsumerFiles call. LogoDownloadListener then matches the returned
 * payloads to ids by position, writes the files, fills the memory cache, sets the waiting image
 * views and runs their callbacks. Files older than 14 days are deleted when the single instance is
 * created.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import app.account.WalletSdk;
import app.api.ApiCallback;
import androidx.core.util.Pair;
import app.model.ApiResponse;
import app.model.Credential2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class MerchantLogoCache {

    /**
     * 14 days, which is 1,209,600,000 ms; compared against each file's last-modified age.
     */
    private static final long CACHE_MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(14);

    public interface LogoLoadedCallback {
        void onLoaded();
    }

    private static MerchantLogoCache instance;

    /**
     * The instance is created on the first call, and only that first context is used for the
     * startup cleanup; later contexts are ignored.
     */
    public static MerchantLogoCache getInstance(Context context) {
        if (instance == null) {
            instance = new MerchantLogoCache(context);
        }
        return instance;
    }

    /**
     * Guards bitmapCache, which is read and written both by loadLogo and by the download listener.
     */
    private static final Object LOCK = new Object();
    /**
     * Maps a cache key to the views and callbacks waiting for its download. An entry is removed in
     * onSuccess when its payload arrives.
     */
    private final ConcurrentHashMap<String, PendingLogoRequest> pendingRequests = new ConcurrentHashMap<>();
    private Handler handler;
    /**
     * The most recently posted task, kept so that the next new key can cancel it before posting a
     * fresh one.
     */
    private DelayedDownloadTask downloadTask = null;
    private final BitmapLruCache bitmapCache = new BitmapLruCache();

    /**
     * Cached for keys whose payload is null. Its stored timestamp means a loadLogo with the same
     * or an older timestamp returns it instead of downloading again.
     */
    static final Bitmap PLACEHOLDER_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    static String getCacheDir(Context context) {
        return getCacheDirPath(context);
    }

    private MerchantLogoCache(Context context) {
        deleteExpiredFiles(context);
    }

    /**
     * A null or empty URL falls back to a shop key, e.g. shopID "42" gives "product:42". Otherwise
     * the URL itself is the key, and the key, with '%' and '/' escaped, is also used as the file
     * name under the cache directory.
     */
    public static String getCacheKey(String shopID, String logoUrl) {
        if (logoUrl == null || logoUrl.equals("")) {
            return "product:" + shopID;
        }
        return logoUrl;
    }

    /**
     * Insertion-ordered, so after each put that takes the size past 8, the first-inserted entry is
     * dropped. Re-putting an existing key keeps its original position. Each value pairs the bitmap
     * with the timestamp it was stored for.
     */
    private static class BitmapLruCache extends LinkedHashMap<String, Pair<Bitmap, Long>> {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Pair<Bitmap, Long>> eldest) {
            new StringBuilder().append(" cache size is : ").append(size());
            return size() > 8;
        }
    }

    /**
     * A memory hit counts only when its stored timestamp is not older than the requested one. For
     * example, cached 5 and requested 5 returns the memory bitmap with no disk or network work.
     * Requested 7 reads the file and caches it as 7, but cachedTimestamp is still 5, so a download
     * is queued anyway. With no memory entry, cachedTimestamp is 0: a file hit with timestamp 0
     * ends there, while any positive timestamp also queues a download.
     */
    public synchronized Bitmap loadLogo(
            String key, ImageView imageView, long timestamp,
            LogoLoadedCallback callback
    ) {
        long cachedTimestamp;
        Bitmap wrappedBitmap = null;
        synchronized (LOCK) {
            Pair<Bitmap, Long> wrapper = bitmapCache.get(key);
            if (wrapper != null) {
                wrappedBitmap = wrapper.first;
                cachedTimestamp = wrapper.second;
            } else {
                cachedTimestamp = 0;
            }
        }
        if (wrappedBitmap == null || timestamp > cachedTimestamp) {
            // check from filesystem
            String filePath = getLogoFilePath(key, imageView.getContext());
            // Paths that resolve outside the cache directory, such as the key "..", are never
            // read.
            if (isInCacheDir(filePath, imageView.getContext()) && new File(filePath).exists()) {
                wrappedBitmap = BitmapFactory.decodeFile(filePath);
                synchronized (LOCK) {
                    if (wrappedBitmap != null) {
                        bitmapCache.put(key, new Pair<>(wrappedBitmap, timestamp));
                    }
                }
            }
        }
        if (wrappedBitmap == null || timestamp > cachedTimestamp) {
            boolean isHandled = addPendingRequest(key, imageView, timestamp, callback);
            if (!isHandled) {
                if (handler != null && downloadTask != null) {
                    handler.removeCallbacks(downloadTask);
                }
                // The task runs on the main looper 1000 ms after the last new key; keys that are
                // already pending do not postpone it.
                handler = new Handler(Looper.getMainLooper());
                downloadTask = new DelayedDownloadTask(imageView.getContext());
                handler.postDelayed(downloadTask, 1000);
            }
        }
        return wrappedBitmap;
    }

    private static String getCacheDirPath(Context context) {
        return context.getFilesDir().getPath() + "/imageCache";
    }

    private String getLogoFilePath(String key, Context context) {
        // '%' is escaped first so the '%' added by "%2F" is not escaped again; for example,
        // "a/b%c" becomes "a%2Fb%25c".
        return getCacheDirPath(context) + "/" + key.replace("%", "%25").replace("/", "%2F");
    }

    /**
     * Compares canonical paths against the base plus a separator. The directory itself, and a
     * sibling such as "imageCache2", therefore do not count as inside.
     */
    private static boolean isInCacheDir(String path, Context context) {
        try {
            String base = new File(getCacheDirPath(context)).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true when the key was already pending, in which case only a listener is added and no
     * new download is scheduled. Returns false when a new entry is created. Only the first
     * request's timestamp is stored.
     */
    private boolean addPendingRequest(
            String key, ImageView imageView, long timestamp,
            LogoLoadedCallback callback
    ) {
        boolean isHandled;
        if (pendingRequests.containsKey(key)) {
            pendingRequests.get(key).addListener(imageView, callback);
            isHandled = true;
        } else {
            PendingLogoRequest item = new PendingLogoRequest();
            item.addListener(imageView, callback);
            item.timestamp = timestamp;
            pendingRequests.put(key, item);
            isHandled = false;
        }
        return isHandled;
    }

    /**
     * Age is measured from each file's last-modified time. Any exception is caught, and the
     * remaining files are skipped.
     */
    private static void deleteExpiredFiles(Context context) {
        try {
            File dir = new File(getCacheDirPath(context));
            if (dir.isDirectory()) {
                File[] listFile = dir.listFiles();
                if (listFile != null) {
                    for (File file : listFile) {
                        long time = new Date().getTime() - file.lastModified();
                        if (time > CACHE_MAX_AGE_MILLIS) {
                            new StringBuilder().append("del ").append(file.getName());
                            boolean result = file.delete();
                            if (!result) {
                                new StringBuilder().append("File deletion failed ").append(file.getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder().append("").append(e.getMessage());
        }
    }

    private void downloadLogos(Context context) {
        // Takes a snapshot of the pending keys, which are URLs or "product:" keys, and sends all
        // of them in one request.
        List<String> ids = new ArrayList<>(pendingRequests.keySet());
        if (ids.size() > 0) {
            new StringBuilder().append("downloadLogos: getting ").append(ids.size()).append(" file(s)...");
            WalletSdk.getInstance().getConsumerFiles(
                    new LogoDownloadListener(context), ids, "force_skip_cache");
        } else {
            Log.w("MerchantLogoDownloader", "downloadLogos: no files to request");
        }
    }

    /**
     * views and callbacks are parallel lists. A view that is already listed is ignored together
     * with its callback.
     */
    private static class PendingLogoRequest {

        final ArrayList<ImageView> views = new ArrayList<>();
        long timestamp = 0;
        final ArrayList<LogoLoadedCallback> callbacks = new ArrayList<>();
        public synchronized void addListener(ImageView view, LogoLoadedCallback callback) {
            if (!views.contains(view)) {
                views.add(view);
                callbacks.add(callback);
            }
        }
    }

    class LogoDownloadListener implements ApiCallback {

        private final Context context;

        LogoDownloadListener(Context context) {
            this.context = context;
        }

        @Override
        public boolean onError(ApiResponse apiResponse) {
            Log.w("MerchantLogoDownloader", "onError(): " + apiResponse.getDescription());
            return apiResponse.getResultCode() == 1;
        }

        @Override
        public boolean onSuccess(ApiResponse apiRes) {
            // The requested ids are read back from the session and paired with the returned
            // credentials by index. The loop stops at the shorter list, so unmatched ids stay
            // pending.
            List<?> ids = (List<?>) apiRes.getSession().getParam("id");
            List<Credential2> credentials = (List<Credential2>) apiRes.getData();

            File dir = new File(getCacheDir(context));
            // If the directory cannot be created, the method returns before any pending entry is
            // touched.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w("MerchantLogoDownloader", "onComplete(): can't create directory " + getCacheDir(context));
                return true;
            }

            for (int i=0; (i < ids.size()) && (credentials.size() > i); i++) {
                Credential2 curCredential = credentials.get(i);
                String id = ids.get(i).toString();
                String path = getLogoFilePath(id, context);
                boolean inCacheDir = isInCacheDir(path, context);
                if (!inCacheDir) {
                    Log.w("MerchantLogoDownloader", "onComplete(): path outside cache directory " + path);
                }
                File file = new File(path);
                if (inCacheDir && !file.exists()) {
                    try {
                        if (!file.createNewFile()) {
                            Log.w("MerchantLogoDownloader", "onComplete(): can't create file " + path);
                        }
                    } catch (IOException e) {
                        Log.w("MerchantLogoDownloader", "onComplete(): can't create file " + path);
                    }
                }

                try {
                    if (pendingRequests.containsKey(id)) {
                        PendingLogoRequest pending = pendingRequests.get(id);
                        // The entry is removed before decoding. A payload that does not decode is
                        // therefore neither cached nor reported, and the next loadLogo for it
                        // queues a new request.
                        pendingRequests.remove(id);
                        byte[] bytes = curCredential.getPayload();

                        // if bytes is null, set placeholder, don't send request anymore
                        if(bytes == null) {
                            // No file is written and no view or callback is notified for a null
                            // payload.
                            synchronized (LOCK) {
                                bitmapCache.put(id, new Pair<>(PLACEHOLDER_BITMAP, pending.timestamp));
                            }
                            continue;
                        }

                        FileOutputStream fos = inCacheDir ? new FileOutputStream(path) : null;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null && bitmap.getByteCount() > 0) {
                            synchronized (LOCK) {
                                bitmapCache.put(id, new Pair<>(bitmap, pending.timestamp));
                            }
                            if (fos != null) {
                                fos.write(bytes);
                                fos.flush();
                                fos.close();
                            }

                            if (pending.views != null) {
                                for (ImageView view : pending.views) {
                                    if (bytes.length > 0) {
                                        view.setImageBitmap(bitmap);
                                    }
                                }
                            }
                            for (final LogoLoadedCallback callback : pending.callbacks) {
                                callback.onLoaded();
                            }
                            if (pending.views != null) {
                                pending.views.clear();
                            }
                        }
                    } else {
                        Log.w("MerchantLogoDownloader", "onComplete(): mLogoRequiredUpdates doesn't contain value for shop " + id);
                    }
                } catch (IOException e) {
                    Log.w("MerchantLogoDownloader", "onComplete(): can't write to " + path);
                }
            }
            return true;
        }
    }

    /**
     * Runs downloadLogos on the main looper with the context captured when it was scheduled.
     */
    class DelayedDownloadTask implements Runnable {

        private final Context context;

        DelayedDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            downloadLogos(context);
        }
    }
}
