/*
 * Stand-in for the serial-port device library (android_serialport_api) that the SDK's serial
 * reader uses. The library itself (native open/close with baud rate and flags) is not in the
 * project. This stand-in opens the device node as a plain file; baud rate and flags cannot be set
 * from Java and are not applied. Only the members the SDK calls are here.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    /** How long SerialPort_ReadData waits for a reply before it reports none. */
    private static final long READ_TIMEOUT_MS = 2000;

    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        inputStream = new FileInputStream(device);
        outputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Reads what the port has to give, waiting up to READ_TIMEOUT_MS for the first byte. The result
     * holds the bytes in a and their count in b; a is null when nothing came.
     */
    public static a SerialPort_ReadData(SerialPort port) throws IOException, InterruptedException {
        a result = new a();
        long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
        while (port.inputStream.available() <= 0) {
            if (System.currentTimeMillis() >= deadline) {
                return result;
            }
            Thread.sleep(10);
        }
        byte[] buffer = new byte[port.inputStream.available()];
        int n = port.inputStream.read(buffer);
        if (n > 0) {
            result.a = n == buffer.length ? buffer : java.util.Arrays.copyOf(buffer, n);
            result.b = n;
        }
        return result;
    }

    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        inputStream = null;
        outputStream = null;
    }
}
