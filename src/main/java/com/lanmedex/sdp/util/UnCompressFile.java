/*
 * Extracts a zip file into a directory and reports the result through a callback. unCompressFile
 * makes sure the target directory exists, runs unzip, and then calls onSuccessfullyUnCompressed,
 * or calls onErrorInUnCompressingFile with whatever was thrown. Both callbacks run on the calling
 * thread. unzip streams the entries one by one, creating folders for directory entries and copying
 * file bytes through a 1 KB buffer.
 */
package com.lanmedex.sdp.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnCompressFile {

    private OnFileUnCompressed mFileUnCompressed;

    public interface OnFileUnCompressed {

        void onSuccessfullyUnCompressed();

        void onErrorInUnCompressingFile(Throwable throwable);

    }

    public void unCompressFile(String targetFileName, String fileDirectory, final UnCompressFile.OnFileUnCompressed fileUnCompressed) {
        mFileUnCompressed = fileUnCompressed;
        try {
            // Entry names are appended directly to fileDirectory, so the directory must end with a
            // separator: "/data/out/" plus "a.txt" gives "/data/out/a.txt".
            _dirChecker("", fileDirectory);
            unzip(targetFileName, fileDirectory);
            mFileUnCompressed.onSuccessfullyUnCompressed();
        } catch (Throwable e) {
            e.printStackTrace();
            mFileUnCompressed.onErrorInUnCompressingFile(e);
        }
    }

    private void _dirChecker(String dir, String targetDirectory) throws Throwable {
        File directory = new File(targetDirectory + dir);

        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
    }

    // True when the entry resolves to a location inside the target directory
    private boolean isInsideDirectory(String targetDirectory, String entryName) throws IOException {
        String base = new File(targetDirectory).getCanonicalPath();
        String path = new File(targetDirectory + entryName).getCanonicalPath();
        // Requiring the base plus a separator stops a sibling folder such as "/data/outx" from
        // matching the base "/data/out". Canonical paths resolve ".." first, so an entry like
        // "../x" is rejected.
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    public void unzip(String _zipFile, String targetDirectory) throws Throwable {

        FileInputStream fin = new FileInputStream(_zipFile);
        ZipInputStream zin = new ZipInputStream(fin);

        byte[] b = new byte[1024];

        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {

            Log.v("Decompress", "Unzipping " + ze.getName());

            if (!isInsideDirectory(targetDirectory, ze.getName())) {
                // Skip entries that would be written outside the target directory
                Log.w("Decompress", "Skipping " + ze.getName());
                continue;
            }

            if (ze.isDirectory()) {
                _dirChecker(ze.getName(), targetDirectory);
            } else {
                FileOutputStream fout = new FileOutputStream(targetDirectory + ze.getName());
                BufferedInputStream in = new BufferedInputStream(zin);
                BufferedOutputStream out = new BufferedOutputStream(fout);

                int n;
                // ZipInputStream returns -1 at the end of the current entry, so this loop copies
                // exactly one entry.
                while ((n = in.read(b, 0, 1024)) >= 0) {
                    out.write(b, 0, n);
                }

                // Only the output is closed. The wrapping input stream is left open because
                // closing it would also close zin and end the loop over the remaining entries.
                zin.closeEntry();
                out.close();
            }

        }

        zin.close();
    }
}
