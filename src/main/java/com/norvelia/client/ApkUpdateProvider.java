/*
 * Hands downloaded APK files to another app by content URI. getUri turns a file in the update
 * folder into a content URI that carries only its file name, and openFile maps that name back onto
 * the same folder under the app's external files directory and opens it read-only. getType always
 * reports the APK MIME type, onCreate does no setup, and query, insert, delete and update do
 * nothing and return null or zero.
 */
package com.norvelia.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Keeps the downloaded APK updates and serves them read-only to the package installer, which
 * holds the read grant of the installer intent.
 */
public class ApkUpdateProvider extends ContentProvider {
    private static final String AUTHORITY = "com.norvelia.client.apkupdates";
    private static final String UPDATE_DIRECTORY = "ApkUpdates";

    /**
     * Returns null when the app's external storage cannot be had. The folder may not exist yet.
     */
    static File getUpdateDirectory(Context context) {
        File externalRoot = context.getExternalFilesDir(null);
        return externalRoot == null ? null : new File(externalRoot, UPDATE_DIRECTORY);
    }

    static Uri getUri(Context context, File apk) {
        // Only the file name is kept, so a file must lie directly in the update folder for
        // openFile to find it again; NorveLia-5314.apk there gives a URI whose single path segment
        // is NorveLia-5314.apk.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(apk.getName()).build();
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File directory = getUpdateDirectory(getContext());
        // Without external storage, every open fails as if the file were missing.
        if (directory == null) throw new FileNotFoundException("APK update storage is unavailable");
        // The requested mode is not consulted: the file is always opened read-only, and a name
        // with no file behind it throws FileNotFoundException from ParcelFileDescriptor.open.
        return ParcelFileDescriptor.open(new File(directory, uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
