/*
 * Stand-in for an NFC glucose sensor (a device): a tag service whose transceive answers the
 * ISO 15693 commands the reader sends, get system information (0x2b) and read single block
 * (0x20), from a sensor memory image (memory.hex beside this file: one 8-byte block a line).
 * tag() builds the NfcV Tag that the framework would hand the app.
 */
package sensor;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SensorTagService implements INfcTag {
    private static final int BLOCK_SIZE = 8;
    private final byte[] uid;
    private final List<byte[]> blocks = new ArrayList<>();

    public SensorTagService(byte[] uid) throws IOException {
        this.uid = uid;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                SensorTagService.class.getResourceAsStream("memory.hex"), StandardCharsets.US_ASCII))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.replaceAll("#.*|\\s", "");
                if (line.isEmpty()) continue;
                byte[] b = new byte[BLOCK_SIZE];
                for (int i = 0; i < BLOCK_SIZE; i++) b[i] = (byte) Integer.parseInt(line.substring(2 * i, 2 * i + 2), 16);
                blocks.add(b);
            }
        }
    }

    public Tag tag() {
        Bundle nfcv = new Bundle();
        nfcv.putByte("respflags", (byte) 0);
        nfcv.putByte("dsfid", (byte) 0);
        Tag tag = new Tag(uid, new int[]{TagTechnology.NFC_V}, new Bundle[]{nfcv}, 1, 0, this);
        // Robolectric's shadow of NfcV.connect() only flags the technology as connected, so the
        // tag is handed over connected, as connect() would leave it with a real NFC service.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        return tag;
    }

    public TransceiveResult transceive(int handle, byte[] cmd, boolean raw) {
        byte[] out;
        if (cmd.length >= 2 && cmd[1] == 0x2b) {
            // flags, info flags, UID (LSB first), DSFID, AFI, blocks - 1, block size - 1, IC reference
            out = new byte[15];
            out[1] = 0x0f;
            for (int i = 0; i < 8; i++) out[2 + i] = uid[uid.length - 1 - i];
            out[12] = (byte) (blocks.size() - 1);
            out[13] = (byte) (BLOCK_SIZE - 1);
        } else if (cmd.length >= 3 && cmd[1] == 0x20 && (cmd[2] & 0xff) < blocks.size()) {
            out = new byte[1 + BLOCK_SIZE];
            System.arraycopy(blocks.get(cmd[2] & 0xff), 0, out, 1, BLOCK_SIZE);
        } else {
            out = new byte[]{0x01, 0x10}; // error flag, block not available
        }
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, out);
    }

    public int connect(int handle, int technology) { return 0; }
    public int reconnect(int handle) { return 0; }
    public int[] getTechList(int handle) { return new int[]{TagTechnology.NFC_V}; }
    public boolean isNdef(int handle) { return false; }
    public boolean isPresent(int handle) { return true; }
    public NdefMessage ndefRead(int handle) { return null; }
    public int ndefWrite(int handle, NdefMessage msg) { return -1; }
    public int ndefMakeReadOnly(int handle) { return -1; }
    public boolean ndefIsWritable(int handle) { return false; }
    public int formatNdef(int handle, byte[] key) { return -1; }
    public Tag rediscover(int handle) { return null; }
    public int setTimeout(int technology, int timeout) { return 0; }
    public int getTimeout(int technology) { return 0; }
    public void resetTimeouts() { }
    public boolean canMakeReadOnly(int ndefType) { return false; }
    public int getMaxTransceiveLength(int technology) { return 253; }
    public boolean getExtendedLengthApdusSupported() { return false; }
    public boolean isTagUpToDate(long cookie) { return true; }
    public IBinder asBinder() { return null; }
}
