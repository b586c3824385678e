/*
 * Serves one fixed file as a JPEG to any app that opens a Uri of this provider. openFile ignores
 * the Uri's path and the requested mode and opens the same external-cache file every time, so what
 * is read is whatever was last written there. The query, insert, delete and update methods answer
 * with nothing, so file opening is the only working path.
 */
package com.share.wrapper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the app that SendTweet shares to read the image: it serves ".nomedia/temp.jpeg" under the
 * external cache, read-only, to the apps that the share intent grants read access. The manifest
 * registers it, not exported, under the authority "<package>.shareimage".
 */
public class ShareImageProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        // Nothing needs loading here, because the file's path is worked out again on each open.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Every Uri gives this same file; if nothing has been written there yet,
        // ParcelFileDescriptor.open throws FileNotFoundException back to the reading app.
        File image = new File(getContext().getExternalCacheDir(), ".nomedia/temp.jpeg");
        return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri)
    {
        // The type is fixed, whatever the Uri.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
