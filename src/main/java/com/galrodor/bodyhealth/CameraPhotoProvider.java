/*
 * Exposes one fixed content URI backed by a single JPEG in the app cache, so another component can
 * open that file for reading or writing and query its name and size. Other URIs are rejected, and
 * insert, update and delete are refused. PHOTO and cacheFile are package-visible so the app can
 * hand out the URI and later read the same file.
 */
package com.galrodor.bodyhealth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CameraPhotoProvider extends ContentProvider {
    static final Uri PHOTO = Uri.parse("content://com.galrodor.bodyhealth.camera/capture.jpg");
    static File cacheFile(Context context) { return new File(context.getCacheDir(), "capture.jpg"); }

    @Override public boolean onCreate() { return true; }

    /**
     * Opens the cache file in whatever mode string the caller passes, parsed by
     * ParcelFileDescriptor.parseMode (for example "w" to write it); any other URI fails as not
     * found.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!PHOTO.equals(uri)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(cacheFile(getContext()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        return PHOTO.equals(uri) ? "image/jpeg" : null;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sortOrder) {
        if (!PHOTO.equals(uri)) return null;
        // A null projection falls back to name and size. A requested column other than those two
        // gets a null value, so the single row always lines up with the projection.
        String[] columns = projection == null
                ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("capture.jpg");
            else if (OpenableColumns.SIZE.equals(column)) row.add(cacheFile(getContext()).length());
            else row.add(null);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
