/*
 * Drives a USB OTG identity-card reader from a background HandlerThread whose handler runs each
 * step of a read one after another. openUsbDevice finds the reader and binds it to the native
 * otgnetcomm link. startReading gathers phone identifiers and calls connectServer, then blocks in
 * buildResultJson, polling the volatile resultCode and the finished flag that handler messages
 * set. onCardData splits the card record and posts the card. The photo then comes either from
 * local WLT decoding in mode 0 or over a SecureChannel that answers in onResult. Failure messages
 * count down the shared static retryCount before giving up and notifying the caller's callback
 * Handler.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.otgnetcomm;

import cn.com.ralvivan.sdkdefault.listener.CardResultListener;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;
import cn.com.ralvivan.sdkdefault.nfc.SecureChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CardResultListener so that the SecureChannel opened in onCardData can hand the photo
 * reply back through onResult.
 */
public class CardReaderThread extends HandlerThread implements CardResultListener {
    /**
     * Static, so every instance shares one retry budget. Each failure message decrements it, and a
     * retry happens only while it stays at or above zero. Starting from the 0 that startReading
     * and reconnect set, the first failure turns it into -1 and ends the read.
     */
    private static int retryCount;
    /**
     * Volatile because the constructor, on the caller's thread, spins until onLooperPrepared
     * assigns it on this thread. Every message posted through it runs on this thread.
     */
    private volatile Handler messageHandler;
    private UsbCardChannel device = null;
    private int stage = 0;
    private Handler callback;
    private Context context;
    private String samId = "";
    private boolean reconnecting = false;
    /**
     * Collects one read's fields from the card and photo messages; buildResultJson serializes it
     * once finished is set.
     */
    private IdentityCardZ cardInfo = new IdentityCardZ();
    /**
     * Set true only by a photo message that arrives while resultCode is not 5; buildResultJson's
     * wait loop ends on it.
     */
    private boolean finished = false;
    /**
     * Outcome read by the polling caller: -2 while startReading waits, 0 for success, 1 when the
     * card type is unreadable or the reader reports error 2, 2 for a read failure after retries,
     * -1 for a server connection failure, 5 for a photo failure.
     */
    private volatile int resultCode = 0;
    private volatile int status = 0;
    private String simSerial = "";
    private String imei = "";
    private String serverHost;
    private String serverKey = "";
    private int serverPort;
    private otgnetcomm netComm = null;
    /**
     * Raw card type string from the reader; connectServer upper-cases it and getCardCode cuts it.
     */
    String cardCode = "";
    private OTGCardReader.READER_STATUS readerStatus;
    private SecureChannel secureChannel = null;
    private String resultJson;

    public String getServerHost() {
        return serverHost;
    }

    /**
     * Returns the text after the first underscore, or failing that after the first space. When
     * neither occurs, indexOf gives -1, the index becomes 0 and the whole code is returned. For
     * example "ABC_12" gives "12" and "XY 7" gives "7"; an empty code gives an empty string. The
     * underscore is checked first even when a space comes earlier.
     */
    public String getCardCode() {
        String respStr = "";
        if (cardCode.length() > 0) {
            int index = cardCode.indexOf("_") + 1;
            if (index <= 0) {
                index = cardCode.indexOf(" ") + 1;
            }
            if (index >= 0) {
                respStr = cardCode.substring(index, cardCode.length());
            }
        }
        return respStr;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setReaderStatus(OTGCardReader.READER_STATUS readerStatus) {
        this.readerStatus = readerStatus;
    }

    /**
     * Starts the thread at once and yields until onLooperPrepared has built messageHandler, so
     * messages can be posted as soon as construction returns. It then creates the native link and
     * gives it the JNI environment, which releaseNetComm later frees.
     */
    public CardReaderThread(Handler callback, Context context) {
        super("NFCDevice Handler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        this.callback = callback;
        this.context = context;
        super.start();
        // onLooperPrepared makes this instance's handler on the new thread: wait for it.
        while (messageHandler == null) {
            Thread.yield();
        }
        netComm = new otgnetcomm();
        DeviceLog.debug("SENTER.STAGE_LOG","register 2");
        netComm.setJNIEnv();
    }

    /**
     * Called on the handler thread from the card message when defaultMode is 0. It writes the WLT
     * photo bytes to image.wlt in the app's files and has DecodeWlt convert them to image.bmp. The
     * JPEG is posted as a photo message, which is handled after the current card message returns.
     * Both temporary files are deleted on the non-exception path.
     */
    private void decodeImage(byte[] avatar) {
        Bitmap bmp = null;
        // Photo data shorter than 1024 bytes, or none at all, marks a photo failure without
        // posting any photo message, so buildResultJson returns code 5 instead of waiting.
        if (avatar == null || avatar.length < 1024) {
            resultCode = 5;
            return;
        }
        File outputWlt = context.getFileStreamPath("image.wlt");
        File outputBmp = context.getFileStreamPath("image.bmp");
        String wltfile = outputWlt.getAbsolutePath();
        String bmpfile = outputBmp.getAbsolutePath();
        FileOutputStream fos = null;
        DecodeWlt decodeWlt = new DecodeWlt();
        try {
            fos = new FileOutputStream(wltfile);
            fos.write(avatar);
            fos.close();
            // Only a positive decoder result counts as success; zero or a negative result sets
            // resultCode 5 and posts nothing.
            int result = decodeWlt.Wlt2Bmp(wltfile, bmpfile);
            try {
                // Fixed one-second pause on the handler thread before the bitmap file is read;
                // every other queued message waits behind it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            DeviceLog.info("result", "" + result);
            if (result > 0) {
                bmp = BitmapFactory.decodeFile(bmpfile);
                byte[] jpeg = DeviceProtocolHelper.bitmapToJpeg(bmp);
                Message message = new Message();
                message.what = 40000004;
                message.obj = jpeg;
                messageHandler.sendMessage(message);
            } else {
                resultCode = 5;
            }

            File f1 = new File(wltfile);
            if (f1.isFile() && f1.exists()) {
                //删除单个文件
                boolean flag = f1.delete();
                DeviceLog.debug("SENTER.DEVICE_LOG",flag? "" : "");
            }

            File f2 = new File(bmpfile);
            if (f2.isFile() && f2.exists()) {
                //删除单个文件
                boolean flag = f2.delete();
                DeviceLog.debug("SENTER.DEVICE_LOG",flag? "" : "");
            }

        } catch (Exception e) {
            // Any exception, such as a file or decoder error, posts a 1024-byte all-zero photo
            // with resultCode 5, so the caller still gets a photo message while the read stays
            // failed.
            resultCode = 5;
            byte[] nullAvatar = new byte[1024];
            Arrays.fill(nullAvatar, (byte) 0);
            Message message = new Message();
            message.what = 40000004;
            message.obj = nullAvatar;
            if(messageHandler != null)
                messageHandler.sendMessage(message);
        } finally {
            try {
                // Closes the stream again in case the write threw before the first close; on the
                // normal path it was already closed before decoding.
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
                // ignored
            }
        }
    }

    /**
     * Shared entry point for the first connection and for every retry started by the handler.
     */
    private void startConnecting() {
        connectServer();
    }

    /**
     * Closes and drops the USB channel, ignoring close errors. It does nothing when device is
     * already null, so several exit paths can call it in turn.
     */
    private void releaseDevice() {
        try {
            if(device != null)
                device.close();
        } catch (Exception e) {
            DeviceLog.debug("SENTER.STAGE_LOG","");
        }
        device = null;
    }

    /**
     * Synchronized because it runs on the caller's thread from startReading or reconnect and on
     * the handler thread during retries. It needs a device opened by openUsbDevice. It reports by
     * message: 10000001 on a first connection, nothing on a successful reconnect, 90000001 on
     * refusal or exception, and 90000008 when the reader gives no card type.
     */
    private synchronized void connectServer() {
        cardCode = device.readCardType();
        if (cardCode == null) {
            messageHandler.sendEmptyMessage(90000008);
            return;
        }

        // The length prefix from ByteUtils.shortToBytes and the payload both use the original-case
        // bytes. For "abc", the length 3 comes first and then the three bytes; the upper-casing
        // below affects only the type checks and getCardCode.
        byte cardtypes[] = cardCode.getBytes();
        int cardlen = cardtypes.length;
        byte cardLenArray[] = ByteUtils.shortToBytes(cardlen);
        DeviceLog.debug("SENTER.STAGE_LOG", cardCode);
        cardCode = cardCode.toUpperCase();
        // Sets static DeviceProtocolHelper state that every user of that helper sees. The first
        // branch sets frame size 80 without SAM, the second 250 with SAM, and the last 250 without
        // SAM. hasSam is also passed to Connect below.
        if (cardCode.contains("710__") || cardCode.contains("") || cardCode.contains("") ||
                cardCode.contains("") || cardCode.contains("") || cardCode.contains("") ||
                cardCode.contains("")) {
            DeviceProtocolHelper.maxFrameSize = 80;
            DeviceProtocolHelper.hasSam = false;
        } else if (!cardCode.contains("")){
            DeviceProtocolHelper.maxFrameSize = 250;
            DeviceProtocolHelper.hasSam = true;
        } else {
            DeviceProtocolHelper.maxFrameSize = 250;
            DeviceProtocolHelper.hasSam = false;
        }
        byte cardcode[] = ByteUtils.concat(cardLenArray, cardtypes);

        try {
            if(netComm.Connect(serverHost, serverPort, imei, simSerial, serverKey, cardcode, DeviceProtocolHelper.hasSam)){
                DeviceLog.debug("SENTER.DEVICE_LOG", "服务器连接成功！" + serverHost + ":" + serverPort);
                // A retry sets reconnecting, so a successful reconnect does not report the
                // connection to the callback again.
                if (!reconnecting) {
                    messageHandler.sendEmptyMessage(10000001);
                }
            } else {
                messageHandler.sendEmptyMessage(90000001);
            }
        } catch (Exception e){
            DeviceLog.debug("SENTER.DEVICE_LOG", "" + serverHost + ":" + serverPort);
            messageHandler.sendEmptyMessage(90000001);
        }

    }

    /**
     * Sends the select command that returns the card to its root directory. It returns 0 on both
     * paths, and a missing response also releases the device.
     */
    private int selectRootDirectory() {
        byte[] apdu = DeviceProtocolHelper.SELECT_APDU;
        byte[] capdu = DeviceProtocolHelper.buildApduRequest(apdu);
        byte[] response = device.transmit(capdu);
        if (response == null) {
            releaseDevice();
            return 0;
        }
        DeviceProtocolHelper.logWriteResponse(response);
        return 0;
    }

    /**
     * Expects secureChannel to be set, as it is when onResult runs after onCardData has opened the
     * channel.
     */
    private void closeSecureChannel() {
        try {
            secureChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        secureChannel = null;
    }

    @Override
    public void onResult(byte[] signedData) {
        DeviceLog.debug("SENTER.DEVICE_LOG","onResult:" + ByteUtils.toHexString(signedData));
        if (DeviceProtocolHelper.isSuccessResponse(signedData)) {
            byte[] rdata = null;
            if (signedData[2] == 0x01 && signedData[3] == (byte)0x90) {
                rdata = Arrays.copyOfRange(signedData, 8, signedData.length);
            } else if (signedData[0] == 0x01 && signedData[1] == (byte)0x90) {
                rdata = Arrays.copyOfRange(signedData, 6, signedData.length);
            }
            DeviceLog.debug("SENTER.DEVICE_LOG","" + ByteUtils.toHexString(rdata));
            Message message = new Message();
            message.what = 40000004;
            message.obj = rdata;
            messageHandler.sendMessage(message);
            closeSecureChannel();
            return;
        }
        // A failed reply posts a zeroed 1024-byte photo and sets resultCode 5, which ends
        // buildResultJson's wait with that code.
        resultCode = 5;
        byte[] nullAvatar = new byte[1024];
        Arrays.fill(nullAvatar, (byte) 0);
        Message message = new Message();
        message.what = 40000004;
        message.obj = nullAvatar;
        if (messageHandler != null)
                messageHandler.sendMessage(message);
        closeSecureChannel();
    }

    /**
     * Parses the card record passed in as cardData. After closing the server link, it unwraps and
     * reassembles the payload and slices out the text, the photo and an optional trailer. It then
     * posts the card, requests the photo and acknowledges to the reader. Any slice that would
     * overrun the record posts 10002, the retry-or-fail path, instead of throwing.
     */
    public void onCardData(byte[] cardData, int dnIndex, byte[] cardcode) {
        netComm.Close();
        byte[] recvbufnew = DeviceProtocolHelper.extractPayload(cardData);
        byte[] IdentityCardBytes = DeviceProtocolHelper.reassemblePayload(recvbufnew);
        // At least 14 bytes are needed to read the two length fields at offsets 10–11 and 12–13.
        if (IdentityCardBytes == null || IdentityCardBytes.length < 14) {
            messageHandler.sendEmptyMessage(10002);
            return;
        }

        // The text length comes from bytes 10–11, high byte first. For example 0x01, 0x00 gives
        // 256, so the text occupies bytes 14 to 269.
        int orginalenctyp = ((IdentityCardBytes[10] & 0xFF) * 256 + (IdentityCardBytes[11] & 0xFF));
        if (!fitsIn(IdentityCardBytes, 10 + 2 + 2, orginalenctyp)) {
            messageHandler.sendEmptyMessage(10002);
            return;
        }
        byte[] orginalinfo = new byte[orginalenctyp];
        System.arraycopy(IdentityCardBytes, 10 + 2 + 2, orginalinfo, 0, orginalenctyp);

        IdentityCard card = DeviceProtocolHelper.parseIdentityCard(IdentityCardBytes);
        card.DN = ByteUtils.toSpacedHexString(cardcode);
        card.SAMID = samId;

        card.originalBytes = orginalinfo;
        card.originalString = Base64.encodeToString(card.originalBytes, Base64.NO_WRAP);

        // The photo length comes from bytes 12–13. With 256 bytes of text and bytes 0x04, 0x00,
        // the photo is 1024 bytes at offsets 270 to 1293.
        int picenctyp = ((IdentityCardBytes[12] & 0xFF) * 256 + (IdentityCardBytes[13] & 0xFF));
        if (!fitsIn(IdentityCardBytes, 10 + 2 + 2 + orginalenctyp, picenctyp)) {
            messageHandler.sendEmptyMessage(10002);
            return;
        }
        byte[] picinfo = new byte[picenctyp];

        System.arraycopy(IdentityCardBytes, 10 + 2 + 2 + orginalenctyp, picinfo, 0, picenctyp);


        // Photo request for the server: the length from ByteUtils.intToBytes, followed by the
        // photo bytes.
        byte[] photoRequest = new byte[]{};
        photoRequest = ByteUtils.concat(photoRequest, ByteUtils.intToBytes(picenctyp));
        photoRequest = ByteUtils.concat(photoRequest, picinfo);

        // First byte after the photo, 1294 in the example above. The byte at start itself is never
        // examined; the marker is read from start+1 to start+5.
        int start = 10 + 2 + 2 + orginalenctyp + picenctyp;

        // With more than five bytes past start, five 0xAA bytes introduce a 32-byte check code,
        // and five 0xBB bytes introduce three length-prefixed strings. With neither marker, the
        // values parseIdentityCard gave those fields are kept. A shorter record clears all four
        // fields.
        if (IdentityCardBytes.length > start + 5) {
            if (IdentityCardBytes[start + 1] == (byte) 0xAA && IdentityCardBytes[start + 2] == (byte) 0xAA
                    && IdentityCardBytes[start + 3] == (byte) 0xAA && IdentityCardBytes[start + 4] == (byte) 0xAA
                    && IdentityCardBytes[start + 5] == (byte) 0xAA) {
                if (!fitsIn(IdentityCardBytes, start + 6, 32)) {
                    messageHandler.sendEmptyMessage(10002);
                    return;
                }
                byte[] bchecksum = new byte[32];
                System.arraycopy(IdentityCardBytes, start + 6, bchecksum, 0, 32);
                DeviceLog.debug("SENTER.DEVICE_LOG","checksum:" + ByteUtils.toHexString(bchecksum));
                String strchecksum = new String(bchecksum);
                card.checkcode = strchecksum;
                DeviceLog.debug("SENTER.DEVICE_LOG",new String(bchecksum));
            } else if (IdentityCardBytes[start + 1] == (byte) 0xBB && IdentityCardBytes[start + 2] == (byte) 0xBB
                    && IdentityCardBytes[start + 3] == (byte) 0xBB && IdentityCardBytes[start + 4] == (byte) 0xBB
                    && IdentityCardBytes[start + 5] == (byte) 0xBB) {
                // Each 0xBB field is a length read by ByteUtils.bytesToShort followed by that many
                // bytes. The UUID starts at start+8, then come the time tag and the sign string.
                if (!fitsIn(IdentityCardBytes, start + 6, 2)) {
                    messageHandler.sendEmptyMessage(10002);
                    return;
                }
                byte[] btemp = new byte[2];
                btemp[0] = IdentityCardBytes[start + 6];
                btemp[1] = IdentityCardBytes[start + 7];

                int buuidlen = ByteUtils.bytesToShort(btemp);
                // Checks both the UUID and the time-tag length behind it before either is read.
                if (!fitsIn(IdentityCardBytes, start + 8, buuidlen)
                        || !fitsIn(IdentityCardBytes, start + 8 + buuidlen, 2)) {
                    messageHandler.sendEmptyMessage(10002);
                    return;
                }
                byte[] buuid = new byte[buuidlen];
                System.arraycopy(IdentityCardBytes, start + 8, buuid, 0, buuidlen);
                DeviceLog.debug("SENTER.DEVICE_LOG","buuid:" + ByteUtils.toHexString(buuid));
                String struuid = new String(buuid);
                DeviceLog.debug("SENTER.DEVICE_LOG",new String(buuid));
                card.Uuid = struuid;

                btemp[0] = IdentityCardBytes[start + 8 + buuidlen];
                btemp[1] = IdentityCardBytes[start + 9 + buuidlen];
                int btemplen = ByteUtils.bytesToShort(btemp);
                if (!fitsIn(IdentityCardBytes, start + 10 + buuidlen, btemplen)
                        || !fitsIn(IdentityCardBytes, start + 10 + buuidlen + btemplen, 2)) {
                    messageHandler.sendEmptyMessage(10002);
                    return;
                }
                //时间戳
                byte[] btimetag = new byte[btemplen];
                System.arraycopy(IdentityCardBytes, start + 10 + buuidlen, btimetag, 0, btemplen);
                DeviceLog.debug("SENTER.DEVICE_LOG","btimetag:" + ByteUtils.toHexString(btimetag));
                //时间戳
                String strtimetag = new String(btimetag);
                DeviceLog.debug("SENTER.DEVICE_LOG",new String(btimetag));
                card.TimeTag = strtimetag;

                btemp[0] = IdentityCardBytes[start + 10 + buuidlen + btemplen];
                btemp[1] = IdentityCardBytes[start + 11 + buuidlen + btemplen];
                int bsignstrlen = ByteUtils.bytesToShort(btemp);
                if (!fitsIn(IdentityCardBytes, start + 12 + buuidlen + btemplen, bsignstrlen)) {
                    messageHandler.sendEmptyMessage(10002);
                    return;
                }

                byte[] bsignstr = new byte[bsignstrlen];
                System.arraycopy(IdentityCardBytes, start + 12 + buuidlen + btemplen, bsignstr, 0, bsignstrlen);
                DeviceLog.debug("SENTER.DEVICE_LOG","bsignstr:" + ByteUtils.toHexString(bsignstr));
                String strsignstr = new String(bsignstr);
                DeviceLog.debug("SENTER.DEVICE_LOG",new String(bsignstr));
                card.SignStr = strsignstr;

            }
        } else {
            card.checkcode = "";
            card.Uuid = "";
            card.TimeTag = "";
            card.SignStr = "";
        }

        card.picwlt = picinfo;

        // A nonzero defaultMode, which openUsbDevice sets from API 23 on, fetches the photo over a
        // SecureChannel on serverPort + 2. Mode 0 leaves decoding to the card message handler.
        if(DeviceProtocolHelper.defaultMode != 0){
            secureChannel = new SecureChannel();
            boolean isConnected = false;
            if(!isConnected){
                try {
                    isConnected = secureChannel.connect(serverHost, serverPort + 2);
                } catch (Exception e) {e.printStackTrace();}
            }

            // When the channel cannot connect, resultCode 5 is set before the card is posted, so
            // buildResultJson returns 5. The reader still gets its acknowledgement chunk and is
            // released, as on the normal path.
            if (!isConnected) {
                resultCode = 5;
                Message message = new Message();
                message.what = 30000003;
                message.obj = card;
                messageHandler.sendMessage(message);
                device.transmit(DeviceProtocolHelper.buildChunk(recvbufnew, 3));
                releaseDevice();
                return;
            }

            // Registers this object as listener so that the photo reply arrives in onResult.
            secureChannel.setListener(this);
        }

        // The card is posted before the photo request is sent, so its message is queued ahead of
        // the photo message that onResult posts.
        Message message = new Message();
        message.what = 30000003;
        message.obj = card;
        messageHandler.sendMessage(message);
        if (DeviceProtocolHelper.defaultMode != 0) secureChannel.send(photoRequest);

        // Sends chunk 3, built from the unwrapped payload, back to the reader and then releases
        // it; the normal path of each read ends with the device closed.
        byte[] apdu = DeviceProtocolHelper.buildChunk(recvbufnew, 3);
        device.transmit(apdu);

        releaseDevice();
    }

    /**
     * True when the range from offset to offset+length lies inside data. Comparing length with
     * data.length - offset avoids the int overflow of offset + length. For 20 bytes at offset 14,
     * length 6 fits and length 7 does not.
     */
    private static boolean fitsIn(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length
                && length <= data.length - offset;
    }

    /**
     * Returns true only once a matching device is found, permitted and bound to netComm. It also
     * fixes the photo mode: 1 from API 23, 0 below.
     */
    public synchronized boolean openUsbDevice() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            DeviceProtocolHelper.defaultMode = 1;
        }else {
            DeviceProtocolHelper.defaultMode = 0;
        }

        UsbDevice reader = null;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null)
            return false;

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (deviceList == null) {
            return false;
        }

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            // Takes the first device that matches either vendor and product ID pair; with several
            // matches, the map's iteration order decides.
            if ((device.getVendorId() == 0x096E && device.getProductId() == 0x0603) ||
                    (device.getVendorId() == 0x10C4 && device.getProductId() == 0x8A1B)) {
                reader = device;
                break;
            }
        }

        if (reader == null) {
            return false;
        }

        // Without permission it asks through a broadcast PendingIntent and returns false; the
        // caller has to call again after the grant.
        if (!manager.hasPermission(reader)) {
            manager.requestPermission(reader, PendingIntent.getBroadcast(context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0));
            return false;
        }

        if (!manager.hasPermission(reader)) {
            return false;
        }

        device = new UsbCardChannel(manager, reader);
        DeviceLog.debug("SENTER.STAGE_LOG","register 1");
        // Hands the channel, this listener and the handler to the native link before the first
        // command is sent.
        netComm.setotgnetcomm(device, this, messageHandler);

        if(device != null)
            this.device.transmit(DeviceProtocolHelper.RECORD_COMMAND);
        DeviceLog.debug("SENTER.STAGE_LOG","register 3");
        return true;
    }

    /**
     * Replays a command script on the card and then sends a value built from serialNo. It returns
     * true only when every script response matches and the final status text is 9000. Each return
     * path releases the device; hex and index errors in the input throw out uncaught.
     */
    public boolean runInitScript(String serialNo, String data) {
        String s = "";
        // Removes "+86", then swaps each character pair: "123456" becomes "214365", and a trailing
        // odd character is dropped.
        data = data.replace("+86", "");

        s += data;
        s += "";
        int count = s.length() / 2;
        String c = "";
        for (int i = 0; i < count; i++) {
            String ss = s.substring(1, 2) + s.substring(0, 1);
            c += ss;
            s = s.substring(2);
        }

        s = "" + c + "";
        // Splits on '!' and skips element 0. Each later element is a hex command, a comma, any
        // text, ",," and the expected response. For "A0A4,x,,9000" the bytes A0 A4 are sent and
        // 9000 is expected.
        String[] sourceStrArray = s.split("!");

        for (int i = 1; i < sourceStrArray.length; i++) {
            String ss = sourceStrArray[i];
            int splitPos = ss.indexOf(",,");
            String des = "";
            if (-1 != splitPos) {
                des = ss.substring(splitPos + 2);
                des = des.trim();
                String tt = ss.substring(0, splitPos);
                int splitPos1 = tt.indexOf(",");
                if (-1 != splitPos1) {
                    String bb = tt.substring(0, splitPos1);
                    // Two hex digits per byte; an odd-length or non-hex command throws.
                    byte[] bendzhiling = new byte[bb.length() / 2];
                    int j = 0;
                    for (int k = 0; k < bb.length(); k = k + 2) {
                        String temp = bb.substring(k, k + 2);
                        bendzhiling[j] = (byte) Integer.parseInt(temp, 16);
                        j++;
                    }
                    DeviceLog.debug("SENTER.DEVICE_LOG",
                            "bsendzhiling:" + ByteUtils.toHexString(bendzhiling));
                    byte[] apdu = DeviceProtocolHelper.buildApduRequest(bendzhiling);
                    byte[] response = device.transmit(apdu);
                    if (response == null) {
                        releaseDevice();
                        return false;
                    }
                    byte[] baa = DeviceProtocolHelper.logWriteResponse(response);
                    DeviceLog.debug("SENTER.DEVICE_LOG",
                            "get:" + ByteUtils.toHexString(baa));
                    String str8 = "";
                    // The response bytes after the first two are rendered to text for the
                    // comparison.
                    for (int t = 2; t < baa.length; t++) {
                        str8 += String.format("", baa[t]);
                    }
                    SystemClock.sleep(20);
                    DeviceLog.debug("SENTER.DEVICE_LOG", "str8:" + str8);
                    // An empty expected part switches to checking only the first two rendered
                    // characters. Otherwise the rendered text, with spaces removed, has to equal
                    // the expected part.
                    if ("".equals(des)) {
                        if (!"".equals(str8.substring(0, 2).toUpperCase())) {
                            releaseDevice();
                            return false;
                        }
                    } else {
                        String[] list = str8.split(" ");
                        String deststr = "";
                        for (int k = 0; k < list.length; k++) {
                            deststr += list[k];
                            deststr = deststr.trim();
                        }
                        if (!deststr.equals(des)) {
                            releaseDevice();
                            return false;
                        }
                    }
                } else {
                    DeviceLog.error("", "写卡脚本格式解析脚本命令错误！");
                    releaseDevice();
                    return false;
                }
            } else {
                DeviceLog.error("", "");
                releaseDevice();
                return false;
            }
        }

        // Prefixes 809 and swaps each character pair, so serialNo "123" gives "809123" and then
        // "081932". The result is written twice and sent as hex bytes. An odd total length makes
        // the last substring call throw.
        serialNo = "809" + serialNo;
        String ss = "";
        for (int i = 0; i < serialNo.length(); i++) {
            String str = serialNo.substring(i, i + 2);
            String s1 = str.substring(0, 1);
            ss += str.substring(1, 2);
            ss += s1;
            i++;
        }
        ss = "" + ss + ss;
        DeviceLog.debug("SENTER.DEVICE_LOG", "IMSI String:" + ss);
        byte[] bendzhiling = new byte[ss.length() / 2];
        int j = 0;

        for (int k = 0; k < ss.length(); k = k + 2) {
            String temp = ss.substring(k, k + 2);
            bendzhiling[j] = (byte) Integer.parseInt(temp, 16);
            j++;
        }
        DeviceLog.debug("SENTER.DEVICE_LOG",
                "IMSI bsendzhiling:" + ByteUtils.toHexString(bendzhiling));
        byte[] apdu = DeviceProtocolHelper.buildApduRequest(bendzhiling);
        byte[] response = device.transmit(apdu);
        if (response == null) {
            releaseDevice();
            return false;
        }
        byte[] baa = DeviceProtocolHelper.logWriteResponse(response);
        DeviceLog.debug("SENTER.DEVICE_LOG",
                "get:" + ByteUtils.toHexString(baa));
        String str8 = "";
        for (int t = 2; t < baa.length; t++) {
            str8 += String.format("", baa[t]);
        }
        SystemClock.sleep(20);
        DeviceLog.debug("SENTER.DEVICE_LOG", "str8:" + str8);
        // Success requires the rendered status text to be exactly 9000.
        if (str8.equals("9000")) {
            releaseDevice();
            return true;
        } else {
            releaseDevice();
            return false;
        }
    }

    /**
     * Reads the ICCID into iccidBuf as ASCII and checks two IMSI files for blank content. It
     * returns 0 when both reads give eighteen F characters and status 9000, and 1 when the first
     * read does not. It returns -1 on a missing response, an empty ICCID or one with a run of
     * zeros, a failed second check, or any exception, such as iccidBuf being too short. Every
     * return releases the device.
     */
    public int readIccid(byte[] iccidBuf) {
        int i = 0;
        try {
            byte[] baa = null;
            // Each command set is sent in order, and only the last response is kept.
            while (i < DeviceProtocolHelper.READ_ICCID_APDUS.length) {
                byte[] apdu = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_ICCID_APDUS[i]);
                byte[] response = device.transmit(apdu);
                if (response == null) {
                    releaseDevice();
                    return -1;
                }
                baa = DeviceProtocolHelper.logWriteResponse(response);
                i++;
            }

            String ccid = DeviceProtocolHelper.parseCcid(baa);
            // An ICCID that is empty or contains eight zeros in a row is rejected.
            if (ccid.indexOf("00000000") >= 0 || ccid.length() == 0) {
                releaseDevice();
                return -1;
            }

            byte[] iccidBytes = ccid.getBytes();
            System.arraycopy(iccidBytes, 0, iccidBuf, 0, iccidBytes.length);

            baa = null;
            for (int op = 0; op < DeviceProtocolHelper.READ_IMSI_APDUS.length; op++) {
                byte[] apdu = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_IMSI_APDUS[op]);
                byte[] response = device.transmit(apdu);
                if (response == null) {
                    releaseDevice();
                    return -1;
                }
                baa = DeviceProtocolHelper.logWriteResponse(response);
            }
            String str8 = "";
            for (int t = 2; t < baa.length; t++) {
                str8 += String.format("", baa[t]);
            }

            // The rendered text has to be 22 characters: 18 of IMSI followed by a 4-character
            // status word. Any other length re-selects the root and returns 1.
            if (str8.length() != 22) {
                selectRootDirectory();
                releaseDevice();
                return 1;
            } else {
                String imsiHex = str8.substring(0, 18);
                String statusWord = str8.substring(18, 22);
                if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(imsiHex)) {
                    selectRootDirectory();
                    releaseDevice();
                    return 1;
                }
                if (!"9000".equalsIgnoreCase(statusWord)) {
                    selectRootDirectory();
                    releaseDevice();
                    return 1;
                }
            }

            baa = null;
            for (int op = 0; op < DeviceProtocolHelper.READ_IMSI_7FF0_APDUS.length; op++) {
                byte[] apdu = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_IMSI_7FF0_APDUS[op]);
                byte[] response = device.transmit(apdu);
                if (response == null) {
                    releaseDevice();
                    return -1;
                }
                baa = DeviceProtocolHelper.logWriteResponse(response);
            }

            // The root is re-selected before the second IMSI result is checked, so the card is
            // back at its root directory whatever that check decides.
            selectRootDirectory();
            String tstr8 = "";
            for (int t = 2; t < baa.length; t++) {
                tstr8 += String.format("", baa[t]);
            }

            if(tstr8.length() != 22) {
                releaseDevice();
                return -1;
            } else {
                String imsiHex = tstr8.substring(0, 18);
                String statusWord = tstr8.substring(18, 22);
                if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(imsiHex)) {
                    releaseDevice();
                    return -1;
                }
                if (!"9000".equalsIgnoreCase(statusWord)) {
                    releaseDevice();
                    return -1;
                }
            }
            releaseDevice();
            return 0;
        } catch (Exception e) {
            releaseDevice();
            return -1;
        }
    }

    /**
     * Resets per-read state and blocks the calling thread in buildResultJson for up to about 50
     * seconds. It must not be called on this handler thread, because it waits for that thread's
     * messages. A missing or empty SIM serial becomes an empty string.
     */
    public String startReading() {
        finished = false;
        resultCode = -2;
        stage = 0;
        status = 1;
        retryCount = 0;
        reconnecting = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simSerial = telephonyManager.getSimSerialNumber();
        if (simSerial == null || simSerial.length() <= 0) {
            simSerial = "";
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();
        startConnecting();
        return buildResultJson();
    }

    /**
     * Error code 2 is final: it sets resultCode 1 and a retry count of -1 before posting 90000008,
     * so the read ends without a retry. Any other code takes the 10002 retry-or-fail path.
     */
    public void onError(int errorCode) {

        if (errorCode == 2) {
            resultCode = 1;
            retryCount = -1;
            messageHandler.sendEmptyMessage(90000008);
        } else {
            messageHandler.sendEmptyMessage(10002);
        }

    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    /**
     * Sends one command given as hex text, two digits per byte, and returns the rendered response
     * after its first two bytes. It returns null after releasing the device when nothing came
     * back; otherwise the device stays open, unlike after runInitScript or readIccid.
     */
    public String sendApdu(String capdu) {
        byte[] bendzhiling = new byte[capdu.length() / 2];
        int j = 0;

        for (int k = 0; k < capdu.length(); k = k + 2) {
            String temp = capdu.substring(k, k + 2);
            bendzhiling[j] = (byte) Integer.parseInt(temp, 16);
            j++;
        }
        byte[] apdu = DeviceProtocolHelper.buildApduRequest(bendzhiling);
        byte[] response = device.transmit(apdu);
        if (response == null) {
            releaseDevice();
            return null;
        }
        byte[] baa = DeviceProtocolHelper.logWriteResponse(response);
        DeviceLog.debug("SENTER.DEVICE_LOG","get:" + ByteUtils.toHexString(baa));
        String str8 = "";
        for (int t = 2; t < baa.length; t++) {
            str8 += String.format("", baa[t]);
        }
        return str8;
    }

    /**
     * Same setup as startReading, but it neither resets finished and resultCode nor waits; the
     * outcome arrives only through handler messages and the callback.
     */
    public void reconnect() {
        stage = 0;
        status = 1;
        retryCount = 0;
        reconnecting = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simSerial = telephonyManager.getSimSerialNumber();
        if (simSerial == null || simSerial.length() <= 0) {
            simSerial = "";
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();
        startConnecting();
    }

    /**
     * Polls every 250 ms. Codes 1, 2, -1 and 5 return at once, and after 200 polls, about 50
     * seconds, it posts 10002 and gives up. Once finished is set, a nonzero code also posts 10002.
     * Otherwise cardInfo is serialized with byte arrays as JSON arrays of numbers, the callback
     * gets 30000003 (or 90000009 for text shorter than two characters), and the JSON is returned.
     */
    public String buildResultJson() {
        int waitCount = 0;
        while (!finished) {
            SystemClock.sleep(250);
            DeviceLog.debug("SENTER.STAGE_LOG", "" + resultCode);
            if (resultCode == 1 || resultCode == 2 || resultCode == -1 || resultCode == 5) {
                return String.format("", resultCode);
            }

            if (++waitCount > 200) {
                messageHandler.sendEmptyMessage(10002);
                return String.format("", 3);
            }
        }
        DeviceLog.debug("SENTER.STAGE_LOG","" + resultCode);
        if (resultCode != 0) {
            messageHandler.sendEmptyMessage(10002);
            return String.format("", resultCode);
        }
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("address", cardInfo.address);
            JSONArray jsonArray = new JSONArray();
            if (cardInfo.avatar != null) {
                for (int i = 0, l = cardInfo.avatar.length; i < l; i++) {
                    jsonArray.put(cardInfo.avatar[i]);
                }
            }
            jsonObject.put("avatar", jsonArray);
            // The trimmed fields must be non-null, because only JSONException is caught below.
            jsonObject.put("birth", cardInfo.birth.trim());
            jsonObject.put("cardNo", cardInfo.cardNo.trim());
            jsonObject.put("", cardInfo.dn.trim());
            jsonObject.put("ethnicity", cardInfo.ethnicity.trim());
            jsonObject.put("name", cardInfo.name.trim());
            jsonObject.put("period", cardInfo.period.trim());
            jsonObject.put("SAMID", cardInfo.SAMID);
            jsonObject.put("", cardInfo.sex.trim());
            jsonObject.put("authority", cardInfo.authority.trim());
            jsonObject.put("pictureBase64", cardInfo.pictureBase64);
            // enname decides for all three fields: trimmed when enname is present, otherwise
            // passed raw, and put with a null value leaves that key out.
            if(cardInfo.enname != null){
                jsonObject.put("enname", cardInfo.enname.trim());
                jsonObject.put("version", cardInfo.version.trim());
                jsonObject.put("type", cardInfo.type.trim());
            } else {
                jsonObject.put("enname", cardInfo.enname);
                jsonObject.put("version", cardInfo.version);
                jsonObject.put("type", cardInfo.type);
            }

            JSONArray jb = new JSONArray();
            if (cardInfo.originalBytes != null) {
                for (int i = 0, l = cardInfo.originalBytes.length; i < l; i++) {
                    jb.put(cardInfo.originalBytes[i]);
                }
            }

            jsonObject.put("originalBytes", jb);
            jsonObject.put("originalString", cardInfo.originalString);
            jsonObject.put("checkcode", cardInfo.checkcode);
            jsonObject.put("Uuid", cardInfo.Uuid);
            jsonObject.put("TimeTag", cardInfo.TimeTag);
            jsonObject.put("SignStr", cardInfo.SignStr);

            JSONArray jbwlt = new JSONArray();
            if (cardInfo.picwlt != null) {
                for (int i = 0, l = cardInfo.picwlt.length; i < l; i++) {
                    jbwlt.put(cardInfo.picwlt[i]);
                }
            }
            jsonObject.put("", jbwlt);

            resultJson = jsonObject.toString();
            if (resultJson != null && resultJson.length() >= 2) {
                if (callback != null) {
                    callback.sendEmptyMessage(30000003);
                }
            } else {
                if (callback != null) {
                    callback.sendEmptyMessage(90000009);
                }
            }

            return resultJson;

        } catch (JSONException e) {
            DeviceLog.debug("test",e.toString());
            DeviceLog.debug("SENTER.STAGE_LOG",resultJson);
            return "4";
        }
    }

    /**
     * Probes the reader with an empty frame. A missing response releases the device and returns
     * false; any response counts as alive.
     */
    public boolean checkDevice() {
        byte[] response = device.transmit(new byte[]{});
        if (response == null) {
            releaseDevice();
            return false;
        }
        byte[] baa = DeviceProtocolHelper.logWriteResponse(response);
        DeviceLog.debug("SENTER.DEVICE_LOG","get:" + ByteUtils.toHexString(baa));
        return true;
    }

    public String getFilesDirPath(){
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Frees the native environment set up in the constructor and drops netComm. Any later
     * connection or failure handling that touches netComm would then throw, so this call has to
     * come last.
     */
    public void releaseNetComm(){
        netComm.ReleaseJNIEnv();
        netComm = null;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();

        messageHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message message) {
                Message toMsg;
                switch (message.what) {
                    // Read failure: waits a second, spends one retry, re-sends the record command
                    // if the reader is still open, and reconnects while the count stays at or
                    // above zero; a closed reader forces -1. Giving up sets resultCode 2, tells
                    // the callback 90000009 and closes both links.
                    case 10002:
                        SystemClock.sleep(1000);
                        status = 1;
                        DeviceLog.debug("SENTER.STAGE_LOG","" + retryCount);
                        retryCount--;

                        if(device != null) {
                            DeviceLog.debug("SENTER.STAGE_LOG","");
                            device.transmit(DeviceProtocolHelper.RECORD_COMMAND);
                        } else {
                            retryCount = -1;
                        }

                        SystemClock.sleep(100);
                        if (retryCount >= 0) {
                            DeviceLog.debug("SENTER.STAGE_LOG","3333333333333333");
                            DeviceLog.debug("SENTER.STAGE_LOG","4444444444444444444");
                            reconnecting = true;
                            startConnecting();
                            return;
                        }
                        finished = false;

                        resultCode = 2;
                        if (callback != null) {
                            callback.sendEmptyMessage(90000009);
                        }

                        releaseDevice();
                        netComm.Close();

                        break;
                    // First successful server connection: forwarded to the callback, and the
                    // reader status moves to READ_START.
                    case 10000001:
                        if (callback != null) {
                            callback.sendEmptyMessage(10000001);
                        }
                        setReaderStatus(OTGCardReader.READER_STATUS.READ_START);
                        return;
                    // Forwards an Integer payload unchanged; the cast throws if obj has any other
                    // type.
                    case 20000002:
                        toMsg = new Message();
                        toMsg.what = message.what;
                        toMsg.obj = (Integer) message.obj;

                        if (callback != null) {
                            callback.sendMessage(toMsg);
                        }

                        return;
                    // Card parsed: copies the fields into cardInfo and reformats the dates. In
                    // mode 0 it decodes the photo here, which queues the photo message behind this
                    // one. It then forwards the same card object to the callback and clears
                    // reconnecting.
                    case 30000003:
                        IdentityCard card = (IdentityCard) message.obj;
                        cardInfo.cardNo = card.number;
                        cardInfo.name = card.name;
                        cardInfo.sex = card.sex;
                        cardInfo.ethnicity = card.ehtnic;
                        cardInfo.address = card.address;
                        cardInfo.authority = card.signedBy;

                        cardInfo.originalBytes = card.originalBytes;
                        cardInfo.originalString = card.originalString;
                        cardInfo.checkcode = card.checkcode;
                        cardInfo.picwlt = card.picwlt;
                        cardInfo.Uuid = card.Uuid;
                        cardInfo.TimeTag = card.TimeTag;
                        cardInfo.SignStr = card.SignStr;
                        cardInfo.enname = card.enname;
                        cardInfo.version = card.version;
                        cardInfo.type = card.type;

                        String effectiveStartDate = card.startDate, effectiveEndDate = card.endDate;
                        SimpleDateFormat old = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                        SimpleDateFormat oldbir = new SimpleDateFormat("", Locale.getDefault());
                        // The birthday is reformatted to the Chinese year, month and day pattern;
                        // a parse failure leaves birth empty.
                        SimpleDateFormat newType = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
                        String birth;
                        try {
                            birth = newType.format(oldbir.parse(card.birthday));
                        } catch (ParseException e) {
                            e.printStackTrace();
                            birth = "";
                        }
                        cardInfo.birth = birth;

                        // Start and end dates become yyyy.MM.dd joined by '-', for example
                        // 2010.01.01-2020.01.01. If parsing throws, any date not yet converted
                        // stays as the card gave it.
                        try {
                            effectiveStartDate = old.format(oldbir.parse(card.startDate));
                            if (card.endDate.contains("")) {
                                effectiveEndDate = card.endDate;
                            } else {
                                effectiveEndDate = old.format(oldbir.parse(card.endDate));
                            }
                        } catch (Exception e) {
                            DeviceLog.debug("test",e.toString());
                        }
                        cardInfo.period = effectiveStartDate + '-' + effectiveEndDate;
                        cardInfo.dn = card.DN;
                        cardInfo.SAMID = card.SAMID;

                        if(DeviceProtocolHelper.defaultMode == 0){
                            DeviceLog.debug("test","getImageInfo");
                            decodeImage(card.picwlt);
                        }

                        toMsg = new Message();
                        toMsg.what = message.what;
                        toMsg.obj = message.obj;
                        if (callback != null) {
                            callback.sendMessage(toMsg);
                        }
                        reconnecting = false;

                        System.gc();
                        return;

                    // Photo arrived: stored raw and as Base64 with line breaks (Base64.DEFAULT),
                    // then forwarded to the callback.
                    case 40000004:
                        byte[] avatarData = (byte[]) message.obj;
                        cardInfo.avatar = avatarData;
                        cardInfo.pictureBase64 = Base64.encodeToString(avatarData, Base64.DEFAULT);
                        // a failed photo (resultCode 5, a zeroed avatar) leaves the read failed
                        if (resultCode != 5) {
                            finished = true;
                            resultCode = 0;
                        }
                        toMsg = new Message();
                        toMsg.what = 40000004;
                        toMsg.obj = message.obj;
                        if (callback != null) {
                            callback.sendMessage(toMsg);
                        }

                        return;
                    // Server connection failed: spends one retry and reconnects while the count
                    // stays at or above zero. Giving up sets resultCode -1, forwards 90000001 and
                    // closes both links.
                    case 90000001:
                        DeviceLog.debug("SENTER.STAGE_LOG","" + retryCount);
                        retryCount--;
                        status = 1;
                        SystemClock.sleep(100);

                        if (retryCount >= 0) {
                            DeviceLog.debug("SENTER.STAGE_LOG","1111111111111");
                            DeviceLog.debug("SENTER.STAGE_LOG","2222222222222222");

                            reconnecting = true;
                            startConnecting();
                            return;
                        }
                        finished = false;
                        resultCode = -1;
                        if (callback != null) {
                            callback.sendEmptyMessage(90000001);
                        }

                        releaseDevice();
                        netComm.Close();

                        break;
                    // Card type unreadable or reader error 2, with no retry. It closes the server
                    // link and re-sends the record command if the reader is open. It then tells
                    // the callback 90000009, releases the reader and sets resultCode 1, which ends
                    // buildResultJson's wait.
                    case 90000008:
                        SystemClock.sleep(1000);
                        netComm.Close();
                        status = 1;

                        if(device != null) {
                            DeviceLog.debug("SENTER.STAGE_LOG","");
                            device.transmit(DeviceProtocolHelper.RECORD_COMMAND);
                        } else {
                            retryCount = -1;
                        }
                        finished = false;
                        if (callback != null) {
                            callback.sendEmptyMessage(90000009);
                        }

                        releaseDevice();
                        resultCode = 1;

                        break;
                    default:
                        return;
                }
                // reached only by the failure branches above
                reconnecting = false;
            }
        };// end of messageHandler
    }// end of onLooperPrepared
}
