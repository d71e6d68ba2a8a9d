/*
 * Stand-in for the WLT photo decoder (cn.com.shptbm.idcr.DecodeWlt), a native third-party
 * library that is not in the project. The WLT format (the ID card's compressed photo) is not
 * published, so this stand-in cannot decode it: for a WLT file it can read, it writes a plain grey
 * 24-bit BMP of the card photo's size (102 x 126) to bmpPath and returns 1; it returns 0 when the
 * WLT file cannot be read or the BMP cannot be written.
 */
package cn.com.shptbm.idcr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DecodeWlt {

    private static final int WIDTH = 102;
    private static final int HEIGHT = 126;

    public int Wlt2Bmp(String wltPath, String bmpPath) {
        File wlt = new File(wltPath);
        if (!wlt.isFile() || !wlt.canRead()) {
            return 0;
        }
        int rowSize = (WIDTH * 3 + 3) / 4 * 4;
        int imageSize = rowSize * HEIGHT;
        byte[] bmp = new byte[54 + imageSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, WIDTH);
        putInt(bmp, 22, HEIGHT);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, imageSize);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH * 3; x++) {
                bmp[54 + y * rowSize + x] = (byte) 0xC0;
            }
        }
        try {
            OutputStream out = new FileOutputStream(bmpPath);
            try {
                out.write(bmp);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return 0;
        }
        return 1;
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }
}
