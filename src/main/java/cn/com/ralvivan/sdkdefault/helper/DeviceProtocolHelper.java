/*
 * Builds byte frames for a card reader and turns its replies into byte arrays, strings and
 * IdentityCard objects, using static methods that share no state beyond the public static fields.
 * Requests get a two-byte length in front from buildApduRequest, padFrame, addLengthPrefix or
 * buildChunk. readSerialResponse (SerialPort) and readCardResponse (CardLink) read until the count
 * matches the length readLength takes from the first two bytes, then cut the reply with
 * trimToLength. On failure both return 0xff 0xff 0xff, which isNoCardResponse detects. Check for
 * it before extractPayload, isSuccessResponse or parseIdentityCard, which read past the third byte
 * and would throw on it.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import android_serialport_api.SerialPort;

import cn.com.ralvivan.helper.CountryNameHelper;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardLink;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Has only static members and is never instantiated here, so every caller in the process shares
 * the same mutable fields below.
 */
public class DeviceProtocolHelper {
    /**
     * Public, static and mutable, so a value set by one caller is seen by every other caller.
     */
    public static int defaultMode = 1;
    public static int maxFrameSize = 80;

    public static boolean photoEnabled = true;
    public static boolean hasSam = false;

    public static final byte[] SYNC_PREFIX = new byte[]{2, 0};
    public static final byte[] ACK_PREFIX = new byte[]{0, 16};
    public static final byte[] NAK_PREFIX = new byte[]{1, 16};
    public static final byte[] STATUS_PREFIX = new byte[]{48, 16};
    public static final byte[] CMD_TYPE_PREFIX = new byte[]{(byte) 0xb2, 0};

    /**
     * Four rows of ten bytes. Row i starts with the seven bytes of row i of
     * READ_CARD_APDU_HEADERS, and BUFFER_SIZES also has four entries.
     */
    public static final byte[][] READ_CARD_APDUS = new byte[][]{
            {0, (byte) 0xa4, 0, 0, 2, 0x60, 0x11, (byte) 0x40, 1, (byte) 0xfa},
            {0, (byte) 0xa4, 0, 0, 2, 0x60, 0x12, 0, 1, (byte) 0xfa},
            {0, (byte) 0xa4, 0, 0, 2, 0x60, 0x13, 0, 4, (byte) 0xfa},
            {0, (byte) 0xa4, 0, 0, 2, 0x60, 0x21, 0, 4, (byte) 0xfa}
    };

    public static final byte[][] READ_CARD_APDU_HEADERS = new byte[][]{
            {0, (byte) 0xa4, 0, 0, 2, 0x60, 0x11},
            {0, (byte) 0xa4, 0, 0, 2, 0x60, 0x12},
            {0, (byte) 0xa4, 0, 0, 2, 0x60, 0x13},
            {0, (byte) 0xa4, 0, 0, 2, 0x60, 0x21}
    };

    public static final int[] BUFFER_SIZES = new int[]{320, 256, 1024, 1024};

    /**
     * Differs from READ_BLOCK_COMMAND only in its last byte, 80 against 0x20.
     */
    public static final byte[] INIT_COMMAND = new byte[]{
            (byte) 0x80,
            (byte) 0xb0,
            0,
            0,
            80
    };
    public static final byte[] CONFIG_COMMAND = new byte[]{
            0x0f, 0, 0x50, 0, 0, 0, 0, (byte) 0xd1,
            0x03, 0, (byte) 0x81, 0, 0x70, (byte) 0xc0, 0
    };
    public static final byte[] SET_BAUD_COMMAND = new byte[]{
            0x04, 0, 0x08, 0
    };
    public static final byte[] POLL_COMMAND = new byte[]{
            0x05, 0, 0
    };
    public static final byte[] RESET_COMMAND = new byte[]{
            0x1d, 0, 0, 0, 0, 0, 0x08, 0x01, 0x08
    };
    public static final byte[] SELECT_COMMAND = new byte[]{
            0, (byte) 0xa4, 0, 0, 2, 0x60, 0x02
    };
    public static final byte[] READ_BLOCK_COMMAND = new byte[]{
            (byte) 0x80,
            (byte) 0xb0,
            0, 0, 0x20
    };
    public static final byte[] WRITE_BLOCK_COMMAND = new byte[]{
            0, (byte) 0x84, 0, 0, 8
    };
    /**
     * Exactly 64 bytes: the seven bytes of DETECT_PREFIX followed by 57 zeros. That is the same
     * size as the frames padFrame and buildChunk produce.
     */
    public static final byte[] ERASE_COMMAND = new byte[]{
            0x07, 0x00, 0x00, (byte) 0x84, 0x00, 0x00, 0x08,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };
    public static final byte[] DETECT_PREFIX = new byte[]{
            0x07, 0x00, 0x00, (byte) 0x84, 0x00, 0x00, 0x08
    };
    /**
     * Both identity requests are 14 bytes long. They differ only at index 9 (0 against 3) and
     * index 11 (0x90 against 0xff).
     */
    public static final byte[] IDENTITY_REQUEST = new byte[]{
            0x0e, 0, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x05, 0,
            0, 0,
            (byte) 0x90, 0, 0
    };
    public static final byte[] IDENTITY_REQUEST_ALT = new byte[]{
            0x0e, 0, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x05, 0,
            3, 0,
            (byte) 0xff, 0, 0
    };
    public static final byte[] SAM_INIT_COMMAND = new byte[]{
            0, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0,
            3, 0x30, 0x01, 0x32
    };
    /**
     * Exactly 64 bytes: the 13 bytes of RECORD_PREFIX followed by 51 zeros.
     */
    public static final byte[] RECORD_COMMAND = new byte[]{
            0x0d, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04,
            0x00, 0x00, (byte) 0x41, (byte) 0x45, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    public static final byte[] RECORD_PREFIX = new byte[]{
            0x0d, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04,
            0x00, 0x00, (byte) 0x41, (byte) 0x45
    };
    public static final byte[][] READ_ICCID_APDUS = new byte[][]{
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0},
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x2f, (byte) 0xe2},
            {(byte) 0xa0, (byte) 0xb0, 0, 0, 10}
    };
    public static final byte[][] READ_IMSI_APDUS = new byte[][]{
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0},
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x7f, 0x20},
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x6f, 7},
            {(byte) 0xa0, (byte) 0xb0, 0, 0, 9}
    };
    /**
     * Same outer shape as READ_IMSI_APDUS, but the second row selects 0x7f 0xf0 instead of 0x7f
     * 0x20, and one extra command is placed before the last two rows.
     */
    public static final byte[][] READ_IMSI_7FF0_APDUS = new byte[][]{
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0},
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x7f, (byte) 0xf0},
            {(byte) 0xa0, (byte) 0xc0, 0, 0, 0x16},
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x6f, 7},
            {(byte) 0xa0, (byte) 0xb0, 0, 0, 9}
    };
    /**
     * Same bytes as the first row of every READ_ICCID, READ_IMSI and ADDRESS_APDUS table.
     */
    public static final byte[] SELECT_APDU = new byte[]{
            (byte) 0xa0,
            (byte) 0xa4,
            0, 0, 2,
            0x3f, 0
    };
    /**
     * ADDRESS_APDUS_F, ADDRESS_APDUS_G and READ_ICCID_APDUS hold the same three commands.
     */
    public static final byte[][] ADDRESS_APDUS_F = new byte[][]{
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0},
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x2f, (byte) 0xe2},
            {(byte) 0xa0, (byte) 0xb0, 0, 0, 10}
    };
    public static final byte[][] ADDRESS_APDUS_G = new byte[][]{
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0},
            {(byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x2f, (byte) 0xe2},
            {(byte) 0xa0, (byte) 0xb0, 0, 0, 10}
    };

    /**
     * Reads one length-prefixed response from the serial port. A read that throws or yields a null
     * buffer returns {-1, -1, -1}, which isNoCardResponse recognises. At most 11 further reads are
     * made.
     * If the count never matches, whatever arrived is still trimmed and returned.
     */
    public static byte[] readSerialResponse(SerialPort _serialPort) {
        new android_serialport_api.a();
        byte[] tmp = new byte[]{-1, -1, -1};
        byte[] tData = null;
        int total;
        try {
            // The buffer and byte count of the first read seed tData and total. If the call
            // throws, tData stays null and the sentinel is returned just below.
            android_serialport_api.a readResult = _serialPort.SerialPort_ReadData(_serialPort);
            tData = readResult.a;
            total = readResult.b;
        } catch (Exception e) {
            e.printStackTrace();
            total = 0;
        }
        if (tData == null) {
            return tmp;
        }
        // The expected length comes only from the first chunk's two header bytes, so a first chunk
        // shorter than two bytes gives 0.
        int nLength = readLength(tData);
        byte[] result = tData;
        int times = 0;
        while (total != nLength) {
            try {
                android_serialport_api.a readResult = _serialPort.SerialPort_ReadData(_serialPort);
                tData = readResult.a;
                total += readResult.b;
            } catch (Exception e) {
                e.printStackTrace();
                tData = null;
            }
            if (tData == null) {
                return tmp;
            }
            // Each further chunk is appended whole. Any bytes past the declared length are removed
            // later by trimToLength, not here.
            result = ByteUtils.concat(result, tData);
            times++;
            if (times > 10) {
                break;
            }
        }
        // With result still null-free at this point, trimToLength keeps the first
        // readLength(result) bytes, clamped to what actually arrived.
        byte[] response = trimToLength(result);
        DeviceLog.d("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHexString(response));
        return response;
    }

    /**
     * Compresses the bitmap to JPEG at quality 90 and returns the bytes; a null bitmap gives null.
     */
    public static byte[] bitmapToJpeg(Bitmap bmp) {
        if (bmp != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
            byte[] newData = output.toByteArray();
            // The bytes were already taken by toByteArray, so a failing close is only logged and
            // the data is still returned.
            try {
                output.close();
            } catch (Exception e) {
                DeviceLog.d("SENTER.DEVICE_LOG", "close error");
            }
            return newData;
        }
        return null;
    }

    /**
     * Wraps one command into the framed request the reader expects. The bytes are: outer length,
     * the five STX bytes, the swapped inner length, then 0x06 0x00 0xff, the command and a
     * trailing 0.
     */
    public static byte[] buildApduRequest(byte[] apdu) {
        // These five bytes equal the ones at index 2 of IDENTITY_REQUEST and RECORD_COMMAND.
        byte[] STX = new byte[]{-86, -86, -86, -106, 105};
        byte[] tail = {0};
        // For a 7-byte command such as SELECT_APDU, inner is 3 + 7 + 1 = 11 bytes.
        byte[] inner = ByteUtils.concat(new byte[]{0x06, 0x00, -1},
                ByteUtils.concat(apdu, tail));
        byte[] len = ByteUtils.shortToBytes(inner.length);
        byte[] header = ByteUtils.concat(len, inner);
        // the inner length is sent with its two bytes swapped
        header[0] = header[1];
        header[1] = len[0];
        // packet is STX (5) + two length bytes + inner, so 5 + 2 + 11 = 18 bytes in the 7-byte
        // example.
        final byte[] packet = ByteUtils.concat(STX, header);
        // The outer prefix is packet.length + 2, which counts its own two bytes. 18 + 2 = 20
        // equals the length of toSend, the same rule trimToLength applies when cutting replies.
        byte[] toSend = ByteUtils.concat(ByteUtils.shortToBytes(packet.length + 2), packet);
        DeviceLog.d("SENTER.DEVICE_LOG", "请求:" + ByteUtils.toHexString(toSend));
        return toSend;
    }

    /**
     * Same gathering as readSerialResponse but over a CardLink into one fixed 1600-byte buffer. A
     * first read of -1, a later read of zero or less, or a read that would overflow the 1600 bytes
     * all give the 0xff 0xff 0xff sentinel.
     */
    public static byte[] readCardResponse(CardLink link) {
        byte[] tmp = new byte[1600];
        byte[] tData = new byte[1600];
        byte[] vData = new byte[]{-1, -1, -1};
        int readBytes = link.read(tData, 0, 1600);
        if (readBytes == -1) {
            return vData;
        }
        // Taking the length from a trimmed copy gives the same header value as tData itself
        // whenever that value is between 2 and 1600.
        byte[] forwardBuffer = trimToLength(tData);
        int totalLength = readLength(forwardBuffer);
        int total = readBytes;
        System.arraycopy(forwardBuffer, 0, tData, 0, Math.min(readBytes, forwardBuffer.length));
        int readTimes = 0;
        while (total != totalLength) {
            readBytes = link.read(tmp, 0, 1600);
            // tData.length - total is the room left in the buffer. A chunk that does not fit is
            // rejected instead of being cut.
            if (readBytes <= 0 || readBytes > tData.length - total) {
                return vData;
            }
            // Later chunks are placed right after the bytes already counted, so tData grows in the
            // order the chunks arrive.
            System.arraycopy(tmp, 0, tData, total, readBytes);
            total += readBytes;
            readTimes++;
            // Stops after 11 further reads even if total never equals totalLength; the buffer is
            // then cut to the header length as usual.
            if (readTimes > 10) {
                break;
            }
        }
        DeviceLog.d("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.toHexString(trimToLength(tData)));
        return trimToLength(tData);
    }

    /**
     * The two leading bytes are combined by ByteUtils.bytesToShort, so their byte order is
     * whatever that helper uses. The value counts the two header bytes too, as padFrame and
     * addLengthPrefix write it. Null or arrays shorter than 2 give 0.
     */
    public static int readLength(byte[] _data) {
        if ((_data == null) || (_data.length < 2)) {
            return 0;
        } else {
            return ByteUtils.bytesToShort(new byte[]{_data[0], _data[1]});
        }
    }

    /**
     * Returns a new array holding the first readLength bytes. Only null input returns null.
     */
    public static byte[] trimToLength(byte[] _data) {
        byte[] tmp;
        if (_data == null) {
            return null;
        }
        int length = readLength(_data);
        // Clamps the length into 0..data.length. A header claiming 300 on a 120-byte array gives
        // 120 bytes, and a negative value gives an empty array.
        length = Math.max(0, Math.min(length, _data.length));
        tmp = new byte[length];
        System.arraycopy(_data, 0, tmp, 0, length);
        return tmp;
    }

    /**
     * Builds a fixed 64-byte frame: a little-endian length of request + 2, the request, then
     * zeros. For the 9-byte RESET_COMMAND the frame starts 0x0b 0x00, then the 9 bytes, then 53
     * zeros. Requests longer than 62 bytes do not fit, and System.arraycopy throws.
     */
    public static byte[] padFrame(byte[] _bRequest) {
        DeviceLog.d("SENTER.DEVICE_LOG", "填充前:" + ByteUtils.toHexString(_bRequest));
        byte[] res = new byte[64];
        int dataLength = 0;
        short packet_length;
        byte[] length_byte;
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The short cast wraps for requests longer than 32765 bytes, although padFrame fails well
        // before that on its 64-byte array.
        packet_length = (short) (_bRequest.length + 2);
        bb.putShort(packet_length);
        length_byte = bb.array();
        res[dataLength++] = length_byte[0];
        res[dataLength++] = length_byte[1];
        System.arraycopy(_bRequest, 0, res, dataLength, _bRequest.length);
        DeviceLog.d("SENTER.DEVICE_LOG", "填充后:" + ByteUtils.toHexString(res));
        return res;
    }

    /**
     * Same little-endian header as padFrame but without padding, so the result is exactly two
     * bytes longer. The 3-byte POLL_COMMAND becomes 0x05 0x00 0x05 0x00 0x00.
     */
    public static byte[] addLengthPrefix(byte[] _bRequest) {
        byte[] res;
        res = new byte[2 + _bRequest.length];
        int dataLength = 0;
        short packet_length;
        byte[] length_byte;
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        packet_length = (short) (_bRequest.length + 2);
        bb.putShort(packet_length);
        length_byte = bb.array();
        res[dataLength++] = length_byte[0];
        res[dataLength++] = length_byte[1];
        System.arraycopy(_bRequest, 0, res, dataLength, _bRequest.length);
        return res;
    }

    /**
     * Cuts one 64-byte frame from a long request: fixed bytes 64 and 0, then up to 62 request
     * bytes starting at index i, then zeros. Calling it with i = 0, 62, 124 covers a 150-byte
     * request, the last frame carrying 26 bytes and 36 zeros.
     */
    public static byte[] buildChunk(byte[] _bRequest, int i) {
        byte[] res = new byte[64];
        Arrays.fill(res, (byte) 0);
        int pos = 0;
        res[pos++] = 64;
        res[pos++] = 0;
        // If i is at or past the end, DataMax is zero or negative and the loop copies nothing,
        // leaving only the two header bytes.
        int DataMax = _bRequest.length - i;
        if (DataMax >= 62) {
            DataMax = 62;
        }
        for (int j = 0; j < DataMax; j++) {
            res[j + pos] = _bRequest[j + i];
        }
        DeviceLog.d("SENTER.DEVICE_LOG", "结束:" + ByteUtils.toHexString(res));
        return res;
    }

    /**
     * Matches only the exact three-byte sentinel that readSerialResponse and readCardResponse
     * return on failure. The array must not be null, since its length is read directly.
     */
    public static boolean isNoCardResponse(byte[] bResponse) {
        if ((bResponse.length == 3)
                && (bResponse[0] == (byte) 0xff)
                && (bResponse[1] == (byte) 0xff)
                && (bResponse[2] == (byte) 0xff)) {
            return true;
        }
        return false;
    }

    /**
     * Bytes 4 to 7 give a length through ByteUtils.bytesToInt, and the payload starts at index 8.
     * Arrays shorter than 8 bytes throw.
     */
    public static byte[] extractPayload(byte[] data) {

        byte[] data_lenbyte;
        data_lenbyte = new byte[]{data[4], data[5], data[6], data[7]};
        int data_length = ByteUtils.bytesToInt(data_lenbyte);
        // The declared length is capped to what the array holds: a 20-byte array declaring 50
        // yields 12 bytes.
        if (data_length > data.length - 8) {
            data_length = data.length - 8;
        }
        // A zero or negative declared length returns null rather than an empty array.
        if (data_length > 0) {
            data_lenbyte = new byte[data_length];
            System.arraycopy(data, 8, data_lenbyte, 0, data_length);
            return data_lenbyte;
        } else {
            return null;
        }
    }

    /**
     * Decodes the body of a length-prefixed reply into a digit string. It returns an empty string
     * if the declared length is below 4, exceeds the array, or the two bytes ending the declared
     * frame are not 0x90 0x00.
     */
    public static String parseCcid(byte[] _Response) {
        String strCCID = "";
        int nBegin = 0;
        int total_length;
        byte[] Bccid;
        total_length = ByteUtils.bytesToShort(new byte[]{_Response[nBegin++], _Response[nBegin++]});
        if (total_length < nBegin + 2 || total_length > _Response.length) {
            return strCCID;
        }
        // The body lies between the two header bytes and the two status bytes. A declared length
        // of 14 gives the 10 bytes at indexes 2 to 11, with the status at 12 and 13.
        Bccid = Arrays.copyOfRange(_Response, nBegin, total_length - 2);
        DeviceLog.d("SENTER.DEVICE_LOG", "bccid:" + ByteUtils.toHexString(Bccid));
        if (_Response[total_length - 2] == (byte) 0x90 && _Response[total_length - 1] == 0x00) {
            for (int i = 0; i < Bccid.length; i++) {
                String ss = String.format("%02X", Bccid[i]);
                // the two hex digits of each byte are swapped
                String sss = ss.substring(1, 2) + ss.substring(0, 1);
                // Byte 0x12 becomes "21" and 0x34 becomes "43", so those two bytes yield "2143".
                // Ten body bytes give 20 characters.
                strCCID = strCCID + sss;
            }
        }
        DeviceLog.d("SENTER.DEVICE_LOG", "strCCID:" + strCCID);
        return strCCID;
    }

    /**
     * Produces the same result as trimToLength, clamping the header length into 0..length, but
     * logs the trimmed bytes and the length with it. Arrays shorter than 2 bytes throw here,
     * whereas readLength would have returned 0.
     */
    public static byte[] logWriteResponse(byte[] _bResponse) {
        if (_bResponse == null) {
            return null;
        }
        int total_length;
        byte[] response;
        total_length = ByteUtils.bytesToShort(new byte[]{_bResponse[0], _bResponse[1]});
        total_length = Math.max(0, Math.min(total_length, _bResponse.length));
        response = new byte[total_length];
        System.arraycopy(_bResponse, 0, response, 0, total_length);
        DeviceLog.d("写卡返回,去0: ", ByteUtils.toHexString(response) + String.format("total_length=%d", total_length));
        return response;
    }

    /**
     * Index 262 must exist, so data needs at least 263 bytes. In the new layout that byte is where
     * the type field begins, which is how the two layouts are told apart.
     */
    public static IdentityCard parseIdentityCard(byte[] data) {
        IdentityCard card = null;
        if (data[262] == 0x49) {
            card = parseNewIdentityCard(data);
        } else {
            card = parseOldIdentityCard(data);
        }
        return card;
    }

    /**
     * Fields are read at fixed offsets as UTF-16LE: English name 14, sex 134, number 136,
     * nationality 166, name 172, start date 202, end date 218, birthday 234, version 250, issuer
     * 254, type 262, ending at 264. No field is trimmed, so padding bytes stay in the strings.
     */
    public static IdentityCard parseNewIdentityCard(byte[] _bResponse) {
        IdentityCard card = new IdentityCard();
        byte[] data = _bResponse;
        String strTmp = ""; // 临时变量
        byte[] bTmp; // 临时变量
        int nBegin = 14; // 读取起始位置(英文姓名起始在数据流14位置,性别起始在数据流134位置...依此类推)
        // 提取英文姓名 120 Bytes
        bTmp = new byte[120];
        for (int i = 0; i < 120; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 120;
        DeviceLog.d("en姓名:", ByteUtils.toHexString(bTmp));
        try {
            // The catch never fires, because every Java platform must support UTF-16LE. Were it to
            // fire, strTmp would keep its previous value.
            strTmp = new String(bTmp, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("enname", strTmp);
        card.enname = strTmp;
        // 提取性别 2 Bytes
        bTmp = new byte[2];
        for (int i = 0; i < 2; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 2;
        DeviceLog.d("性别:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");
            // "1" maps to 男 and every other number to 女. Text that is not a number throws
            // NumberFormatException, which this method does not catch.
            if (Integer.parseInt(strTmp) == 1) {
                strTmp = "男";
            } else {
                strTmp = "女";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.sex = strTmp;

        // 提取号码 30 Bytes
        bTmp = new byte[30];
        for (int i = 0; i < 30; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 30;
        DeviceLog.d("号码:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.number = strTmp;

        // 提取国籍 6 Bytes
        bTmp = new byte[6];
        for (int i = 0; i < 6; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 6;
        DeviceLog.d("国籍:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        // Stored as the raw code, a slash, and the name CountryNameHelper returns for the
        // lower-cased code.
        card.ehtnic = strTmp + "/" + CountryNameHelper.getInstance().getCountryName(strTmp.toLowerCase());

        // 读姓名 30 Bytes
        bTmp = new byte[30];
        for (int i = 0; i < 30; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 30;
        DeviceLog.d("姓名:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.name = strTmp;
        bTmp = new byte[16];
        for (int i = 0; i < 16; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 16;
        DeviceLog.d("有效日期开始:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.startDate = strTmp;
        bTmp = new byte[16];
        for (int i = 0; i < 16; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 16;
        DeviceLog.d("有效日期结束:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.endDate = strTmp;
        bTmp = new byte[16];
        for (int i = 0; i < 16; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 16;
        DeviceLog.d("出生日期:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.birthday = strTmp;
        bTmp = new byte[4];
        for (int i = 0; i < 4; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 4;
        DeviceLog.d("证件版本号:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.version = strTmp;

        bTmp = new byte[8];
        for (int i = 0; i < 8; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 8;
        DeviceLog.d("发证机关:", ByteUtils.toHexString(bTmp));
        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.signedBy = strTmp;

        // nBegin is not advanced after this last field, since nothing follows it.
        bTmp = new byte[2];
        for (int i = 0; i < 2; i++)
            bTmp[i] = data[nBegin + i];
        DeviceLog.d("type:", ByteUtils.toHexString(bTmp));
        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.type = strTmp;
        return card;
    }

    /**
     * Fields are read at fixed offsets as UTF-16LE: name 14, sex 44, ethnicity 46, birthday 50,
     * address 66, number 136, issuer 172, start date 202, end date 218, ending at 234. As in the
     * new layout, strings keep any padding, and a non-numeric sex or ethnicity field throws
     * NumberFormatException.
     */
    public static IdentityCard parseOldIdentityCard(byte[] _Response) {
        IdentityCard card = new IdentityCard();
        String strTmp = ""; // 临时变量
        byte[] bTmp; // 临时变量
        int nBegin = 14; // 读取起始位置(姓名起始在数据流14位置,性别起始在数据流44位置...依此类推)
        // 提取姓名 30 Bytes

        byte[] data = _Response;

        bTmp = new byte[30];
        for (int i = 0; i < 30; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 30;
        DeviceLog.d("姓名:", ByteUtils.toHexString(bTmp));
        try {
            strTmp = new String(bTmp, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.name = strTmp;

        // 提取性别 2 Bytes
        bTmp = new byte[2];
        for (int i = 0; i < 2; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 2;
        DeviceLog.d("性别:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");
            if (Integer.parseInt(strTmp) == 1) {
                strTmp = "男";
            } else {
                strTmp = "女";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.sex = strTmp;

        // 提取民族 4 Bytes
        bTmp = new byte[4];
        for (int i = 0; i < 4; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 4;
        DeviceLog.d("民族:", ByteUtils.toHexString(bTmp));
        try {
            // The 4 bytes give two UTF-16LE characters, so "01" parses to 1 and selects the first
            // entry. Codes 1 to 56, 59, 97 and 98 have names, and any other number gives an empty
            // string.
            strTmp = new String(bTmp, "UTF-16LE");
            int nTmp = Integer.parseInt(strTmp);
            switch (nTmp) {
                case 1:
                    strTmp = "汉"; // 汉
                    break;
                case 2:
                    strTmp = "蒙古"; // 蒙古
                    break;
                case 3:
                    strTmp = "回"; // 回
                    break;
                case 4:
                    strTmp = "藏"; // 藏
                    break;
                case 5:
                    strTmp = "维吾尔"; // 维吾尔
                    break;
                case 6:
                    strTmp = "苗"; // 苗
                    break;
                case 7:
                    strTmp = "彝"; // 彝
                    break;
                case 8:
                    strTmp = "壮"; // 壮
                    break;
                case 9:
                    strTmp = "布依"; // 布依
                    break;
                case 10:
                    strTmp = "朝鲜"; // 朝鲜
                    break;
                case 11:
                    strTmp = "满"; // 满
                    break;
                case 12:
                    strTmp = "侗"; // 侗
                    break;
                case 13:
                    strTmp = "瑶"; // 瑶
                    break;
                case 14:
                    strTmp = "白"; // 白
                    break;
                case 15:
                    strTmp = "土家"; // 土家
                    break;
                case 16:
                    strTmp = "哈尼"; // 哈尼
                    break;
                case 17:
                    strTmp = "哈萨克"; // 哈萨克
                    break;
                case 18:
                    strTmp = "傣"; // 傣
                    break;
                case 19:
                    strTmp = "黎"; // 黎
                    break;
                case 20:
                    strTmp = "傈僳"; // 傈僳
                    break;
                case 21:
                    strTmp = "佤"; // 佤
                    break;
                case 22:
                    strTmp = "畲"; // 畲
                    break;
                case 23:
                    strTmp = "高山"; // 高山
                    break;
                case 24:
                    strTmp = "拉祜"; // 拉祜
                    break;
                case 25:
                    strTmp = "水"; // 水
                    break;
                case 26:
                    strTmp = "东乡"; // 东乡
                    break;
                case 27:
                    strTmp = "纳西"; // 纳西
                    break;
                case 28:
                    strTmp = "景颇"; // 景颇
                    break;
                case 29:
                    strTmp = "柯尔克孜"; // 柯尔克孜
                    break;
                case 30:
                    strTmp = "土"; // 土
                    break;
                case 31:
                    strTmp = "达斡尔"; // 达斡尔
                    break;
                case 32:
                    strTmp = "仫佬"; // 仫佬
                    break;
                case 33:
                    strTmp = "羌"; // 羌
                    break;
                case 34:
                    strTmp = "布朗"; // 布朗
                    break;
                case 35:
                    strTmp = "撒拉"; // 撒拉
                    break;
                case 36:
                    strTmp = "毛南"; // 毛南
                    break;
                case 37:
                    strTmp = "仡佬"; // 仡佬
                    break;
                case 38:
                    strTmp = "锡伯"; // 锡伯
                    break;
                case 39:
                    strTmp = "阿昌"; // 阿昌
                    break;
                case 40:
                    strTmp = "普米"; // 普米
                    break;
                case 41:
                    strTmp = "塔吉克"; // 塔吉克
                    break;
                case 42:
                    strTmp = "怒"; // 怒
                    break;
                case 43:
                    strTmp = "乌孜别克"; // 乌孜别克
                    break;
                case 44:
                    strTmp = "俄罗斯"; // 俄罗斯
                    break;
                case 45:
                    strTmp = "鄂温克"; // 鄂温克
                    break;
                case 46:
                    strTmp = "德昂"; // 德昂
                    break;
                case 47:
                    strTmp = "保安"; // 保安
                    break;
                case 48:
                    strTmp = "裕固"; // 裕固
                    break;
                case 49:
                    strTmp = "京"; // 京
                    break;
                case 50:
                    strTmp = "塔塔尔"; // 塔塔尔
                    break;
                case 51:
                    strTmp = "独龙"; // 独龙
                    break;
                case 52:
                    strTmp = "鄂伦春"; // 鄂伦春
                    break;
                case 53:
                    strTmp = "赫哲"; // 赫哲
                    break;
                case 54:
                    strTmp = "门巴"; // 门巴
                    break;
                case 55:
                    strTmp = "珞巴"; // 珞巴
                    break;
                case 56:
                    strTmp = "基诺"; // 基诺
                    break;
                case 59:
                    strTmp = "穿青人"; // 穿青人
                    break;
                case 97:
                    strTmp = "其他"; // 其他
                    break;
                case 98:
                    strTmp = "外国血统中国籍人士"; // 外国血统中国籍人士
                    break;
                default:
                    strTmp = "";
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DeviceLog.d("Nfclogic", strTmp);
        card.ehtnic = strTmp;

        // 提取出生日期 16 Bytes
        bTmp = new byte[16];
        for (int i = 0; i < 16; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 16;
        DeviceLog.d("出生日期:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.birthday = strTmp;

        // 提取地址 70 Bytes
        bTmp = new byte[70];
        for (int i = 0; i < 70; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 70;
        DeviceLog.d("地址:", ByteUtils.toHexString(bTmp));
        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.address = strTmp;
        // 提取号码 36 Bytes
        bTmp = new byte[36];
        for (int i = 0; i < 36; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 36;
        DeviceLog.d("号码:", ByteUtils.toHexString(bTmp));

        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.number = strTmp;
        // 提取发证机关 30 Bytes
        bTmp = new byte[30];
        for (int i = 0; i < 30; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 30;
        DeviceLog.d("发证机关:", ByteUtils.toHexString(bTmp));
        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DeviceLog.d("Nfclogic", strTmp);
        card.signedBy = strTmp;
        // 提取有效期起始日 16 Bytes
        bTmp = new byte[16];
        for (int i = 0; i < 16; i++)
            bTmp[i] = data[nBegin + i];
        nBegin += 16;
        DeviceLog.d("有效日期开始:", ByteUtils.toHexString(bTmp));
        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DeviceLog.d("Nfclogic", strTmp);
        card.startDate = strTmp;
        // 提取有效期结束日 16 Bytes
        bTmp = new byte[16];
        for (int i = 0; i < 16; i++)
            bTmp[i] = data[nBegin + i];
        DeviceLog.d("有效日期结束:", ByteUtils.toHexString(bTmp));
        try {
            strTmp = new String(bTmp, "UTF-16LE");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        DeviceLog.d("Nfclogic", strTmp);
        card.endDate = strTmp;
        return card;
    }

    /**
     * Accepts 0x01 0x90 at indexes 2 and 3, or at indexes 0 and 1. Indexes 2 and 3 are tested
     * first, so arrays shorter than 4 bytes throw even if the first pair would match.
     */
    public static boolean isSuccessResponse(byte[] _bResponse) {
        if (((_bResponse[2] == (byte) 0x01) && (_bResponse[3] == (byte) 0x90))
                || ((_bResponse[0] == (byte) 0x01) && (_bResponse[1] == (byte) 0x90))) {
            return true;
        }
        return false;
    }

    /**
     * The length comes from data[1] and data[2] in little-endian order. The result holds
     * total_length - 2 bytes, and a negative length gives an empty array. The chunk count is
     * rounded up over 64-byte slots: a total_length of 200 gives 200 / 64 = 3 remainder 8, so 4
     * chunks.
     */
    public static byte[] reassemblePayload(byte[] data) {
        // Byte 0 is skipped; the length sits in bytes 1 and 2 and the data starts at index 3.
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(data[1]);
        bb.put(data[2]);
        short total_length = bb.getShort(0);
        int transmitTime = total_length / 64;
        if (total_length % 64 > 0) {

            transmitTime++;
        }
        // look for a following frame that starts with five 0xAA or five 0xBB bytes; 0 when none
        int offset = total_length + transmitTime + 1;
        // The search starts just past where the chunked data would end. For a length of 200 with 4
        // chunks it begins at 200 + 4 + 1 = 205 and moves forward until a marker is found or fewer
        // than 5 bytes remain.
        while (true) {
            if (offset < 0 || offset + 5 > data.length) {
                offset = 0;
                break;
            }
            if ((data[offset] == (byte) 0xaa && data[offset + 1] == (byte) 0xaa && data[offset + 2] == (byte) 0xaa && data[offset + 3] == (byte) 0xaa && data[offset + 4] == (byte) 0xaa)
                    || (data[offset] == (byte) 0xbb && data[offset + 1] == (byte) 0xbb && data[offset + 2] == (byte) 0xbb && data[offset + 3] == (byte) 0xbb && data[offset + 4] == (byte) 0xbb)) {
                break;
            }
            offset++;
        }
        if (offset != 0) {
            // A marker found at offset 205 recomputes the chunk count as 205 / 65 = 3 remainder
            // 10, so 4 chunks.
            transmitTime = offset / 65;
            if (offset % 65 > 0) {
                transmitTime++;
            }
        }

        int TotalDataLength = Math.max(total_length - 2, 0);

        // Copying stops when resp is full or data runs out, whichever comes first, so a short
        // input leaves trailing zeros in resp.
        byte[] resp = new byte[TotalDataLength];
        int respIndex = 0;
        int dataIndex = 3;
        // the first chunk carries 62 data bytes, the following ones 64; one byte is skipped between chunks
        for (int index = 0; index < transmitTime; index++) {
            // For a length of 200, resp holds 198 bytes. They are copied from indexes 3 to 64, 66
            // to 129, 131 to 194 and 196 to 203, which is 62 + 64 + 64 + 8 bytes. Indexes 65, 130
            // and 195 are skipped.
            if (index == 0) {
                int ii = 0;
                while (ii < 62 && respIndex != TotalDataLength && dataIndex < data.length) {
                    resp[respIndex] = data[dataIndex];
                    ii++;
                    respIndex++;
                    dataIndex++;
                }
            } else {
                int ii = 0;
                while (ii < 64 && respIndex != TotalDataLength && dataIndex < data.length) {
                    resp[respIndex] = data[dataIndex];
                    ii++;
                    respIndex++;
                    dataIndex++;
                }
            }
            dataIndex++;
        }
        // When a marker was found, everything from it to the end of data is appended unchanged
        // after the reassembled bytes.
        if ((offset != 0) && (transmitTime + offset < data.length)) {
            resp = ByteUtils.concat(resp, Arrays.copyOfRange(data, offset, data.length));
        }
        return resp;
    }

}
