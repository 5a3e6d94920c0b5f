package app.dalvolio.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The app that shares into ours: content://sender/{type}/{name} serves the name's bytes as that type ("-" for none). */
public class SenderProvider extends ContentProvider {

    static Uri file(String type, String name) {
        // The type's slashes become %2F, so "text/plain" stays one path segment; getPathSegments
        // decodes it back for getType.
        return Uri.parse("content://sender/" + type.replace("/", "%2F") + "/" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type = uri.getPathSegments().get(0);
        // "-" marks a share with no MIME type, reported as null.
        return type.equals("-") ? null : type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        String name = uri.getLastPathSegment();
        // Size is the name's character count, one row per URI.
        cursor.addRow(new Object[] {name, name.length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is rewritten on every open and the mode is ignored; the descriptor is always
        // read-only.
        File file = new File(getContext().getCacheDir(), "sender-" + uri.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(uri.getLastPathSegment().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // openFile may only throw FileNotFoundException, so write failures are rethrown as
            // one.
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only serves reads.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
