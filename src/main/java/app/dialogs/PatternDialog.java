/*
 * Full-screen dialog where the user draws a pattern to stamp a ticket. A detected pattern longer
 * than two points is prefixed with "self_", the border turns to a warning, the drawing is cleared,
 * and WalletSdk.stampConsumer is called with the ticket's product group id and the purpose. On
 * success the callback opens an accept or invalid-ticket dialog. On error it opens a message
 * dialog chosen by result code. Either way it then dismisses this one. Once the pattern is sent,
 * key events are consumed, so back cannot close the dialog during the request.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import app.account.WalletSdk;

import app.model.ApiResponse;
import app.model.BoughtProduct;

import java.util.HashMap;

import errors.ErrorUtils;

import app.api.ApiCallback;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.pattern.PatternView;

public class PatternDialog extends DialogFragment {

    /**
     * Static, so every instance shares it. Each constructor call writes the same 16 keys again,
     * which keeps the map at 16 entries.
     */
    public static final HashMap<String, String> DIRECTIONS = new HashMap<>();
    private PatternView patternView;
    private View container;
    /**
     * Set by submitPattern and reset in onCreateDialog. onKey reads it to swallow keys.
     */
    private boolean patternSent = false;
    private BoughtProduct ticket;
    /**
     * Sent as the purpose of the stamp request; setPurpose replaces this default.
     */
    private String purpose = "stamp";

    public PatternDialog() {
        DIRECTIONS.put("123", "horizontal from left");
        DIRECTIONS.put("456", "horizontal from left");
        DIRECTIONS.put("789", "horizontal from left");
        DIRECTIONS.put("321", "horizontal from right");
        DIRECTIONS.put("654", "horizontal from right");
        DIRECTIONS.put("987", "horizontal from right");
        DIRECTIONS.put("147", "vertical downward");
        DIRECTIONS.put("258", "vertical downward");
        DIRECTIONS.put("369", "vertical downward");
        DIRECTIONS.put("741", "vertical upward");
        DIRECTIONS.put("852", "vertical upward");
        DIRECTIONS.put("963", "vertical upward");
        DIRECTIONS.put("159", "diagonal downward");
        DIRECTIONS.put("357", "diagonal downward");
        DIRECTIONS.put("753", "diagonal upward");
        DIRECTIONS.put("951", "diagonal upward");
    }

    private final ApiCallback validationCallback = new ApiCallback() {

        @Override
        public boolean onError(ApiResponse response) {
            // With no activity attached, it returns without showing anything or dismissing.
            if (getActivity() == null) {
                return true;
            }
            MessageDialog messageDialog = null;
            DialogInterface.OnDismissListener dismissListener = null;
            // Codes 1, 18 and 10 each open a fixed message, and code 10 has no title. Code 27
            // shows the server's description only when it is nonempty. Any other code shows no
            // message.
            switch (response.getResultCode()) {
                case 1:
                    messageDialog = MessageDialog.showMessage(getActivity().getSupportFragmentManager(), R.string.dlg_bad_connection_title, R.string.dlg_bad_connection_message);
                    dismissListener = (dialog) -> onConnectionErrorDismissed(dialog);
                    break;
                case 18:
                    messageDialog = MessageDialog.showMessage(getActivity().getSupportFragmentManager(), R.string.dlg_need_verify_email_title, R.string.dlg_need_verify_email_message);
                    dismissListener = (dialog) -> onVerifyEmailDismissed(dialog);
                    break;
                case 10:
                    messageDialog = MessageDialog.showMessage(getActivity().getSupportFragmentManager(), 0, R.string.dlg_pin_invalid_message);
                    dismissListener = (dialog) -> onPinInvalidDismissed(dialog);
                    break;
                case 27:
                    if (response.getDescription() != null && !"".equals(response.getDescription())) {
                        messageDialog = MessageDialog.showStrings(getActivity().getSupportFragmentManager(), null, response.getDescription());
                        dismissListener = (dialog) -> onMessageDismissed(dialog);
                    }
                    break;
            }
            // The listener is attached after the message is shown. When no message was shown,
            // there is nothing to attach to.
            if (messageDialog != null) {
                messageDialog.setOnDismissListener(dismissListener);
            }
            dismiss();
            return true;
        }

        @Override
        public boolean onSuccess(ApiResponse response) {
            if (getActivity() == null) {
                return true;
            }
            // ticket was non-null when the request was sent. The accept dialog gets the code from
            // ErrorUtils. A rejection shows ErrorUtils' message, or the default invalid-ticket
            // text when that message is null or empty.
            if (response.isAccepted()) {
                TicketAcceptDialog ticketAcceptDialog = new TicketAcceptDialog();
                ticketAcceptDialog.setTicketInfo(ticket.getName(), ticket.getPurchaseTimeMillis(), ticket.getEndTimeMillis(), ErrorUtils.fromResponse(response).getCode());
                ticketAcceptDialog.show(getActivity().getSupportFragmentManager(), "validationComplete");
            } else {
                String error_msg = ErrorUtils.fromResponse(response).getMessage();
                if (error_msg == null || error_msg.isEmpty()) {
                    error_msg = getActivity().getString(R.string.dialog_validation_denied_invalid_ticket_message);
                }
                TicketInvalidWithTicketDialog ticketInvalidDialog = new TicketInvalidWithTicketDialog();
                ticketInvalidDialog.setTicketInfo(ticket.getName(), ticket.getPurchaseTimeMillis(), ticket.getEndTimeMillis(), error_msg);
                ticketInvalidDialog.show(getActivity().getSupportFragmentManager(), "validationComplete");
            }

            dismiss();

            return true;
        }

        // Runs when the bad-connection message closes, and dismisses this dialog again.
        private void onConnectionErrorDismissed(DialogInterface dialog) {
            dismiss();
        }

        private void onPinInvalidDismissed(DialogInterface dialog) {

        }

        private void onMessageDismissed(DialogInterface dialog) {

        }

        private void onVerifyEmailDismissed(DialogInterface dialog) {

        }
    };

    private static void onDrawAreaClicked(View v) {

    }

    /**
     * Returns true after sending, which consumes every key, back included. Before that it returns
     * false, so default key handling applies.
     */
    private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if (patternSent) {

            return true;
        }

        return false;
    }

    /**
     * A pattern of two points or fewer is ignored and left on screen: "12" does nothing, while
     * "123" is sent as "self_123". Without a ticket the dialog closes without sending. patternSent
     * is set before the request, so keys are blocked from then on.
     */
    private void submitPattern() {
        String patternKey = patternView.getPatternString();
        if (patternKey.length() <= 2) {
            return;
        }
        if (ticket == null) {
            dismiss();
            return;
        }
        patternSent = true;

        String selected_area = "self";
        String code = selected_area + "_" + patternKey;

        setWarnBorder();
        patternView.clearPattern();

        WalletSdk.getInstance().stampConsumer(validationCallback, ticket.getProductGroup().getId(), code, purpose, null, null);
    }

    /**
     * Takes effect only if called before the pattern is sent.
     */
    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public interface PatternListener {
    }


    public void setListener(PatternListener listener) {
    }


    /**
     * Must be called before a pattern is drawn, or submitPattern dismisses the dialog without
     * sending.
     */
    public void setTicket(BoughtProduct ticket) {
        this.ticket = ticket;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog alertDialog = new Dialog(getActivity(), R.style.AppCompatDialogStyle);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DialogWindowHelper.configureDialogWindow(alertDialog);
        // Reset because a recreated dialog should accept keys again until a new pattern is sent.
        patternSent = false;

        alertDialog.setContentView(R.layout.draw_area_dialog);
        DialogWindowHelper.hideStatusBar(alertDialog);

        View backgroundView = alertDialog.findViewById(R.id.drawArea);

        patternView = alertDialog.findViewById(R.id.patternView);
        container = alertDialog.findViewById(R.id.container);


        backgroundView.setOnClickListener(view -> onDrawAreaClicked(view));
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> onKey(dialog, keyCode, event));

        // Copies the window's current attributes and changes only the size, so the other settings
        // are kept while the window fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setAttributes(lp);

        patternView.setOnPatternDetectedListener(() -> submitPattern());

        return alertDialog;
    }

    /**
     * Signals that a pattern was sent; it is applied just before the request starts.
     */
    public void setWarnBorder() {
        container.setBackgroundResource(R.drawable.pattern_warn_border);
    }

}
