/*
 * Writes a zip archive from a list of files and directories, naming each entry by its path below
 * the current user's time sheet output folder. zip opens the archive and hands each path to
 * zipDir, which copies a file into one entry or walks a directory recursively. zip then closes the
 * stream to finish the archive.
 */
package com.lanmedex.sdp.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressTimeSheetFile {
    private static final int BUFFER = 1024;

    private File zipDir;

    private String syncUserId;

    public CompressTimeSheetFile(String id) {
        this.syncUserId = id;
    }

    public interface OnFileCompressed {
        public void onSuccessfullyCompressed();

        public void onErrorInCompressingFile(Throwable throwable);
    }

    private OnFileCompressed mFileCompressed;

    public void zip(String[] zipFiles, String zipFile) throws Throwable {

        FileOutputStream dest = new FileOutputStream(new File(zipFile));
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

        for (String file : zipFiles) {
            zipDir(file, out);
        }

        // Closing writes the zip's central directory; without it the archive cannot be read.
        out.close();

    }

    private void zipDir(String dirName, ZipOutputStream out) throws Throwable {

        File folder = new File(dirName);
        String[] fileNames = folder.list();
        int bytesIn = 0;
        byte[] buffer = new byte[2156];

        FileInputStream fi = null;

        if (!folder.isDirectory()) {
            fi = new FileInputStream(folder);
            // The path must contain the output folder name plus '/', and the entry name is the
            // piece after it, so <folder>/sub/a.txt becomes sub/a.txt. split reads that text as a
            // regular expression.
            String[] pathComponents = folder.getPath().split(SdCardFilePaths.getFolderNameTimeSheetOutput(syncUserId) + "/");
            out.putNextEntry(new ZipEntry(pathComponents[1]));
            while ((bytesIn = fi.read(buffer)) != -1) {
                out.write(buffer, 0, bytesIn);
            }
            fi.close();

        } else {

            for (int i = 0; i < fileNames.length; i++) {

                File f = new File(folder, fileNames[i]);

                if (!f.isDirectory()) {

                    fi = new FileInputStream(f);
                    String[] pathComponents = f.getPath().split(SdCardFilePaths.getFolderNameTimeSheetOutput(syncUserId) + "/");
                    out.putNextEntry(new ZipEntry(pathComponents[1]));
                    while ((bytesIn = fi.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesIn);
                    }
                    fi.close();

                } else {

                    // Directories get no entry of their own, only the files below them, so an
                    // empty directory leaves nothing in the archive.
                    zipDir(f.getPath(), out);

                }
            }
        }
    }
}
