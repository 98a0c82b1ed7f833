/*
 * Full-width dialog that shows one invalid-ticket message, which setMessage stores in the fragment
 * arguments for onCreateDialog to read.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.valdeza.turunjoukkoliikenne.R;

public class TicketInvalidDialog extends BaseDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        // Copies the window's attributes and changes only the width to full width.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        if (window != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
        Bundle args = getArguments();
        if (args != null) {
            String message = args.getString("message");
            // With no arguments or a null message, the layout's own text stays.
            if (message != null) {
                txtMessage.setText(message);
            }
        }
        return dialog;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_validation_status_invalid;
    }
    /**
     * Call this before the dialog is created; an existing arguments bundle is reused and its
     * message key is overwritten.
     */
    public void setMessage(String message) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("message", message);
        setArguments(args);
    }
}
