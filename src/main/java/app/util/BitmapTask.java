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
    private static final Executor SHARED_EXECUTOR =
            new ThreadPoolExecutor(2, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * These fields belong to each instance, so every task uses the values given to its own
     * constructor.
     */
    private String mapType = "";
    private String layerName = "";
    private String styleName = "";
    private String format = "";
    private String language = "";

    public BitmapTask(BarcodeGenerator source, QrCodeView cache, String mapType, String layerName,
                      String styleName, String format, String language) {
        // All tasks share one pool, which runs only the 2 core threads because the queue is
        // unbounded.
        this.executor = SHARED_EXECUTOR;
        this.cache = cache;
        this.source = source;
        this.mapType = mapType;
        this.layerName = layerName;
        this.styleName = styleName;
        this.format = format;
        this.language = language;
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
            // The bitmap is handed to displayBitmap before the status is set from layerName.
            source.displayBitmap(cache, styleName, bitmap);
            cache.setStatus(layerName);
        }
    }

}
