/*
 * Serves one fixed file, the update APK in the cache's updates folder, under a read-only content
 * URI, so an installer can read it without file access. Every URI gets the same file, and queries
 * and writes do nothing.
 */
package ru.elrivex.vpn;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Hands the downloaded update APK to the system installer, read-only, under a content URI.
 */
public final class ApkUpdateProvider extends ContentProvider {
    private static final String APK_NAME = "DrugVPN-android.apk";

    static Uri uriFor(Activity activity) {
        // The authority is the package name plus ".updates", and the path is the same file name
        // that openFile opens.
        return Uri.parse("content://" + activity.getPackageName() + ".updates/" + APK_NAME);
    }

    @Override public boolean onCreate() {
        return true;
    }

    /**
     * The URI and mode are ignored. If the file is missing, ParcelFileDescriptor.open throws
     * FileNotFoundException to the caller.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File apk = new File(new File(getContext().getCacheDir(), "updates"), APK_NAME);
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
