/*
 * Shows an accepted-ticket dialog with the ticket name, optional validity start and end, and an
 * optional notice chosen by a server error code. setTicketInfo stores these values in the fragment
 * arguments. onCreateDialog reads them back after building the base dialog and widens the window,
 * so the values survive fragment recreation.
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

public class TicketAcceptDialog  extends BaseDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        TextView txtName = dialog.findViewById(R.id.txtName);
        TextView txtValidFrom = dialog.findViewById(R.id.txtValidFrom);
        TextView txtValidTo = dialog.findViewById(R.id.txtValidTo);
        TextView txtValidFromLabel = dialog.findViewById(R.id.validFromLabel);
        TextView txtValidToLabel = dialog.findViewById(R.id.validToLabel);
        // Copies the window's current attributes and sets only the width, so every other attribute
        // is kept.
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

            // Missing keys read as -1, because setTicketInfo stores only positive times. A
            // non-positive time hides both its value and its label. The start time uses
            // formatDateTime and the end time uses formatDateTime24.
            long validFrom = args.getLong("validFrom", -1);
            long validTo = args.getLong("validTo", -1);

            if (validFrom > 0) {
                txtValidFrom.setText(FormatUtils.formatDateTime(dialog.getContext(), validFrom));
            } else {
                txtValidFromLabel.setVisibility(View.GONE);
                txtValidFrom.setVisibility(View.GONE);
            }

            if (validTo > 0) {
                txtValidTo.setText(FormatUtils.formatDateTime24(dialog.getContext(), validTo));
            } else {
                txtValidToLabel.setVisibility(View.GONE);
                txtValidTo.setVisibility(View.GONE);
            }
            // Code 5 shows the no-login notice and code 1 the no-connection notice, both in
            // txtNoCredentials; 0 or any other code leaves that view as the layout has it.
            final int errorType = args.getInt("serverError", 0);
            if (errorType != 0) {
                if (errorType == 5) {
                    TextView txtNoCredentials = dialog.findViewById(R.id.txtNoCredentials);
                    txtNoCredentials.setText(R.string.dialog_validation_accepted_no_login_text);
                    txtNoCredentials.setVisibility(View.VISIBLE);
                }
                if (errorType == 1) {
                    TextView txtNoCredentials = dialog.findViewById(R.id.txtNoCredentials);
                    txtNoCredentials.setText(R.string.dialog_validation_accepted_no_connection_text);
                    txtNoCredentials.setVisibility(View.VISIBLE);
                }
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
        return R.layout.dialog_validation_status_accept;
    }
    /**
     * Must run before the dialog is created, since onCreateDialog reads only the arguments. An
     * existing bundle is reused, and times of 0 or less are not written. For example,
     * setTicketInfo(name, 0, t, 1) on a new instance hides the start row and shows t with the
     * no-connection notice.
     */
    public void setTicketInfo(String ticketName, long validFrom, long validTo, int serverError) {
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
        args.putInt("serverError", serverError);
        setArguments(args);
    }
}
