/*
 * Stand-in for the WLT photo decoder (cn.com.shptbm.idcr.DecodeWlt), a native third-party
 * library that is not in the project. The WLT format (the ID card's compressed photo) is not
 * published, so a plain rule stands in for decoding, the same as the photo-decode server stand-in's:
 * the image is a 24-bit BMP, 32 pixels wide, one grey pixel per WLT byte (its value as the grey
 * level), rows from the top. Wlt2Bmp writes it to bmpPath and returns 1; it returns 0 when the WLT
 * file cannot be read or the BMP cannot be written.
 */
package cn.com.shptbm.idcr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DecodeWlt {

    private static final int WIDTH = 32;

    public int Wlt2Bmp(String wltPath, String bmpPath) {
        try {
            Files.write(Paths.get(bmpPath), image(Files.readAllBytes(Paths.get(wltPath))));
        } catch (IOException e) {
            return 0;
        }
        return 1;
    }

    /** The image of these WLT bytes (also the photo-decode server stand-in's). */
    public static byte[] image(byte[] wlt) {
        int height = (wlt.length + WIDTH - 1) / WIDTH;
        int rowSize = WIDTH * 3;
        byte[] bmp = new byte[54 + rowSize * height];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, bmp.length);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, WIDTH);
        putInt(bmp, 22, height);
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, rowSize * height);
        for (int i = 0; i < wlt.length; i++) {
            int at = 54 + (height - 1 - i / WIDTH) * rowSize + (i % WIDTH) * 3;
            bmp[at] = bmp[at + 1] = bmp[at + 2] = wlt[i];
        }
        return bmp;
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }
}
