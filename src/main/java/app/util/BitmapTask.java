package app.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.WriterException;
import app.milafen.QrCodeView;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapTask {

    private final BarcodeGenerator source;
    private final QrCodeView cache;
    private final Executor executor;
    /**
     * These fields are static, so each constructor overwrites them for all instances; a task that
     * runs after another is built uses the newer values.
     */
    private static String mapType = "";
    private static String layerName = "";
    private static String styleName = "";
    private static String format = "";
    private static String language = "";

    public BitmapTask(BarcodeGenerator source, QrCodeView cache, String mapType, String layerName,
                      String styleName, String format, String language) {
        // Each task gets its own pool, which runs only the 2 core threads because the queue is
        // unbounded.
        this.executor = new ThreadPoolExecutor(2, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        this.cache = cache;
        this.source = source;
        BitmapTask.mapType = mapType;
        BitmapTask.layerName = layerName;
        BitmapTask.styleName = styleName;
        BitmapTask.format = format;
        BitmapTask.language = language;
    }

    private void postResult(Bitmap result) {
        this.onBitmapLoaded(result);
    }


    protected Bitmap loadBitmap() {
        Bitmap data = null;
        try {
            data = source.generateBitmap(mapType, layerName, styleName, format, language);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        Bitmap result = data;
        Handler mainHandler = new Handler(Looper.getMainLooper()); // run in main thread
        // Posted to the main thread because onBitmapLoaded updates cache, a QrCodeView.
        mainHandler.post(() -> postResult(result));
        return data;
    }


    public void execute() {
        this.executor.execute(() -> loadBitmap());
    }


    protected void onBitmapLoaded(Bitmap bitmap) {
        if(bitmap != null) {
            // The bitmap is handed to updateUi2 before the status is set from layerName.
            source.updateUi2(cache, styleName, bitmap);
            cache.setStatus(layerName);
        }
    }

}
