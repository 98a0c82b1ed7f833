package net.valdeza.turunjoukkoliikenne.cards;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for a DESFire travel card held to the phone (NFC cards are devices that can't be had here). It answers
 * the native DESFire commands the app wraps in ISO 7816 APDUs (CLA 0x90): GetVersion (frames chained with 0xAF),
 * GetApplicationIDs, SelectApplication, ReadData and AdditionalFrame, from its own applications and files; status
 * is 0x91 + the DESFire code. {@link Reader} is the Robolectric shadow that puts the card in front of IsoDep.
 */
public class DesfireCardStandIn {
    private static final byte OK = 0x00, MORE = (byte) 0xAF, NO_APP = (byte) 0xA0, NO_FILE = (byte) 0xF0,
            BAD_COMMAND = 0x1C, BAD_LENGTH = 0x7E;

    /** application id -> file number -> file content */
    private final Map<Integer, Map<Integer, byte[]>> apps = new LinkedHashMap<>();
    private final Deque<byte[]> frames = new ArrayDeque<>();
    private Integer selected = null;

    public DesfireCardStandIn withFile(int aid, int fileNo, byte[] content) {
        apps.computeIfAbsent(aid, a -> new LinkedHashMap<>()).put(fileNo, content);
        return this;
    }

    public byte[] answer(byte[] apdu) {
        if (apdu.length < 5 || apdu[0] != (byte) 0x90) return status(BAD_COMMAND);
        int lc = apdu[4] & 0xff;
        if (apdu.length < 5 + lc) return status(BAD_LENGTH);
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        switch (apdu[1] & 0xff) {
            case 0x60: // GetVersion: hardware, software and production data in three frames
                frames.clear();
                frames.add(new byte[]{0x04, 0x01, 0x01, 0x01, 0x00, 0x18, 0x05});
                frames.add(new byte[]{0x04, 0x01, 0x01, 0x01, 0x04, 0x18, 0x05});
                frames.add(new byte[]{0x04, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F, 0x70, 0x12, 0x34, 0x56, 0x78, 0x21, 0x19});
                return nextFrame();
            case 0xAF:
                return frames.isEmpty() ? status(BAD_COMMAND) : nextFrame();
            case 0x6A: { // GetApplicationIDs: 3 bytes each, least significant first
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int aid : apps.keySet()) out.write(new byte[]{(byte) aid, (byte) (aid >> 8), (byte) (aid >> 16)}, 0, 3);
                return withStatus(out.toByteArray(), OK);
            }
            case 0x5A: { // SelectApplication
                if (lc != 3) return status(BAD_LENGTH);
                int aid = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16;
                if (!apps.containsKey(aid)) return status(NO_APP);
                selected = aid;
                return status(OK);
            }
            case 0xBD: { // ReadData: file, offset (3 bytes LSB first), length (3 bytes, 0 = to the end)
                if (lc != 7) return status(BAD_LENGTH);
                byte[] file = selected == null ? null : apps.get(selected).get(data[0] & 0xff);
                if (file == null) return status(NO_FILE);
                int offset = (data[1] & 0xff) | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 16;
                int length = (data[4] & 0xff) | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16;
                if (offset > file.length || offset + length > file.length) return status(BAD_LENGTH);
                return withStatus(Arrays.copyOfRange(file, offset, length == 0 ? file.length : offset + length), OK);
            }
            default:
                return status(BAD_COMMAND);
        }
    }

    private byte[] nextFrame() {
        byte[] frame = frames.poll();
        return withStatus(frame, frames.isEmpty() ? OK : MORE);
    }

    private static byte[] status(byte code) {
        return new byte[]{(byte) 0x91, code};
    }

    private static byte[] withStatus(byte[] data, byte code) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x91;
        out[data.length + 1] = code;
        return out;
    }

    /** Puts {@link #card} in front of every IsoDep the app opens. */
    @Implements(IsoDep.class)
    public static class Reader extends ShadowIsoDep {
        public static DesfireCardStandIn card;

        @Override
        @Implementation
        protected byte[] transceive(byte[] data) {
            return card.answer(data);
        }
    }
}
