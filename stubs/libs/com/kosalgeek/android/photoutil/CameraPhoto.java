/*
 * A small replacement of the photoutil library (com.kosalgeek.android.photoutil), written for this app:
 * only what DashboardActivity calls. CameraPhoto makes a camera intent that saves the photo to a new file.
 */
package com.kosalgeek.android.photoutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraPhoto {

    private static final String TAG = "CameraPhoto";
    private static final String AUTHORITY = "com.lanmedex.sdp.fileprovider";

    private Context context;
    private String photoPath;

    public CameraPhoto(Context context) {
        this.context = context;
    }

    /** Camera intent that writes the photo to a new file in the app's external Pictures folder */
    public Intent takePhotoIntent() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photoFile = File.createTempFile("IMG_" + timeStamp + "_", ".jpg", storageDir);
        photoPath = photoFile.getAbsolutePath();
        Log.d(TAG, "takePhotoIntent: " + photoPath);

        Uri photoUri = FileProvider.getUriForFile(context, AUTHORITY, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /** Path of the file the last camera intent writes to */
    public String getPhotoPath() {
        return photoPath;
    }
}
