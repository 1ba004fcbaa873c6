/*
 * A small replacement of the photoutil library (com.kosalgeek.android.photoutil), written for this app:
 * only what DashboardActivity calls. GalleryPhoto picks an image and turns its uri into a file path.
 */
package com.kosalgeek.android.photoutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ipaulpro.afilechooser.utils.FileUtils;

public class GalleryPhoto {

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
        return photoUri == null ? null : FileUtils.getPath(context, photoUri);
    }
}
