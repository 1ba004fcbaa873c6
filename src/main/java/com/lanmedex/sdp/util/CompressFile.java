package com.lanmedex.sdp.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files and folders that lie under the output folder of one sync user, for the job upload.
 * Entry names are relative to that folder, e.g. "J100/CR/55/55.txt" or "J100/audittrail.txt".
 */
public class CompressFile {
    private static final String TAG = "COMPRESS_FILE";
    private static final int BUFFER = 2048;

    public interface OnFileCompressed {
        void onSuccessfullyCompressed();

        void onErrorInCompressingFile(Throwable throwable);
    }

    /**
     * Each path may be a file or a folder; folders are walked recursively. A path that does not
     * exist is left out. Calls exactly one callback, after the archive is closed.
     */
    public void CompressFile(String[] zipFiles, String zipFile, OnFileCompressed fileCompressed, String syncUserId) {
        try {
            String basePath = SdCardFilePaths.getFolderPathOutput(syncUserId);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            try {
                for (String file : zipFiles) {
                    zipPath(new File(file), basePath, out);
                }
            } finally {
                out.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            fileCompressed.onErrorInCompressingFile(e);
            return;
        }
        fileCompressed.onSuccessfullyCompressed();
    }

    private void zipPath(File file, String basePath, ZipOutputStream out) throws IOException {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                zipPath(child, basePath, out);
            }
            return;
        }
        if (!file.exists()) {
            Log.d(TAG, "zipPath: missing, left out: " + file.getPath());
            return;
        }
        String path = file.getPath();
        String entryName = path.startsWith(basePath) ? path.substring(basePath.length()) : file.getName();
        Log.d(TAG, "zipPath: adding " + entryName);
        out.putNextEntry(new ZipEntry(entryName));
        FileInputStream fi = new FileInputStream(file);
        try {
            byte[] buffer = new byte[BUFFER];
            int bytesIn;
            while ((bytesIn = fi.read(buffer)) != -1) {
                out.write(buffer, 0, bytesIn);
            }
        } finally {
            fi.close();
        }
        out.closeEntry();
    }
}
