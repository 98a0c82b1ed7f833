/*
 * Shows an invalid-ticket dialog that also lists the ticket's name, a message and an optional
 * validity start and end. setTicketInfo writes these values into the fragment arguments.
 * onCreateDialog reads them back after building the base dialog and widens its window to full
 * width.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.FormatUtils;

import net.valdeza.turunjoukkoliikenne.R;

public class TicketInvalidWithTicketDialog  extends BaseDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        TextView txtName = dialog.findViewById(R.id.txtName);
        TextView txtValidFrom = dialog.findViewById(R.id.txtValidFrom);
        TextView txtValidTo = dialog.findViewById(R.id.txtValidTo);
        TextView txtMessage = dialog.findViewById(R.id.txtMessage);
        TextView txtValidFromLabel = dialog.findViewById(R.id.validFromLabel);
        TextView txtValidToLabel = dialog.findViewById(R.id.validToLabel);
        // Copying and then setting keeps the window's other attributes while forcing full width.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        if (window != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
        Bundle args = getArguments();
        if (args != null) {
            String ticketName = args.getString("ticketName");
            if (ticketName != null) {
                txtName.setText(ticketName);
            }
            // A null name or message leaves the layout's default text in place.
            String message = args.getString("message");
            if (message != null) {
                txtMessage.setText(message);
            }
            // The -1 defaults match setTicketInfo, which skips non-positive times; such a time
            // hides both its value and its label. For example, setTicketInfo(name, 0, t, msg) on a
            // fresh dialog hides the start row and shows only t, formatted by formatDateTime24.
            long validFrom = args.getLong("validFrom", -1);
            long validTo = args.getLong("validTo", -1);

            if (validFrom > 0) {
                txtValidFrom.setText(FormatUtils.formatDateTime(dialog.getContext(), validFrom));
            } else {
                txtValidFrom.setVisibility(View.GONE);
                txtValidFromLabel.setVisibility(View.GONE);
            }

            if (validTo > 0) {
                txtValidTo.setText(FormatUtils.formatDateTime24(dialog.getContext(), validTo));
            } else {
                txtValidTo.setVisibility(View.GONE);
                txtValidToLabel.setVisibility(View.GONE);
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
        return R.layout.dialog_validation_status_ticket_invalid;
    }
    /**
     * Must run before the dialog is created. An existing bundle is reused, and a null message is
     * stored and then ignored by onCreateDialog.
     */
    public void setTicketInfo(String ticketName, long validFrom, long validTo, String message) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("ticketName", ticketName);
        if(validFrom > 0) {
            args.putLong("validFrom", validFrom);
        }
        if(validTo > 0) {
            args.putLong("validTo", validTo);
        }
        args.putString("message", message);
        setArguments(args);
    }
}
