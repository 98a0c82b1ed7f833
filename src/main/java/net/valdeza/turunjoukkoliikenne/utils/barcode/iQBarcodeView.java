package net.valdeza.turunjoukkoliikenne.utils.barcode;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;

/**
 * The camera QR scanner view of the validation screen (layout activity_capture, id barcode_scanner).
 */
public class iQBarcodeView extends BarcodeView {
    public iQBarcodeView(Context context) {
        super(context);
    }

    public iQBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public iQBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
