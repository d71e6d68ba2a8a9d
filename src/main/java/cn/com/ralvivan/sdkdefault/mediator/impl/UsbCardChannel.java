/*
 * Exchanges card commands with a USB reader in 64-byte frames over bulk transfers. The constructor
 * claims interface 0 and keeps two of its endpoints. transmit pads a command to a frame, sends it
 * and reads a first 64-byte reply block; when the reply's length header asks for more, it pulls
 * further blocks through sendRaw. getFile and readFile wrap READ_CARD_APDUS rows and
 * READ_BLOCK_COMMAND into requests and pass the reply through logWriteResponse. transmit, sendRaw,
 * isErrorFrame and close share this object's monitor, so one exchange finishes before the next
 * starts.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;

import java.io.IOException;
import java.util.Arrays;

public class UsbCardChannel {

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint outEndpoint = null;
    private UsbEndpoint inEndpoint = null;

    private int vendorId = 0;
    private int productId = 0;

    public UsbCardChannel(UsbManager manager, UsbDevice device) {

        this.usbManager = manager;
        this.usbDevice = device;

        this.usbInterface = this.usbDevice.getInterface(0);

        // transmit writes frames through inEndpoint (endpoint 1) and reads replies through
        // outEndpoint (endpoint 0).
        this.inEndpoint = this.usbInterface.getEndpoint(1);
        this.outEndpoint = this.usbInterface.getEndpoint(0);

        this.vendorId = device.getVendorId();
        this.productId = device.getProductId();

        this.usbDeviceConnection = usbManager.openDevice(device);
        // Passing true lets the claim force off any kernel driver bound to the interface.
        this.usbDeviceConnection.claimInterface(this.usbInterface, true);
    }

    /**
     * 解析USB返回的错误帧
     *
     * @param data 需要进行解析的数据
     * @return true为是错误帧, false为非错误帧
     */
    private synchronized boolean isErrorFrame(byte[] data) {
        byte[] errorFrameA = new byte[]{0x05, 0x00, 0x6D, 0x00};
        byte[] errorFrameB = new byte[]{0x03, 0x00, (byte) 0xF0, 0x00};

        boolean flag = false;

        // copyOfRange pads with zeros when data is shorter than four bytes, so short input
        // compares without throwing.
        if (Arrays.equals(errorFrameA, Arrays.copyOfRange(data, 0, 4))) {
            flag = true;
        } else {
            if (Arrays.equals(errorFrameB, Arrays.copyOfRange(data, 0, 4))) {
                flag = true;
            }
        }

        return flag;
    }


    /**
     * 在端点0上进行批量传输(3000ms超时)
     *
     * @param cmd 传输所用的缓冲区
     * @return 传输的字节数, 小于等于0为失败
     */
    private synchronized int sendRaw(byte[] cmd) {
        return this.usbDeviceConnection.bulkTransfer(this.outEndpoint, cmd, cmd.length, 3000);
    }

    public String readCardType() {
        try {
            // Returns the connection's serial string; a missing connection or any exception gives
            // null.
            if(this.usbDeviceConnection != null)
                return this.usbDeviceConnection.getSerial();
            else
                return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public synchronized byte[] transmit(byte[] cmd) {

        int responseLen = 64;
        byte[] frame ;
        byte[] tmpBuf = new byte[responseLen];

        // For example, a 13-byte command becomes a 64-byte frame whose other 51 bytes are zero.
        if (cmd.length < 64) {
            frame = new byte[64];
            Arrays.fill(frame, (byte)0);
            for (int i = 0; i < cmd.length; ++i) {
                frame[i] = cmd[i];
            }
        } else {
            frame = cmd;
        }

        Arrays.fill(tmpBuf, (byte)0);
        // Up to three tries, each counting only when exactly 64 bytes are transferred; after the
        // third failure the method gives null.
        int result = this.usbDeviceConnection.bulkTransfer(this.inEndpoint, frame, frame.length, 3000);

        if(result != 64)
        {
            result = this.usbDeviceConnection.bulkTransfer(this.inEndpoint, frame, frame.length, 3000);
        }

        if(result != 64)
        {
            result = this.usbDeviceConnection.bulkTransfer(this.inEndpoint, frame, frame.length, 3000);
        }

        if(result != 64)
        {
            return null;
        }

        // 此命令不读取应答
        byte[] commandPrefix = Arrays.copyOfRange(frame, 0, 7);
        byte[] noReplyPrefix = new byte[]{0x40, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

        if (Arrays.equals(commandPrefix, noReplyPrefix)) {
            return null;
        }

        // The first reply block lands in tmpBuf; a transfer count of zero or below, or either
        // error pattern, gives null.
        result = this.usbDeviceConnection.bulkTransfer(this.outEndpoint, tmpBuf, tmpBuf.length, 3000);
        if (result < 0) {
            return null;
        }

        if (result == 0) {
            return null;
        }

        if(isErrorFrame(tmpBuf))
        {
            return null;
        }

        // The first two bytes give the total reply length. For example, 150 leaves 86 after this
        // block, so two more 64-byte blocks are read (86, then 22, then -42), and 192 bytes are
        // returned.
        responseLen = ByteUtils.bytesToShort(new byte[]{tmpBuf[0], tmpBuf[1]});

        responseLen = responseLen-64;
        if(responseLen <= 0)
            return tmpBuf;

        do{
            byte[] pkg = new byte[64];
            // sendRaw moves a 64-byte block on endpoint 0, the same endpoint as the first reply,
            // and the block is appended to what has been gathered; a failed block returns the
            // bytes gathered so far.
            result = sendRaw(pkg);

            if(result <= 0)
            {
                return tmpBuf;
            }

            tmpBuf = ByteUtils.concat(tmpBuf, pkg);
            responseLen -= 64;
        }while (responseLen > 0);

        return tmpBuf;
    }

    /**
     * Asks the card for file cmdid, a row of DeviceProtocolHelper.READ_CARD_APDUS, and returns the
     * reader's reply trimmed to its length. The native library calls this through
     * OnGetFileCallBack_otg.
     */
    public byte[] getFile(int cmdid) throws IOException {
        byte[] reply = transmit(DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_CARD_APDUS[cmdid]));
        if (reply == null) {
            throw new IOException("usb getFile error");
        }
        return DeviceProtocolHelper.logWriteResponse(reply);
    }

    /**
     * Reads the next block of the selected file (READ_BLOCK_COMMAND). True when the card answers
     * with status 90 00.
     */
    public boolean readFile() {
        byte[] reply = DeviceProtocolHelper.logWriteResponse(transmit(DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_BLOCK_COMMAND)));
        return reply != null && reply.length >= 4 && reply[reply.length - 2] == (byte) 0x90 && reply[reply.length - 1] == 0;
    }

    public synchronized void close() {
        // Closes the connection without first releasing the claimed interface.
        this.usbDeviceConnection.close();
    }
}
