/*
 * Turns a Uri into a filesystem path string, or null when no path can be found. Document Uris are
 * routed by their provider authority. Ids from external storage map onto the primary storage root.
 * Ids from downloads and media become row lookups in getDataColumn, which reads the DATA column of
 * the first row found. Plain content Uris go straight to that lookup, and file Uris give their own
 * path.
 */
package vocal.remover.karaoke.instrumental;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns what the file picker and MediaStore hand back into a file path.
 */
public class PathUtils {

    public static String getPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids take the form "type:rest", so split[0] is the volume or media type and
            // split[1] is the path or row id.
            String[] split = docId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    if ("primary".equalsIgnoreCase(split[0])) {
                        // An id of "primary:Music/a.mp3" gives the external storage root followed
                        // by "/Music/a.mp3"; any other volume name falls through to null.
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return null;
                case "com.android.providers.downloads.documents":
                    // "raw:" ids already hold the path; callers strip the prefix
                    if (docId.startsWith("raw:")) {
                        return docId;
                    }
                    return getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                case "com.android.providers.media.documents":
                    Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    // Ids such as "image:12" or "video:7" switch to the image or video table. Any
                    // other type, "audio" included, stays on the audio table.
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    }
                    // The row id travels as a bound argument to the "_id=?" selection rather than
                    // being joined into the query text.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                default:
                    return null;
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            // A null cursor, an empty result, or a result without a DATA column each lead to null.
            // try-with-resources closes the cursor on every path.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }
}
