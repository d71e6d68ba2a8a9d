/*
 * Holds one TCP connection to a remote service: connect opens it and starts a ReadThread, send
 * writes bytes and waits for the result, and close tears it down. The reader splits the incoming
 * stream into length-prefixed frames and passes each complete frame to the CardResultListener on
 * the reader thread. The socket, streams and readBuffer are assigned before the reader starts,
 * which makes them visible to it; connect, send and close lock the instance. Set the listener
 * before connect, since frames finished while it is null are discarded.
 */
package cn.com.ralvivan.sdkdefault.nfc;

import cn.com.ralvivan.sdkdefault.listener.CardResultListener;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.ExceptionHandler;
import cn.com.ralvivan.sdkdefault.mediator.impl.DeviceLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class SecureChannel {
    public static int sequenceNumber = 0;
    private Socket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ReadThread readThread = null;
    /**
     * volatile so a listener set from another thread is seen by the reader thread that calls it.
     */
    private volatile CardResultListener callback;
    private long lastTime = 0;
    private byte[] readBuffer;
    /**
     * Set by the worker thread in send and read after join(), which makes the worker's write
     * visible to the caller.
     */
    private boolean sendError = false;

    public void setListener(CardResultListener callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * A previous socket is closed first so its reader stops. A failed connect is only logged: the
     * unconnected socket stays, false is returned, and the next call closes it. close() nulls
     * readThread, so each connection gets a new Thread, as a Thread can be started only once.
     */
    public synchronized boolean connect(String host, int port) throws IOException {
        if (socket != null) {
            close();
        }
        if (socket == null) {
            socket = new Socket();
        }
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        socket.setTcpNoDelay(true);
        if (socket != null) {
            try {
                socket.connect(remoteAddress, 4000);
            } catch (Exception e) {
                DeviceLog.d("SENTER.DEVICE_LOG", "连接出现异常：" + e.toString());
                e.printStackTrace();
            }
            if (socket.isConnected() && !socket.isClosed()) {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                readBuffer = new byte[1024];
                ExceptionHandler exceptionHandler = new ExceptionHandler();
                if (readThread == null)
                    readThread = new ReadThread();
                readThread.setName("socketreadThread");
                readThread.setUncaughtExceptionHandler(exceptionHandler);
                readThread.start();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on failure and false on success. The write runs on a worker thread while the
     * caller waits in join(), so the call blocks but no socket I/O runs on the calling thread.
     * With null data or a dropped connection two 0xff bytes are written and failure is reported;
     * with no outputStream nothing is written and false comes back.
     */
    public synchronized boolean send(byte[] data) {
        sendError = false;
        ExceptionHandler exceptionHandler = new ExceptionHandler();
        class SendThread extends Thread {
            @Override
            public void run() {
                try {
                    DeviceLog.d("SENTER.DEVICE_LOG", "发送:" + ByteUtils.toHexString(data));
                    if (data != null && outputStream != null && isConnected()) {
                        outputStream.write(data);
                        outputStream.flush();
                    } else {
                        if (outputStream != null) {
                            DeviceLog.d("SENTER.DEVICE_LOG", "强制发送出错数据!");
                            outputStream.write(new byte[]{(byte) 0xff, (byte) 0xff});
                            outputStream.flush();
                            sendError = true;
                        }
                    }
                } catch (IOException e) {
                    DeviceLog.d("SENTER.DEVICE_LOG", "写异常e" + e);
                    sendError = true;
                }
            }
        }
        SendThread sendThread = new SendThread();
        sendThread.setName("sendthread");
        sendThread.setUncaughtExceptionHandler(exceptionHandler);
        sendThread.start();
        try {
            sendThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sendError;
    }

    public synchronized void close() throws IOException {
        if (readThread != null) {
            // interrupt() does not unblock a socket read; closing the input stream below closes
            // the socket, which makes the reader's blocked read throw and ends the thread.
            readThread.interrupt();
            readThread = null;
        }
        if (socket != null) {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
            socket.close();
            socket = null;
        }
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            byte[] frame = null;
            int frame_length = -1;
            boolean isHead = true;
            int pending = 0;
            try {
                while (true) {
                    // pending > 0 means leftover bytes of the next frame already sit at
                    // readBuffer[0], so they are parsed without a new read.
                    int buffer_length = pending > 0 ? pending : inputStream.read(readBuffer);
                    pending = 0;
                    if (-1 == buffer_length) {
                        break;
                    } else {
                        DeviceLog.d("SENTER.DEVICE_LOG", "rcv原始数据***:" + ByteUtils.toHexString(readBuffer));
                        byte[] lengthBytes = new byte[4];
                        if (isHead) {
                            // When the first two bytes are 0x02 0x00 the length field is bytes 4
                            // to 7 plus 8 header bytes, otherwise bytes 2 to 5 plus 6; a length
                            // field worth 10 gives 18 or 16.
                            if (readBuffer[0] == 0x02 && readBuffer[1] == 0x00) {
                                lengthBytes[0] = readBuffer[4];
                                lengthBytes[1] = readBuffer[5];
                                lengthBytes[2] = readBuffer[6];
                                lengthBytes[3] = readBuffer[7];
                                frame_length = ByteUtils.bytesToInt(lengthBytes) + 8;
                            } else {
                                lengthBytes[0] = readBuffer[2];
                                lengthBytes[1] = readBuffer[3];
                                lengthBytes[2] = readBuffer[4];
                                lengthBytes[3] = readBuffer[5];
                                frame_length = ByteUtils.bytesToInt(lengthBytes) + 2 + 4;
                            }
                        }
                        DeviceLog.d("SENTER.DEVICE_LOG", "rcv原始数据***:" + String.format("frame_length = %d ,buffer_length = %d", frame_length, buffer_length));

                        // While isHead is false, frame_length counts the bytes still missing: with
                        // 18 expected, a read of 12 keeps 12 bytes and leaves 6, and a following
                        // read of 6 completes and delivers the frame.
                        if (frame_length == buffer_length) {
                            frame = ByteUtils.concat(frame, Arrays.copyOfRange(readBuffer, 0, frame_length));
                            if (callback != null) {
                                callback.onResult(frame);
                            }
                            isHead = true;
                            frame = null;
                        } else if (frame_length > buffer_length) {
                            // Partial frame: keep the bytes and wait for the remaining length
                            isHead = false;
                            frame = ByteUtils.concat(frame, Arrays.copyOfRange(readBuffer, 0, buffer_length));
                            frame_length -= buffer_length;
                        } else if (frame_length < buffer_length) {
                            // The frame ends inside this read: the bytes after it start the next frame
                            frame = ByteUtils.concat(frame, Arrays.copyOfRange(readBuffer, 0, frame_length));
                            if (callback != null) {
                                callback.onResult(frame);
                            }
                            isHead = true;
                            frame = null;
                            // With frame_length 18 and a read of 25, the 7 bytes after the frame
                            // are moved to the front for the next pass.
                            pending = buffer_length - frame_length;
                            System.arraycopy(readBuffer, frame_length, readBuffer, 0, pending);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                DeviceLog.d("SENTER.DEVICE_LOG", "IOException读异常e" + e.toString());
            }

        }
    }

}
