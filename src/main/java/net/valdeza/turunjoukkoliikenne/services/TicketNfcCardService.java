/*
 * Answers NFC reader commands through host card emulation. When a reader selects the app's AID,
 * the service replies with the current ticket's barcode value followed by status 9000, and any
 * other command gets a fixed two-byte reply. The ticket comes from a static TicketSource that the
 * app registers through setTicketSource, and every instance of the service shares it.
 */
package net.valdeza.turunjoukkoliikenne.services;

import android.annotation.TargetApi;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

import app.util.FormatUtils;

import java.util.Arrays;

import net.valdeza.turunjoukkoliikenne.R;

import app.model.BoughtProduct;

@TargetApi(19)
public class TicketNfcCardService extends HostApduService {

    private static final byte[] SW_SUCCESS = FormatUtils.fromHex("9000");
    private static final byte[] SW_UNKNOWN = FormatUtils.fromHex("6F00");
    private static final byte[] unknownResponse = FormatUtils.fromHex("0000");
    /**
     * Static, so the source set by the app is read by whichever service instance the system
     * creates; null until setTicketSource is called.
     */
    private static TicketSource ticketSource = null;

    /**
     * Builds the SELECT-by-name APDU from a hex AID as the header, then one length byte (hex
     * length / 2), then the AID itself. For example, a 14-character AID gives length byte 07.
     */
    private static byte[] buildSelectCommand(String applicationID) {
        String HEADER_SELECT_APDU = "00A40400";
        StringBuilder builder = new StringBuilder();
        builder.append(HEADER_SELECT_APDU); // Select request header
        builder.append(String.format("%02X", applicationID.length() / 2)); // Length of AID
        builder.append(applicationID); // AID
        return FormatUtils.fromHex(builder.toString()); // Return byte array
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] SELECT_APDU = buildSelectCommand(getString(R.string.nfc_aid));
        new StringBuilder().append("Received APDU: ").append(FormatUtils.toHex(commandApdu));
        // Only a byte-for-byte match counts, so a SELECT carrying any extra byte after the AID
        // gets the 0000 reply.
        if (Arrays.equals(SELECT_APDU, commandApdu)) {
            // If there is no source or no ticket, value stays empty and the reply is just 9000.
            String value = "";
            if (ticketSource != null) {
                BoughtProduct boughtProduct = ticketSource.getTicket();
                if (boughtProduct != null) {
                    if (!boughtProduct.getNfc().equals("hce_kitkat_nfc-a_iso-dep")) {
                        return unknownResponse;
                    }
                    value = boughtProduct.getBarcodeValue();
                }
            }
            Log.i("TicketoApdu", "Send Ticketo ticket");
            byte[] ticketBytes = value.getBytes();
            return FormatUtils.concat(ticketBytes, SW_SUCCESS);
        } else {
            return unknownResponse;
        }
    }

    @Override
    public void onDeactivated(int i) {

    }

    public static void setTicketSource(TicketSource source) {
        TicketNfcCardService.ticketSource = source;
    }


    public static abstract class TicketSource {
        public abstract BoughtProduct getTicket();
    }
}
