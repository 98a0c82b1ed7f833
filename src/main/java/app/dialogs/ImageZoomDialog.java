/*
 * Shows a remote image in a zoomable dialog: Picasso loads it into a TouchImageView, which starts
 * at 2x zoom once loaded. A double tap switches between 1x and 2x. The URL survives recreation
 * through the saved instance state. The context given to the constructor is used only by
 * showZoomFragment, which adds a dialog fragment to that activity.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo.TouchImageView;

public class ImageZoomDialog extends DialogFragment {

    private TouchImageView imageView;
    // URL for the image to show
    private String imageUrl = "";
    private long lastTapTime = 0;
    private final FragmentActivity activity;
    // Picasso holds a Target only weakly: the dialog keeps it until the image has loaded
    private Target imageTarget;

    /**
     * The system recreates a restored dialog with this one; onCreate takes the URL back from the
     * saved state.
     */
    public ImageZoomDialog() {
        this(null, "");
    }

    /**
     * The context must be a FragmentActivity, or the cast throws ClassCastException.
     */
    public ImageZoomDialog(Context context,
                           String imageUrl) {
        this.imageUrl = imageUrl;
        this.activity = (FragmentActivity)context;
    }

    /**
     * Returns null when there is no view. For an empty URL it still returns the target but starts
     * no load, so the view keeps its content. While loading the view shows a placeholder, and on
     * failure it is hidden.
     */
    private Target loadImage(String imageUrl, ImageView imageView) {
        if (imageView == null) {
            return null;
        }
        Target callback = new Target() {
            @Override
            public void onPrepareLoad(Drawable errorDrawable) {
                imageView.setImageResource(R.drawable.productplaceholder);
            }

            @Override
            public void onBitmapFailed(Exception ex, Drawable errorDrawable) {
                imageView.setVisibility(View.GONE);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                imageView.setImageBitmap(bitmap);
                // An exact class match, so a subclass of TouchImageView is not zoomed here.
                if (imageView.getClass().equals(TouchImageView.class)) {
                    ((TouchImageView)imageView).setZoom(2.0f);
                }
            }
        };
        if (!imageUrl.isEmpty()) {
            Picasso.get().load(imageUrl).into(callback);
        }
        return callback;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog alertDialog = new Dialog(requireActivity(), R.style.AppCompatDialogStyle);
        alertDialog.setCanceledOnTouchOutside(true);

        try {
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            DialogWindowHelper.configureDialogWindow(alertDialog);

        } catch (Exception ex) {
            //nop
        }
        alertDialog.setContentView(R.layout.dialog_image_zoom);
        DialogWindowHelper.hideStatusBar(alertDialog);

        imageView = alertDialog.findViewById(R.id.imageView);
        ScrollView scrollView = alertDialog.findViewById(R.id.scrollView);


        imageTarget = loadImage(imageUrl, imageView);

        // Only onDoubleTapEvent acts. Every handler returns false, so none of them consumes the
        // event.
        imageView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                // onDoubleTapEvent fires for the down, move and up events of the second tap, so
                // the 500 ms gap lets only the first one switch zoom. For example, with events at
                // 1000, 1100 and 1700 ms, the first and last switch it and the middle one is
                // ignored.
                long now = System.currentTimeMillis();
                if (Math.abs(now - lastTapTime) > 500) {
                    lastTapTime = now;
                    // Any zoom above 1 goes back to 1x; 1x or less goes to 2x.
                    imageView.setZoom(imageView.getCurrentZoom() > 1.0 ? 1.0f : 2.0f);
                }

                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return false;
            }
        });

        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key keeps the value from the constructor.
        if (savedInstanceState != null)
            imageUrl = savedInstanceState.getString("imageUrl", imageUrl);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUrl", imageUrl);
    }

    /**
     * Adds the given dialog to this instance's activity. commitAllowingStateLoss allows the add
     * after the state is saved, and any exception, including one from a null activity, is logged.
     */
    public void showZoomFragment(DialogFragment dlg) {
        try {
            activity.getSupportFragmentManager().beginTransaction()
                    .add(dlg, "ImageZoomActivity")
                    .commitAllowingStateLoss();
        } catch (Exception ex) {
            Log.e("ImageZoomActivity", "Exception", ex);
        }
    }

}
