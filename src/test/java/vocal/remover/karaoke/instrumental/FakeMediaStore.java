/*
 * Stands in for the media store in Robolectric tests. Songs are kept as in-memory rows of column
 * name to value. A row's id is its position plus one. Queries copy the requested columns out of
 * the rows. insert creates the parent folder under root and adds a row whose DATA path points
 * there, and openFile later opens that path, so a writer can insert and then stream into the file.
 */
package vocal.remover.karaoke.instrumental;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part: the device's media store, which Robolectric lacks. Holds songs, answers
 * queries by column name, and keeps inserted files under a folder of its own.
 */
public class FakeMediaStore extends ContentProvider {
    public final List<Map<String, Object>> rows = new ArrayList<>();
    public File root;

    public static FakeMediaStore register(File root) {
        // Registering under MediaStore.AUTHORITY makes ContentResolver calls on MediaStore Uris
        // reach this provider.
        FakeMediaStore store = Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY).get();
        store.root = root;
        return store;
    }

    public Uri addSong(String title, String artist, String album, String path) {
        Map<String, Object> row = new HashMap<>();
        // The first song gets id 1 and the Uri ending "/1"; row(uri) maps that id back to index 0.
        row.put(MediaStore.Audio.Media._ID, (long) rows.size() + 1);
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, artist);
        row.put(MediaStore.Audio.Media.ALBUM, album);
        row.put(MediaStore.Audio.Media.DATA, path);
        rows.add(row);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size());
    }

    private Map<String, Object> row(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // Table Uris such as the audio EXTERNAL_CONTENT_URI end in "media" and return every row.
        // Any other Uri is read as a single row by id. Selection and sortOrder are not applied.
        for (Map<String, Object> row : uri.getLastPathSegment().equals("media") ? rows : List.of(row(uri))) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // A column the row lacks comes back as null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The two values are joined as they are. A RELATIVE_PATH of "Music/Instrumentals/" plus a
        // DISPLAY_NAME of "karaoke.mp3" gives root/Music/Instrumentals/karaoke.mp3.
        File file = new File(root, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        file.getParentFile().mkdirs();
        // The new row's title is the file name, with no artist or album.
        return addSong(file.getName(), null, null, file.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File((String) row(uri).get(MediaStore.Audio.Media.DATA)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
