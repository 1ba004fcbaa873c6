/*
 * A small replacement of the photoutil library (com.kosalgeek.android.photoutil), written for this app:
 * only what DashboardActivity calls. GalleryPhoto picks an image and turns its uri into a file path.
 */
package com.kosalgeek.android.photoutil;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GalleryPhoto {

    private static final String TAG = "GalleryPhoto";

    private Context context;
    private Uri photoUri;

    public GalleryPhoto(Context context) {
        this.context = context;
    }

    /** Intent that picks an image from the gallery */
    public Intent openGalleryIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    /** File path of the picked image: a file uri's path, MediaStore's DATA column, or a copy in the cache folder */
    public String getPath() {
        String path = null;
        if (photoUri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(photoUri.getScheme())) {
            path = photoUri.getPath();
        } else if ("content".equalsIgnoreCase(photoUri.getScheme())) {
            path = queryString(MediaStore.Images.Media.DATA);
            if (path == null || !new File(path).canRead()) {
                path = copyToCache();
            }
        }
        Log.d(TAG, "getPath: " + photoUri + " -> " + path);
        return path;
    }

    private String queryString(String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(photoUri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /* copies the picked image to the cache folder when the provider gives no file path */
    private String copyToCache() {
        String name = queryString(OpenableColumns.DISPLAY_NAME);
        if (name == null) {
            name = "gallery_" + System.currentTimeMillis() + ".jpg";
        }
        File file = new File(context.getCacheDir(), new File(name).getName());
        try {
            InputStream in = context.getContentResolver().openInputStream(photoUri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
            return file.getAbsolutePath();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
