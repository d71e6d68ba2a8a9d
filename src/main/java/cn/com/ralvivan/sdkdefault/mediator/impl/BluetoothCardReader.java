/*
 * Drives a Bluetooth card reader in two roles: reading an identity card with the help of a remote
 * server, and exchanging APDUs with a SIM card. connectDevice opens the link and creates the
 * native network component. startRead then asks the reader for its serial, sets
 * DeviceProtocolHelper's frame size and SAM flag from it, connects to the server, and blocks in
 * buildResultJson until stateRet or readDone changes. When parseCardData gets the card data, it
 * splits out text, photo and an optional trailer and posts the card to the handler thread; the
 * photo comes either from decodeWltImage or from a SecureChannel reply in onResult. Failures post
 * messages that use up the static retryCount and then reconnect or give up.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;
import cn.com.ralvivan.sdkdefault.listener.CardResultListener;
import cn.com.ralvivan.sdkdefault.nfc.SecureChannel;
import cn.com.shptbm.idcr.DecodeWlt;

import com.ralvivan.ndk.bluenetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an identity card through a Bluetooth reader and a remote server, and runs SIM-card APDU
 * scripts over the same link. It is its own HandlerThread: results from the server link, the
 * secure channel and the local photo decoder all come back as messages on threadHandler and are
 * handled on this thread. Callers get progress through the callback Handler.
 */
public class BluetoothCardReader extends HandlerThread implements CardResultListener
{
  /**
   * Receives progress codes and results, such as 112/113 for opening, 128/129 for closing, and
   * 10000001, 30000003, 40000004 and the failure codes; every use checks it for null.
   */
  private Handler callback;
  private Context context;
  private BluetoothDevice device;
  /**
   * Null until connectDevice and again after closeBluetooth; every send below checks it first.
   */
  private CardLink cardLink = null;
  /**
   * Sent to the server with meid and keyName in connectServer's Connect call.
   */
  private String simSerial = "";
  private String meid = "";
  private String keyName = "";
  /**
   * Filled field by field by the 30000003 and 40000004 handlers and read by buildResultJson; it is
   * never replaced, so fields not overwritten keep values from an earlier read.
   */
  private IdentityCardZ cardInfo = new IdentityCardZ();
  private String serverIp;
  private int serverPort;
  /**
   * Written on the new thread in onLooperPrepared and spun on by the constructor, so it must stay
   * volatile.
   */
  private volatile Handler threadHandler;
  private String samId = "";
  /**
   * True while connectServer runs as a retry; it keeps the callback from getting a second
   * 10000001.
   */
  private boolean reconnecting = false;
  private boolean pending = false;
  private boolean reading = false;
  private boolean readDone = false;
  /**
   * Outcome of the current read, written on the handler thread and polled from the caller's
   * thread. Values used here: -2 while pending, 0 for success, 1 when handleError got code 2, 2
   * when card-error retries run out, -1 when the reader or the server stays unreachable, 5 for
   * rejected card data or a failed photo. buildResultJson returns 3 on timeout without storing it.
   */
  private volatile int stateRet = 0;
  private volatile int stateFlag = 0;
  private int mode = 0;
  private String address;
  /**
   * Return value of cardLink.send. Each exchange first sets it to 248, the value treated as
   * failure, so a null cardLink takes the failure path without a send.
   */
  private int lastResult = 0;
  /**
   * Static, so all instances share one retry budget; startRead resets it to 0.
   */
  private static int retryCount = 0;
  /**
   * Created by connectDevice only while null; parseCardData and the give-up paths close and null
   * it.
   */
  private bluenetcomm netComm = null;
  /**
   * Reader serial from connectServer, upper-cased; getDeviceModel reads it.
   */
  String blueSerial = ""; private String jsonResult;
  /**
   * Set for each read by parseCardData when defaultMode is not 0, then closed and nulled by
   * closeChannel.
   */
  private SecureChannel channel = null;

  public BluetoothCardReader(Handler handler, Context context) {
    // Runs the thread at background priority; every threadHandler message is handled on it.
    super("BlueTooth Handler", Process.THREAD_PRIORITY_BACKGROUND);
    this.callback = handler;
    this.context = context;
    // threadHandler is assigned in onLooperPrepared, which runs on the new thread some time after
    // start() returns, so wait for it: every call below posts to it.
    start();
    while (threadHandler == null) {
      Thread.yield();
    }
  }

  /**
   * Converts the card's WLT photo to a JPEG and posts it as 40000004. This only runs on the
   * handler thread, so the fixed temp file names are never written by two calls at once. Photo
   * data shorter than 1024 bytes, or a Wlt2Bmp result of 0 or less, fails the read with 5.
   */
  private void decodeWltImage(byte[] imagewlt)
  {
    DeviceLog.d("SENTER.DEVICE_LOG", "send getImageInfo: data len=" + (imagewlt == null ? 0 : imagewlt.length) + ByteUtils.toHexString(imagewlt));

    if ((imagewlt == null) || (imagewlt.length < 1024))
    {
      this.stateRet = 5;
      return;
    }
    // getFileStreamPath points into the app's private files directory, so the decoder works on
    // real file paths.
    File filewlt = this.context.getFileStreamPath("image.wlt");
    File filebmp = this.context.getFileStreamPath("image.bmp");
    String pathwlt = filewlt.getAbsolutePath();
    String pathbmp = filebmp.getAbsolutePath();
    FileOutputStream outputStream = null;
    DecodeWlt dw = new DecodeWlt();
    try {
      outputStream = new FileOutputStream(pathwlt);
      outputStream.write(imagewlt);
      // Closing here flushes the WLT bytes before Wlt2Bmp reads the file; the second close in
      // finally has no effect after this.
      outputStream.close();
      int retDeWlt = dw.Wlt2Bmp(pathwlt, pathbmp);
      try {
        // Holds the handler thread for a second, so no other message is handled during the pause.
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if (retDeWlt > 0) {
        Message msg = new Message();
        msg.what = 40000004;
        // Decodes the BMP and re-encodes it as JPEG; the message is queued and is handled after
        // the current 30000003 message returns.
        msg.obj = DeviceProtocolHelper.bitmapToJpeg(BitmapFactory.decodeFile(pathbmp));
        threadHandler.sendMessage(msg);
      } else {
        this.stateRet = 5;
      }
      // Both temp files are removed whether or not decoding succeeded.
      File delwlt = new File(pathwlt);
      if ((delwlt.isFile()) && (delwlt.exists())) {
        boolean delflag = delwlt.delete();
        if (delflag)
          DeviceLog.d("SENTER.DEVICE_LOG", "删除成功");
        else {
          DeviceLog.d("SENTER.DEVICE_LOG", "删除失败");
        }
      }
      File delbmp = new File(pathbmp);
      if ((delbmp.isFile()) && (delbmp.exists())) {
        boolean delbmpflag = delbmp.delete();
        if (delbmpflag)
          DeviceLog.d("SENTER.DEVICE_LOG", "删除成功photo");
        else
          DeviceLog.d("SENTER.DEVICE_LOG", "删除失败");
      }
    }
    catch (Exception e) {
      // A zeroed 1024-byte avatar is still posted, so 40000004 runs; with stateRet 5 it leaves
      // readDone false and buildResultJson returns "5".
      this.stateRet = 5;
      byte[] err = new byte[1024];
      Arrays.fill(err, (byte)0);
      Message msg = new Message();
      msg.what = 40000004;
      msg.obj = err;

      if (threadHandler != null)
        threadHandler.sendMessage(msg);
    }
    finally
    {
      if (outputStream != null)
        try {
          outputStream.close();
        } catch (IOException e) {
        }
    }
  }

  /**
   * Synchronized because startRead calls it on the caller's thread while retries call it on the
   * handler thread. Any failure ends in a 90000001 message, which drives the retry count.
   */
  private synchronized void connectServer() {
    this.blueSerial = "";
    try {
      DeviceLog.d("SENTER.DEVICE_LOG", "MEID: " + this.meid);
      DeviceLog.d("SENTER.DEVICE_LOG", "ICCID: " + this.simSerial);
      DeviceLog.d("SENTER.DEVICE_LOG", "strKeyNM: " + this.keyName);

      this.lastResult = 248;
      // A 248 return means the request never reached the reader.
      this.lastResult = this.cardLink.send(DeviceProtocolHelper.IDENTITY_REQUEST_ALT);
      if (this.lastResult == 248) {
        threadHandler.sendEmptyMessage(90000001);
        return;
      }
      byte[] bluebuf = DeviceProtocolHelper.readCardResponse(this.cardLink);
      if (DeviceProtocolHelper.isNoCardResponse(bluebuf)) {
        threadHandler.sendEmptyMessage(90000001);
        return;
      }
      DeviceLog.d("SENTER.DEVICE_LOG", "getblueserial:" + ByteUtils.toHexString(bluebuf));
      // Decoded with the platform default charset; upper-casing lets the model checks below match
      // however the reader cases its serial.
      this.blueSerial = new String(bluebuf);
      this.blueSerial = this.blueSerial.toUpperCase();
      DeviceLog.d("SENTER.DEVICE_LOG", "getblueserial:" + this.blueSerial);
      // The reader model in the serial decides the frame size and transfer mode
      if ((this.blueSerial.contains("710__")) || (this.blueSerial.contains("710_B")) || (this.blueSerial.contains("710B_")) || (this.blueSerial.contains("710A_")) || (this.blueSerial.contains("710_A")) || (this.blueSerial.contains("710 B")) || (this.blueSerial.contains("710B ")))
      {
        // Example: a serial containing "710_B" gives 80-byte frames and no SAM, one containing
        // "710BM" gives 250 and no SAM, and any other gives 250 with SAM. These fields are static,
        // so every later DeviceProtocolHelper user sees them.
        DeviceProtocolHelper.maxFrameSize = 80;
        DeviceProtocolHelper.hasSam = false;
      }
      else if (!this.blueSerial.contains("710BM")) {
        DeviceProtocolHelper.maxFrameSize = 250;
        DeviceProtocolHelper.hasSam = true;
      } else {
        DeviceProtocolHelper.maxFrameSize = 250;
        DeviceProtocolHelper.hasSam = false;
      }
      // The first two bytes, read by bytesToShort, give the end index of the serial, and the copy
      // starts at 2; a value of 18 gives 16 serial bytes. A value below 2 makes copyOfRange throw,
      // and the catch turns that into 90000001.
      byte[] deviceserial = Arrays.copyOfRange(bluebuf, 2, ByteUtils.bytesToShort(new byte[] { bluebuf[0], bluebuf[1] }));
      // The extracted serial is given a fresh length prefix from shortToBytes before it goes to
      // the server.
      byte[] data = ByteUtils.concat(ByteUtils.shortToBytes(deviceserial.length), deviceserial);
      // The server gets its address, the MEID, the ICCID, the key name, the prefixed serial and
      // the SAM flag. A false return sends RECORD_PREFIX to the reader and then starts the retry
      // path.
      if (!this.netComm.Connect(this.serverIp, this.serverPort, this.meid, this.simSerial, this.keyName, data, DeviceProtocolHelper.hasSam))
      {
        if (this.cardLink != null) {
          this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
        }
        threadHandler.sendEmptyMessage(90000001);
        return;
      }
      DeviceLog.d("SENTER.DEVICE_LOG", "服务器连接成功！" + this.serverIp + ":" + this.serverPort);
      // Only the first connection is reported; reconnects made by the retry handlers stay silent.
      if ((!this.reconnecting) && (this.callback != null))
        this.callback.sendEmptyMessage(10000001);
    }
    catch (Exception e) {
      DeviceLog.d("SENTER.DEVICE_LOG", "服务器连接失败: " + this.serverIp + ":" + this.serverPort);
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      threadHandler.sendEmptyMessage(90000001);
    }
  }

  /**
   * Returns 0 once the select command gets a card reply; on a send failure or a no-card reply it
   * sends RECORD_PREFIX, closes the link and returns -1.
   */
  private int selectRootDirectory() {
    byte[] send = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.SELECT_APDU);
    this.lastResult = 248;
    if (this.cardLink != null)
      this.lastResult = this.cardLink.send(send);
    if (this.lastResult == 248) {
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      closeBluetooth();
      return -1;
    }
    byte[] getsendroot = DeviceProtocolHelper.readCardResponse(this.cardLink);
    DeviceLog.d("SENTER.DEVICE_LOG", "getsendroot:" + ByteUtils.toHexString(getsendroot));
    if (DeviceProtocolHelper.isNoCardResponse(getsendroot)) {
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      closeBluetooth();
      return -1;
    }
    return 0;
  }

  /**
   * Needs channel to be non-null; an IOException on close is logged and the field is still
   * cleared.
   */
  private void closeChannel()
  {
    try
    {
      this.channel.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    this.channel = null;
  }

  /**
   * Written as offset <= buf.length - length so no int sum can overflow. Example: for a 100-byte
   * buffer and offset 14, length 86 passes and 87 fails.
   */
  private static boolean isWithin(byte[] buf, int offset, int length)
  {
    return (buf != null) && (offset >= 0) && (length >= 0) && (offset <= buf.length - length);
  }

  /**
   * Setting 5 makes a waiting buildResultJson return "5" on its next poll.
   */
  private void rejectCardData()
  {
    this.stateRet = 5;
    closeBluetooth();
  }

  /**
   * Blocks until the read ends, so it must not run on this HandlerThread: the messages that set
   * readDone would never be handled, and the call would wait until the timeout.
   */
  public String startRead()
  {
    this.readDone = false;
    this.stateRet = -2;
    // With no device from connectDevice the call returns "-1" at once, and stateRet stays -2.
    if (this.device == null) return "-1";
    this.mode = 0;
    this.stateFlag = 1;
    // With the budget at 0, the first failure message takes it to -1, so a read gives up on its
    // first error without reconnecting.
    retryCount = 0;
    this.pending = false;
    this.reconnecting = false;
    this.reading = false;

    // The fallback ICCID is used when TelephonyManager returns null or an empty string.
    this.simSerial = ((TelephonyManager)this.context.getSystemService("phone")).getSimSerialNumber();
    if ((this.simSerial == null) || (this.simSerial.length() <= 0)) {
      this.simSerial = "8986009615159A606708";
    }
    this.meid = ((TelephonyManager)this.context.getSystemService("phone")).getDeviceId();
    DeviceLog.d("SENTER.DEVICE_LOG", "MEID: " + this.meid);
    // The first connect runs on the caller's thread; later attempts run on the handler thread.
    connectServer();
    return buildResultJson();
  }

  /**
   * Code 2 sets stateRet to 1 before posting, so the waiting caller can return "1" on its next
   * poll; 90000008 then closes both links and reports without retrying. Any other code goes to the
   * 10002 retry path.
   */
  public void handleError(int iErrCode)
  {
    if (iErrCode == 2) {
      this.stateRet = 1;
      retryCount = -1;
      threadHandler.sendEmptyMessage(90000008);
    }
    else {
      threadHandler.sendEmptyMessage(10002);
    }
  }

  /**
   * Receives the SecureChannel reply to the photo request sent by parseCardData and posts the
   * photo bytes as 40000004.
   */
  @Override
  public void onResult(byte[] data) {
    DeviceLog.d("SENTER.DEVICE_LOG", "onResult:" + ByteUtils.toHexString(data));
    if (DeviceProtocolHelper.isSuccessResponse(data)) {
      byte[] res = null;
      // Two reply layouts are accepted. If bytes 2-3 are 0x01 0x90, the photo starts at byte 8; if
      // bytes 0-1 are 0x01 0x90, it starts at byte 6.
      if (data[2] == 1 && data[3] == -112) {
        res = Arrays.copyOfRange(data, 8, data.length);
      }
      else if (data[0] == 1 && data[1] == -112) {
        res = Arrays.copyOfRange(data, 6, data.length);
      }
      DeviceLog.d("SENTER.DEVICE_LOG", "照片数据:" + ByteUtils.toHexString(res));
      Message msg = new Message();
      msg.what = 40000004;
      msg.obj = res;
      threadHandler.sendMessage(msg);
      closeChannel();
    }
    else {
      // A rejected reply posts a zeroed 1024-byte avatar with stateRet 5, so the read ends with
      // "5" once the wait sees it.
      this.stateRet = 5;
      byte[] err = new byte[1024];
      Arrays.fill(err, (byte)0);
      Message msg = new Message();
      msg.what = 40000004;
      msg.obj = err;
      if (threadHandler != null)
        threadHandler.sendMessage(msg);
      closeChannel();
    }
  }

  /**
   * Handles the server's card data: it ends the reader and server sessions, checks each length in
   * the payload against its size, and rejects bad data with stateRet 5. It then posts the card to
   * the handler thread and gets the photo locally or over a SecureChannel.
   */
  public void parseCardData(byte[] data, int length, byte[] dn)
  {
    DeviceLog.d("SENTER.DEVICE_LOG", ">1024");
    if (this.cardLink != null) {
      this.cardLink.send(DeviceProtocolHelper.IDENTITY_REQUEST);
    }
    // Nulling netComm makes the next connectDevice create a new one.
    if (this.netComm != null) {
      this.netComm.Close();
    }
    this.netComm = null;
    byte[] dataPayload = DeviceProtocolHelper.extractPayload(data);
    dataPayload = DeviceProtocolHelper.reassemblePayload(dataPayload);

    // The 14-byte header holds the text length in bytes 10-11 and the photo length in bytes 12-13,
    // both big-endian. The text starts at 14 and the photo follows it.
    if ((dataPayload == null) || (dataPayload.length < 14)) {
      rejectCardData();
      return;
    }
    // Example: bytes 10-11 of 0x01 0x00 give 256 text bytes at 14..269, so the photo starts at
    // 270.
    int len = ((dataPayload[10] & 0xFF) << 8) | (dataPayload[11] & 0xFF);
    if (!isWithin(dataPayload, 14, len)) {
      rejectCardData();
      return;
    }

    byte[] image_info = new byte[len];
    System.arraycopy(dataPayload, 14, image_info, 0, len);
    // parseIdentityCard reads the fields from the whole payload; the raw text bytes are kept
    // alongside.
    IdentityCard cardinfo = DeviceProtocolHelper.parseIdentityCard(dataPayload);
    DeviceLog.d("SENTER.DEVICE_LOG", "all:" + ByteUtils.toHexString(dataPayload));
    // dn is the caller's byte array, shown as spaced hex.
    cardinfo.DN = ByteUtils.toSpacedHexString(dn);
    cardinfo.SAMID=this.samId;
    cardinfo.originalBytes = image_info;
    cardinfo.originalString = Base64.encodeToString(image_info, Base64.NO_WRAP);

    len = ((dataPayload[12] & 0xFF) << 8) | (dataPayload[13] & 0xFF);
    if (!isWithin(dataPayload, 14 + image_info.length, len)) {
      rejectCardData();
      return;
    }
    byte[] image_pic = new byte[len];
    System.arraycopy(dataPayload, 14 + image_info.length, image_pic, 0, len);

    // The photo request is four fixed bytes, the photo length from intToBytes, then the WLT data;
    // it is sent over the SecureChannel further down.
    byte[] photoRequest = ByteUtils.concat(ByteUtils.concat(new byte[] { 2, 0, 0, -112 }, ByteUtils.intToBytes(len)), image_pic);

    // Example: with 256 text and 1024 photo bytes, the photo ends at 1294. The marker is read at
    // 1295-1299, so the payload needs at least 1300 bytes, and trailer data starts at 1300.
    if (dataPayload.length > 14 + image_info.length + image_pic.length + 5) {
      // 0xAA marker: a 32-byte check code follows
      if ((dataPayload[(14 + image_info.length + image_pic.length + 1)] == -86) && (dataPayload[(14 + image_info.length + image_pic.length + 2)] == -86) && (dataPayload[(14 + image_info.length + image_pic.length + 3)] == -86) && (dataPayload[(14 + image_info.length + image_pic.length + 4)] == -86) && (dataPayload[(14 + image_info.length + image_pic.length + 5)] == -86))
      {
        if (!isWithin(dataPayload, 14 + image_info.length + image_pic.length + 6, 32)) {
          rejectCardData();
          return;
        }
        byte[] checksum = new byte[32];
        System.arraycopy(dataPayload, 14 + image_info.length + image_pic.length + 6, checksum, 0, 32);
        DeviceLog.d("SENTER.DEVICE_LOG", "checksum:" + ByteUtils.toHexString(checksum));
        cardinfo.checkcode = new String(checksum);
        DeviceLog.d("SENTER.DEVICE_LOG", new String(checksum));
      }
      // 0xBB marker: length-prefixed uuid, time tag and signature follow
      else if ((dataPayload[(14 + image_info.length + image_pic.length + 1)] == -69) && (dataPayload[(14 + image_info.length + image_pic.length + 2)] == -69) && (dataPayload[(14 + image_info.length + image_pic.length + 3)] == -69) && (dataPayload[(14 + image_info.length + image_pic.length + 4)] == -69) && (dataPayload[(14 + image_info.length + image_pic.length + 5)] == -69))
      {
        // Each trailer field has a two-byte length masked to 0..65535, so a high byte of 0x80 or
        // more cannot give a negative size.
        if (!isWithin(dataPayload, 14 + image_info.length + image_pic.length + 6, 2)) {
          rejectCardData();
          return;
        }
        byte[] buidlen = new byte[] { dataPayload[(14 + image_info.length + image_pic.length + 6)], dataPayload[(14 + image_info.length + image_pic.length + 7)] };
        int uuidLen = ByteUtils.bytesToShort(buidlen) & 0xFFFF;
        if (!isWithin(dataPayload, 14 + image_info.length + image_pic.length + 8, uuidLen)) {
          rejectCardData();
          return;
        }
        byte[] buuid = new byte[uuidLen];
        System.arraycopy(dataPayload, 14 + image_info.length + image_pic.length + 8, buuid, 0, buuid.length);
        DeviceLog.d("SENTER.DEVICE_LOG", "buuid:" + ByteUtils.toHexString(buuid));
        DeviceLog.d("SENTER.DEVICE_LOG", new String(buuid));
        cardinfo.Uuid = new String(buuid);
        if (!isWithin(dataPayload, 14 + image_info.length + image_pic.length + 8 + buuid.length, 2)) {
          rejectCardData();
          return;
        }
        byte[] btimeTaglen = new byte[] { dataPayload[(14 + image_info.length + image_pic.length + 8 + buuid.length)], dataPayload[(14 + image_info.length + image_pic.length + 8 + buuid.length + 1)] };
        int timeTagLen = ByteUtils.bytesToShort(btimeTaglen) & 0xFFFF;
        if (!isWithin(dataPayload, 14 + image_info.length + image_pic.length + 8 + buuid.length + 2, timeTagLen)) {
          rejectCardData();
          return;
        }
        byte[] btimeTag = new byte[timeTagLen];
        System.arraycopy(dataPayload, 14 + image_info.length + image_pic.length + 8 + buuid.length + 2, btimeTag, 0, btimeTag.length);
        DeviceLog.d("SENTER.DEVICE_LOG", "btimetag:" + ByteUtils.toHexString(btimeTag));
        DeviceLog.d("SENTER.DEVICE_LOG", new String(btimeTag));
        cardinfo.TimeTag = new String(btimeTag);
        if (!isWithin(dataPayload, 14 + image_info.length + image_pic.length + 8 + buuid.length + 2 + btimeTag.length, 2)) {
          rejectCardData();
          return;
        }
        byte[] bSignStrlen = new byte[] { dataPayload[(14 + image_info.length + image_pic.length + 8 + buuid.length + 2 + btimeTag.length)], dataPayload[(14 + image_info.length + image_pic.length + 8 + buuid.length + 2 + btimeTag.length + 1)] };
        int signStrLen = ByteUtils.bytesToShort(bSignStrlen) & 0xFFFF;
        if (!isWithin(dataPayload, 14 + image_info.length + image_pic.length + 8 + buuid.length + 2 + btimeTag.length + 2, signStrLen)) {
          rejectCardData();
          return;
        }
        byte[] bSignStr = new byte[signStrLen];
        System.arraycopy(dataPayload, 14 + image_info.length + image_pic.length + 8 + buuid.length + 2 + btimeTag.length + 2, bSignStr, 0, bSignStr.length);
        DeviceLog.d("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtils.toHexString(bSignStr));
        DeviceLog.d("SENTER.DEVICE_LOG", new String(bSignStr));
        cardinfo.SignStr = new String(bSignStr);
      }
    }
    else
    {
      // Without a trailer the four fields are set to empty strings; an unrecognised marker leaves
      // them as parseIdentityCard set them.
      cardinfo.checkcode = "";
      cardinfo.Uuid = "";
      cardinfo.TimeTag = "";
      cardinfo.SignStr = "";
    }
    cardinfo.picwlt = image_pic;
    // In mode 1 the photo comes from the server over a SecureChannel on serverPort + 2, and
    // onResult gets the reply.
    if (DeviceProtocolHelper.defaultMode != 0)
    {
      this.channel = new SecureChannel();
      boolean flag = false;
      try {
        flag = this.channel.connect(this.serverIp, this.serverPort + 2);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      // A failed connect still posts the card, so its text reaches cardInfo and the callback, but
      // the read fails with 5.
      if (!flag) {
        this.stateRet = 5;
        Message msg = new Message();
        msg.what = 30000003;
        msg.obj = cardinfo;
        threadHandler.sendMessage(msg);
        closeChannel();
        closeBluetooth();
        return;
      }
      this.channel.setListener(this);
    }
    Message msg = new Message();
    msg.what = 30000003;
    msg.obj = cardinfo;
    DeviceLog.d("SENTER.DEVICE_LOG", "send READ_CARD_SUCCESS:");
    // The card is posted before the photo request is sent, so the 30000003 message is queued ahead
    // of any photo.
    threadHandler.sendMessage(msg);
    if (DeviceProtocolHelper.defaultMode != 0) this.channel.send(photoRequest);
    // The reader link is closed once the card data is in hand; getting the photo no longer uses
    // it.
    closeBluetooth();
  }

  /**
   * Picks the photo path from the Android version: API 23 (M) and above fetch it through the
   * server (mode 1), older versions decode it locally (mode 0). defaultMode is static and is set
   * on every call.
   */
  public boolean connectDevice(String strAddress)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      DeviceProtocolHelper.defaultMode = 1;
    else {
      DeviceProtocolHelper.defaultMode = 0;
    }
    boolean res = false;
    // getRemoteDevice throws IllegalArgumentException for a malformed address.
    this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strAddress);
    if (this.device == null) return false;
    this.address = strAddress;
    // A new CardLink for each call; it also gets the callback Handler.
    this.cardLink = new CardLink(this.device, this.callback);

    res = this.cardLink.open();
    if (this.netComm == null) {
      // The native component is bound to this link, this listener and the handler thread.
      this.netComm = new bluenetcomm(this.cardLink, this, threadHandler);
      this.netComm.setJNIEnv();
    }
    if (res)
    {
      // After a good open, RECORD_PREFIX is sent and the callback gets 112 with the device name; a
      // failed open gives 113.
      this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      DeviceLog.d("SENTER.NFC_CARD_LOG", "open blue ok2");
      if (this.callback != null) this.callback.obtainMessage(112, this.device.getName()).sendToTarget(); 
    }
    else
    {
      DeviceLog.d("SENTER.NFC_CARD_LOG", "open blue failed");
      if (this.callback != null) this.callback.obtainMessage(113, this.device.getName()).sendToTarget();
    }
    return res;
  }

  /**
   * Runs a fixed SIM script that writes the phone number, then sends a PIN command. It returns
   * true only if every reply matches, and the link is closed on every return.
   */
  public boolean runPersonalizeScript(String mPin, String phoneNO)
  {
    // Example: "+8613800000000" gives "13800000000F", then "80198613800000000F", and the pair swap
    // makes that "0891683108000000F0". If the total length is odd, the last character is dropped.
    String reverseTelPhone = phoneNO.replace("+86", "") + "F";
    reverseTelPhone = "801986" + reverseTelPhone;
    int telPhoneByteLen = reverseTelPhone.length() / 2;
    String revertPhoneNO = "";
    for (int i = 0; i < telPhoneByteLen; i++) {
      revertPhoneNO = revertPhoneNO + reverseTelPhone.substring(1, 2) + reverseTelPhone.substring(0, 1);

      reverseTelPhone = reverseTelPhone.substring(2);
    }
    // Entries are separated by "!" and have the form command,S,,expected; the leading "!" leaves
    // an empty first element, so the loop starts at 1.
    String mSubScript = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + revertPhoneNO + "FFFFFFFFFFFF,S,,9000";

    String[] subScript = mSubScript.split("!");
    for (int i = 1; i < subScript.length; i++) {
      String mScriptLine = subScript[i];
      // Example: "A0A40000023F00,S,,9FXX" gives the expected reply "9FXX" and the command
      // "A0A40000023F00".
      int indexTag = mScriptLine.indexOf(",,");
      if (-1 != indexTag) {
        String strReturnToVerify = mScriptLine.substring(indexTag + 2).trim();
        String mCmd = mScriptLine.substring(0, indexTag);
        indexTag = mCmd.indexOf(",");
        if (-1 != indexTag)
        {
          mCmd = mCmd.substring(0, indexTag);
          byte[] cmdTrans = new byte[mCmd.length() / 2];
          int cmdI = 0;
          for (int cmd_char_i = 0; cmd_char_i < mCmd.length(); cmd_char_i += 2)
          {
            // Each hex pair becomes one byte; a non-hex pair throws NumberFormatException, which
            // this method does not catch.
            cmdTrans[cmdI] = ((byte)Integer.parseInt(mCmd.substring(cmd_char_i, cmd_char_i + 2), 16));
            cmdI++;
          }
          byte[] send = DeviceProtocolHelper.buildApduRequest(cmdTrans);
          this.lastResult = 248;
          if (this.cardLink != null) {
            this.lastResult = this.cardLink.send(send);
          }
          if (this.lastResult == 248) {
            if (this.cardLink != null) {
              this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
            }
            closeBluetooth();
            return false;
          }
          byte[] getsendzhiling1 = DeviceProtocolHelper.readCardResponse(this.cardLink);
          DeviceLog.d("SENTER.DEVICE_LOG", "getsendzhiling1:" + ByteUtils.toHexString(getsendzhiling1));

          if (DeviceProtocolHelper.isNoCardResponse(getsendzhiling1)) {
            if (this.cardLink != null) {
              this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
            }
            closeBluetooth();
            return false;
          }
          String strReturnResult = "";
          final int range=2;
          // The first two reply bytes are skipped and the rest become lowercase hex.
          for (int n = range; n < getsendzhiling1.length; n++)
            strReturnResult = strReturnResult + String.format("%02x", getsendzhiling1[n]);
          // "9FXX" means only the first reply byte must be 9F; for example, bytes 9F 0F give
          // "9f0f", which passes. Any other expectation must match the whole string exactly.
          if ("9FXX".equals(strReturnToVerify))
          {
            String strResultRightBegin = strReturnResult.substring(0, 2).toUpperCase();
            if (!"9F".equals(strResultRightBegin)) {
              closeBluetooth();
              return false;
            }
          }
          else {
            String[] strTmp = strReturnResult.split(" ");
            strReturnResult = "";
            for (int m = 0; m < strTmp.length; m++)
            {
              strReturnResult = strReturnResult + strTmp[m];
              strReturnResult = strReturnResult.trim();
            }
            if (!strReturnResult.equals(strReturnToVerify)) {
              closeBluetooth();
              return false;
            }
          }
        }
        else
        {
          DeviceLog.error("", "写卡脚本格式解析脚本命令错误！");
          closeBluetooth();
          return false;
        }
      }
      else
      {
        DeviceLog.error("", "写卡脚本格式解析返回字符错误！");
        closeBluetooth();
        return false;
      }
    }

    // "809" plus the PIN must have an even length, so the PIN needs an odd number of characters,
    // or substring throws. Example: "12345" gives "80912345", which swaps to "08193254".
    mPin = "809" + mPin;
    String fixMPin = "";
    for (int mPinI = 0; mPinI < mPin.length(); mPinI += 2) {
      String twoBytes = mPin.substring(mPinI, mPinI + 2);
      String swapBefore = twoBytes.substring(0, 1);
      String swapAfter = twoBytes.substring(1, 2);
      fixMPin = fixMPin + swapAfter + swapBefore;
    }
    // The swapped PIN goes into the command twice, after the fixed header.
    String pinDataSend = "A0F4000012" + fixMPin + fixMPin;
    DeviceLog.d("SENTER.DEVICE_LOG", "IMSI String:" + pinDataSend);
    byte[] sendBuf = new byte[pinDataSend.length() / 2];
    int sendI = 0;
    for (int sb_i = 0; sb_i < pinDataSend.length(); sb_i += 2) {
      sendBuf[sendI] = ((byte)Integer.parseInt(pinDataSend.substring(sb_i, sb_i + 2), 16));
      sendI++;
    }
    byte[] send = DeviceProtocolHelper.buildApduRequest(sendBuf);
    this.lastResult = 248;
    if (this.cardLink != null) {
      this.lastResult = this.cardLink.send(send);
    }
    if (this.lastResult == 248) {
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      closeBluetooth();
      return false;
    }
    byte[] getsendzhiling = DeviceProtocolHelper.readCardResponse(this.cardLink);

    if (DeviceProtocolHelper.isNoCardResponse(getsendzhiling)) {
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      closeBluetooth();
      return false;
    }
    String strReturnResult = "";
    for (int index = 2; index < getsendzhiling.length; index++)
    {
      strReturnResult = strReturnResult + String.format("%02x", getsendzhiling[index]);
    }
    // Only an exact "9000" after the two skipped bytes counts as success.
    if (!strReturnResult.equals("9000"))
    {
      closeBluetooth();
      return false;
    }
    closeBluetooth();
    return true;
  }

  /**
   * Reads the ICCID into iccidBuf, which must hold at least the ICCID's bytes. Then reads a 9-byte
   * record plus its status. Returns 0 if that record reads as all FF with status 9000 both before
   * and after the READ_IMSI_7FF0_APDUS commands, 1 if it does not on the first check, and -1 on
   * any link or card failure. The link is closed on every path.
   */
  public int readIccid(byte[] iccidBuf)
  {
    byte[] value = null;
    // All commands are sent in order, and only the last reply is kept for parseCcid.
    for (int i = 0; i < DeviceProtocolHelper.READ_ICCID_APDUS.length; i++) {
      byte[] request = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_ICCID_APDUS[i]);
      this.lastResult = 248;
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(request);
      }
      if (this.lastResult == 248) {
        if (this.cardLink != null) {
          this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
        }
        closeBluetooth();
        return -1;
      }

      value = DeviceProtocolHelper.readCardResponse(this.cardLink);
      if (DeviceProtocolHelper.isNoCardResponse(value)) {
        if (this.cardLink != null) {
          this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
        }
        closeBluetooth();
        return -1;
      }
    }
    String ccid = DeviceProtocolHelper.parseCcid(value);
    // An empty ICCID or one containing "00000000" counts as a failure.
    if ((ccid.indexOf("00000000") >= 0) || (ccid.length() == 0))
    {
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      closeBluetooth();
      return -1;
    }
    byte[] iccidBytes = ccid.getBytes();
    // The ICCID's characters are copied as bytes in the platform default charset.
    System.arraycopy(iccidBytes, 0, iccidBuf, 0, iccidBytes.length);
    DeviceLog.d("SENTER.DEVICE_LOG", "iccid ascii:" + ByteUtils.toHexString(iccidBytes));
    value = null;
    for (int i = 0; i < DeviceProtocolHelper.READ_IMSI_APDUS.length; i++) {
      byte[] request = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_IMSI_APDUS[i]);
      this.lastResult = 248;
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(request);
      }
      if (this.lastResult == 248) {
        if (this.cardLink != null) {
          this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
        }
        closeBluetooth();
        return -1;
      }

      value = DeviceProtocolHelper.readCardResponse(this.cardLink);
      if (DeviceProtocolHelper.isNoCardResponse(value)) {
        if (this.cardLink != null) {
          this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
        }
        closeBluetooth();
        return -1;
      }
    }
    String strReturnResult = "";
    // Example: 11 reply bytes after the two skipped ones give 22 hex characters, 18 for the record
    // and 4 for the status word.
    for (int iCount = 2; iCount < value.length; iCount++)
    {
      strReturnResult = strReturnResult + String.format("%02x", value[iCount]);
    }
    if (strReturnResult.length() == 22) {
      String imsiHex = strReturnResult.substring(0, 18);
      String statusWord = strReturnResult.substring(18, 22);
      if (("FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(imsiHex)) && ("9000".equalsIgnoreCase(statusWord)))
      {
        value = null;
        for (int i = 0; i < DeviceProtocolHelper.READ_IMSI_7FF0_APDUS.length; i++) {
          byte[] request = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_IMSI_7FF0_APDUS[i]);
          this.lastResult = 248;
          if (this.cardLink != null) {
            this.lastResult = this.cardLink.send(request);
          }
          if (this.lastResult == 248) {
            if (this.cardLink != null) {
              this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
            }
            closeBluetooth();
            return -1;
          }

          value = DeviceProtocolHelper.readCardResponse(this.cardLink);
          if (DeviceProtocolHelper.isNoCardResponse(value)) {
            if (this.cardLink != null) {
              this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
            }
            closeBluetooth();
            return -1;
          }
        }
        // The root directory is selected again before the second reply is checked, whatever the
        // select returns.
        selectRootDirectory();
        strReturnResult = "";
        for (int num = 2; num < value.length; num++)
        {
          strReturnResult = strReturnResult + String.format("%02x", value[num]);
        }
        if (strReturnResult.length() != 22) {
          closeBluetooth();
          return -1;
        }
        imsiHex = strReturnResult.substring(0, 18);
        statusWord = strReturnResult.substring(18, 22);
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(imsiHex)) {
          closeBluetooth();
          return -1;
        }
        if (!"9000".equalsIgnoreCase(statusWord)) {
          closeBluetooth();
          return -1;
        }
        closeBluetooth();
        return 0;
      }
    }
    // Reached when the first reply isn't 22 characters or isn't all FF with status 9000.
    selectRootDirectory();
    closeBluetooth();
    return 1;
  }

  /**
   * Polls every 250 ms. It returns the code as soon as stateRet is 1, 2, -1 or 5; after the 201st
   * poll, about 50 seconds, it posts 10002 and returns "3".
   */
  public String buildResultJson()
  {
    int tryCount = 0;

    while (!this.readDone) {
      SystemClock.sleep(250L);
      if ((this.stateRet == 1) || (this.stateRet == 2) || (this.stateRet == -1) || (this.stateRet == 5)) {
        DeviceLog.d("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", this.stateRet));
        return String.format("%d", this.stateRet);
      }
      tryCount++;
      if (tryCount > 200)
      {
        DeviceLog.d("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
        threadHandler.sendEmptyMessage(10002);
        return String.format("%d", 3);
      }
    }
    DeviceLog.d("SENTER.STAGE_LOG", " iStateRet: " + this.stateRet);
    // If stateRet changed after readDone was set, the retry message is posted and the code is
    // returned instead of JSON.
    if (this.stateRet != 0) {
      DeviceLog.d("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", this.stateRet));
      threadHandler.sendEmptyMessage(10002);
      return String.format("%d", this.stateRet);
    }
    // The fields come from the 30000003 and 40000004 handlers, which both run before readDone is
    // set.
    JSONObject result = new JSONObject();
    try {
      result.put("address", this.cardInfo.address);
      JSONArray arrayAvatar = new JSONArray();
      // Each byte goes in as a signed number from -128 to 127.
      for (int i = 0; i < this.cardInfo.avatar.length; i++)
      {
        arrayAvatar.put(this.cardInfo.avatar[i]);
      }
      result.put("avatar", arrayAvatar);
      result.put("birth", this.cardInfo.birth.trim());

      result.put("cardNo", this.cardInfo.cardNo.trim());
      result.put("dn", this.cardInfo.dn.trim());
      result.put("ethnicity", this.cardInfo.ethnicity.trim());
      result.put("name", this.cardInfo.name.trim());
      result.put("period", this.cardInfo.period.trim());
      result.put("SAMID", this.cardInfo.SAMID);
      result.put("sex", this.cardInfo.sex.trim());
      result.put("authority", this.cardInfo.authority.trim());
      result.put("pictureBase64", this.cardInfo.pictureBase64);
      // Android's JSONObject.put with a null value removes the key, so any of these three that is
      // null is left out.
      if (this.cardInfo.enname == null) {
        result.put("enname", this.cardInfo.enname);
        result.put("version", this.cardInfo.version);
        result.put("type", this.cardInfo.type);
      } else {
        result.put("enname", this.cardInfo.enname.trim());
        result.put("version", this.cardInfo.version.trim());
        result.put("type", this.cardInfo.type.trim());
      }
      JSONArray arrayBytes = new JSONArray();
      if (this.cardInfo.originalBytes != null) {
        for (byte originalByte : this.cardInfo.originalBytes) {
          arrayBytes.put(originalByte);
        }
      }
      result.put("originalBytes", arrayBytes);
      result.put("originalString", this.cardInfo.originalString);
      result.put("checkcode", this.cardInfo.checkcode);
      result.put("Uuid", this.cardInfo.Uuid);
      result.put("TimeTag", this.cardInfo.TimeTag);
      result.put("SignStr", this.cardInfo.SignStr);
      JSONArray arraywlt = new JSONArray();
      if (this.cardInfo.picwlt != null) {
        for (byte wltByte : this.cardInfo.picwlt) {
          arraywlt.put(wltByte);
        }
      }
      result.put("picwlt", arraywlt);

      this.jsonResult = result.toString();
      // The callback gets 30000003 once the string is built.
      if ((this.jsonResult != null) && (this.jsonResult.length() >= 2)) {
        if (this.callback != null)
          this.callback.sendEmptyMessage(30000003);
      }
      else if (this.callback != null)
        this.callback.sendEmptyMessage(90000009);
    }
    catch (JSONException e)
    {
      DeviceLog.d("SENTER.STAGE_LOG", this.jsonResult);
      // A JSONException returns "4" instead of JSON.
      return "4";
    }
    return this.jsonResult;
  }

  public void setServerPort(int nPort) {
    this.serverPort = nPort;
  }

  public void setServerIp(String _ip) {
    this.serverIp = _ip;
  }

  /**
   * Returns the text after the first "_", or after the first space if there is no "_". Example:
   * "AB710_B12" gives "B12"; a serial with neither gives the whole serial, and an empty serial
   * gives "".
   */
  public String getDeviceModel() {
    String model = "";
    if (this.blueSerial.length() > 0) {
      int iDeviceModelIndex = this.blueSerial.indexOf("_") + 1;
      if (iDeviceModelIndex <= 0) {
        iDeviceModelIndex = this.blueSerial.indexOf(" ") + 1;
      }
      if (iDeviceModelIndex >= 0) {
        model = this.blueSerial.substring(iDeviceModelIndex, this.blueSerial.length());
      }
    }
    return model;
  }

  public void setKeyName(String strKeyName)
  {
    this.keyName = strKeyName;
  }

  /**
   * Takes a hex string of even length and returns the reply after its first two bytes as lowercase
   * hex. On failure it returns null and closes the link; on success the link stays open.
   */
  public String sendApdu(String apdu) {
    byte[] sendcode = new byte[apdu.length() / 2];
    int index = 0;
    for (int i = 0; i < apdu.length(); i += 2) {
      sendcode[index] = ((byte)Integer.parseInt(apdu.substring(i, i + 2), 16));
      index++;
    }
    byte[] request = DeviceProtocolHelper.buildApduRequest(sendcode);
    DeviceLog.d("SENTER.DEVICE_LOG", "send:" + ByteUtils.toHexString(request));
    this.lastResult = 248;
    if (this.cardLink != null) {
      this.lastResult = this.cardLink.send(request);
    }
    if (this.lastResult == 248) {
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      closeBluetooth();
      return null;
    }
    byte[] value = DeviceProtocolHelper.readCardResponse(this.cardLink);
    DeviceLog.d("SENTER.DEVICE_LOG", "get:" + ByteUtils.toHexString(value));
    if (DeviceProtocolHelper.isNoCardResponse(value)) {
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      closeBluetooth();
      return null;
    }

    String strReturnResult = "";
    for (int iCount = 2; iCount < value.length; iCount++)
    {
      strReturnResult = strReturnResult + String.format("%02x", value[iCount]);
    }
    return strReturnResult;
  }

  /**
   * Returns false without a callback message if no device was set. cardLink is always nulled, so a
   * second call reports 129, and later sends fail with 248.
   */
  public boolean closeBluetooth()
  {
    if (this.device == null)
      return false;
    boolean res = false;
    if (this.cardLink != null) {
      res = this.cardLink.close();
    }
    if (res) {
      DeviceLog.d("SENTER.DEVICE_LOG", "blue close成功");
      if (this.callback != null) this.callback.obtainMessage(128, this.device.getName()).sendToTarget();
    }
    else
    {
      DeviceLog.d("SENTER.DEVICE_LOG", "blue close失败");
      if (this.callback != null) this.callback.obtainMessage(129, this.device.getName()).sendToTarget();
    }
    this.cardLink = null;
    return res;
  }

  public int getServerPort()
  {
    return this.serverPort;
  }

  public String getServerIp() {
    return this.serverIp;
  }

  /**
   * Returns false and closes the link only if the send fails; once sent, the reply content only
   * goes to the log.
   */
  public boolean verifyConnection() {
    byte[] send = { 18, 0, -86, -86, -86, -106, 105, 0, 11, 6, 0, -1, -14, 0, 0, 0, 0, 0 };
    this.lastResult = 248;
    if (this.cardLink != null) {
      this.lastResult = this.cardLink.send(send);
    }
    if (this.lastResult == 248) {
      if (this.cardLink != null) {
        this.lastResult = this.cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
      }
      closeBluetooth();
      return false;
    }
    byte[] bluebuf = DeviceProtocolHelper.readCardResponse(this.cardLink);
    DeviceLog.d("SENTER.DEVICE_LOG", "get:" + ByteUtils.toHexString(bluebuf));
    return true;
  }

  @Override
  protected void onLooperPrepared()
  {
    // Creates threadHandler on this thread's looper, which releases the constructor's wait.
    super.onLooperPrepared();
    threadHandler = new Handler(getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
        // Retry after a card error. If the link is already closed, the budget is forced to -1 so
        // this attempt gives up. Example: after startRead the count goes 0 to -1, so it gives up,
        // with stateRet 2 and callback 90000009.
        case 10002:
          if (cardLink != null) {
            lastResult = cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
          }
          else {
            retryCount = -1;
          }
          reading = false;
          readDone = false;
          reconnecting = false;

          SystemClock.sleep(100L);
          retryCount -= 1;
          DeviceLog.d("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + retryCount);
          if (retryCount < 0) {
            readDone = false;
            stateRet = 2;
            closeBluetooth();
            if (netComm != null)
              netComm.Close();
            netComm = null;
            if (callback != null)
              callback.sendEmptyMessage(90000009);
            reconnecting = false;
          } else {
            // Reconnecting stays true during connectServer so the callback does not get 10000001
            // again.
            reconnecting = true;
            connectServer();
          }
          break;

        // Always ends the read: it closes both links and forwards 90000008; stateRet was already
        // set by handleError.
        case 90000008:
          if (cardLink != null)
            lastResult = cardLink.send(DeviceProtocolHelper.RECORD_PREFIX);
          else {
            retryCount = -1;
          }
          reading = false;
          readDone = false;
          reconnecting = false;

          if (netComm != null)
            netComm.Close();
          SystemClock.sleep(100L);
          retryCount -= 1;
          DeviceLog.d("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + retryCount);

          readDone = false;
          closeBluetooth();
          netComm = null;
          if (callback != null)
            callback.sendEmptyMessage(90000008);
          break;

        // Server-connection failure: the count is spent as in 10002, but giving up sets stateRet
        // -1 and forwards 90000001.
        case 90000001:
          reading = false;
          readDone = false;

          retryCount -= 1;
          SystemClock.sleep(100L);
          DeviceLog.d("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + retryCount);
          if (retryCount < 0) {
            closeBluetooth();
            readDone = false;
            stateRet = -1;
            if (netComm != null)
              netComm.Close();
            netComm = null;
            if (callback != null)
              callback.sendEmptyMessage(90000001);
            reconnecting = false;
          } else {
            reconnecting = true;
            connectServer();
          }
          break;

        case 10000001:
          if (callback != null)
            callback.sendEmptyMessage(10000001); break;

        // obj must be an Integer, or the cast throws.
        case 20000002:
        {
          Message msg2 = new Message();
          msg2.what = msg.what;
          msg2.obj = (Integer) msg.obj;
          if (callback != null)
            callback.sendMessage(msg2);
          break;
        }

        case 30000003:
        {
          // Copies the parsed card into cardInfo. In mode 0 it also decodes the photo here, whose
          // 40000004 message is handled after this one.
          IdentityCard info = (IdentityCard) msg.obj;
          cardInfo.cardNo = info.number;
          cardInfo.name = info.name;
          cardInfo.sex = info.sex;
          cardInfo.ethnicity = info.ehtnic;
          cardInfo.address = info.address;
          cardInfo.authority = info.signedBy;
          cardInfo.originalBytes = info.originalBytes;
          cardInfo.originalString = info.originalString;
          cardInfo.checkcode = info.checkcode;
          cardInfo.picwlt = info.picwlt;
          cardInfo.Uuid = info.Uuid;
          cardInfo.TimeTag = info.TimeTag;
          cardInfo.SignStr = info.SignStr;
          cardInfo.enname = info.enname;
          cardInfo.version = info.version;
          cardInfo.type = info.type;
          if (DeviceProtocolHelper.defaultMode == 0) {
            DeviceLog.d("test", "getImageInfo");
            decodeWltImage(info.picwlt);
          }

          String period1 = info.startDate;
          String period2 = info.endDate;
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
          String birth = "";
          SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
          try {
            // Example: "19900102" becomes "1990 年 01 月 02 日"; if parsing fails, birth stays "".
            birth = sdf1.format(sdf.parse(info.birthday));
          } catch (ParseException e) {
            e.printStackTrace();
          }
          cardInfo.birth = birth;
          try
          {
            // Example: "20100102" becomes "2010.01.02". An end date containing the checked literal
            // is kept as is; a date that fails to parse stays in its raw form.
            period1 = dateFormat.format(sdf.parse(info.startDate));
            if (info.endDate.contains("长期"))
              period2 = info.endDate;
            else
              period2 = dateFormat.format(sdf.parse(info.endDate));
          }
          catch (Exception e) {
            DeviceLog.d("test", e.toString());
          }
          cardInfo.period = (period1 + "-" + period2);
          cardInfo.dn = info.DN;
          cardInfo.SAMID = info.SAMID;
          Message msg2 = new Message();
          msg2.what = msg.what;
          // The same IdentityCard object is forwarded to the callback.
          msg2.obj = msg.obj;
          if (callback != null)
            callback.sendMessage(msg2);
          reconnecting = false;
          break;
        }

        case 40000004:
        {
          // In a failed read this is the zeroed 1024-byte array.
          byte[] avatar = (byte[])msg.obj;
          cardInfo.avatar = avatar;
          // Base64.DEFAULT wraps lines. originalString uses NO_WRAP, so the two encodings differ
          // in line breaks.
          cardInfo.pictureBase64 = Base64.encodeToString(avatar, Base64.DEFAULT);
          // The photo's arrival, once stored, ends the read as successful, which releases
          // buildResultJson's wait; after a failed photo (stateRet 5, a zeroed avatar) the wait
          // returns 5 instead.
          if (stateRet != 5) {
            readDone = true;
            stateRet = 0;
          }
          Message msg2 = new Message();
          msg2.what = 40000004;
          msg2.obj = msg.obj;
          if (callback != null) {
            callback.sendMessage(msg2);
            // A garbage collection is requested whether or not a callback is set.
            System.gc();
          } else {
            System.gc();
          }
          break;
        }
        }
      }
    };
  }
}
