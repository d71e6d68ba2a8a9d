/*
 * Runs one NFC identity-card read across two threads. readCard, on the caller's thread, connects
 * the native nfcnetcomm session and then blocks in waitForResult, which polls the shared volatile
 * state and the photoDone flag. All other events are posted to messageHandler, which runs on this
 * HandlerThread's looper and passes results on to callbackHandler. Card bytes arrive in
 * parseCardData, which parses the text block, photo and optional trailer and posts the card. The
 * photo then comes from a SecureChannel at port + 2 (reply in onResult) or, when defaultMode is 0,
 * from local WLT decoding in decodePhoto; enableNfcForeground sets defaultMode from the SDK level.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.listener.CardResultListener;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;
import cn.com.ralvivan.sdkdefault.nfc.SecureChannel;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.nfcnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CardResultListener so that the photo SecureChannel opened in parseCardData can
 * deliver its reply to onResult.
 */
public class NfcCardReaderThread extends HandlerThread implements CardResultListener {

    private Intent intent;
    private String serverHost;
    private int port;
    private int spareCounter = 0;
    /**
     * readCard fills iccid and meid from TelephonyManager, and connectServer passes them to
     * Connect together with keyName.
     */
    private String iccid = "";
    private String meid = "";
    private String samId = "";
    /**
     * Only written, by setReaderStatus from the 10000001 handler case; this class never reads it.
     */
    private NFCardReader.READER_STATUS readerStatus;
    /**
     * Volatile because it is assigned on the looper thread in onLooperPrepared while the
     * constructor spins on another thread until it becomes non-null.
     */
    private volatile Handler messageHandler;
    private Handler callbackHandler;
    /**
     * Static, so every instance shares one counter; readCard sets it, and each 90000001 or 10002
     * message decrements it.
     */
    private static int retryCount;
    private Context context;
    /**
     * True while a reconnect is in progress; it stops connectServer from posting 10000001 again.
     * The handler clears it after a card message or a final failure.
     */
    private boolean retrying = false;
    private IntentCardReader cardReader;

    /**
     * Set only by the 40000004 handler case; waitForResult loops until it is true or until state
     * reaches a failure code.
     */
    private boolean photoDone = false;
    /**
     * Codes seen by waitForResult: -2 while a read runs, 0 after the photo arrives, -1 after
     * server retries run out, 2 after card-error retries run out, and 5 on any photo failure.
     */
    private volatile int state = 0;
    /**
     * Filled by the 30000003 case (text fields) and the 40000004 case (avatar), then read from the
     * caller's thread by waitForResult to build the JSON.
     */
    private IdentityCardZ cardInfo = new IdentityCardZ();
    private String resultJson = "";
    private String keyName = "";

    private nfcnetcomm netComm = null;
    /**
     * Only created when photoEnabled is set and defaultMode is not 0; it is closed and set to null
     * after each reply in onResult.
     */
    private SecureChannel photoChannel = null;

    public NfcCardReaderThread(Handler callbackHandler, Context context) {
        super("NFCDevice Handler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        this.callbackHandler = callbackHandler;
        this.context = context;
        // The looper thread is started before nfcnetcomm is built; messageHandler is only assigned
        // inside onLooperPrepared on that new thread, so wait for it.
        start();
        while (messageHandler == null) {
            Thread.yield();
        }
        cardReader = new IntentCardReader();
        // nfcnetcomm receives the reader, this listener and messageHandler, which is why the wait
        // above must finish first; setJNIEnv is undone by releaseNetComm.
        netComm = new nfcnetcomm(cardReader, this, messageHandler);
        netComm.setJNIEnv();
    }


    /**
     * Turns WLT photo bytes into JPEG bytes and posts them as 40000004. It runs inside the
     * 30000003 handler case, so it blocks the looper, and the photo message is handled after the
     * card message.
     */
    private void decodePhoto(byte[] data) {
        DeviceLog.d("Wlt2Bmp", "getImageInfo into");
        // With photos disabled, a zero-filled 1024-byte placeholder is posted so that the 40000004
        // case still sets photoDone.
        if (!DeviceProtocolHelper.photoEnabled) {
            byte[] photoData = new byte[1024];
            Arrays.fill(photoData, (byte) 0);
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = photoData;
            if (messageHandler != null)
                messageHandler.sendMessage(msg);
            return;
        }

        // Anything shorter than 1024 bytes is treated as a failed photo. Setting state 5 alone
        // ends waitForResult, without posting any photo message.
        if (data == null || data.length < 1024) {
            state = 5;
            return;
        }

        // Both temporary files live in the app's private files directory under fixed names, so
        // each decode overwrites the previous one.
        File fw = context.getFileStreamPath("image.wlt");
        File fp = context.getFileStreamPath("image.bmp");

        String sWlt = fw.getAbsolutePath();
        String sBmp = fp.getAbsolutePath();
        DeviceLog.d("Wlt2Bmp", "create bmp ok");
        FileOutputStream fileOutputStream = null;
        DecodeWlt m_decodeWlt = new DecodeWlt();

        try {
            DeviceLog.d("Wlt2Bmp", "create wlt");
            fileOutputStream = new FileOutputStream(sWlt);
            fileOutputStream.write(data);
            fileOutputStream.close();
            DeviceLog.d("Wlt2Bmp", "Wlt2Bmp");
            // The decoder works on file paths: it reads the WLT file just written and writes the
            // BMP file that is read back below.
            int result = m_decodeWlt.Wlt2Bmp(sWlt, sBmp);
            DeviceLog.d("result", "" + result);

            try {
                // This one-second pause runs on the looper thread, so every queued message,
                // including the forwarded card message, waits behind it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // When Wlt2Bmp returns zero or less no photo message is posted, and state 5 ends the
            // waiting caller.
            if (result > 0) {
                Message msg = new Message();
                msg.what = 40000004;
                // The BMP on disk is decoded to a Bitmap and re-encoded as JPEG bytes, which
                // become the avatar and its Base64 form in the 40000004 case.
                msg.obj = DeviceProtocolHelper.bitmapToJpeg(BitmapFactory.decodeFile(sBmp));
                messageHandler.sendMessage(msg);
            } else {
                state = 5;
            }

            // Both temporary files are deleted on the normal path, whether or not decoding
            // succeeded.
            File photo1 = new File(sWlt);
            if (photo1.isFile() && photo1.exists()) {
                boolean delete = photo1.delete();
                DeviceLog.d("SENTER.DEVICE_LOG", delete ? "删除成功" : "删除失败");
            }

            File photo2 = new File(sBmp);
            if (photo2.isFile() && photo2.exists()) {
                boolean delete = photo2.delete();
                DeviceLog.d("SENTER.DEVICE_LOG", delete ? "删除成功photo" : "删除失败");
            }

        } catch (Exception e) {
            // Any failure here sets state 5 before the placeholder is posted, so the 40000004 case
            // keeps state 5 and waitForResult returns "5".
            state = 5;
            byte[] photoData = new byte[1024];
            Arrays.fill(photoData, (byte) 0);
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = photoData;
            if (messageHandler != null)
                messageHandler.sendMessage(msg);
        } finally {
            // Closing a second time covers the case where write throws before the close inside the
            // try is reached.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Always returns true and adds only the lock; the handler's retry branches ignore the result.
     */
    private synchronized boolean reconnect() {
        connectServer();
        return true;
    }

    private synchronized void connectServer() {
        try {
            DeviceLog.d("SENTER.DEVICE_LOG", "MEID: " + meid);
            DeviceLog.d("SENTER.DEVICE_LOG", "ICCID: " + iccid);
            DeviceLog.d("SENTER.DEVICE_LOG", "strKeyNM: " + keyName);
            // A false return and an exception both post 90000001, so both failures use the same
            // shared retry count.
            boolean ret = netComm.Connect(serverHost, port, meid, iccid, keyName);
            if (!ret) {
                DeviceLog.d("SENTER.STAGE_LOG", "connectTcpDevice SERVER_CANNOT_CONNECT！");
                messageHandler.sendEmptyMessage(90000001);
                return;
            }
            DeviceLog.d("SENTER.STAGE_LOG", "服务器连接成功！");
            // Only the first successful connect of a read tells callbackHandler that the read
            // started; reconnects stay silent.
            if (!retrying) {
                messageHandler.sendEmptyMessage(10000001);
            }
        } catch (Exception e) {
            DeviceLog.d("SENTER.DEVICE_LOG", "服务器连接失败: " + serverHost + ":" + port);
            messageHandler.sendEmptyMessage(90000001);
        }
    }

    /**
     * Swallows close errors and always drops the reference, so the next read opens a new channel.
     */
    private void closePhotoChannel() {
        try {
            photoChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        photoChannel = null;
    }

    /**
     * Resets photoDone, state and retrying before connecting so values from a previous read cannot
     * end the new wait early, and gives the read two retries.
     */
    public String readCard(Intent intent) {
        photoDone = false;
        state = -2;
        DeviceLog.d("SENTER.STAGE_LOG", "readCardWithIntent");
        retrying = false;
        // With 2 here, at most three connect attempts are made: the first one and two reconnects.
        retryCount = 2;
        this.intent = intent;
        cardReader.reset();
        cardReader.setIntent(this.intent);

        // When no SIM serial is available, a fixed ICCID is used so that Connect still gets a
        // non-empty value.
        iccid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (iccid == null || iccid.length() <= 0) {
            iccid = "8986009615159A606708";
        }
        meid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        connectServer();

        // Posted after connectServer, so on a successful first connect callbackHandler receives
        // 10000001 before this 20000002 with the value 0.
        Message sendMsg = new Message();
        sendMsg.what = 20000002;
        sendMsg.obj = 0;
        messageHandler.sendMessage(sendMsg);

        // Blocks the calling thread until the looper thread reports a result, a failure code or a
        // timeout.
        return waitForResult();
    }


    public void setPort(int port) {
        this.port = port;
    }


    public void setReaderStatus(NFCardReader.READER_STATUS readerStatus) {
        this.readerStatus = readerStatus;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    @Override
    public void onResult(byte[] data) {
        DeviceLog.d("SENTER.DEVICE_LOG", "onResult:" + ByteUtils.toHexString(data));
        // Two header layouts are accepted. With 0x01,0x90 at bytes 2 and 3, the photo starts at
        // offset 8. With 0x01,0x90 at bytes 0 and 1, it starts at offset 6. Any other success
        // response leaves photoData null.
        if (DeviceProtocolHelper.isSuccessResponse(data)) {
            byte[] photoData = null;
            if (data[2] == (byte) 0x01 && data[3] == (byte) 0x90) {
                photoData = Arrays.copyOfRange(data, 8, data.length);
            } else if (data[0] == (byte) 0x01 && data[1] == (byte) 0x90) {
                photoData = Arrays.copyOfRange(data, 6, data.length);
            }
            DeviceLog.d("SENTER.DEVICE_LOG", "照片数据:" + ByteUtils.toHexString(photoData));

            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = photoData;
            messageHandler.sendMessage(msg);
            // The channel is closed after the reply on both branches, because each read opens a
            // new channel.
            closePhotoChannel();
        } else {
            // A failed reply sets state 5 first, so the placeholder posted below does not set
            // photoDone, and waitForResult returns "5".
            state = 5;
            byte[] photoData = new byte[1024];
            Arrays.fill(photoData, (byte) 0);
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = photoData;
            if (messageHandler != null)
                messageHandler.sendMessage(msg);

            closePhotoChannel();
        }
    }

    /**
     * Called with the card's response bytes. It parses a 14-byte header, the text block, the photo
     * and an optional trailer, and any bounds failure posts 90000001 into the retry path.
     */
    public void parseCardData(byte[] data, int length, byte[] dn) {
        cardReader.reset();
        // The network session is closed as soon as card data arrives; a later retry reconnects
        // through connectServer.
        netComm.Close();
        byte[] payload = DeviceProtocolHelper.extractPayload(data);
        byte[] all = DeviceProtocolHelper.reassemblePayload(payload);
        DeviceLog.d("SENTER.DEVICE_LOG", "all:" + ByteUtils.toHexString(all));

        // Fewer than 19 bytes after reassembly, including a null result, counts as a connection
        // failure.
        if (all == null || all.length < 19) {
            messageHandler.sendEmptyMessage(90000001);
            return;
        }
        // Two-byte lengths: bytes 0x01,0x00 give 256. The text fields start at offset 14 and the
        // photo follows them; a length past the end of the data is rejected by fits.
        int infoLen = (all[10] & 0xFF) * 256 + (all[11] & 0xFF);
        if (!fits(all, 14, infoLen)) {
            messageHandler.sendEmptyMessage(90000001);
            return;
        }
        byte[] originalBytes = new byte[infoLen];
        System.arraycopy(all, 14, originalBytes, 0, infoLen);

        IdentityCard card = DeviceProtocolHelper.parseIdentityCard(all);
        card.DN = ByteUtils.toSpacedHexString(dn);
        card.SAMID = this.samId;

        card.originalBytes = originalBytes;
        card.originalString = Base64.encodeToString(originalBytes, Base64.NO_WRAP);

        // Same two-byte form as infoLen: bytes 0x04,0x00 give 1024. The photo starts right after
        // the text block, at 14 + infoLen.
        int photoLen = (all[12] & 0xFF) * 256 + (all[13] & 0xFF);
        if (!fits(all, 14 + infoLen, photoLen)) {
            messageHandler.sendEmptyMessage(90000001);
            return;
        }
        byte[] photo = new byte[photoLen];
        System.arraycopy(all, 14 + infoLen, photo, 0, photoLen);
        // The photo request is 02 00 00 90, then the photo length as encoded by intToBytes, then
        // the raw photo bytes.
        byte[] photoRequest = ByteUtils.concat(new byte[]{(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x90}, ByteUtils.intToBytes(photoLen));
        photoRequest = ByteUtils.concat(photoRequest, photo);

        // optional trailer: five 0xAA bytes and a 32-byte check code, or five 0xBB bytes and
        // length-prefixed uuid, time tag and signature
        int nCount = 14 + infoLen + photoLen + 1;
        DeviceLog.d("SENTER.DEVICE_LOG", "all:" + ByteUtils.toHexString(all));
        // If bytes follow but neither marker matches, checkcode, Uuid, TimeTag and SignStr keep
        // whatever parseIdentityCard left in them.
        if (all.length > nCount) {
            if (fits(all, nCount, 5) && all[nCount] == (byte) 0xAA && all[nCount + 1] == (byte) 0xAA && all[nCount + 2] == (byte) 0xAA && all[nCount + 3] == (byte) 0xAA && all[nCount + 4] == (byte) 0xAA) {
                if (!fits(all, nCount + 5, 32)) {
                    messageHandler.sendEmptyMessage(90000001);
                    return;
                }
                byte[] bcheckcode = new byte[32];
                System.arraycopy(all, nCount + 5, bcheckcode, 0, 32);
                DeviceLog.d("SENTER.DEVICE_LOG", "checksum:" + ByteUtils.toHexString(bcheckcode));
                card.checkcode = new String(bcheckcode);
                DeviceLog.d("SENTER.DEVICE_LOG", new String(bcheckcode));
            } else if (fits(all, nCount, 5) && all[nCount] == (byte) 0xBB && all[nCount + 1] == (byte) 0xBB && all[nCount + 2] == (byte) 0xBB && all[nCount + 3] == (byte) 0xBB && all[nCount + 4] == (byte) 0xBB) {
                if (!fits(all, nCount + 5, 2)) {
                    messageHandler.sendEmptyMessage(90000001);
                    return;
                }
                // Each BB field is a two-byte length followed by that many bytes. fits also
                // rejects a negative length.
                int nLen = ByteUtils.bytesToShort(new byte[]{all[nCount + 5], all[nCount + 6]});
                if (!fits(all, nCount + 7, nLen)) {
                    messageHandler.sendEmptyMessage(90000001);
                    return;
                }
                byte[] buuid = new byte[nLen];
                System.arraycopy(all, nCount + 7, buuid, 0, nLen);
                DeviceLog.d("SENTER.DEVICE_LOG", "buuid:" + ByteUtils.toHexString(buuid));
                DeviceLog.d("SENTER.DEVICE_LOG", new String(buuid));
                card.Uuid = new String(buuid);

                // Moves past the marker (5), the length (2) and the uuid (nLen), so that nCount
                // points at the time tag's length.
                nCount += (7 + nLen);
                if (!fits(all, nCount, 2)) {
                    messageHandler.sendEmptyMessage(90000001);
                    return;
                }
                nLen = ByteUtils.bytesToShort(new byte[]{all[nCount], all[nCount + 1]});
                if (!fits(all, nCount + 2, nLen)) {
                    messageHandler.sendEmptyMessage(90000001);
                    return;
                }
                byte[] btimetag = new byte[nLen];
                System.arraycopy(all, nCount + 2, btimetag, 0, nLen);
                DeviceLog.d("SENTER.DEVICE_LOG", "btimetag:" + ByteUtils.toHexString(btimetag));
                DeviceLog.d("SENTER.DEVICE_LOG", new String(btimetag));
                card.TimeTag = new String(btimetag);

                nCount += (2 + nLen);
                if (!fits(all, nCount, 2)) {
                    messageHandler.sendEmptyMessage(90000001);
                    return;
                }
                nLen = ByteUtils.bytesToShort(new byte[]{all[nCount], all[nCount + 1]});
                if (!fits(all, nCount + 2, nLen)) {
                    messageHandler.sendEmptyMessage(90000001);
                    return;
                }
                byte[] bsignstr = new byte[nLen];
                System.arraycopy(all, nCount + 2, bsignstr, 0, nLen);
                DeviceLog.d("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtils.toHexString(bsignstr));
                DeviceLog.d("SENTER.DEVICE_LOG", new String(bsignstr));
                card.SignStr = new String(bsignstr);
            }
        } else {
            // Without trailer bytes, the four fields are set to empty strings and are never left
            // unset.
            card.checkcode = "";
            card.Uuid="";
            card.TimeTag="";
            card.SignStr="";
        }

        card.picwlt = photo;
        // The network photo path is used only when photos are on and defaultMode is not 0. Mode 0
        // decodes locally in the 30000003 handler case.
        if (DeviceProtocolHelper.photoEnabled && DeviceProtocolHelper.defaultMode != 0) {
            if (photoChannel != null) closePhotoChannel();
            photoChannel = new SecureChannel();
            boolean photoOpen = false;
            try {
                photoOpen = photoChannel.connect(serverHost, port + 2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the photo channel cannot open, the card is still posted so its text reaches
            // callbackHandler, but state 5 makes waitForResult return "5".
            if (!photoOpen) {
                state = 5;

                Message msg = new Message();
                msg.what = 30000003;
                msg.obj = card;
                messageHandler.sendMessage(msg);
                return;
            }
            photoChannel.setListener(this);
        }

        // The card is posted before the photo request is sent, so the 30000003 case fills cardInfo
        // before any photo reply is handled.
        Message msg = new Message();
        msg.what = 30000003;
        msg.obj = card;
        messageHandler.sendMessage(msg);
        if (DeviceProtocolHelper.photoEnabled && DeviceProtocolHelper.defaultMode != 0) photoChannel.send(photoRequest);

        // With photoEnabled off no photo is decoded, so a zero-filled placeholder completes the read.
        if (!DeviceProtocolHelper.photoEnabled) {
            byte[] photoData = new byte[1024];
            Arrays.fill(photoData, (byte) 0);
            msg = new Message();
            msg.what = 40000004;
            msg.obj = photoData;
            if (messageHandler != null)
                messageHandler.sendMessage(msg);
        }
    }

    /**
     * Subtracting instead of adding keeps large values from wrapping around. Example: a 100-byte
     * buffer with offset 90 fits len 10 (90 <= 90) but not len 11 (90 <= 89 fails).
     */
    private static boolean fits(byte[] buf, int offset, int len) {
        return offset >= 0 && len >= 0 && offset <= buf.length - len;
    }

    public boolean enableNfcForeground() {
        // SDK level 23 and above selects network photo fetching (mode 1); older levels select
        // local WLT decoding (mode 0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DeviceProtocolHelper.defaultMode = 1;
        } else {
            DeviceProtocolHelper.defaultMode = 0;
        }
        // Each failure shows a long toast and returns false before foreground dispatch is touched.
        if (context.getSystemService(Context.NFC_SERVICE) == null) {
            Toast.makeText(context, "手机不支持NFC!", Toast.LENGTH_LONG).show();
            return false;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(context, "请打开NFC!", Toast.LENGTH_LONG).show();
            return false;
        }
        // The PendingIntent targets the context's own class with FLAG_ACTIVITY_SINGLE_TOP, so a
        // tag discovered while that activity is on top is delivered back to it and does not start
        // a new copy.
        PendingIntent pendingintent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter[] filter = new IntentFilter[0];
        if (adapter != null) {
            // The cast requires the context passed to the constructor to be an Activity, as it is
            // also in disableNfcForeground.
            adapter.enableForegroundDispatch((Activity) context, pendingintent, filter, null);
        }
        return true;
    }

    /**
     * Returns quietly when there is no adapter or NFC is off; otherwise it undoes
     * enableNfcForeground.
     */
    public void disableNfcForeground() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled())
            return;
        adapter.disableForegroundDispatch((Activity) context);
    }

    /**
     * The return code is ignored; every card error goes through the 10002 retry path.
     */
    public void notifyCardError(int iRetCode) {
        messageHandler.sendEmptyMessage(10002);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        messageHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 10000001:
                        try {
                            if (callbackHandler != null)
                                callbackHandler.sendEmptyMessage(10000001);
                        } catch (Exception ignored) {
                        }
                        // The 10000001 message is posted only on a first successful connect, so
                        // the reader status moves to READ_START once per read.
                        setReaderStatus(NFCardReader.READER_STATUS.READ_START);
                        break;

                    case 90000001:
                        // retryCount is static and shared by every instance; each failure uses one
                        // retry. readCard sets it to 2, so the first two failures reconnect (1, then
                        // 0) and the third gives up at -1.
                        --retryCount;
                        DeviceLog.d("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (retryCount >= 0) {
                            retrying = true;
                            reconnect();
                        } else {
                            try {
                                if (callbackHandler != null)
                                    callbackHandler.sendEmptyMessage(90000001);
                            } catch (Exception ignored) {
                            }

                            cardReader.reset();
                            netComm.Close();
                            retrying = false;
                            photoDone = false;
                            state = -1;
                        }
                        break;

                    // Same retry rule as 90000001, but with no callback message when retries run
                    // out, and a final state of 2.
                    case 10002:
                        DeviceLog.d("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");
                        --retryCount;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (retryCount >= 0) {
                            retrying = true;
                            reconnect();
                        } else {
                            cardReader.reset();
                            netComm.Close();
                            retrying = false;
                            photoDone = false;
                            state = 2;
                        }
                        break;

                    case 20000002:
                        // The incoming message is still being dispatched, so Android would refuse
                        // to send the same Message object again; a copy is sent instead.
                        Message cardMsg = new Message();
                        cardMsg.what = msg.what;
                        cardMsg.obj = (Integer) msg.obj;
                        if (callbackHandler != null) callbackHandler.sendMessage(cardMsg);
                        break;

                    // A 40000004 message sets photoDone and resets state to 0, which ends
                    // waitForResult; after a failed photo (state 5, the zero-filled 1024-byte
                    // placeholder) state stays 5, which ends it with "5".
                    case 40000004:
                        DeviceLog.d("test", "READ_PHOTO_SUCESS");
                        byte[] avatar = (byte[]) msg.obj;
                        cardInfo.avatar = avatar;
                        cardInfo.pictureBase64 = Base64.encodeToString(avatar, Base64.DEFAULT);
                        if (state != 5) {
                            photoDone = true;
                            state = 0;
                        }
                        Message photoMsg = new Message();
                        photoMsg.what = 40000004;
                        photoMsg.obj = msg.obj;
                        if (callbackHandler != null) callbackHandler.sendMessage(photoMsg);
                        break;

                    // Copies the parsed card into cardInfo, reformats the dates, runs the local
                    // photo decode in mode 0, and then forwards the card to callbackHandler.
                    case 30000003:
                        DeviceLog.d("test", "READ_CARD_SUCCESS");
                        IdentityCard card = (IdentityCard) msg.obj;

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

                        String mStartDate = card.startDate;
                        String mEndDate = card.endDate;


                        // Dates arrive as yyyyMMdd. The birthday 20180502 becomes "2018 年 05 月 02
                        // 日", and the validity dates use dots, for example 2018.05.02.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd",
                                Locale.getDefault());
                        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyyMMdd",
                                Locale.getDefault());
                        SimpleDateFormat cysdf = new SimpleDateFormat("yyyy 年 MM 月 dd 日",
                                Locale.CHINESE);

                        Date date;
                        String birth;
                        try {
                            date = sdfInput.parse(card.birthday);    //生日：20180502
                            birth = cysdf.format(date);
                        } catch (ParseException e) {
                            birth = "";
                            e.printStackTrace();
                        }
                        cardInfo.birth = birth;

                        // In mode 0 the photo is decoded here before the card message is
                        // forwarded. Its 40000004 is queued, so callbackHandler receives the card
                        // first.
                        if (DeviceProtocolHelper.defaultMode == 0) {
                            DeviceLog.d("test", "getImageInfo");
                            decodePhoto(card.picwlt);
                        }
                        try {
                            mStartDate = sdf.format(sdfInput.parse(card.startDate));


                            // An end date containing that marker text is kept as it is, because it
                            // is not a yyyyMMdd date.
                            if (card.endDate.contains("长期")) {
                                mEndDate = card.endDate;
                            } else {
                                mEndDate = sdf.format(sdfInput.parse(card.endDate));
                            }

                        } catch (Exception e) {
                            DeviceLog.d("test", e.toString());
                        }

                        // If parsing fails, the raw strings remain. Start 20180502 and end
                        // 20380502 give "2018.05.02-2038.05.02".
                        cardInfo.period = mStartDate + "-" + mEndDate;


                        cardInfo.dn = card.DN;
                        cardInfo.SAMID = card.SAMID;

                        Message readcardMsg = new Message();
                        readcardMsg.what = msg.what;
                        readcardMsg.obj = msg.obj;

                        try {
                            if (callbackHandler != null)
                                callbackHandler.sendMessage(readcardMsg);
                        } catch (Exception e) {
                        }
                        // Clears retrying after a delivered card, so a later connect in the same
                        // read would post 10000001 again.
                        retrying = false;

                        System.gc();

                        break;
                }
            }
        };
    }

    public boolean isCardIntent(Intent intent) {
        return IntentCardReader.isCardIntent(intent);
    }

    public String getFilesPath() {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public int getPort() {
        return port;
    }

    public String getServerHost() {
        return serverHost;
    }


    /**
     * Polls on the caller's thread; photoDone is only set by the looper's handler, so calling this
     * on this HandlerThread would block it until the timeout. Returns "2", "5" or "-1" for a
     * failure state, "3" on timeout, the non-zero state, "4" if JSON building fails, otherwise the JSON
     * text.
     */
    public String waitForResult() {
        // Each poll sleeps 250 ms, and timeout comes on poll 251, after about 63 seconds.
        int iTime = 0;
        while (!photoDone) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The volatile state is read once per poll, so the check and the returned code use the
            // same value.
            int iStateRet = state;
            DeviceLog.d("SENTER.STAGE_LOG", " iStateRet: " + iStateRet);
            if ((iStateRet == 2) || (iStateRet == 5) || (iStateRet == -1)) {
                DeviceLog.d("SENTER.DEVICE_LOG", String.format("iStateRet = %d", iStateRet));
                return String.format("%d", iStateRet);
            }
            if (++iTime > 250) {
                DeviceLog.d("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
                // The timeout also posts 10002, which uses up a retry and may reconnect even
                // though this call has already returned "3".
                messageHandler.sendEmptyMessage(10002);
                return String.format("%d", 3);
            }
        }
        DeviceLog.d("SENTER.STAGE_LOG", " iStateRet: " + state);
        // The photo case sets state to 0 whenever it sets photoDone, so another value here means
        // state changed after the photo arrived.
        if (state != 0) {
            DeviceLog.d("SENTER.DEVICE_LOG", String.format("iStateRet!=0 = %d", state));
            messageHandler.sendEmptyMessage(10002);
            return String.format("%d", state);
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("address", cardInfo.address);

            // Avatar bytes are written as numbers from -128 to 127, one array element per byte,
            // next to the Base64 form in pictureBase64.
            JSONArray avatarArray = new JSONArray();
            if (cardInfo.avatar != null)
                for (int i = 0, j = cardInfo.avatar.length; i < j; i++)
                    avatarArray.put(cardInfo.avatar[i]);
            jsonObject.put("avatar", avatarArray);

            jsonObject.put("birth", cardInfo.birth.trim());
            jsonObject.put("cardNo", cardInfo.cardNo.trim());
            jsonObject.put("dn", cardInfo.dn.trim());
            jsonObject.put("ethnicity", cardInfo.ethnicity.trim());
            jsonObject.put("name", cardInfo.name.trim());
            jsonObject.put("period", cardInfo.period.trim());
            jsonObject.put("SAMID", cardInfo.SAMID);
            jsonObject.put("sex", cardInfo.sex.trim());
            jsonObject.put("authority", cardInfo.authority.trim());

            jsonObject.put("pictureBase64", cardInfo.pictureBase64);


            // The English-name fields are trimmed only when enname is present; otherwise the three
            // values are put as they are.
            if (cardInfo.enname != null) {
                jsonObject.put("enname", cardInfo.enname.trim());
                jsonObject.put("version", cardInfo.version.trim());
                jsonObject.put("type", cardInfo.type.trim());
            } else {
                jsonObject.put("enname", cardInfo.enname);
                jsonObject.put("version", cardInfo.version);
                jsonObject.put("type", cardInfo.type);
            }


            JSONArray originalArray = new JSONArray();
            if (cardInfo.originalBytes != null)
                for (int i = 0, j = cardInfo.originalBytes.length; i < j; i++)
                    originalArray.put(cardInfo.originalBytes[i]);
            jsonObject.put("originalBytes", originalArray);

            jsonObject.put("originalString", cardInfo.originalString);

            jsonObject.put("checkcode", cardInfo.checkcode);

            jsonObject.put("Uuid", cardInfo.Uuid);
            jsonObject.put("TimeTag", cardInfo.TimeTag);
            jsonObject.put("SignStr", cardInfo.SignStr);

            JSONArray picwltArray = new JSONArray();
            if (cardInfo.picwlt != null)
                for (int i = 0, j = cardInfo.picwlt.length; i < j; i++)
                    picwltArray.put(cardInfo.picwlt[i]);
            jsonObject.put("picwlt", picwltArray);

            resultJson = jsonObject.toString();

            // On success callbackHandler gets an empty 30000003 and the JSON text is returned.
            // Otherwise it gets 90000009, and the method returns "4" once the code after the try
            // is reached.
            if (resultJson == null || resultJson.length() < 2) {
                if (callbackHandler != null)
                    callbackHandler.sendEmptyMessage(90000009);
            } else {
                if (callbackHandler != null)
                    callbackHandler.sendEmptyMessage(30000003);
                return resultJson;
            }
        } catch (JSONException e) {
            DeviceLog.d("senter", e.toString());
            DeviceLog.d("senter", "JSONException");
        }
        DeviceLog.d("SENTER.STAGE_LOG", resultJson);
        return String.format("%d", 4);
    }

    /**
     * Counterpart of setJNIEnv in the constructor.
     */
    public void releaseNetComm() {
        netComm.ReleaseJNIEnv();
    }

    /**
     * Passed as the last argument of Connect on the next connectServer call.
     */
    public void setKeyName(String strKeyName) {
        this.keyName = strKeyName;
    }
}
