/*
 * Turns a Uri into a file system path. getPath chooses a strategy by the kind of Uri. Document
 * Uris from the external storage, downloads and media providers are decoded from their document
 * id. Plain content Uris, and the document cases that need a lookup, go through getDataColumn.
 * File Uris give their path directly. Unknown authorities, unknown schemes and non-primary volumes
 * yield null.
 */
package com.lenovo.expressbrother.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 文件工具类
 */
public class FileUtil {

    /**
     * 由 Uri（document / content / file）得到文件的绝对路径，得不到时返回 null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // 例：primary:DCIM/a.jpg
                String[] split = docId.split(":");
                // Only the primary volume is mapped, to the external storage directory plus the
                // relative part. Ids for other volumes fall through to null.
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw:" id already carries the path after its four-character prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                // Any other download id is parsed as a numeric row id and appended to the public
                // downloads content Uri.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // 例：image:123
                String[] split = docId.split(":");
                Uri contentUri = null;
                // The type before the colon picks the media collection, and the part after it is
                // matched against _id. Any other type leaves contentUri null, so the method
                // returns null.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null && split.length > 1) {
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
            return null;
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * 查询 content Uri 的 _data 列
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        // Asks only for the _data column. The selection and its arguments, when given, narrow the
        // query to one row.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
        // The resolver can return a null cursor, and that is treated as no path.
        if (cursor == null) return null;
        try {
            // Only the first row is read, and an empty cursor gives null. The finally block closes
            // the cursor even on return, or when getColumnIndexOrThrow throws.
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            cursor.close();
        }
        return null;
    }
}
