/*
 * Bottom sheet that asks for a fingerprint and shows the title, description and cancel label given
 * to its constructor. showError swaps the icon for an error icon, shakes it for one second, then
 * puts the fingerprint icon back. The callback's onCancel runs both when the cancel button is
 * pressed and whenever the sheet is dismissed.
 */
package app.dialogs;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import net.valdeza.turunjoukkoliikenne.R;

public class FingerprintDialog extends BottomSheetDialogFragment {

    private String cancelText;
    private FingerprintCallback callback;
    private ImageView icon;

    public interface FingerprintCallback {
        void onCancel();
    }

    private String title;
    private String description;


    /**
     * Leaves the texts and the callback null, so the views show no text and cancelling notifies
     * nobody.
     */
    public FingerprintDialog() {}

    public FingerprintDialog(String title, String description, String cancelText, FingerprintCallback callback) {
        this.title = title;
        this.description = description;
        this.cancelText = cancelText;
        this.callback = callback;
    }

    private void setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
    }
    /**
     * Works only after onCreateView has set icon. The shake moves the icon between 40 and -40
     * pixels, then 20, then 10, back to 0 over 1000 ms. The restore is posted on the main looper
     * with the same 1000 ms delay, so it lands as the shake ends.
     */
    public void showError(FragmentActivity activity) {
        Drawable fingerprintIcon = ContextCompat.getDrawable(activity, R.drawable.baseline_fingerprint_black_48);
        Drawable errorIcon = ContextCompat.getDrawable(activity, R.drawable.round_error_outline_black_48);
        this.icon.setImageDrawable(errorIcon);
        ObjectAnimator error = ObjectAnimator.ofFloat(this.icon, "translationX",
                0f, 40f, -40f, 40f, -40f, 20f, -20f, 10f, -10f, 0f).setDuration(1000);
        error.start();

        new Handler(Looper.getMainLooper()).postDelayed(() -> setIcon(fingerprintIcon), 1000);;

    }
    private void onCancelClicked(View v) {
        if (this.callback != null) {
            this.callback.onCancel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.dialog_finger_print, container, false);

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView description = (TextView) v.findViewById(R.id.description);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        // showError and setIcon both use this reference, so they fail before the view exists.
        this.icon = v.findViewById(R.id.biometric);

        title.setText(this.title);
        description.setText(this.description);
        cancelButton.setText(this.cancelText);

        cancelButton.setOnClickListener(v1 -> onCancelClicked(v1));
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The callback runs before super.onDismiss, whatever closed the sheet.
        if (this.callback != null) {
            this.callback.onCancel();
        }
        super.onDismiss(dialog);
    }

}
