package com.belridex.extendedmp3tag;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.util.List;

/**
 * Turns a picker's answer into the path of the file or folder behind it.
 */
class FilePath {
    /**
     * @return the path, or null when the uri names no file on the device.
     */
    static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            return null;

        List<String> segments = uri.getPathSegments();
        // a picked folder: content://com.android.externalstorage.documents/tree/primary%3AMusic
        if (segments.size() == 2 && segments.get(0).equals("tree"))
            return getExternalStoragePath(DocumentsContract.getTreeDocumentId(uri));

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    return getExternalStoragePath(id);
                case "com.android.providers.downloads.documents":
                    if (id.startsWith("raw:"))
                        return id.substring(4);
                    break;
                case "com.android.providers.media.documents":
                    // "audio:12" is row 12 of the media store's audio or image table
                    String[] split = id.split(":");
                    Uri table = split[0].equals("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    return getDataColumn(context, table, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        }
        return getDataColumn(context, uri, null, null);
    }

    /**
     * "primary:Music" is the folder Music of the shared storage, "1234-5678:Music" that of another
     * volume.
     */
    private static String getExternalStoragePath(String documentId) {
        String[] split = documentId.split(":", 2);
        String root = split[0].equals("primary") ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0];
        return split.length < 2 || split[1].isEmpty() ? root : root + "/" + split[1];
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
