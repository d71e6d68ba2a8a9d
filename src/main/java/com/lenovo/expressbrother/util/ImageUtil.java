/*
 * Helpers for photo files: loader display options without caching, sample-size decoding, JPEG
 * compression to a size limit, reading the Exif rotation and rotating a bitmap. compressBitmap
 * decodes through decodeFile, so its input is already limited to MAX_SIDE on the long edge before
 * the compression loop starts.
 */
package com.lenovo.expressbrother.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class ImageUtil {
    /** decodeFile 解码后长边的上限（像素） */
    private static final int MAX_SIDE = 1280;

    /**
     * 显示本地图片的配置，加载中/空地址/失败都显示 resId。
     * 拍照会覆盖同名文件，所以不做内存和磁盘缓存，每次都读文件。
     */
    public static DisplayImageOptions initDisplayImageOptions(int resId) {
        // RGB_565 stores two bytes per pixel instead of four and has no alpha. considerExifParams
        // lets the loader apply the Exif orientation.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(resId)
                .showImageForEmptyUri(resId)
                .showImageOnFail(resId)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * 把 srcPath 的图片压缩成不大于 maxKb 的 JPEG 写到 outPath（两者可相同）
     *
     * @return 写出成功返回 true
     */
    public static boolean compressBitmap(String srcPath, int maxKb, String outPath) {
        Bitmap bitmap = decodeFile(srcPath);
        if (bitmap == null) return false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality steps through 100, 90, … 10, which is nine reductions. Once quality reaches 10,
        // each further pass halves the width and height and keeps quality at 10. For maxKb 200 the
        // limit is 204800 bytes.
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > maxKb * 1024) {
            if (quality > 10) {
                quality -= 10;
            } else {
                // 质量已降到最低，再缩小尺寸
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
            }
            // compress appends to the stream, so without reset the measured size would include
            // every earlier attempt.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        FileOutputStream fos = null;
        try {
            // The file is opened only after the source has been fully decoded and compressed in
            // memory, which is why outPath may equal srcPath.
            fos = new FileOutputStream(outPath);
            baos.writeTo(fos);
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取图片 Exif 中的旋转角度：0、90、180 或 270
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    // Normal, missing, flipped and transposed orientations all give 0, and so does
                    // an IOException.
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 按长边不超过 MAX_SIDE 采样解码图片，解码失败返回 null
     */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles the sample size until the long edge divided by it is at most 1280. For
        // 4000×3000, 4000/1 and 4000/2 are too large, 4000/4 = 1000 is not, so the size is 4 and
        // the result is about 1000×750. If the bounds pass fails, the dimensions are -1, the loop
        // does not run, and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / inSampleSize > MAX_SIDE) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 把图片旋转 angle 度
     */
    public static Bitmap rotateImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new bitmap and leaves the input untouched. Filtering smooths the rotated
        // pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
