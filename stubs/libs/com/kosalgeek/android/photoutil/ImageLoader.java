/*
 * A small replacement of the photoutil library (com.kosalgeek.android.photoutil), written for this app:
 * only what DashboardActivity calls. ImageLoader decodes an image file scaled down to about a requested size.
 */
package com.kosalgeek.android.photoutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private String path;
    private int width;
    private int height;

    public static ImageLoader init() {
        return new ImageLoader();
    }

    public ImageLoader from(String path) {
        this.path = path;
        return this;
    }

    public ImageLoader requestSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** Decodes the file, halving it while it stays larger than the requested size */
    public Bitmap getBitmap() throws FileNotFoundException {
        if (!new File(path).exists()) {
            throw new FileNotFoundException(path + " (No such file)");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (options.outWidth / sampleSize > width * 2 && options.outHeight / sampleSize > height * 2) {
            sampleSize *= 2;
        }
        Log.d(TAG, "getBitmap: " + path + " " + options.outWidth + "x" + options.outHeight + " / " + sampleSize);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
