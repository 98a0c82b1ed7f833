/*
 * Turns barcode text into Android bitmaps for QR, Aztec, Code 39 and Code 128, and caches each
 * result under a string key. showBarcode and showBarcodeOrQueue check the cache first. On a hit
 * they show the bitmap through displayBitmap. On a miss they record the key in pendingKeys and
 * start a BitmapTask with the same arguments. generateBitmap chooses an encoder by type name,
 * stores the result in the cache and removes the key from pendingKeys. Colors are read from app
 * resources by the constructor into static fields, so every instance draws with the colors of the
 * last constructed one. close() recycles and drops all cached bitmaps.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.milafen.QrCodeView;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeGenerator implements Closeable {
    /**
     * Shared by all instances and overwritten by each constructor call; the encoders read them
     * when they fill pixels, not when they are constructed.
     */
    private static int backgroundColor;
    private static int foregroundColor;

    /**
     * Keyed by bitmap id and guarded by synchronized(this). generateBitmap may store a null value,
     * and getCachedBitmap treats that the same as a missing entry.
     */
    private final Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * When true, displayBitmap clears the view's showing-barcode flag after each display.
     */
    private boolean showLoading = true;

    /**
     * Holds the keys whose generation has been started but not finished, so repeated show calls
     * start only one task per key. The synchronized wrapper makes each single add, contains and
     * remove atomic.
     */
    final List<String> pendingKeys = Collections.synchronizedList(new ArrayList<>());
    /**
     * Called only when the view's own display() reports that it did not handle the bitmap.
     */
    private BarcodeGenerator.OnBitmapReadyListener listener;

    public interface OnBitmapReadyListener {
        void onBitmapReady(QrCodeView barcodeView, Bitmap bitmap);
    }

    public BarcodeGenerator(Context context) {
        backgroundColor = ContextCompat.getColor(
                context, net.valdeza.turunjoukkoliikenne.R.color.qr_code_background_color);
        foregroundColor = ContextCompat.getColor(
                context, net.valdeza.turunjoukkoliikenne.R.color.qr_code_foreground_color);
    }

    public void setListener(BarcodeGenerator.OnBitmapReadyListener listener) {
        this.listener = listener;
    }

    /**
     * Encodes the message bytes in the CHARACTER_SET hint charset, or the platform default if the
     * hint is absent. It asks for at least 33% error correction, and layers 0 lets the zxing Aztec
     * encoder choose the symbol size itself. The MARGIN hint is not read; a fixed 2-module border
     * is used.
     */
    private Bitmap encodeAztec(String message, Map<EncodeHintType, Object> hints) {
        Charset defaultCharset = Charset.defaultCharset();
        Object charsetName = hints.get(EncodeHintType.CHARACTER_SET);
        byte[] bytebuffer = message.getBytes(
                charsetName != null ? Charset.forName((String) charsetName) : defaultCharset);
        int minEccPercent = 33;
        int layers = 0;
        AztecCode aztec = com.google.zxing.aztec.encoder.Encoder.encode(bytebuffer, minEccPercent, layers);
        BitMatrix input = aztec.getMatrix();
        // margin around the code
        final int margin = 2;
        // One pixel per module plus the border on each side; for example, a 15x15 matrix gives a
        // 19x19 bitmap.
        int inputWidth = input.getWidth() + 2 * margin;
        int inputHeight = input.getHeight() + 2 * margin;
        int _foregroundColor = foregroundColor;
        int _backgroundColor = backgroundColor;
        int[] pixels = new int[inputWidth * inputHeight];
        for (int y = 0; y < inputHeight; y++) {
            int offset = y * inputWidth;
            for (int x = 0; x < inputWidth; x++) {
                // x > margin - 1 means x >= margin. The bounds tests run before input.get, so the
                // matrix is only read for pixels inside the border, at module (x - 2, y - 2).
                pixels[offset + x] = (x > margin  - 1) && (x < inputWidth - margin) && (y > margin  - 1) && (y < inputHeight-margin)
                    && input.get(x - margin, y - margin) ? _foregroundColor : _backgroundColor;
            }
        }
        Bitmap outputbitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
        outputbitmap.setPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        return outputbitmap;
    }

    /**
     * Format 3 is Code 39, allowing up to 30 characters, and format 4 is Code 128, allowing up to
     * 58. The message is upper-cased before encoding. Null is returned for a message that is too
     * long, for any other format number, or when the writer throws. Each bar is drawn as a
     * full-height column in a matrix 100 pixels high, and the result is then rotated.
     */
    private Bitmap encodeLinearBarcode(String message, int format) {
        boolean[] weirdCamelCaseRep = null;
        int desiredHeight = 100;
        try {
            switch (format) {
                case 3: // Code 39
                    if (message.length() <= 30) {
                        Code39Writer mcA39 = new Code39Writer();
                        weirdCamelCaseRep = mcA39.encode(message.toUpperCase());
                    } else {
                        Log.e("BarcodeGenerator", "Too long barcode type 39. Max len is 30 and current is  " + message.length());
                    }
                    break;
                case 4: // Code 128
                    if (message.length() <= 58) {
                        Code128Writer mcA128 = new Code128Writer();
                        weirdCamelCaseRep = mcA128.encode(message.toUpperCase());
                    } else {
                        Log.e("BarcodeGenerator", "Too long barcode type 128. Max len is 58 and current is " + message.length());
                    }
                    break;
            }
        } catch (Exception err) {
            return null;
        }
        if (weirdCamelCaseRep == null) return null;

        int inputWidth = weirdCamelCaseRep.length;
        // one module of quiet zone on both sides
        int templeft = 0;
        // For n modules this is (n + 2) / (n + 2) = 1, and leftPadding below is ((n + 2) - n) / 2
        // = 1. Each module is therefore one pixel column starting at column 1, with one blank
        // column on each side; for example, 79 modules give an 81-pixel-wide matrix.
        int tempMultiple = (int) (inputWidth + 2) / (inputWidth + 2);
        int leftPadding = ((inputWidth + 2) - inputWidth * tempMultiple) / 2;
        BitMatrix weirdIntrest = new BitMatrix(inputWidth + 2, desiredHeight);

        for (int i = 0; i < weirdCamelCaseRep.length; i++, templeft += tempMultiple) {
            // setRegion(left, top, width, height) marks a column 1 wide and desiredHeight tall for
            // each dark module.
            if (weirdCamelCaseRep[i]) weirdIntrest.setRegion(templeft + leftPadding, 0, tempMultiple, desiredHeight);
        }

        int inputWidth1 = weirdIntrest.getWidth();
        int inputHeight = weirdIntrest.getHeight();
        int[] pixels1 = new int[inputWidth1 * inputHeight];

        for (int y = 0; y < inputHeight; y++) {
            int offset = y * inputWidth1;
            for (int x = 0; x < inputWidth1; x++) {
                pixels1[offset + x] = weirdIntrest.get(x, y) ?
                    foregroundColor : backgroundColor;
            }
        }

        Bitmap outputb = Bitmap.createBitmap(inputWidth1, inputHeight, Bitmap.Config.ARGB_8888);
        outputb.setPixels(pixels1, 0, inputWidth1, 0, 0, inputWidth1, inputHeight);
        //rotate 90 degrees
        Matrix matrixRotateClockwise = new Matrix();
        matrixRotateClockwise.postRotate(90);
        // Rotating 90 degrees swaps the dimensions, so the returned bitmap is 100 pixels wide and
        // n + 2 high, with bars running horizontally.
        Bitmap b = Bitmap.createBitmap(outputb, 0, 0, outputb.getWidth(), outputb.getHeight(), matrixRotateClockwise, true);
        return b;
    }

    /**
     * The error-correction level is M when the message's default-charset byte length is under 212,
     * and L otherwise. For example, a 100-byte message gets M and a 300-byte message gets L. An
     * ERROR_CORRECTION hint overrides this choice, and a MARGIN hint replaces the default margin
     * of 4. The hints, including the charset, are also passed to the zxing encoder.
     */
    private Bitmap encodeQrCode(String message, Map<EncodeHintType, Object> hints) throws WriterException {
        ErrorCorrectionLevel ecLevel = ErrorCorrectionLevel.L;
        /*
            Byte representation of a barcode field depends on used character encoding. 1 Character is
            1 bytes in UTF-8 encoding of ascii characters.
         */
        if (message.getBytes().length < 212) ecLevel = ErrorCorrectionLevel.M;
        //QR code has margin around image
        int margin = 4;
        if (hints != null) {
            ErrorCorrectionLevel requestedECLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
            if (requestedECLevel != null) {
                ecLevel = requestedECLevel;
            }
            Integer marginhint = (Integer) hints.get(EncodeHintType.MARGIN);
            if (marginhint!=null) margin=marginhint;
        }

        QRCode qrCode = com.google.zxing.qrcode.encoder.Encoder.encode(message, ecLevel, hints);

        ByteMatrix input = qrCode.getMatrix();
        int inputWidth = input.getWidth() + 2 * margin;
        int inputHeight = input.getHeight() + 2 * margin;
        int _foregroundColor = foregroundColor;
        int _backgroundColor = backgroundColor;
        int[] pixels = new int[inputWidth * inputHeight];

        // offset tracks the start of row y in the flat pixel array, advancing by one row width per
        // step.
        for (int y = 0,offset = 0; y < inputHeight; y++,offset+=inputWidth) {
            for (int x = 0; x < inputWidth; x++) {
                // The QR ByteMatrix stores 1 for a dark module. Pixels outside the margin frame
                // always get the background color.
                pixels[offset + x] = (x > margin - 1) && (x < inputWidth - margin) && (y > margin -1) && (y < inputHeight - margin)
                    && input.get(x - margin, y - margin) == 1 ? _foregroundColor : _backgroundColor;
            }
        }
        Bitmap outputbitmap = Bitmap.createBitmap(inputWidth, inputHeight, Bitmap.Config.ARGB_8888);
        outputbitmap.setPixels(pixels, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        return outputbitmap;
    }

    /**
     * Same as showBarcodeOrQueue with queuing allowed.
     */
    public void showBarcode(QrCodeView view,
                            String productId, String shopId,
                            String barcodeType,
                            String barcodeContent,
                            String bitmapId) {
        showBarcodeOrQueue(view, productId, shopId, barcodeType, barcodeContent, bitmapId, true);
    }

    /**
     * A non-empty bitmapIdOrEmpty is used as the key; otherwise the key is productId_shopId. A
     * cache hit is displayed at once. A miss does nothing when canQueue is false or when the key
     * is already pending.
     */
    public void showBarcodeOrQueue(QrCodeView view,
                                   String productId, String shopId,
                                   String barcodeType,
                                   String barcodeContent,
                                   String bitmapIdOrEmpty,
                                   boolean canQueue) {
        String bitmapId;
        if (!bitmapIdOrEmpty.isEmpty()) {
            bitmapId = bitmapIdOrEmpty;
        }
        else {
            bitmapId = buildBitmapId(productId, shopId, barcodeContent);
        }
        Bitmap cachedBitmap = getCachedBitmap(bitmapId);
        if (cachedBitmap == null) {
            if (!canQueue || pendingKeys.contains(bitmapId)) {
                new StringBuilder().append("Already processing ").append(bitmapId);
            }
            else {
                // The key is added before the task starts, so a second call for the same key
                // during generation falls into the branch above. The task receives bitmapIdOrEmpty
                // unchanged, so generateBitmap derives the same key.
                pendingKeys.add(bitmapId);
                new BitmapTask(this, view, productId, shopId,
                        barcodeType, barcodeContent, bitmapIdOrEmpty).execute();
            }
        } else {
            displayBitmap(view, barcodeType, cachedBitmap);
        }
    }

    /**
     * Code39 and Code128 get scale mode 2; every other type gets 1.
     */
    public void displayBitmap(QrCodeView barcodeView, String barcodeType, Bitmap bmap) {
        new StringBuilder().append("updateUi(): QR bitmap was already generated before (").append(bmap.getWidth()).
                append(" x ").append(bmap.getHeight()).append("), getting from cache...");
        barcodeView.setScaleMode(
                barcodeType.equals("Code39")
                        || barcodeType.equals("Code128")
                        ? 2 : 1
        );
        boolean isHandled = barcodeView.display(bmap);
        if (showLoading) {
            barcodeView.setShowingBarcode(false);
        }
        if (listener != null && !isHandled) {
            listener.onBitmapReady(barcodeView, bmap);
        }
    }

    /**
     * Keeps only the entries whose key appears exactly in productIds. With built ids such as
     * "12_7", a list of bare product ids matches none of them. Keys are collected first, because
     * removing while iterating keySet would throw ConcurrentModificationException. The removed
     * bitmaps are not recycled here, unlike in clearCache.
     */
    public void removeStaleCacheEntries(ArrayList<String> productIds) {
        synchronized (this) {
            new StringBuilder().append("updateCache size :").append(bitmapCache.size());
            synchronized (this) {
                ArrayList<String> temp = new ArrayList<String>();
                for (String key : bitmapCache.keySet()) {
                    if (!productIds.contains(key)) {
                        temp.add(key);
                    }
                }
                for (String tmp : temp) {
                    bitmapCache.remove(tmp);
                    new StringBuilder().append("Removing removed product from QR-cache ").append(tmp);
                }
            }
        }
    }

    /**
     * Every cached bitmap is recycled, so anything still holding one must not draw it afterwards.
     */
    public void clearCache() {
        synchronized (this) {
            for (Bitmap value : bitmapCache.values()) {
                value.recycle();
            }
            bitmapCache.clear();
        }
    }

    @Override
    public void close() {
        clearCache();
    }


    public Bitmap getCachedBitmap(String bitmapKey) {
        synchronized (this) {
            return bitmapCache.get(bitmapKey);
        }
    }

    /**
     * barcodeContent does not take part in the id. For example, product "12" and shop "7" give
     * "12_7", so new content for the same product and shop reuses the cached bitmap.
     */
    public String buildBitmapId(String productId, String shopId, String barcodeContent) {
        String bitmapId = productId + "_" + shopId;
        new StringBuilder().append("bitmapId ").append(bitmapId);
        return bitmapId;
    }

    /**
     * The whole lookup and encode runs while holding the instance lock. Generations for different
     * keys therefore run one at a time, and getCachedBitmap waits while an encode is in progress.
     */
    public Bitmap generateBitmap(
            String productId, String shopId, String barcodeType, String barcodeContent, String bitmapIdOrEmpty
    ) throws WriterException {
        Bitmap result;
        synchronized (this) {
            String key = (bitmapIdOrEmpty.isEmpty())
                    ? buildBitmapId(productId, shopId, barcodeContent)
                    : bitmapIdOrEmpty;
            synchronized (this) {
                result = bitmapCache.get(key);
            }
            if (result == null) {
                // generate barcode
                Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                String encoding = "UTF-8";
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
                // Margin 0 is the default hint; only the QR branch overrides it, to 2. Aztec uses
                // its own fixed border, and the linear encoders receive no hints at all.
                hints.put(EncodeHintType.MARGIN,0);
                switch (barcodeType) {
                    case "QR":
                        hints.put(EncodeHintType.MARGIN, 2);
                        result = encodeQrCode(barcodeContent, hints);
                        new StringBuilder().append("qrcode bitmap generated: ").append(result.getWidth()).
                                append(" x ").append(result.getHeight());
                        break;
                    case "Aztec":
                        result = encodeAztec(barcodeContent, hints);
                        break;
                    case "Code39":
                        result = encodeLinearBarcode(barcodeContent, 3);
                        break;
                    case "Code128":
                        result = encodeLinearBarcode(barcodeContent, 4);
                        break;
                    // Any unmatched type name leaves result null; only "undefined" is logged here.
                    case "undefined":
                        Log.e("BarcodeGenerator", "Error : BARCODE_FIELD_TYPE_UNDEFINED");
                        break;
                }
                // A null result is cached too. If encodeQrCode or encodeAztec throws, neither this
                // put nor the pendingKeys removal runs, and the key stays pending.
                synchronized (this) {
                    bitmapCache.put(key, result);
                }
                pendingKeys.remove(key);
            }
            if (result == null) {
                Log.e("BarcodeGenerator", "barcode image is null !!");
            }
        }
        return result;
    }

    /**
     * Takes effect on the next displayBitmap call.
     */
    public void setShowLoading(boolean show) {
        showLoading = show;
    }
}
