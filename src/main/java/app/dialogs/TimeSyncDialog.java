/*
 * Non-cancellable dialog with OK and Cancel buttons that reports the choice to one listener held
 * in a static field. show adds a new instance and stores the listener. A click calls the listener
 * with DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2), clears it and dismisses the
 * dialog. A dismissal requested while the fragment is not resumed is deferred until onResume.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.valdeza.turunjoukkoliikenne.R;

public class TimeSyncDialog extends DialogFragment {
    /**
     * Static, so every instance shares it and each show call replaces it; it is cleared after the
     * first click, so only one result is delivered.
     */
    private static DialogInterface.OnClickListener resultListener;
    private static ActionCallback backListener;
    private static androidx.fragment.app.FragmentTransaction fragmentRemover;
    private static FragmentManager fragmentManager;
    /**
     * Set when dismiss is called while the fragment is not resumed; onResume then performs the
     * dismissal.
     */
    private boolean dismissPending = false;

    public TimeSyncDialog() {
    }

    @Override
    public void dismiss() {
        if (this.isResumed()) {
            super.dismiss();
        } else {
            this.dismissPending = true;
        }
    }

    private void onCancelClicked(Dialog dialog, View view) {
        if (resultListener != null) {
            resultListener.onClick(dialog, -2);
        }
        resultListener = null;
        this.dismiss();
    }

    private void onOkClicked(Dialog dialog, View view) {
        if (resultListener != null) {
            resultListener.onClick(dialog, -1);
        }
        resultListener = null;
        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(this.getActivity(), R.style.AppCompatDialogStyle);

        try {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Feature 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView
            // below, and a failure is ignored.
            dialog.getWindow().requestFeature(1);
        } catch (Exception e) {
        }

        dialog.setOnKeyListener((d, keyCode, event) -> {
            return onBackKey(d, keyCode, event);
        });
        dialog.setContentView(R.layout.time_sync_dialog);
        Button buttonOk = dialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener((v) -> {
            this.onOkClicked(dialog, v);
        });
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener((v) -> {
            this.onCancelClicked(dialog, v);
        });
        return dialog;
    }

    public static DialogFragment show(FragmentManager fm, DialogInterface.OnClickListener onResult) {
        TimeSyncDialog dialog = new TimeSyncDialog();
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state. The tag is the one onBackKey looks up. The commit is asynchronous, so the
        // listener is set before any click can arrive.
        fm.beginTransaction().add(dialog, "TimeSyncDialog").commitAllowingStateLoss();
        resultListener = onResult;
        return dialog;
    }
    /**
     * Acts only on the back-key release and consumes it only when fragmentManager and
     * fragmentRemover are both set. Then, if backListener is present, it pops the tagged entry,
     * removes the fragment and calls backListener. Otherwise the key is passed on, but
     * setCancelable(false) keeps back from dismissing the dialog.
     */
    private static boolean onBackKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        Log.e("TimeSyncDialog", "onKey");
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if(fragmentManager != null && fragmentRemover != null) {
                if(backListener != null) {
                    Log.e("TimeSyncDialog", "back");
                    Fragment fragment = fragmentManager.findFragmentByTag("TimeSyncDialog");
                    fragmentManager.popBackStack("TimeSyncDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentRemover.remove(fragment);
                    backListener.onAction();
                }
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.dismissPending) {
            this.dismiss();
        }

    }
}
