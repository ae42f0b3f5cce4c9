/*
 * Stand-in for the phone's NFC chip: a simulated document chip behind android.nfc.tech.IsoDep, as
 * a Robolectric shadow registered in robolectric.properties. It holds one document's files, by
 * file id, and answers SELECT and READ BINARY (by short file id, by offset, and B1 for offsets over
 * 32767). It has no access control, so jmrtd reads it right after EF.COM, without BAC.
 */
package nfc.chip;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(IsoDep.class)
public class ShadowDocumentChip extends ShadowIsoDep {

    public static final int EF_COM = 0x011E;
    private static final byte[] APPLET = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    private static final byte[] OK = {(byte) 0x90, 0x00}, NOT_FOUND = {0x6A, (byte) 0x82},
            NO_CURRENT_FILE = {0x69, (byte) 0x86}, WRONG_OFFSET = {0x6B, 0x00}, UNKNOWN = {0x6D, 0x00};

    private static Map<Integer, byte[]> files = new HashMap<>();
    private byte[] current;

    /** Puts a document on the reader: its files' bytes by file id (EF.COM 011E, DG1 0101, ...). */
    public static void present(Map<Integer, byte[]> documentFiles) {
        files = new HashMap<>(documentFiles);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) {
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int le = apdu[apdu.length - 1] == 0 ? 256 : apdu[apdu.length - 1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0xA4 && p1 == 0x04) {
            return Arrays.equals(data, APPLET) ? OK : NOT_FOUND;
        } else if (ins == 0xA4) {
            current = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
            return current == null ? NOT_FOUND : OK;
        } else if (ins == 0xB0 && (p1 & 0x80) != 0) {
            current = files.get(0x0100 | (p1 & 0x1F));
            return current == null ? NOT_FOUND : read(p2, le, false);
        } else if (ins == 0xB0) {
            return read((p1 << 8) | p2, le, false);
        } else if (ins == 0xB1 && data.length > 2 && data[0] == 0x54) {
            int offset = 0;
            for (int i = 2; i < 2 + data[1]; i++) {
                offset = (offset << 8) | (data[i] & 0xFF);
            }
            return read(offset, le, true);
        }
        return UNKNOWN;
    }

    /** B1 answers wrap the bytes in a 53 data object, whose header counts against Le. */
    private byte[] read(int offset, int le, boolean wrapped) {
        if (current == null) {
            return NO_CURRENT_FILE;
        } else if (offset > current.length) {
            return WRONG_OFFSET;
        }
        int count = Math.min(current.length - offset, wrapped ? le - 3 : le);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        if (wrapped) {
            response.write(0x53);
            if (count > 127) {
                response.write(0x81);
            }
            response.write(count);
        }
        response.write(current, offset, count);
        response.write(OK, 0, 2);
        return response.toByteArray();
    }
}
