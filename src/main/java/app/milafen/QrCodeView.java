/*
 * Shows a barcode bitmap in an ImageView using whole-number pixel upscaling. display picks the
 * sizing path from scaleMode. Mode 2 fits the bitmap's height to the measured view, capped at a
 * maximum dimension. Any other mode grows the width in whole multiples until it reaches the
 * configured image size. setScaledBitmap keeps the last scaled bitmap and recycles the previous
 * one when it is replaced.
 */
package app.milafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * QR-code view.
 *
 */
public class QrCodeView {

    private final Context context;
    private final ImageView imageView;
    private final Animation fadeOut;
    private final Animation fadeIn;
    private final ViewGroup container;
    private final View overlay;

    /**
     * Holds the bitmap currently set on the image view, so that it can be recycled when the next
     * one replaces it.
     */
    private Bitmap lastBitmap = null;

    /**
     * The default value 1 selects the horizontal path in display. Only the value 2 selects the
     * vertical path.
     */
    private int scaleMode = 1;

    /**
     * Creates a QR-code view.
     *
     * @param context   A context.
     * @param imageView An image view for the view.
     */
    public QrCodeView(Context context, ImageView imageView, ViewGroup container, View overlay) {
        this.context = context;
        this.imageView = imageView;
        this.container = container;
        this.overlay = overlay;
        this.fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        this.fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }

    private void applyFixedSize() {

        if (scaleMode == 2) {
            int width = context.getResources().getDimensionPixelSize(R.dimen.one_dimensional_barcode_width);
            int height = context.getResources().getDimensionPixelSize(R.dimen.one_dimensional_barcode_height);

            // add params
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // -1 is the value of RelativeLayout.TRUE, so this rule centres the view in its parent.
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            imageView.setLayoutParams(params);
        }
    }

    private boolean scaleHorizontal(Bitmap bitmap) {
        int viewWidth = this.context.getResources().getDimensionPixelSize(R.dimen.qr_code_image_size);
        new StringBuilder().append("scaleHorizontal vieWidth:  ").append(viewWidth);
        int scale = 1;
        // Finds the smallest scale at which the scaled width reaches viewWidth. For example, a 45
        // px bitmap with a 200 px target passes through widths 90, 135, 180 and 225, giving a
        // scale of 5. The result can be wider than the view.
        for (int barcodeWidth = bitmap.getWidth(); viewWidth > barcodeWidth; barcodeWidth += bitmap.getWidth()) {
            ++scale;
        }
        setScaledBitmap(bitmap, scale);
        return viewWidth > 0;
    }

    private boolean scaleVertical(Bitmap bitmap) {
        // The measured height is 0 before layout. In that case the scale stays 1 and the method
        // returns false.
        int viewHeight = this.imageView.getMeasuredHeight();

        int max_height = this.context.getResources().getDimensionPixelSize(R.dimen.one_dimensional_barcode_max_height);
        new StringBuilder().append("scaleHorizontal viewHeight :  ").append(viewHeight).append(" max_height: ").append(max_height);

        if (viewHeight > max_height)
            viewHeight = max_height;

        int barcodeHeight = bitmap.getHeight();
        int scale = 1;
        if (barcodeHeight > 0 && viewHeight > 0) {
            // Integer division rounds down. For example, a measured height of 300 is capped to a
            // maximum of 250, and with a 60 px bitmap the scale is 4. A bitmap taller than the
            // view gives 0, which triggers the fixed-size fallback.
            scale = viewHeight / barcodeHeight;
        }

        if (scale < 1) {
            // does not fit on screen in vertical mode, scale to fixed size
            Log.e("QrCodeView", "Barcode does not fit on the screen!, forcing basic dimensions!");
            applyFixedSize();
            scale = 1;
        }

        // set the scaled bitmap
        setScaledBitmap(bitmap, scale);

        return viewHeight > 0;
    }

    public void setScaledBitmap(Bitmap bitmap, int scale) {

        new StringBuilder().append("scaling QR code bitmap by ").append(scale);
        if (scale < 1)
            scale = 1;

        // Passing filter=false and disabling drawable filtering keeps module edges sharp instead
        // of blurring them during scaling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, false);
        imageView.setImageBitmap(scaledBitmap);
        imageView.getDrawable().setFilterBitmap(false);

        Bitmap prevBitmap = lastBitmap;
        lastBitmap = scaledBitmap;

        // The old bitmap is recycled only after the new one is set, so the view never shows a
        // recycled bitmap. The identity check prevents recycling the bitmap just set if the same
        // object comes back.
        if (prevBitmap != null && prevBitmap != scaledBitmap) {
            prevBitmap.recycle();
        }
    }


    public void setStatus(String status) {

    }

    /**
     * Displays the specified QR-code.
     *
     * @param bitmap The QR-code to be displayed.
     */
    public boolean display(Bitmap bitmap) {

        // A null bitmap leaves the current image in place and reports true.
        if (bitmap == null) {
            return true;
        }
        boolean validBarcode;
        if (scaleMode == 2)
            validBarcode = scaleVertical(bitmap);
        else {
            validBarcode = scaleHorizontal(bitmap);
        }

        container.invalidate();
        return validBarcode;
    }

    /**
     * Only stores the mode and invalidates the container. The current bitmap is not rescaled, so
     * the change takes effect on the next display call.
     */
    public void setScaleMode(int scaleMode) {
        context.getResources().getDimensionPixelSize(R.dimen.qr_code_image_size);

        this.scaleMode = scaleMode;
        this.container.invalidate();
    }

    public void setShowingBarcode(boolean showing) {
        if (showing) {
            this.imageView.startAnimation(this.fadeIn);

            if (overlay != null) {
                overlay.startAnimation(this.fadeOut);
            }
        } else {
            this.imageView.clearAnimation();

            if (overlay != null) {
                overlay.clearAnimation();
            }
        }

        // Whichever branch runs, the image ends up visible and the overlay ends up gone. The
        // showing flag only decides whether the fade animations start or are cleared.
        this.imageView.setVisibility(View.VISIBLE);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }
}
