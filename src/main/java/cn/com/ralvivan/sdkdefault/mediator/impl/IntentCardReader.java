/*
 * Reads a card over Android NFC through its NfcB technology. setIntent takes the tag from a
 * discovery intent, logs any NDEF messages and connects. getFile and readFile then send commands
 * from DeviceProtocolHelper through transceive, which resends when a reply is too short. reset
 * closes the connection but keeps the tag, so hasTag stays true while isConnected turns false, and
 * later commands return null until setIntent runs again.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Parcelable;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.IOException;

public class IntentCardReader implements NfcCard {

    private NfcB nfcTag = null;

    /**
     * A null action matches none of the three and gives false.
     */
    public static boolean isCardIntent(Intent intent) {
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            return false;
        }
        return true;
    }

    public boolean hasTag() {
        return nfcTag != null;
    }

    /**
     * hasTag is checked first, so nfcTag is never dereferenced while null.
     */
    @Override
    public boolean isConnected() {
        return hasTag() && nfcTag.isConnected();
    }

    /**
     * Sends file cmdid's command, a row of DeviceProtocolHelper.READ_CARD_APDUS, to the card and
     * returns its reply. The native library calls this through OnGetFileCallBack_nfc.
     */
    @Override
    public byte[] getFile(int cmdid) throws IOException {
        byte[] reply = transceive(DeviceProtocolHelper.READ_CARD_APDUS[cmdid]);
        if (reply == null) {
            throw new IOException("nfc getFile error");
        }
        return reply;
    }

    /**
     * Reads the next block of the selected file (READ_BLOCK_COMMAND). True when the card answers
     * with status 90 00.
     */
    @Override
    public boolean readFile() {
        byte[] reply = transceive(DeviceProtocolHelper.READ_BLOCK_COMMAND);
        // No length check is needed here: transceive only returns a reply of at least two bytes,
        // so both indexes are in range.
        return reply != null && reply[reply.length - 2] == (byte) 0x90 && reply[reply.length - 1] == 0;
    }

    /**
     * Returns null when there is no tag, the tag is not connected, the card answers shorter than
     * two bytes three times, or any exception occurs, including tag loss.
     */
    public byte[] transceive(byte[] cmd) {
        if (nfcTag != null) {

            try {
                if (nfcTag.isConnected()) {

                    NfcB tag;
                    byte[] data=null;
                    int sends = 0;
                    // resend until the reply has at least two bytes, three sends at most
                    for (tag = nfcTag; ; tag = nfcTag) {
                         data = tag.transceive(cmd);
                        if (data.length >= 2) {
                            break;
                        }
                        if (++sends >= 3) {
                            return null;
                        }
                        DeviceLog.d("VENDOR.NFC_CARD_LOG", "nfc try write");
                        DeviceLog.d("VENDOR.NFC_CARD_LOG", "NFC\u5361\u8bfb\u53d6\u9519\u8bef\uff01\u91cd\u8bfb\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01" + ByteUtils.toHexString(cmd));
                    }
                    return data;

                } else {
                    return null;
                }
            } catch (Exception e) {
                // Covers I/O errors from transceive, such as a lost tag, and turns them into null.
                e.printStackTrace();
                DeviceLog.d("VENDOR.NFC_CARD_LOG", "写卡失败" + e.getMessage());
                return null;
            }
        } else {
            DeviceLog.d("VENDOR.NFC_CARD_LOG", "NFCb标签为空");
            return null;
        }
    }

    /**
     * reset is the only synchronized method in this class; an IOException on close is printed and
     * ignored.
     */
    public synchronized void reset() {
        try {
            if (nfcTag != null) {
                nfcTag.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void setIntent(Intent intent) {
        // NfcB.get returns null for a tag without NfcB support, and the method then stops without
        // connecting.
        nfcTag = NfcB.get((Tag) intent.getParcelableExtra("android.nfc.extra.TAG"));

        if (nfcTag == null) {
            return;
        }

        Parcelable[] rawMessages = intent
                .getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
        NdefMessage[] messages;
        // The messages are only logged; when none are present, one message holding a single empty
        // TNF_UNKNOWN record is built instead.
        if (rawMessages != null) {
            messages = new NdefMessage[rawMessages.length];
            for (int i = 0; i < rawMessages.length; i++) {
                messages[i] = ((NdefMessage) rawMessages[i]);
                DeviceLog.d("VENDOR.NFC_CARD_LOG",
                        "card msgs:" + messages[i] + " ");
            }
        } else {
            messages = new NdefMessage[1];
            messages[0] = new NdefMessage(new NdefRecord[]{new NdefRecord(
                    NdefRecord.TNF_UNKNOWN, new byte[0], new byte[0], new byte[0])});
        }

        try {
            if (nfcTag != null) {
                // A failed connect is logged and leaves the tag unconnected, so transceive returns
                // null until a later intent connects.
                nfcTag.connect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            DeviceLog.d("VENDOR.NFC_CARD_LOG", "connect error");
            return;
        }
    }
}
