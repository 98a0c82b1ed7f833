/*
 * Reads a transit card number from an NFC tag over IsoDep by sending fixed command frames.
 * readCardNumber connects, sends GET_VERSION, lists the card's application IDs, selects the
 * matching application and reads its file, decoding the number in one of two formats chosen by
 * cardType. Every exchange goes through transceive, which checks status bytes and joins replies
 * that span several frames. disconnect nulls isoDep, so after one read later calls return an empty
 * string. readCardNumber logs failures and returns an empty string instead of throwing.
 */
package app.util;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class DesfireCardReader {
    // commands and responses for foli
    private static final byte[] SELECT_FOLI_APP =          new byte[] { (byte) 0x90, 0x5A, 0x00, 0x00, 0x03, 0x00, 0x10, (byte) 0xAB, 0x00 };
    private static final byte[] FOLI_APP_ID =              new byte[] { 0x00, 0x10, (byte) 0xAB, (byte) 0x91, 0x00};

    // commands and responses for buscom
    private static final byte[] BUSCOM_PREFIX =            new byte[] { (byte) 0x92, 0x46, 0x10, 0x11, 0x16 };
    private static final byte[] BUSCOM_APP_ID =            new byte[] { 0x00, 0x4f, 0x00, (byte) 0x91, 0x00};
    private static final byte[] SELECT_BUSCOM_APP =        new byte[] { (byte) 0x90, 0x5A, 0x00, 0x00, 0x03, 0x00, 0x4f, 0x00, 0x00 };

    private static final byte[] READ_FOLI_FILE =           new byte[] { (byte) 0x90, (byte) 0xBD, 0x00, 0x00, 0x07, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final byte[] READ_BUSCOM_FILE =         new byte[] { (byte) 0x90, (byte) 0xBD, 0x00, 0x00, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final byte[] NEXT_FRAME =               new byte[] { (byte) 0x90, (byte) 0xAF, 0x00, 0x00, 0x00 };

    private static final byte[] GET_APP_IDS =              new byte[] { (byte) 0x90, 0x6A, 0x00, 0x00, 0x00 };
    private static final byte[] GET_VERSION =              new byte[] { (byte) 0x90, 0x60, 0x00, 0x00, 0x00 };

    /**
     * Set by selectApplication to "foli" or "buscom"; it stays empty when neither ID constant
     * matches.
     */
    private String cardType = "";

    /**
     * Single-byte marks compared with a reply's status: the second-to-last byte must equal
     * statusOkMark, and the last byte is statusMoreMark while more frames follow and
     * statusDoneMark at the end.
     */
    final byte[] statusOkMark    = new byte[] { (byte) 0x91 };
    final byte[] statusDoneMark  = new byte[] { 0x00 };
    final byte[] statusMoreMark  = new byte[] { (byte) 0xAF };

    /**
     * Null when the tag has no IsoDep support, and again after disconnect.
     */
    IsoDep isoDep = null;

    public DesfireCardReader(Tag tag) {
        isoDep = IsoDep.get(tag);

        if (isoDep == null) {
            Log.e("TransitDESFireNFC", "Error cannot detect NFC");
        } else {
            // Timeout in milliseconds, so 20 s for each exchange.
            isoDep.setTimeout(20 * 1000);
        }
    }

    /**
     * Logs an empty reply but returns true in every case, so openCard succeeds whenever the
     * connection does.
     */
    private boolean checkVersion() {

        try {
            byte[] msg = GET_VERSION;
            byte[] resp = transceive(msg);
            if (resp.length == 0) {
                throw(new Exception("get version failed."));
            }
        } catch (Exception e) {
            Log.e("TransitDESFireNFC", e.toString());
        }
        return true;
    }

    /**
     * Closes the connection if it is open and always drops isoDep, so this reader cannot be opened
     * again.
     */
    private boolean disconnect() {
        boolean status = false;
        try {
            if (isoDep.isConnected()) {
                isoDep.close();
            }
            status = true;
        } catch (Exception  e) {
            Log.e("TransitDESFireNFC", e.toString());
        }
        isoDep = null;
        return status;
    }

    /**
     * The whole GET_APP_IDS reply, including the trailing status pair, must equal one of the two
     * ID constants exactly. The first three bytes of each constant match the three bytes before
     * the last byte of its select command. A card that lists other or extra IDs matches neither,
     * and the method returns false.
     */
    private boolean selectApplication() {
        boolean status = false;

        try {
            byte[] msg = GET_APP_IDS;
            byte[] resp = transceive(msg);
            if (resp.length == 0) {
                throw(new Exception("Get application IDs failed."));
            }
            Log.e("TransitDESFireNFC", "Get application IDs resp: " + FormatUtils.toHex(resp));
            if (Arrays.equals(FOLI_APP_ID, resp)) {
                status = selectFoliApplication();
                if (status) {
                    cardType = "foli";
                }
            } else if (Arrays.equals(BUSCOM_APP_ID, resp)) {
                status = selectBuscomApplication();
                if (status) {
                    cardType = "buscom";
                }
            }
        } catch (Exception e) {
            Log.e("TransitDESFireNFC", e.toString());
        }

        return status;
    }

    /**
     * Returns false without trying to connect when the tag had no IsoDep; connect failures are
     * logged and give false.
     */
    private boolean openCard() {
        boolean status = false;

        if(isoDep == null) {
            return status;
        }

        try {
            if(!isoDep.isConnected()) {
                isoDep.connect();
            }
            status = checkVersion();
            if (!status) {
                throw(new Exception("Not Mifare Desfire card"));
            }
        } catch (Exception e) {
            Log.e("TransitDESFireNFC", "Exception opening tag", e);
        }
        return status;
    }

    /**
     * Takes bytes 2 to 5 of the reply, reverses their order, reads them as an unsigned hex number
     * and writes it in decimal, left-padded with zeros to at least 8 digits, then puts the hex
     * form of BUSCOM_PREFIX in front. Example: card bytes 2A 00 00 00 reverse to 00 00 00 2A,
     * which is 42 and becomes 00000042. Values up to 4294967295 can reach 10 digits.
     */
    private String readBuscomCardNumber() {
        byte[] reverse = new byte[4];
        String fourByteCrdNbrFromCard = "";

        try {
            byte[] msg = READ_BUSCOM_FILE;
            byte[] resp = transceive(msg);

            if (resp.length == 0) {
                throw(new Exception("Buscom file 0 read failed."));
            }
            new StringBuilder().append("raw data: ").append(FormatUtils.toHex(resp));
            byte[] crdNbr = new byte[4];
            System.arraycopy(resp, 2, crdNbr, 0, 4);// bytes 2..5 of file 00 are the card nbr

            int mark = 3;
            for(int index = 0; index < 4; index++) {
                reverse[index] = crdNbr[mark];
                mark--;
            }
            new StringBuilder().append("four byte crd nbr: ").append(FormatUtils.toHex(reverse));

            BigInteger fourByteCrdNfcNumber = new BigInteger(FormatUtils.toHex(reverse),
                    16);

            fourByteCrdNbrFromCard = fourByteCrdNfcNumber.toString();

            int len = fourByteCrdNbrFromCard.length();
            while (len < 8) {
                fourByteCrdNbrFromCard = "0" + fourByteCrdNbrFromCard;
                len = fourByteCrdNbrFromCard.length();
            }

            new StringBuilder().append("four byte card Nbr From Card: ")
                    .append(FormatUtils.toHex(reverse));

            fourByteCrdNbrFromCard = FormatUtils.toHex(BUSCOM_PREFIX)
                    + fourByteCrdNbrFromCard;

            new StringBuilder().append("Buscom card number: ").append(fourByteCrdNbrFromCard);
        } catch (Exception e) {
            Log.e("TransitDESFireNFC", e.toString());
        } finally {
            disconnect();
        }

        return fourByteCrdNbrFromCard;
    }

    /**
     * Drops the first byte and the last three, the final two being the status pair that transceive
     * leaves in place, and returns the rest as hex. Example: a 10-byte reply keeps bytes 1 to 6,
     * giving 12 hex digits. A reply under 4 bytes makes the array length negative, which throws
     * inside the try and yields an empty string.
     */
    private String readFoliCardNumber() {
        String cardNumber = "";

        try {
            byte[] msg = READ_FOLI_FILE;

            byte[] resp = transceive(msg);
            if (resp.length == 0) {
                throw(new Exception("Foli file read failed."));
            }

            byte[] crdNbr = new byte[resp.length - 4];
            System.arraycopy(resp, 1, crdNbr, 0, resp.length - 4);
            cardNumber = FormatUtils.toHex(crdNbr);
        } catch (Exception e) {
            Log.e("TransitDESFireNFC", e.toString());
        } finally {
            disconnect();
        }

        return cardNumber;
    }

    /**
     * transceive returns an empty array for any reply that is not ok-and-done, so a non-empty
     * reply is the only test of success.
     */
    private boolean selectBuscomApplication() {
        boolean status = false;

        try {
            byte[] msg = SELECT_BUSCOM_APP;
            byte[] resp = transceive(msg);
            if (resp.length == 0) {
                throw(new Exception("Select Buscom application failed."));
            }
            status = true;
        } catch (Exception e) {
            Log.e("TransitDESFireNFC", e.toString());
        }

        return status;
    }

    /**
     * Same test as selectBuscomApplication, for the foli application.
     */
    private boolean selectFoliApplication() {
        boolean status = false;

        try {
            byte[] msg = SELECT_FOLI_APP;
            byte[] resp = transceive(msg);
            if (resp.length == 0) {
                throw(new Exception("Select Foli application failed."));
            }
            status = true;
        } catch (Exception e) {
            Log.e("TransitDESFireNFC", e.toString());
        }

        return status;
    }

    /**
     * Sends one command and returns its data. While the last reply byte is statusMoreMark, the
     * reply minus its two status bytes is kept and NEXT_FRAME asks for the next frame. On
     * statusDoneMark the final frame is appended whole, status pair included, which is why the ID
     * constants end in those two bytes. Any other status, a first reply under 2 bytes, or an
     * IOException gives an empty array.
     */
    private byte[] transceive(byte[] msg) {
        byte[] emptyArray = new byte[0];
        String exceptionMessage = "";
        try {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            byte[] resp = isoDep.transceive(msg);
            int len = resp.length;
            if (len < 2) {
                throw(new Exception("Too short response message"));
            }
            byte[] statusCurrBytes = new byte[] { resp[len - 2] };
            if (!Arrays.equals(statusOkMark, statusCurrBytes)) {
                throw(new Exception("Not APDU Desfire response"));
            }

            statusCurrBytes = new byte[] { resp[len - 1] };
            while (Arrays.equals(statusMoreMark, statusCurrBytes)) {
                resp = Arrays.copyOf(resp, len - 2);
                outStream.write(resp);

                resp = isoDep.transceive(NEXT_FRAME);
                len = resp.length;

                statusCurrBytes = new byte[] { resp[len - 1] };
            }

            if (Arrays.equals(statusDoneMark, statusCurrBytes)) {
                resp = Arrays.copyOf(resp, len);
                outStream.write(resp);
                resp = outStream.toByteArray();
            } else {
                // The format width is twice the one-byte status length, so the status prints as
                // two hex digits.
                Log.e("TransitDESFireNFC","Foli travel card data receiving failed " + String.format("%0"+(statusCurrBytes.length<<1)+"X", new BigInteger(1, statusCurrBytes)));
                return emptyArray;
            }
            return resp;

        } catch (IOException e) {
            exceptionMessage = "Error communicating with NFC. " + e.toString();
        } catch (Exception e) {
            exceptionMessage = e.toString();
        }

        Log.e("TransitDESFireNFC", exceptionMessage);
        return emptyArray;
    }

    /**
     * Runs open, application select and the file read for the detected type, in that order. A
     * failing step throws into the catch, so the result is either the card number or an empty
     * string.
     */
    public String readCardNumber() {
        String cardNumber = "";

        try {
            if (!openCard()) {
                throw(new Exception("Open failed"));
            }

            if (!selectApplication()) {
                throw(new Exception("Foli application select failed"));
            }

            if (cardType.equals("foli")) {
                cardNumber = readFoliCardNumber();
            } else if (cardType.equals("buscom")) {
                cardNumber = readBuscomCardNumber();
            }
        } catch (Exception e) {
            Log.e("TransitDESFireNFC", e.toString());
        } finally {
            disconnect();
        }

        return cardNumber;
    }
}
