package com.lanmedex.sdp.util;

import java.io.File;

/**
 * Names the PDF file of a report: <SD_CARD_PATH>/<folder>/<fileName>. Report only creates it;
 * no caller asks it to write anything.
 */
public class ImageToPDF {
    private File pdfFile;

    public ImageToPDF(String folder, String fileName) {
        this.pdfFile = new File(SdCardFilePaths.SD_CARD_PATH + folder + "/", fileName);
    }
}
