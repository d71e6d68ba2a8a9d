/*
 * Runs a Bluetooth RFCOMM link to a card reader and exchanges card commands over it. open builds a
 * BluetoothConnector, whose constructor picks and creates the socket and whose connect call opens
 * it, fills the two streams and tells the handler the outcome. After that, send writes raw bytes
 * and read collects one reply within 2 seconds. getFile and readFile wrap these into APDU requests
 * built by DeviceProtocolHelper and let readCardResponse pull the reply through this link. The
 * socket and streams are shared fields, so close comes after use, and open must run again before
 * the next exchange.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.DeviceFeatures;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CardLink {
    private final Handler handler;
    private BluetoothDevice device;

    /**
     * The well-known Serial Port Profile service UUID, used when the socket is created from a
     * service record.
     */
    private UUID sppUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private int status = 0;

    public CardLink(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    private int[] resultHolder = new int[1];


    /**
     * Returns 0x90 after a write and flush, and 0xF8 on any exception, including when open has not
     * yet set the stream and it is still null.
     */
    public int send(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
            DeviceLog.log("VENDOR.NFC_CARD_LOG", "blue btwrite ok");
            return 0x90;
        } catch (Exception e) {
            DeviceLog.log("VENDOR.NFC_CARD_LOG", "blue btwrite error IOException");
            return 0xF8;
        }
    }

    /**
     * Reads once into the whole buffer, waiting at most 2000 ms. The read starts only once data
     * has arrived, so a read that timed out does not stay blocked and take a later reply.
     * timeout and count are not used.
     *
     * @return bytes read, -1 on timeout or read error, 0 if the result could not be fetched
     */
    public synchronized int read(final byte[] buffer, int timeout, int count) {
        int result = 0;
        // A fresh pool is made for every call and shut down before returning.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        Future future = executor.submit(new Callable() {
            public Integer readOnce() throws IOException, InterruptedException {
                if (socket == null) {
                    DeviceLog.d("VENDOR.NFC_CARD_LOG", "blue read error -1");
                    return -1;
                } else {
                    // Polls every 10 ms until bytes are waiting, so the worker sleeps instead of
                    // blocking inside read and can be interrupted by the cancel below.
                    while (inputStream.available() <= 0) {
                        Thread.sleep(10);
                    }
                    return inputStream.read(buffer, 0, buffer.length);
                }
            }

            @Override
            public Object call() throws IOException, InterruptedException {
                return this.readOnce();
            }
        });

        String message = null;
        try {
            // The value is discarded here; this call only decides between success and the -1
            // cases.
            future.get(2000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            message = "blue read error InterruptedException";
            result = -1;
        } catch (ExecutionException e) {
            e.printStackTrace();
            message = "blue read error ExecutionException";
            result = -1;
        } catch (TimeoutException e) {
            e.printStackTrace();
            message = "blue read error TimeoutException";
            result = -1;
        } catch (Exception e) {
            e.printStackTrace();
            message = "blue read error Exception";
            result = -1;
        }

        if (message != null) {
            DeviceLog.d("VENDOR.NFC_CARD_LOG", message);
        }

        if (result != -1) {

            try {
                // The task has already finished, so this returns at once. A null socket arrives
                // here as a normal result, so result becomes -1 by this path rather than through
                // the catches above. For example, a 20-byte reply that arrives after 50 ms makes
                // the worker return 20, the timed get succeeds, and this line sets result to 20.
                result = ((Integer) future.get()).intValue();
            } catch (InterruptedException e) {
                DeviceLog.d("VENDOR.NFC_CARD_LOG", "blue future error InterruptedException");
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
                message = "blue future error ExecutionException";
            } catch (Exception e) {
                e.printStackTrace();
                message = "blue future error Exception";
            }

            if (message != null) {
                DeviceLog.d("VENDOR.NFC_CARD_LOG", message);
            }
        }

        // After a timeout, this interrupts the still-pending wait for data and lets the pool's
        // threads end.
        future.cancel(true);
        executor.shutdown();
        return result;
    }

    public boolean open() {
        try {
            // Runs connect on the calling thread, not through the Callable; any exception from
            // creating or connecting the socket gives false.
            return new BluetoothConnector().connect();
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.d("VENDOR.NFC_CARD_LOG", "open err");
            return false;
        }
    }

    public boolean close() {
        try {
            // Streams close before the socket, and each field is nulled, so a second close finds
            // nothing and returns false.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
                DeviceLog.d("VENDOR.DEVICE_LOG", "mInputStream.close");
            }

            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
                DeviceLog.d("VENDOR.DEVICE_LOG", "mOutputStream.close");
            }

            if (socket != null) {
                socket.close();
                socket = null;
                DeviceLog.d("VENDOR.DEVICE_LOG", "mSocket.close");
                // True only when a socket was present; an exception partway through skips the
                // remaining closes and yields false.
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            DeviceLog.d("VENDOR.NFC_CARD_LOG", "socket close: error" + e.toString());
            return false;
        }
    }

    /**
     * Asks the card for file cmdid, a row of DeviceProtocolHelper.READ_CARD_APDUS, and returns the
     * reader's reply. The native library calls this through OnGetFileCallBack.
     */
    public byte[] getFile(int cmdid) throws IOException {
        // cmdid must name an existing row of READ_CARD_APDUS, or the array access throws before
        // anything is sent.
        if (send(DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_CARD_APDUS[cmdid])) == 0xF8) {
            throw new IOException("blue getFile write error");
        }
        return DeviceProtocolHelper.readCardResponse(this);
    }

    /**
     * Reads the next block of the selected file (READ_BLOCK_COMMAND). True when the card answers
     * with status 90 00.
     */
    public boolean readFile() {
        if (send(DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_BLOCK_COMMAND)) == 0xF8) {
            return false;
        }
        byte[] reply = DeviceProtocolHelper.readCardResponse(this);
        // The length check keeps both index reads in range; for example, a reply ending in 90 00
        // gives true and one ending in 6A 82 gives false.
        return reply.length >= 4 && reply[reply.length - 2] == (byte) 0x90 && reply[reply.length - 1] == 0;
    }

    /**
     * Holds no state of its own: its constructor writes the outer socket field, and connect fills
     * the outer streams.
     */
    public class BluetoothConnector implements Callable {

        public BluetoothConnector() {
            BluetoothSocket tmp = null;
            try {
                // DeviceFeatures chooses one of three ways to make the socket: the hidden
                // channel-6 method, a secure SPP socket or an insecure SPP socket.
                if (DeviceFeatures.prefersReflectedRfcommSocket()) {
                    // insecure RFCOMM socket on channel 6 through the hidden API
                    try {
                        // Any reflective failure is printed and leaves tmp null.
                        tmp = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(device, 6);
                        DeviceLog.d("VENDOR.NFC_CARD_LOG", "getMethod() createInsecureRfcommSocket ok");
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                } else if (DeviceFeatures.prefersSecureRfcommSocket()) {
                    tmp = device.createRfcommSocketToServiceRecord(sppUuid);
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                }
                DeviceLog.d("VENDOR.NFC_CARD_LOG", "create() ok");
            } catch (Exception e) {
                e.printStackTrace();
                DeviceLog.d("VENDOR.NFC_CARD_LOG", "create() failed" + e);
            }
            // Assigned even when creation failed, so socket is then null and connect returns false
            // without trying.
            socket = tmp;
        }

        public Boolean connect() throws IOException {
            // Locks the CardLink, the same monitor read uses, so connecting and reading cannot
            // overlap.
            synchronized (CardLink.this) {
                if (socket != null) {
                    DeviceLog.d("VENDOR.NFC_CARD_LOG", "open blue ok1");
                    try {
                        socket.connect();
                    } catch (Exception e) {
                        // Message 113 with the device name reports a failed connect; close then
                        // clears any half-opened state before false is returned.
                        handler.obtainMessage(113, device.getName()).sendToTarget();
                        e.printStackTrace();
                        DeviceLog.d("VENDOR.NFC_CARD_LOG", "socket connect err: " + e.getMessage());
                        close();
                        return false;
                    }
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    // Both streams are set before message 112 is posted, so a handler that reacts
                    // to success can send at once.
                    handler.obtainMessage(112, device.getName()).sendToTarget();
                    DeviceLog.d("VENDOR.NFC_CARD_LOG", "open blue ok");
                    return true;
                }
                return false;
            }
        }

        @Override
        public Object call() throws IOException {
            return connect();
        }
    }
}
